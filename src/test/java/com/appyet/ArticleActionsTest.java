/*
 * Checks the actions a user can take on articles in the list. These are long-press sheets, star,
 * read and played toggles, delete with undo, menu options for hiding read items, sorting and
 * layout, mark-all-read, delete-all and unsubscribe. Each test starts from a synced MainActivity
 * and verifies results in the article store, not only on screen. Dialogs are reached through
 * ShadowDialog's latest dialog, so each dialog is handled right after the call that opens it.
 */
package com.appyet;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.view.Menu;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.Toolbar;

import com.appyet.activity.MainActivity;
import com.appyet.data.FeedItem;
import com.architecture.blogs.R;
import com.google.android.material.snackbar.Snackbar;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowDialog;

import java.util.ArrayList;
import java.util.List;

import app.feeditems.FeedArticleListFragment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class ArticleActionsTest extends AppTestBase {

    private FeedItem stored(String title) {
        // Reads at most 500 stored articles and returns the first match by title. A null result is
        // how the tests detect a deleted article.
        for (FeedItem item : app.articleStore.getQueryFeedItems("1", 500, 0)) {
            if (title.equals(item.getTitle())) {
                return item;
            }
        }
        return null;
    }

    @Test
    public void longPressOffersTheAllowedActionsAndRunsTheTappedOne() {
        MainActivity activity = startSynced();
        FeedArticleListFragment list = activity.getActiveFragment();
        ViewGroup sheet = longPress(list, "Article 1");
        // The sheet's rows come back in display order, which is why row 0 is the star action.
        assertEquals(List.of("Star / unstar", "Read / unread", "Delete"), rows(sheet));
        sheet.getChildAt(0).performClick();
        idle();
        assertTrue(stored("Article 1").getIsStar());
        // Sort order 1 and a refresh bring RDF item 3 into the loaded rows; positionOf throws
        // AssertionError for a title the adapter does not hold.
        app.preferences.setSortArticleBy(1);
        list.refreshList();
        idle();
        // The RDF item's sheet has no Delete row, unlike Article 1's.
        assertEquals(List.of("Star / unstar", "Read / unread"), rows(longPress(list, "RDF item 3")));
        // Only in the FeedQuery module does the sheet offer Go to channel.
        list = open(activity, "FeedQuery", 4L);
        assertTrue(rows(longPress(list, "Article 1")).contains("Go to channel"));
        list.openChannel(positionOf(list, "Article 1"));
        idle();
        // Opening the channel switches the activity to module 1, the module Article 1 came from.
        assertEquals(Long.valueOf(1), activity.currentModuleId);
    }

    @Test
    public void starReadAndPlayedToggleTheStore() {
        MainActivity activity = startSynced();
        // With this setting on, starring also clears the read flag, which the assertion after the
        // star toggle checks.
        app.getSharedPreferences("settings", Context.MODE_PRIVATE).edit().putBoolean("mark_unread_on_star", true).commit();
        FeedArticleListFragment list = activity.getActiveFragment();
        list.toggleReadItem(positionOf(list, "Article 2"));
        idle();
        assertTrue(stored("Article 2").getIsRead());
        list.toggleStarItem(positionOf(list, "Article 2"));
        idle();
        assertTrue(stored("Article 2").getIsStar());
        assertFalse(stored("Article 2").getIsRead());
        list = open(activity, "Media", 2L);
        // The first played toggle stores position 60 and marks the episode read. The second resets
        // the position to 0 and marks it unread.
        list.togglePlayedItem(positionOf(list, "Episode 1"));
        idle();
        assertEquals(Integer.valueOf(60), stored("Episode 1").getEnclosureCurrentPosition());
        assertTrue(stored("Episode 1").getIsRead());
        list.togglePlayedItem(positionOf(list, "Episode 1"));
        idle();
        assertEquals(Integer.valueOf(0), stored("Episode 1").getEnclosureCurrentPosition());
        assertFalse(stored("Episode 1").getIsRead());
    }

    @Test
    public void deleteShowsUndoThatRestoresTheArticle() {
        MainActivity activity = startSynced();
        FeedArticleListFragment list = activity.getActiveFragment();
        list.deleteItem(positionOf(list, "Article 3"));
        idle();
        // The delete reaches the store at once, before the snackbar's undo is used.
        assertTrue(stored("Article 3") == null);
        Snackbar.SnackbarLayout bar = findSnackbar(activity);
        bar.findViewById(com.google.android.material.R.id.snackbar_action).performClick();
        idle();
        assertEquals("Article 3", stored("Article 3").getTitle());
    }

    private static Snackbar.SnackbarLayout findSnackbar(MainActivity activity) {
        // The snackbar is looked up among the coordinator layout's direct children. If none is
        // there, AssertionError is thrown.
        ViewGroup root = activity.findViewById(R.id.main_coordinator_layout);
        for (int i = 0; i < root.getChildCount(); i++) {
            if (root.getChildAt(i) instanceof Snackbar.SnackbarLayout) {
                return (Snackbar.SnackbarLayout) root.getChildAt(i);
            }
        }
        throw new AssertionError("no snackbar");
    }

    @Test
    public void menuHidesReadSortsAndSwitchesLayout() {
        MainActivity activity = startSynced();
        FeedArticleListFragment list = activity.getActiveFragment();
        Menu menu = ((Toolbar) activity.findViewById(R.id.toolbar)).getMenu();
        list.onOptionsItemSelected(new RoboMenuItem(R.id.menu_hide_read));
        idle();
        assertTrue(app.preferences.isHideRead());
        // Hide and show are a pair: exactly one of the two menu items is visible at a time.
        assertTrue(menu.findItem(R.id.menu_show_read).isVisible() && !menu.findItem(R.id.menu_hide_read).isVisible());
        list.onOptionsItemSelected(new RoboMenuItem(R.id.menu_show_read));
        idle();
        assertFalse(app.preferences.isHideRead());
        assertTrue(menu.findItem(R.id.menu_hide_read).isVisible() && !menu.findItem(R.id.menu_show_read).isVisible());
        list.onOptionsItemSelected(new RoboMenuItem(R.id.menu_sortby));
        AlertDialog sort = (AlertDialog) ShadowDialog.getLatestDialog();
        // Clicking the dialog's item at position 2 sets the sort preference to 2, under which
        // Article 1 is the first row.
        sort.getListView().performItemClick(null, 2, 2);
        idle();
        assertEquals(2, app.preferences.getSortArticleBy());
        assertEquals("Article 1", titles(activity).get(0));
        list.onOptionsItemSelected(new RoboMenuItem(R.id.menu_layout));
        idle();
        AlertDialog layouts = (AlertDialog) ShadowDialog.getLatestDialog();
        layouts.getListView().performItemClick(null, 2, 2);
        idle();
        // The chosen layout is saved on the module as well as applied to the adapter.
        assertEquals("GRID", list.module.getLayout());
        assertEquals("GRID", list.feedAdapter.layoutName);
        open(activity, "Media", 2L);
        // Opening another module and returning to module 1 still shows GRID, so the layout is read
        // back from the module.
        assertEquals("GRID", open(activity, "Feed", 1L).feedAdapter.layoutName);
    }

    @Test
    public void markAllReadConfirmsAndMarksTheModule() {
        MainActivity activity = startSynced();
        FeedArticleListFragment list = activity.getActiveFragment();
        list.onOptionsItemSelected(new RoboMenuItem(R.id.menu_mark_all_read));
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        assertEquals(0, app.articleStore.countUnread(1L));
        // Only module 1 is marked; module 2 keeps unread items.
        assertTrue(app.articleStore.countUnread(2L) > 0);
        app.articleStore.updateIsStar(stored("Episode 2").getFeedItemId(), true);
        list = open(activity, "FeedQuery", 4L);
        // Episode 2 is starred, so the FeedQuery module lists it and marks it read while Episode 1
        // stays unread.
        list.confirmMarkAllRead();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        assertTrue(stored("Episode 2").getIsRead());
        assertFalse(stored("Episode 1").getIsRead());
        list = open(activity, MainActivity.ALL, null);
        list.confirmMarkAllRead();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        assertTrue(stored("Episode 1").getIsRead());
        // Once the ALL mark leaves module 2 with no unread items, its bar label is plain Podcast,
        // with no count in brackets like Blogs (66).
        assertEquals("Podcast", ((TextView) ((ViewGroup) activity.findViewById(R.id.bottom_bar)).getChildAt(1)).getText().toString());
    }

    @Test
    public void deleteAllKeepsStarredAndUndeletableArticlesAndUndoRestores() {
        MainActivity activity = startSynced();
        FeedArticleListFragment list = activity.getActiveFragment();
        // Article 5 is starred and Article 6 is read, so the two delete-all passes treat them
        // differently.
        app.articleStore.updateIsStar(stored("Article 5").getFeedItemId(), true);
        app.articleStore.updateIsRead(stored("Article 6"), true);
        list.confirmDeleteAll(true);
        Dialog confirm = ShadowDialog.getLatestDialog();
        // The SweetAlert dialog's confirm button runs the delete.
        confirm.findViewById(cn.pedant.SweetAlert.R.id.confirm_button).performClick();
        idle();
        assertTrue(stored("Article 6") == null);
        // Passing true removes the read Article 6 and keeps the unread Article 7.
        assertEquals("Article 7", stored("Article 7").getTitle());
        // Passing false removes unread articles too, but the starred Article 5 and RDF item 1
        // remain.
        list.confirmDeleteAll(false);
        ShadowDialog.getLatestDialog().findViewById(cn.pedant.SweetAlert.R.id.confirm_button).performClick();
        idle();
        assertEquals("Article 5", stored("Article 5").getTitle());
        assertEquals("RDF item 1", stored("RDF item 1").getTitle());
        assertTrue(stored("Article 7") == null);
        // Undo after the second pass brings back Article 7.
        findSnackbar(activity).findViewById(com.google.android.material.R.id.snackbar_action).performClick();
        idle();
        assertEquals("Article 7", stored("Article 7").getTitle());
    }

    @Test
    public void unsubscribeDropsTheModule() {
        MainActivity activity = startSynced();
        FeedArticleListFragment list = activity.getActiveFragment();
        // UnsubscribeTask is an inner class of the fragment; the base class runs AsyncTasks in
        // line, so idle() is enough to see its result.
        list.new UnsubscribeTask().execute();
        idle();
        // Both the module row and its articles are gone from the store.
        assertFalse(app.articleStore.getModules().stream().anyMatch(m -> m.getModuleId() == 1L));
        assertTrue(app.articleStore.getModuleFeedItems(1L, 10, 0).isEmpty());
    }
}
