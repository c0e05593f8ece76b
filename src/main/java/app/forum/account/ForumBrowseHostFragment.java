/*
 * Hosts one child fragment that shows a forum's browse list for a single module. onCreateView
 * reads the module id from the "ModuleId" argument and inflates the root frame. onActivityCreated
 * then posts work to the main thread that, only if no child tagged "ForumBrowseFragment" exists,
 * creates one with that id and puts it in the frame. On each resume the activity, cast to
 * MainActivity, is given a FragmentCallback for this fragment.
 */
package app.forum.account;

import android.os.Bundle;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.Fragment;

import androidx.fragment.app.FragmentTransaction;

import com.appyet.activity.MainActivity;
import com.appyet.context.ApplicationContext;
import com.architecture.blogs.R;
import app.core.callback.FragmentCallback;
import app.core.util.ErrorLogger;

public class ForumBrowseHostFragment extends Fragment {

    private ApplicationContext appContext;
    private long moduleId;

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        try {
            // A Handler built with no looper is bound to the calling thread, here the main thread;
            // a delay of 0 still runs the child transaction later, after this lifecycle callback
            // has returned.
            Handler handler = new Handler();
            Runnable runnable = new Runnable() {
                public void run() {

                    // The post may run after the fragment was detached, and then there is no host
                    // for a child transaction.
                    if (!isAdded()) {
                        return;
                    }

                    // A child already registered under this tag is kept, so this path never adds a
                    // second browse list.
                    Fragment ForumBrowseFragment = getChildFragmentManager().findFragmentByTag("ForumBrowseFragment");

                    if (ForumBrowseFragment == null) {
                        // replace the fragment
                        ForumBrowseFragment fragment = new ForumBrowseFragment();
                        Bundle b = new Bundle();
                        // moduleId is already set, because onCreateView runs before
                        // onActivityCreated.
                        b.putLong("ModuleId", moduleId);
                        fragment.setArguments(b);
                        fragment.setRetainInstance(true);

                        FragmentTransaction fragmentTransaction = getChildFragmentManager().beginTransaction();
                        fragmentTransaction.replace(R.id.forum_browse_root_frame, fragment, "ForumBrowseFragment");
                        fragmentTransaction.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_OPEN);
                        fragmentTransaction.commit();
                    }
                }
            };
            handler.postDelayed(runnable, 0);
        } catch (Exception ex) {
            ErrorLogger.log(ex);
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        appContext = (ApplicationContext) getActivity().getApplicationContext();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        moduleId = getArguments().getLong("ModuleId");
        return inflater.inflate(R.layout.forum_browse_root, container, false);
    }

    @Override
    public void onResume() {
        super.onResume();
        try {
            setMenuVisibility(true);
            MainActivity activity = (MainActivity) getActivity();
            activity.setFragmentCallback(new FragmentCallback(activity, this));
        } catch (Exception ex) {
            ErrorLogger.log(ex);
        }
    }
}
