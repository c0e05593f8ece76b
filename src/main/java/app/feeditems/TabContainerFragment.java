/*
 * Fills the activity's shared tab strip with one tab per entry in TITLES and swaps the matching
 * forum screen into the child container when a tab is selected. Tab 0 shows the forum browser and
 * the last tab the account screen. The tabs between show topic lists, each in the display mode at
 * the same index in MODES. The arguments carry "ModuleId" and "Tab", and the tab at "Tab" is
 * selected after the listener is attached, which loads the first screen. The strip belongs to the
 * activity, so the listener is removed when this view is destroyed.
 */
package app.feeditems;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;

import com.appyet.activity.MainActivity;
import com.appyet.context.ApplicationContext;
import com.architecture.blogs.R;
import com.google.android.material.tabs.TabLayout;

import app.core.config.enums.ForumDisplayMode;
import app.core.data.forum.ForumModule;
import app.forum.account.ForumAccountFragment;
import app.forum.account.ForumBrowseHostFragment;
import app.forum.account.ForumTopicFragment;

/**
 * A Forum module's sections as tabs in the app bar's tab strip.
 */
public class TabContainerFragment extends Fragment implements TabLayout.OnTabSelectedListener {

    /**
     * TITLES and MODES are read by the same position, so both arrays must keep equal length and
     * order.
     */
    public static final int[] TITLES = {R.string.forums, R.string.subscribed, R.string.unread, R.string.timeline, R.string.participated, R.string.account};
    /**
     * The first tab never reads its entry, and the last tab passes its null entry along as the
     * display mode.
     */
    private static final ForumDisplayMode[] MODES = {null, ForumDisplayMode.Subscribed, ForumDisplayMode.Unread, ForumDisplayMode.Timeline, ForumDisplayMode.Participated, null};

    private TabLayout tabLayout;
    private long moduleId;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.tab_container, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        moduleId = getArguments().getLong("ModuleId");
        tabLayout = getActivity().findViewById(R.id.home_tab_pager_tab);
        // The strip is shared, so tabs and listeners left by a previously shown module are removed
        // before this module's are added.
        tabLayout.removeAllTabs();
        tabLayout.clearOnTabSelectedListeners();
        for (int title : TITLES) {
            // Tabs are added unselected, so no selection event fires before this fragment is
            // listening.
            tabLayout.addTab(tabLayout.newTab().setText(title), false);
        }
        tabLayout.addOnTabSelectedListener(this);
        ((MainActivity) getActivity()).setTabStripVisibility(View.VISIBLE);
        // Selecting here fires onTabSelected, which loads that tab's screen. A missing "Tab"
        // argument gives 0, and the value must lie between 0 and 5.
        tabLayout.getTabAt(getArguments().getInt("Tab")).select();
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Once this view is gone, the activity-owned strip must no longer call into this fragment.
        tabLayout.clearOnTabSelectedListeners();
    }

    /**
     * Shows the section of the tab, with the forum back stack emptied.
     */
    @Override
    public void onTabSelected(TabLayout.Tab tab) {
        int position = tab.getPosition();
        Fragment fragment;
        Bundle args = new Bundle();
        if (position == 0) {
            fragment = new ForumBrowseHostFragment();
            args.putLong("ModuleId", moduleId);
        } else {
            // With six titles, position 5 is the account screen and positions 1 to 4 are topic
            // lists; position 2, for example, gives a topic list in Unread mode.
            fragment = position == TITLES.length - 1 ? new ForumAccountFragment() : new ForumTopicFragment();
            args.putLong("ARG_MODULE_ID", moduleId);
            args.putSerializable("ARG_DISPLAY_MODE", MODES[position]);
            ForumModule forum = ((ApplicationContext) getActivity().getApplicationContext()).forumManager.getForum(moduleId);
            // The account name and id are added only when the forum has an account; otherwise
            // those keys are absent.
            if (forum.account != null) {
                args.putString("ARG_USER_NAME", forum.account.name);
                args.putString("ARG_USER_ID", forum.account.id);
            }
        }
        fragment.setArguments(args);
        FragmentManager manager = getChildFragmentManager();
        // Every screen opened inside the previous tab is popped first, so Back does not return
        // into a tab that is no longer shown; commitNow then performs the swap at once rather than
        // later.
        manager.popBackStackImmediate(null, FragmentManager.POP_BACK_STACK_INCLUSIVE);
        manager.beginTransaction().replace(R.id.forum_browse_root_frame, fragment).commitNow();
    }

    @Override
    public void onTabUnselected(TabLayout.Tab tab) {
    }

    @Override
    public void onTabReselected(TabLayout.Tab tab) {
    }
}
