/*
 * Runs the app once under Robolectric with the test server started by the base class. It pulls a
 * refresh on the active list, lays the window out at 1080 by 1920, and prints the activity, the
 * toolbar title, the visible article rows and the module bar labels. It then tries to write a PNG
 * of the window. Native graphics mode lets the draw call render pixels.
 */
package com.appyet;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;

import com.appyet.activity.MainActivity;
import com.architecture.blogs.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import java.io.FileOutputStream;

/**
 * The start: launches MainActivity against the stand-in server, syncs, and prints what the
 * screen shows. Run by the README's start command; `mvn test` does not pick it up.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AppStart extends AppTestBase {

    @Test
    public void start() {
        MainActivity activity = startMain();
        System.out.println("Stand-in server: " + server.baseUrl);
        // Starts the module's sync. idle() then drains the main looper, so the loaded rows are in
        // the list before layout.
        activity.getActiveFragment().onRefresh();
        idle();
        // A 1920-pixel height means only the rows that fit get created, so print lists just what a
        // phone screen would show.
        layout(activity, 1920);
        System.out.println("Screen: " + activity.getClass().getSimpleName());
        System.out.println("Title: " + ((Toolbar) activity.findViewById(R.id.toolbar)).getTitle());
        print(activity.findViewById(R.id.feeditem_recycler));
        System.out.print("Module bar:");
        ViewGroup bar = activity.findViewById(R.id.bottom_bar);
        // Each child of the bar is cast to TextView, so a bar child of another type would throw
        // ClassCastException.
        for (int i = 0; i < bar.getChildCount(); i++) {
            System.out.print(" [" + ((TextView) bar.getChildAt(i)).getText() + "]");
        }
        System.out.println();
        save(activity.getWindow().getDecorView());
    }

    /**
     * Saves a picture of the screen, where the native graphics draw.
     */
    private static void save(View root) {
        // The path is relative to the working directory. If the target folder is missing, the
        // stream fails and the catch prints the error instead.
        try (FileOutputStream out = new FileOutputStream("target/screen.png")) {
            Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
            root.draw(new Canvas(bitmap));
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
            System.out.println("Picture: target/screen.png");
        } catch (Exception | LinkageError ex) {
            System.out.println("No picture: " + ex);
        }
    }

    private static void print(ViewGroup list) {
        for (int i = 0; i < list.getChildCount(); i++) {
            // Rows without a title view, such as non-article rows, are skipped.
            TextView title = list.getChildAt(i).findViewById(R.id.feeditem_title);
            if (title != null) {
                TextView feed = list.getChildAt(i).findViewById(R.id.feeditem_feed);
                System.out.println("  " + title.getText() + "  (" + feed.getText() + ")");
            }
        }
    }
}
