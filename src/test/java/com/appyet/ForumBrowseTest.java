/*
 * Exercises the forum module's browsing tabs under Robolectric: the section tabs, moving from
 * forums into sub-forums and topic lists and back, paging, the per-mode topic lists, row clicks,
 * long-press actions, posting a new topic, search, and hiding bars on scroll. startForum opens
 * MainActivity on module 5, optionally signing in through forumManager first, and returns the
 * TabContainerFragment that holds the tabs. tab selects a tab and returns the ForumTopicFragment
 * it shows. Nested fragments are reached through shown, which looks up a frame in a host's child
 * fragment manager. rows and names turn the two kinds of list into strings, so a whole list can be
 * compared at once.
 */
package com.appyet;

import android.content.Intent;
import android.view.ContextMenu;
import android.view.View;
import android.widget.AdapterView;

import androidx.fragment.app.Fragment;

import com.appyet.activity.MainActivity;
import com.appyet.activity.forum.ForumNewTopicActivity;
import com.appyet.activity.forum.ForumSearchActivity;
import com.appyet.activity.forum.ForumSignInActivity;
import com.architecture.blogs.R;
import com.google.android.material.tabs.TabLayout;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.List;

import app.core.config.enums.ForumDisplayMode;
import app.core.data.forum.ForumListItem;
import app.feeditems.TabContainerFragment;
import app.forum.account.ForumBrowseFragment;
import app.forum.account.ForumBrowseHostFragment;
import app.forum.account.ForumTopicFragment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class ForumBrowseTest extends AppTestBase {

    private MainActivity activity;

    private TabContainerFragment startForum(boolean signedIn) throws Exception {
        activity = startMain();
        // Both steps run before open, so the tabs start out with the session already signed in.
        if (signedIn) {
            app.forumManager.getForum(5);
            app.forumManager.login("alice", "secret");
        }
        open(activity, "Forum", 5L);
        return (TabContainerFragment) activity.getSupportFragmentManager().findFragmentById(R.id.main_content_frame);
    }

    private static Fragment shown(Fragment host, int frame) {
        return host.getChildFragmentManager().findFragmentById(frame);
    }

    /**
     * The method is static, so it reaches the tab strip through the container's activity. Tab 0
     * shows a ForumBrowseHostFragment, so this helper only suits the topic tabs; at index 0 the
     * cast would throw.
     */
    private static ForumTopicFragment tab(TabContainerFragment tabs, int position) {
        ((TabLayout) tabs.getActivity().findViewById(R.id.home_tab_pager_tab)).getTabAt(position).select();
        idle();
        return (ForumTopicFragment) shown(tabs, R.id.forum_browse_root_frame);
    }

    private static List<String> rows(ForumTopicFragment topics) {
        List<String> rows = new ArrayList<>();
        // The null check returns an empty list while no adapter exists yet, for example after a
        // failed load, instead of throwing.
        for (int i = 0; topics.adapter != null && i < topics.adapter.getCount(); i++) {
            ForumListItem item = topics.adapter.getItem(i);
            // Forum entries are wrapped in brackets so they can be told apart from topic titles
            // within one list, as in "[News]".
            rows.add(item.type == ForumListItem.ItemType.Forum ? "[" + item.forumName + "]" : item.title);
        }
        return rows;
    }

    private static List<String> names(ForumBrowseFragment browse) {
        List<String> names = new ArrayList<>();
        for (int i = 0; i < browse.listView.getCount(); i++) {
            names.add((String) browse.listView.getItemAtPosition(i));
        }
        return names;
    }

    @Test
    public void forumModuleShowsItsSectionsAsTabs() throws Exception {
        TabContainerFragment tabs = startForum(false);
        TabLayout strip = activity.findViewById(R.id.home_tab_pager_tab);
        // Six tabs, with Account last at index 5; the first tab starts on the browse host.
        assertEquals(6, strip.getTabCount());
        assertTrue(strip.isShown());
        assertEquals("Account", strip.getTabAt(5).getText().toString());
        assertTrue(shown(tabs, R.id.forum_browse_root_frame) instanceof ForumBrowseHostFragment);
    }

    @Test
    public void browsingOpensSubForumsAndTopicsAndBackStepsOut() throws Exception {
        TabContainerFragment tabs = startForum(false);
        ForumBrowseHostFragment host = (ForumBrowseHostFragment) shown(tabs, R.id.forum_browse_root_frame);
        // The host nests its own browse fragment in a frame with the same id as the container's
        // frame. A forum with sub-forums replaces that browse fragment, while a forum with topics
        // opens in forum_topic_root_frame.
        ForumBrowseFragment root = (ForumBrowseFragment) shown(host, R.id.forum_browse_root_frame);
        assertEquals(List.of("General", "Off topic"), names(root));
        // Position 0 with a null view stands in for a tap on the first row, "General".
        root.listView.performItemClick(null, 0, 0);
        idle();
        ForumBrowseFragment general = (ForumBrowseFragment) shown(host, R.id.forum_browse_root_frame);
        assertEquals(List.of("News", "Help"), names(general));
        general.listView.performItemClick(null, 0, 0);
        idle();
        ForumTopicFragment news = (ForumTopicFragment) shown(host, R.id.forum_topic_root_frame);
        // "Board rules" and "Read this first", the ANN and TOP topics, come before ordinary ones,
        // so 22 = 20 ordinary topics on page 0 plus those two.
        assertEquals(List.of("Board rules", "Read this first", "News topic 1"), rows(news).subList(0, 3));
        assertEquals(22, news.adapter.getCount());
        // The first back press removes only the topic list and leaves the sub-forum list; the
        // second returns to the root forums.
        activity.onBackPressed();
        idle();
        assertEquals(null, shown(host, R.id.forum_topic_root_frame));
        activity.onBackPressed();
        idle();
        assertEquals(List.of("General", "Off topic"), names((ForumBrowseFragment) shown(host, R.id.forum_browse_root_frame)));
    }

    @Test
    public void topicsPageByTwentyAsTheListScrolls() throws Exception {
        ForumTopicFragment timeline = tab(startForum(false), 3);
        // Timeline (tab 3) loads one page of 20 and adds a disabled footer row while more pages
        // may follow.
        assertEquals(20, timeline.adapter.getCount());
        assertEquals(1, timeline.listView.getFooterViewsCount());
        assertFalse(timeline.listView.getAdapter().isEnabled(timeline.listView.getCount() - 1));
        // Selecting the second-to-last row and laying the list out at 1920 pixels high brings the
        // footer into view, which loads page 1. That page has 9 topics, so the count becomes 20 +
        // 9 = 29, and after this short page the footer is gone.
        timeline.listView.setSelection(timeline.listView.getCount() - 2);
        layout(activity, 1920);
        idle();
        assertEquals(29, timeline.adapter.getCount());
        assertEquals(0, timeline.listView.getFooterViewsCount());
    }

    @Test
    public void eachModeListsItsTopics() throws Exception {
        TabContainerFragment tabs = startForum(true);
        app.forumManager.subscribeTopic(5, "3");
        // Once topic 3 is subscribed, the subscribed tab (1) lists the subscribed forum and then
        // that topic; tab 2 fills one page of 20, and tab 4 shows the member's three participated
        // topics.
        assertEquals(List.of("[News]", "News topic 3"), rows(tab(tabs, 1)));
        assertEquals(20, rows(tab(tabs, 2)).size());
        assertEquals(List.of("Read this first", "Board rules", "Weekend plans"), rows(tab(tabs, 4)));
        Intent profile = new Intent().putExtra("ARG_MODULE_ID", 5L).putExtra("ARG_USER_NAME", "bob").putExtra("ARG_USER_ID", "bob");
        // StartedBy and RepliedBy have no tab of their own, so list hosts them directly. A user
        // the server doesn't know gives the server's message as a toast and leaves the empty view
        // showing.
        ForumTopicFragment started = list(profile, ForumDisplayMode.StartedBy);
        assertEquals(26, rows(started).size());
        ForumTopicFragment replied = list(profile.putExtra("ARG_USER_NAME", "carol"), ForumDisplayMode.RepliedBy);
        assertEquals("No such user: carol", ShadowToast.getTextOfLatestToast());
        assertEquals(View.VISIBLE, replied.emptyView.getVisibility());
    }

    private ForumTopicFragment list(Intent intent, ForumDisplayMode mode) {
        // ForumSearchActivity serves only as a host here; an empty ARG_SEARCH_QUERY is supplied
        // alongside the other extras.
        ForumSearchActivity host = Robolectric.buildActivity(ForumSearchActivity.class, intent.putExtra("ARG_SEARCH_QUERY", "")).setup().get();
        ForumTopicFragment topics = new ForumTopicFragment();
        // The fragment's arguments copy every intent extra and add the display mode; commitNow
        // attaches the fragment at once, so idle only has to finish the load.
        android.os.Bundle args = new android.os.Bundle(intent.getExtras());
        args.putSerializable("ARG_DISPLAY_MODE", mode);
        topics.setArguments(args);
        host.getSupportFragmentManager().beginTransaction().replace(R.id.forum_topic_root_frame, topics).commitNow();
        idle();
        return topics;
    }

    @Test
    public void guestsSubscribedListFailsAndRefreshReloads() throws Exception {
        TabContainerFragment tabs = startForum(false);
        ForumTopicFragment subscribed = tab(tabs, 1);
        // For a guest, the subscribed list fails with the standard error toast and the empty view
        // showing.
        assertEquals(activity.getString(R.string.standard_error_message), ShadowToast.getTextOfLatestToast());
        assertEquals(View.VISIBLE, subscribed.emptyView.getVisibility());
        app.forumManager.login("alice", "secret");
        // After logging in, onRefresh loads the subscribed forum. A topic subscribed after that
        // load shows up once menu_refresh runs.
        subscribed.onRefresh();
        idle();
        assertEquals(List.of("[News]"), rows(subscribed));
        app.forumManager.subscribeTopic(5, "4");
        subscribed.onOptionsItemSelected(new RoboMenuItem(R.id.menu_refresh));
        idle();
        assertEquals(List.of("[News]", "News topic 4"), rows(subscribed));
    }

    @Test
    public void rowsOpenTheirForumOrTopic() throws Exception {
        TabContainerFragment tabs = startForum(true);
        app.forumManager.subscribeTopic(5, "3");
        ForumTopicFragment subscribed = tab(tabs, 1);
        // List positions run one ahead of adapter rows, as contextItem's position 2 for adapter
        // item 1 also shows. So position 2 is the topic, which opens in a browser with forum id 2
        // and topic id 3 in the URL, and position 1 is the News forum.
        subscribed.listView.performItemClick(null, 2, 0);
        Intent view = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, view.getAction());
        assertEquals(server.baseUrl + "/forum/showthread.php?f=2&t=3", view.getDataString());
        subscribed.listView.performItemClick(null, 1, 0);
        idle();
        // A forum row opens its topics in the container's forum_topic_root_frame; back removes
        // them without finishing the activity.
        ForumTopicFragment news = (ForumTopicFragment) shown(tabs, R.id.forum_topic_root_frame);
        assertEquals("Board rules", rows(news).get(0));
        activity.onBackPressed();
        idle();
        assertEquals(null, shown(tabs, R.id.forum_topic_root_frame));
        assertTrue(activity.isTaskRoot() && !activity.isFinishing());
    }

    private static RoboMenuItem contextItem(int id, int listPosition) {
        // getMenuInfo returns a context-menu info for the given list position, as a real long
        // press would; the anonymous subclass captures the final local.
        final AdapterView.AdapterContextMenuInfo info = new AdapterView.AdapterContextMenuInfo(null, listPosition, 0);
        return new RoboMenuItem(id) {
            @Override
            public ContextMenu.ContextMenuInfo getMenuInfo() {
                return info;
            }
        };
    }

    @Test
    public void longPressSubscribesAndSharesThePressedTopic() throws Exception {
        ForumTopicFragment timeline = tab(startForum(true), 3);
        titles(activity);
        String pressed = timeline.adapter.getItem(1).title;
        // List position 2 maps to adapter item 1, so toggling marks that item subscribed, and the
        // server then holds exactly its topic id for the member.
        timeline.onContextItemSelected(contextItem(R.id.menu_toggle_subscribe, 2));
        idle();
        assertTrue(timeline.adapter.getItem(1).isSubscribed);
        assertEquals(List.of(timeline.adapter.getItem(1).topicId), server.subscriptions.get("alice"));
        timeline.onContextItemSelected(contextItem(R.id.menu_share, 2));
        Intent chooser = shadowOf(activity).getNextStartedActivity();
        // Share starts a chooser; the wrapped intent has the title as subject and text starting
        // with the title, a blank line and the server URL.
        Intent share = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(pressed, share.getStringExtra(Intent.EXTRA_SUBJECT));
        assertTrue(share.getStringExtra(Intent.EXTRA_TEXT).startsWith(pressed + "\n\n" + server.baseUrl));
    }

    @Test
    public void newTopicSignsGuestsInAndPostsForMembers() throws Exception {
        TabContainerFragment tabs = startForum(false);
        ForumBrowseHostFragment host = (ForumBrowseHostFragment) shown(tabs, R.id.forum_browse_root_frame);
        ForumBrowseFragment root = (ForumBrowseFragment) shown(host, R.id.forum_browse_root_frame);
        root.listView.performItemClick(null, 0, 0);
        idle();
        ((ForumBrowseFragment) shown(host, R.id.forum_browse_root_frame)).listView.performItemClick(null, 0, 0);
        idle();
        ForumTopicFragment news = (ForumTopicFragment) shown(host, R.id.forum_topic_root_frame);
        // For a guest, new thread starts the sign-in screen from the application context; once
        // signed in, it starts ForumNewTopicActivity for a result.
        news.onOptionsItemSelected(new RoboMenuItem(R.id.menu_new_thread));
        assertEquals(ForumSignInActivity.class.getName(), shadowOf(app).getNextStartedActivity().getComponent().getClassName());
        app.forumManager.login("bob", "secret");
        news.onOptionsItemSelected(new RoboMenuItem(R.id.menu_new_thread));
        Intent compose = shadowOf(activity).getNextStartedActivityForResult().intent;
        ForumNewTopicActivity form = Robolectric.buildActivity(ForumNewTopicActivity.class, compose).setup().get();
        form.fields[0].setText("Fresh topic");
        form.send();
        // With the body blank, the form only toasts field_required.
        assertEquals(activity.getString(R.string.field_required), ShadowToast.getTextOfLatestToast());
        form.fields[1].setText("Body text");
        form.send();
        idle();
        assertEquals(1, shadowOf(form).getResultCode());
        // The form's result is handed to the fragment by calling onActivityResult directly. After
        // the reload, the new topic follows the two ANN and TOP topics.
        news.onActivityResult(4, 1, null);
        idle();
        assertEquals(List.of("Board rules", "Read this first", "Fresh topic"), rows(news).subList(0, 3));
    }

    @Test
    public void searchOpensTheSearchScreenWithItsResults() throws Exception {
        ForumTopicFragment timeline = tab(startForum(false), 3);
        timeline.onQueryTextSubmit("weekend");
        Intent search = shadowOf(app).getNextStartedActivity();
        assertEquals(ForumSearchActivity.class.getName(), search.getComponent().getClassName());
        // Building the search activity from the started intent runs the query; its topic fragment
        // lists the single match.
        ForumSearchActivity results = Robolectric.buildActivity(ForumSearchActivity.class, search).setup().get();
        idle();
        ForumTopicFragment found = (ForumTopicFragment) results.getSupportFragmentManager().findFragmentById(R.id.forum_topic_root_frame);
        assertEquals(List.of("Weekend plans"), rows(found));
    }

    @Test
    public void scrollingUpHidesTheButtonToolbarAndNavigationBar() throws Exception {
        TabContainerFragment tabs = startForum(false);
        ForumBrowseHostFragment host = (ForumBrowseHostFragment) shown(tabs, R.id.forum_browse_root_frame);
        ((ForumBrowseFragment) shown(host, R.id.forum_browse_root_frame)).listView.performItemClick(null, 0, 0);
        idle();
        ((ForumBrowseFragment) shown(host, R.id.forum_browse_root_frame)).listView.performItemClick(null, 0, 0);
        idle();
        ForumTopicFragment news = (ForumTopicFragment) shown(host, R.id.forum_topic_root_frame);
        // Laying out at 1920 pixels high gives the list a real height so scrollListBy can move it.
        // A forward scroll of 400 hides the floating button, the toolbar and the bottom bar, and
        // scrolling back 200 shows all three again.
        layout(activity, 1920);
        assertFalse(news.floatingButton.isHidden());
        swipe(news.listView, () -> news.listView.scrollListBy(400));
        assertTrue(news.floatingButton.isHidden());
        assertFalse(activity.isToolbarShown());
        assertEquals(View.GONE, activity.findViewById(R.id.bottom_bar).getVisibility());
        swipe(news.listView, () -> news.listView.scrollListBy(-200));
        assertFalse(news.floatingButton.isHidden());
        assertTrue(activity.isToolbarShown());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.bottom_bar).getVisibility());
    }
}
