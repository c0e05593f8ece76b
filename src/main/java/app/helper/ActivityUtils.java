/*
 * Copies the activity's current configuration and display metrics onto the application context's
 * resources, so both look up resources with the same settings.
 */
package app.helper;

import android.content.res.Configuration;

import androidx.fragment.app.FragmentActivity;

public class ActivityUtils {

    /**
     * Applies the activity's current configuration to the application's resources.
     */
    public static void refreshConfiguration(FragmentActivity activity) {
        Configuration config = activity.getResources().getConfiguration();
        activity.getApplicationContext().getResources().updateConfiguration(config, activity.getResources().getDisplayMetrics());
    }
}
