package com.appyet;

import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;

import com.appyet.activity.MainActivity;
import com.architecture.blogs.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * The start: launches MainActivity against the stand-in server, syncs, and prints what the
 * screen shows. Run by the README's start command; `mvn test` does not pick it up.
 */
@RunWith(RobolectricTestRunner.class)
public class AppStart extends AppTestBase {

    @Test
    public void start() {
        MainActivity activity = startMain();
        System.out.println("Stand-in server: " + server.baseUrl);
        activity.getActiveFragment().onRefresh();
        idle();
        View root = activity.findViewById(R.id.main_content_frame);
        root.getRootView().measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(1920, View.MeasureSpec.EXACTLY));
        root.getRootView().layout(0, 0, 1080, 1920);
        System.out.println("Screen: " + activity.getClass().getSimpleName());
        System.out.println("Title: " + ((Toolbar) activity.findViewById(R.id.toolbar)).getTitle());
        print(activity.findViewById(R.id.feeditem_recycler));
        System.out.print("Module bar:");
        ViewGroup bar = activity.findViewById(R.id.bottom_bar);
        for (int i = 0; i < bar.getChildCount(); i++) {
            System.out.print(" [" + ((TextView) bar.getChildAt(i)).getText() + "]");
        }
        System.out.println();
    }

    private static void print(ViewGroup list) {
        for (int i = 0; i < list.getChildCount(); i++) {
            TextView title = list.getChildAt(i).findViewById(R.id.feeditem_title);
            if (title != null) {
                TextView feed = list.getChildAt(i).findViewById(R.id.feeditem_feed);
                System.out.println("  " + title.getText() + "  (" + feed.getText() + ")");
            }
        }
    }
}
