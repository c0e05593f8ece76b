package app.core.callback;

import androidx.fragment.app.FragmentManager;

import com.appyet.activity.MainActivity;

import app.forum.account.ForumBrowseHostFragment;

/**
 * Lets the activity's Back step back through the forum browser's own back stack first.
 */
public class FragmentCallback {

    public final MainActivity activity;
    public final ForumBrowseHostFragment fragment;

    public FragmentCallback(MainActivity activity, ForumBrowseHostFragment fragment) {
        this.activity = activity;
        this.fragment = fragment;
    }

    /**
     * Returns true when a step of the forum back stack was taken.
     */
    public boolean onBackPressed() {
        if (!fragment.isAdded()) {
            return false;
        }
        FragmentManager manager = fragment.getChildFragmentManager();
        if (manager.getBackStackEntryCount() > 0) {
            manager.popBackStack();
            return true;
        }
        return false;
    }
}
