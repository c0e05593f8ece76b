/*
 * Checks how the article list loads and shows articles. It covers display types, layouts, the
 * empty view, hide-read and sort order, paging, pull to refresh, opening an article, search, feed
 * preview and rotation. Rows are read through titles(), which lays the window out tall enough to
 * create many rows. The adapter also holds null slots for non-article rows, so positions of
 * articles are mapped with indexOf on the adapter's items.
 */
package com.appyet;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.appyet.activity.MainActivity;
import com.appyet.data.FeedItem;
import com.architecture.blogs.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

import java.util.List;

import app.feeditems.FeedArticleListFragment;
import app.feeditems.PlaybackSpeedDialog;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class ArticleListTest extends AppTestBase {

    @Test
    public void eachDisplayTypeListsItsArticles() {
        MainActivity activity = startSynced();
        assertEquals("Episode 1", titlesOf(activity, "Media", 2L).get(0));
        // The FeedGroup module shows the three episodes first, then the RDF items from 3 down to
        // 1.
        assertEquals(List.of("Episode 1", "Episode 2", "Episode 3", "RDF item 3", "RDF item 2", "RDF item 1"), titlesOf(activity, "FeedGroup", 3L));
        assertEquals("Article 1", titlesOf(activity, MainActivity.ALL, null).get(0));
        FeedItem item = app.articleStore.getModuleFeedItems(1L, 1, 0).get(0);
        app.articleStore.updateIsStar(item.getFeedItemId(), true);
        // After the first article of module 1 is starred, the FeedQuery module lists exactly that
        // article.
        assertEquals(List.of("Article 1"), titlesOf(activity, "FeedQuery", 4L));
    }

    private static List<String> titlesOf(MainActivity activity, String type, Long moduleId) {
        open(activity, type, moduleId);
        return titles(activity);
    }

    @Test
    public void everyLayoutShowsTheArticles() throws Exception {
        MainActivity activity = startSynced();
        FeedArticleListFragment list = activity.getActiveFragment();
        for (String layout : PlaybackSpeedDialog.LAYOUTS) {
            list.onLayoutSelected(layout);
            idle();
            assertEquals(layout, "Article 1", titles(activity).get(0));
            // articles() drops the null slots, so its fifth entry is mapped back to an adapter
            // position with indexOf.
            int fifth = list.feedAdapter.getItems().indexOf(articles(list).get(4));
            // findViewHolderForAdapterPosition returns a holder only for laid-out rows; the tall
            // layout in titles() ensures the fifth article has one.
            View row = list.recyclerView.findViewHolderForAdapterPosition(fifth).itemView;
            assertEquals(layout, View.VISIBLE, row.findViewById(R.id.feeditem_image).getVisibility());
        }
        // The fifth article's first image URL must decode to an image through ImageIO, so the
        // visible image view has real content.
        assertTrue(javax.imageio.ImageIO.read(new java.net.URL(articles(list).get(4).getImages().get(0))) != null);
    }

    @Test
    public void emptyListShowsTheEmptyView() {
        MainActivity activity = startMain();
        FeedArticleListFragment list = open(activity, "FeedQuery", 4L);
        // No sync has run, so the FeedQuery module has nothing to show.
        assertEquals(View.VISIBLE, list.emptyView.getVisibility());
    }

    @Test
    public void hideReadAndSortOrderApplyToTheList() {
        MainActivity activity = startSynced();
        FeedItem first = app.articleStore.getModuleFeedItems(1L, 1, 0).get(0);
        app.articleStore.updateIsRead(first, true);
        app.preferences.setHideRead(true);
        activity.getActiveFragment().refreshList();
        idle();
        // With the first article read and hidden, Article 2 moves to the top.
        assertEquals("Article 2", titles(activity).get(0));
        app.preferences.setSortArticleBy(1);
        activity.getActiveFragment().refreshList();
        idle();
        // Sort order 1 puts RDF item 1 first.
        assertEquals("RDF item 1", titles(activity).get(0));
    }

    @Test
    public void scrollingToTheEndLoadsTheNextPage() {
        MainActivity activity = startSynced();
        FeedArticleListFragment list = activity.getActiveFragment();
        // The first page holds 50 articles.
        assertEquals(50, articles(list).size());
        list.recyclerView.scrollToPosition(list.feedAdapter.getItemCount() - 1);
        // Laying out after the scroll binds the last rows, and idle() then runs the next-page
        // load: 50 plus the remaining 16 makes 66.
        titles(activity);
        idle();
        assertEquals(66, articles(list).size());
    }

    @Test
    public void pullToRefreshSyncsTheModuleAndTheBroadcastReloads() {
        MainActivity activity = startMain();
        FeedArticleListFragment list = activity.getActiveFragment();
        // Before any sync the list is empty.
        assertEquals(0, articles(list).size());
        list.onRefresh();
        idle();
        assertEquals(50, articles(list).size());
        // Refreshing one module syncs only that module. Its label counts 66 articles, while module
        // 2 still has none stored.
        assertEquals("Blogs (66)", ((TextView) ((ViewGroup) activity.findViewById(R.id.bottom_bar)).getChildAt(0)).getText().toString());
        assertEquals(0, app.articleStore.getModuleFeedItems(2L, 10, 0).size());
        open(activity, MainActivity.ALL, null).onRefresh();
        idle();
        // Refreshing from the ALL view shows the sync-started toast and syncs the other modules
        // too, giving module 2 its 3 articles.
        assertEquals(activity.getString(R.string.sync_started), ShadowToast.getTextOfLatestToast());
        assertEquals(3, app.articleStore.getModuleFeedItems(2L, 10, 0).size());
    }

    @Test
    public void openingAnArticleMarksItReadAndViewsItsLink() {
        MainActivity activity = startSynced();
        FeedArticleListFragment list = activity.getActiveFragment();
        titles(activity);
        int position = list.feedAdapter.getItems().indexOf(articles(list).get(0));
        // Clicking the row both starts an ACTION_VIEW for the article link and marks it read in
        // the store.
        list.recyclerView.findViewHolderForAdapterPosition(position).itemView.performClick();
        Intent view = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, view.getAction());
        assertTrue(view.getDataString().endsWith("/rss.xml/1"));
        assertTrue(app.articleStore.getModuleFeedItems(1L, 1, 0).get(0).getIsRead());
        // A pause and resume reloads the rows, so the read state shows up as a title alpha of 0.6.
        list.onPause();
        list.onResume();
        idle();
        titles(activity);
        assertEquals(0.6f, list.recyclerView.findViewHolderForAdapterPosition(position).itemView.findViewById(R.id.feeditem_title).getAlpha(), 0);
    }

    @Test
    public void searchSubmitOpensTheResultsAndSavesTheQuery() {
        MainActivity activity = startSynced();
        open(activity, MainActivity.ALL, null).onQueryTextSubmit("Atom");
        idle();
        assertSearchResults(activity);
        Intent search = new Intent(Intent.ACTION_SEARCH).putExtra(android.app.SearchManager.QUERY, "Atom");
        // The same results must appear when a new activity is started with an ACTION_SEARCH
        // intent.
        assertSearchResults(Robolectric.buildActivity(MainActivity.class, search).setup().get());
    }

    private static void assertSearchResults(MainActivity activity) {
        idle();
        // Search results are found by the fragment tag ContentFrameFragment.
        FeedArticleListFragment results = (FeedArticleListFragment) activity.getSupportFragmentManager().findFragmentByTag("ContentFrameFragment");
        assertEquals(3, articles(results).size());
        assertEquals("Atom", ((androidx.appcompat.widget.Toolbar) activity.findViewById(R.id.toolbar)).getTitle());
    }

    @Test
    public void previewListsEachFeedFormat() {
        MainActivity activity = startMain();
        // Each pair is a feed file and the title expected as its first row, covering RSS, Atom and
        // RDF.
        for (String[] feed : new String[][]{{"rss.xml", "Article 1"}, {"atom.xml", "Atom entry 1"}, {"rdf.xml", "RDF item 1"}}) {
            preview(activity, server.baseUrl + "/feeds/" + feed[0]);
            assertEquals(feed[1], titles(activity).get(0));
        }
        // A link the server does not serve leaves the preview empty.
        assertEquals(View.VISIBLE, preview(activity, server.baseUrl + "/missing.xml").emptyView.getVisibility());
    }

    private static FeedArticleListFragment preview(MainActivity activity, String link) {
        FeedArticleListFragment preview = new FeedArticleListFragment();
        Bundle args = new Bundle();
        args.putString("DisplayType", "Preview");
        args.putString("PreviewLink", link);
        args.putString("PreviewTitle", "Preview");
        preview.setArguments(args);
        activity.getSupportFragmentManager().beginTransaction().replace(R.id.main_content_frame, preview).commitNow();
        idle();
        return preview;
    }

    @Test
    public void rotationKeepsTheFirstVisibleArticle() {
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        app.syncManager.syncAll(true);
        idle();
        MainActivity activity = controller.get();
        // After scrolling to position 30, titles() lays the list out and its first entry is the
        // first visible article.
        activity.getActiveFragment().recyclerView.scrollToPosition(30);
        String first = titles(activity).get(0);
        android.content.res.Configuration config = new android.content.res.Configuration(activity.getResources().getConfiguration());
        config.orientation = android.content.res.Configuration.ORIENTATION_LANDSCAPE;
        controller.configurationChange(config);
        // The configuration change keeps the same activity instance, and the list stays on the
        // same first article.
        assertSame(activity, controller.get());
        assertEquals(first, titles(activity).get(0));
    }
}
