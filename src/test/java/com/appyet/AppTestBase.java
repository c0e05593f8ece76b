package com.appyet;

import android.content.Context;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import org.robolectric.RuntimeEnvironment;

import com.appyet.activity.MainActivity;
import com.appyet.context.ApplicationContext;
import com.appyet.data.FeedItem;
import com.appyet.manager.Preferences;
import com.appyet.standin.StandInServer;
import com.architecture.blogs.R;

import java.util.ArrayList;
import java.util.List;

import app.base.BaseSheetDialog;
import app.feeditems.FeedArticleListFragment;

import org.junit.After;
import org.junit.Before;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * Starts the stand-in server, points the app's server setting at it and runs background tasks
 * in line, so a test sees their results once the main looper is idle.
 */
public abstract class AppTestBase {

    protected StandInServer server;
    protected ApplicationContext app;

    @Before
    public void startServer() throws Exception {
        server = new StandInServer(0);
        app = (ApplicationContext) RuntimeEnvironment.getApplication();
        app.getSharedPreferences("settings", Context.MODE_PRIVATE).edit().putString(Preferences.SERVER_URL, server.baseUrl).commit();
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
    }

    @After
    public void stopServer() {
        server.stop();
    }

    protected static void idle() {
        for (int i = 0; i < 5; i++) {
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    /**
     * The titles of the article rows the list shows, laid out on a phone-sized screen.
     */
    protected static List<String> titles(MainActivity activity) {
        layout(activity, 20000);
        List<String> titles = new ArrayList<>();
        RecyclerView list = activity.getActiveFragment().recyclerView;
        for (int i = 0; i < list.getChildCount(); i++) {
            TextView title = list.getChildAt(i).findViewById(R.id.feeditem_title);
            if (title != null) {
                titles.add(title.getText().toString());
            }
        }
        return titles;
    }

    /**
     * Lays the activity's views out on a screen 1080 pixels wide.
     */
    protected static void layout(android.app.Activity activity, int height) {
        View root = activity.getWindow().getDecorView();
        root.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(height, View.MeasureSpec.EXACTLY));
        root.layout(0, 0, 1080, height);
    }

    /**
     * The articles the list holds, without the header and the inline content slots.
     */
    protected static List<FeedItem> articles(FeedArticleListFragment list) {
        List<FeedItem> items = new ArrayList<>(list.feedAdapter.getItems());
        items.removeIf(java.util.Objects::isNull);
        return items;
    }

    /**
     * A drag over a list's rows: the row under the finger takes the touch-down, and the drag
     * cancels it once the list scrolls.
     */
    protected static void swipe(View list, Runnable scroll) {
        long now = SystemClock.uptimeMillis();
        list.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 10, 500, 0));
        scroll.run();
        list.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_CANCEL, 10, 500, 0));
    }

    protected static int positionOf(FeedArticleListFragment list, String title) {
        for (int i = 0; i < list.feedAdapter.getItemCount(); i++) {
            FeedItem item = list.feedAdapter.getItem(i);
            if (item != null && title.equals(item.getTitle())) {
                return i;
            }
        }
        throw new AssertionError(title);
    }

    /**
     * The rows of the item sheet that a long press opens.
     */
    protected static ViewGroup longPress(FeedArticleListFragment list, String title) {
        list.showItemMenu(positionOf(list, title));
        BaseSheetDialog sheet = (BaseSheetDialog) ShadowDialog.getLatestDialog();
        assertTrue(sheet.isShowing());
        return (ViewGroup) ((ViewGroup) sheet.findViewById(com.google.android.material.R.id.design_bottom_sheet)).getChildAt(0);
    }

    protected static List<String> rows(ViewGroup sheet) {
        List<String> rows = new ArrayList<>();
        for (int i = 0; i < sheet.getChildCount(); i++) {
            rows.add(((TextView) sheet.getChildAt(i)).getText().toString());
        }
        return rows;
    }

    /**
     * MainActivity after a sync of every feed.
     */
    protected MainActivity startSynced() {
        MainActivity activity = startMain();
        app.syncManager.syncAll(true);
        idle();
        return activity;
    }

    protected static FeedArticleListFragment open(MainActivity activity, String type, Long moduleId) {
        activity.openModule(type, moduleId, null, false, false);
        idle();
        return activity.getActiveFragment();
    }

    protected MainActivity startMain() {
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        idle();
        return controller.get();
    }
}
