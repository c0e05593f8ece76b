/*
 * Shows one forum module's topics as a paged list, plus its subscribed forums in subscribed mode,
 * in a display mode read from the arguments. onActivityCreated wires the views and starts the
 * first TopicLoadTask. That task fetches page page + 1 in the background, turns forums and topics
 * into ForumListItem rows and hands them to ForumTopicAdapter, while the scroll listener starts
 * each further page. Refresh, the menu's refresh item and a new-topic result all reset page to -1
 * and reload. Shared state is page, hasMore, loading, loadTask and adapter; list positions count
 * headerCount header rows, adapter indexes do not.
 */
package app.forum.account;

import android.app.Activity;
import android.app.SearchManager;
import android.app.SearchableInfo;
import android.content.Context;
import android.content.Intent;
import android.content.res.TypedArray;
import android.graphics.Color;
import android.graphics.Paint;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.widget.SearchView;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import app.core.api.ForumApi;
import app.core.common.BaseTask;
import app.core.common.ColorTools;
import app.core.common.IconTinter;
import app.core.config.enums.ForumDisplayMode;
import app.core.config.enums.ScreenType;
import app.core.data.forum.Forum;
import app.core.data.forum.ForumListItem;
import app.core.data.forum.ForumModule;
import app.core.data.forum.ForumTopic;
import app.core.util.DateHelper;
import app.core.util.DisplayUtils;
import app.core.util.ErrorLogger;
import app.core.util.ThemeUtils;

import com.appyet.activity.MainActivity;
import com.appyet.activity.forum.ForumNewTopicActivity;
import com.appyet.activity.forum.ForumSearchActivity;
import com.appyet.activity.forum.ForumSignInActivity;
import com.appyet.context.ApplicationContext;
import com.appyet.view.MultiSwipeRefreshLayout;
import com.appyet.view.observablescrollview.ObservableListView;
import com.appyet.view.observablescrollview.ObservableScrollViewCallbacks;
import com.appyet.view.observablescrollview.ScrollState;
import com.architecture.blogs.R;
import com.facebook.drawee.view.SimpleDraweeView;
import com.github.clans.fab.FloatingActionButton;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.TimeZone;

/**
 * Acts as its own pull-to-refresh, search-query, search-close and list-scroll callback. The
 * hosting activity must implement OnTopicOpenedListener, which onAttach enforces.
 */
public class ForumTopicFragment extends Fragment implements SwipeRefreshLayout.OnRefreshListener, SearchView.OnQueryTextListener, SearchView.OnCloseListener, ObservableScrollViewCallbacks {
    ////////////////////////ATTRIBUTES////////////////////
    public final Handler handler = new Handler();
    public MultiSwipeRefreshLayout swipeRefresh;
    public MenuItem searchMenuItem = null;
    public View headerView;
    /**
     * Number of header rows added to listView: 1 when hosted by ForumSearchActivity or
     * MainActivity, else 0. Positions from click and context-menu callbacks count these headers,
     * so it is subtracted before adapter.getItem; with one header, list position 3 is adapter
     * index 2.
     */
    public int headerCount;
    public SearchView searchView;
    public OnTopicOpenedListener topicListener;
    public MainActivity mainActivity;
    public ApplicationContext appContext;
    public com.appyet.data.Module module;
    public ForumModule forum;
    /**
     * The latest page load. Refresh, the refresh menu item and scrolling only start a new load
     * when this is null or FINISHED.
     */
    public TopicLoadTask loadTask;
    public FloatingActionButton floatingButton;
    /**
     * Picks which forum manager query TopicLoadTask runs; read from ARG_DISPLAY_MODE.
     */
    public ForumDisplayMode displayMode;
    public TextView emptyView;
    public View footerView;
    public ObservableListView listView;
    public ForumTopicAdapter adapter;
    /**
     * Cleared once a page returns fewer than pageSize topics, or straight away for StartedBy and
     * RepliedBy. While false the footer spinner is removed and scrolling starts no further loads.
     */
    public boolean hasMore = true;
    /**
     * Set in TopicLoadTask.onPreExecute and cleared after a successful page is shown; the scroll
     * listener starts no load while it is true.
     */
    public boolean loading = false;
    /**
     * Index of the last page shown. -1 means none yet, so the next load asks for page 0, which
     * alone also fetches stickies, announcements or subscribed forums.
     */
    public int page = -1;
    /**
     * Topics asked for per page, and the threshold for hasMore: a page that ends up with 13 topics
     * is below 20, so it is taken as the last.
     */
    public int pageSize = 20;
    public int itemOffset = 0;
    public long moduleId;
    public String forumId;
    public String searchQuery;
    public String userName;
    public String userId;
    /**
     * Whether the floating button belongs on screen, true only in Browse mode. onCreateOptionsMenu
     * sets it; onActivityCreated and the scroll hide/show logic read it.
     */
    public boolean fabVisible = false;

    /**
     * Implemented by the host activity; it receives the module, forum and topic ids when a topic
     * row is tapped.
     */
    public interface OnTopicOpenedListener {
        public void onTopicOpened(Long moduleId, String forumId, String topicId);
    }

    /**
     * Reads the theme's actionBarSize in pixels from the activity's styled attributes, giving -1
     * when the attribute cannot be resolved. recycle() hands the TypedArray back for reuse, so it
     * must come after the read.
     */
    public int getActionBarHeight() {
        TypedValue tv = new TypedValue();
        int[] attrs = new int[]{R.attr.actionBarSize};
        TypedArray ta = getActivity().obtainStyledAttributes(tv.data, attrs);
        int actionBarHeight = ta.getDimensionPixelSize(0, -1);
        ta.recycle();
        return actionBarHeight;
    }

    /**
     * Scroll callbacks from ObservableListView. Only onUpOrCancelMotionEvent acts; the other
     * callbacks are here because the interface requires them.
     */
    @Override
    public void onDownMotionEvent() {
    }

    /**
     * Maps a list position, headers included, to its on-screen row view. ListView only keeps
     * children for visible rows, indexed from the first visible one, so off-screen positions give
     * null. With rows 10 to 15 visible, position 12 is child 2.
     */
    public final View getChildViewAt(int pos) {
        try {
            if (pos < listView.getFirstVisiblePosition() || pos > listView.getLastVisiblePosition()) {
                return null;
            }
            return listView.getChildAt(pos - listView.getFirstVisiblePosition());
        } catch (Exception ex) {
            ErrorLogger.logException(ex);
        }
        return null;
    }

    /**
     * Fades the progress bar out. HideProgressListener sets it GONE when the animation ends,
     * because the animation alone leaves it visible. It returns early when the fragment has no
     * view, since a task can finish after the view is gone.
     */
    public final void fadeOutProgress() {
        try {
            if (this.getView() == null) {
                return;
            }
            ProgressBar pro = this.getView()
                    .findViewById(R.id.progress);

            Animation fadeOut = AnimationUtils.loadAnimation(getActivity(),
                    R.anim.fade_out_fast);
            fadeOut.setAnimationListener(new HideProgressListener(pro));
            pro.startAnimation(fadeOut);
        } catch (Exception ex) {
            ErrorLogger.logException(ex);
        }
    }

    /**
     * Opens forumId either as a browse screen for a category or as a new topic list. Both paths
     * replace a frame in the parent fragment's child manager and add the change to the back stack,
     * so Back returns here. Needs a parent fragment whose layout holds forum_browse_root_frame or
     * forum_topic_root_frame.
     */
    public void navigateToForum(Long moduleId, String forumId, String parentForumId) {
        try {
            ForumModule forum = appContext.forumManager
                    .getForumModule(moduleId);
            Forum f = appContext.forumManager
                    .getForum(moduleId, forumId);
            // An id the forum manager does not know is ignored.
            if (f == null) {
                return;
            }
            // Check whether the forum is a category or has sub-forums

            boolean isCategory = false;
            // A forum counts as a category when it is flagged so, or when any forum of the module
            // names it as parent. One match settles it, hence the break.
            if (f.isCategory) {
                isCategory = true;
            } else {
                for (Forum child : forum.forums) {
                    if (child.parentId.equals(forumId)) {
                        isCategory = true;
                        break;
                    }
                }
            }

            // openForumAt passes "-1" as parentForumId, so from this screen the category test
            // alone chooses the branch.
            if (isCategory && parentForumId != forumId) {
                // Show forum

                Fragment forumBrowseFragment = new ForumBrowseFragment();
                // These arguments use the keys ForumId and ModuleId, not the ARG_ keys this
                // fragment reads.
                Bundle args = new Bundle();
                args.putString("ForumId", forumId);
                args.putLong("ModuleId", moduleId);
                forumBrowseFragment.setArguments(args);

                FragmentTransaction transaction = getParentFragment().getChildFragmentManager()
                        .beginTransaction();
                transaction.replace(R.id.forum_browse_root_frame,
                        forumBrowseFragment, "ForumBrowseFragment");
                // Add this transaction to the back stack
                transaction.addToBackStack("ForumBrowseFragment");
                transaction.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_OPEN);
                // Commit the transaction
                transaction.commit();

            } else {
                // Show topic

                ForumTopicFragment topicFragment = new ForumTopicFragment();
                // A non-category opens a fresh ForumTopicFragment in Browse mode, with the same
                // argument keys that onActivityCreated reads.
                Bundle arg = new Bundle();
                arg.putString("ARG_FORUM_ID", forumId);
                arg.putLong("ARG_MODULE_ID", moduleId);
                arg.putSerializable("ARG_DISPLAY_MODE",
                        ForumDisplayMode.Browse);
                topicFragment.setArguments(arg);
                FragmentManager fragmentManager = getParentFragment()
                        .getChildFragmentManager();
                FragmentTransaction fragmentTransaction = fragmentManager
                        .beginTransaction();
                fragmentTransaction.replace(R.id.forum_topic_root_frame,
                        topicFragment, "ForumTopicFragment");
                // Add this transaction to the back stack
                fragmentTransaction.addToBackStack("ForumTopicFragment");
                fragmentTransaction
                        .setTransition(FragmentTransaction.TRANSIT_FRAGMENT_OPEN);
                fragmentTransaction.commit();
            }
        } catch (Exception ex) {
            ErrorLogger.logException(ex);
        }
    }

    /**
     * Takes an adapter index, with the headers already subtracted by the caller.
     */
    public final void openForumAt(int position) {
        try {
            ForumListItem tag = adapter.getItem(position);
            navigateToForum(moduleId, tag.forumId, "-1");
        } catch (Exception ex) {
            ErrorLogger.logException(ex);
        }
    }

    /**
     * Takes an adapter index. Forum rows and missing items are ignored.
     */
    public final void openTopicAt(int position) {
        try {
            ForumListItem tag = adapter.getItem(position);
            if (tag == null || tag.type != ForumListItem.ItemType.Topic) {
                return;
            }
            // Stored on the shared forum state before the listener fires, so the screen that opens
            // has the whole row and not just the ids.
            appContext.forumState.selectedItem = tag;
            topicListener.onTopicOpened(moduleId, tag.forumId, tag.topicId);
        } catch (Exception ex) {
            ErrorLogger.logException(ex);
        }
    }

    /**
     * Configures the action-bar SearchView. onCreateOptionsMenu calls it once searchView has been
     * taken from the menu item, and registering this fragment as query listener sends submits to
     * onQueryTextSubmit.
     */
    public final void setupSearchView() {
        try {
            searchView.setTextAlignment(View.TEXT_ALIGNMENT_VIEW_START);
            searchView.setTextDirection(View.TEXT_DIRECTION_LOCALE);
            searchView.setIconifiedByDefault(true);
            searchView.setQueryHint(getString(R.string.search));

            // Get the SearchView and set the searchable configuration
            SearchManager searchManager = (SearchManager) appContext
                    .getSystemService(Context.SEARCH_SERVICE);
            // Assumes current activity is the searchable activity
            if (searchManager != null) {
                // Searchable metadata is looked up for the host activity's component; an activity
                // that declares none gives null info.
                SearchableInfo info = searchManager
                        .getSearchableInfo(getActivity().getComponentName());
                searchView.setSearchableInfo(info);
            }
            searchView.setOnQueryTextListener(this);
            searchView.setOnCloseListener(this);
        } catch (Exception ex) {
            ErrorLogger.logException(ex);
        }
    }

    /**
     * Takes an adapter index. Only topic rows are shared, through the system chooser, as the title
     * plus a URL that ForumApi builds from the module and the topic's fields. Both Exception and
     * Error are caught and logged.
     */
    public final void shareTopic(int position) {
        try {
            ForumListItem t = adapter
                    .getItem(position);
            if (t == null) {
                return;
            }
            if (t.type != ForumListItem.ItemType.Topic) {
                return;
            }

            String url = ForumApi.buildTopicUrl(forum, t.topicId, t.title, t.forumId,
                    t.isAnnouncement);

            // Share
            Intent intent = new Intent();
            intent.setAction(Intent.ACTION_SEND);
            intent.putExtra(Intent.EXTRA_SUBJECT, t.title);
            // Body text is the title, a blank line, then the URL.
            intent.putExtra(Intent.EXTRA_TEXT, t.title + "\n\n" + url);
            intent.setType("text/plain");
            startActivity(Intent.createChooser(intent,
                    getString(R.string.share)));
        } catch (Exception ex) {
            ErrorLogger.logException(ex);
        } catch (Error er) {
            ErrorLogger.logError(er);
        }
    }

    /**
     * Unlike fadeOutProgress it does not check getView(); a missing view raises an exception that
     * is logged.
     */
    public final void showProgressBar() {
        try {
            ProgressBar pro = this.getView().findViewById(
                    R.id.progress);
            pro.setVisibility(View.VISIBLE);
        } catch (Exception ex) {
            ErrorLogger.logException(ex);
        }
    }

    /**
     * Takes a list position because getChildViewAt works in list positions; the adapter index is
     * position - headerCount. The row icon is switched at once to the state the change will
     * produce (a subscribed row loses it). SubscribeTask then sends the request and reverts the
     * item on failure.
     */
    public final void toggleSubscribe(int position) {
        try {
            ForumListItem item = adapter
                    .getItem(position - headerCount);
            if (item.isSubscribed) {
                ((ImageView) getChildViewAt(position)
                        .findViewById(R.id.subscribe_icon))
                        .setVisibility(View.GONE);
            } else {
                ((ImageView) getChildViewAt(position)
                        .findViewById(R.id.subscribe_icon))
                        .setVisibility(View.VISIBLE);
            }
            // The task receives the adapter index, not the list position.
            new SubscribeTask(position - headerCount).execute(new Void[]{});
        } catch (Exception ex) {
            ErrorLogger.logException(ex);
        } catch (Error er) {
            ErrorLogger.logError(er);
        }
    }

    ////////////////////////PUBLIC METHODS///////////////////////////

    @Override
    public boolean onQueryTextSubmit(String query) {
        // A submitted query opens the search screen for this module rather than filtering this
        // list. Returning true tells SearchView the submit is handled.
        Intent intent = new Intent(appContext, ForumSearchActivity.class);
        intent.putExtra("ARG_MODULE_ID", moduleId);
        intent.putExtra("ARG_SEARCH_QUERY", query);
        appContext.startActivity(intent);

        // Collapsing closes the expanded search field once the search screen has been launched.
        if (searchMenuItem != null && searchMenuItem.isActionViewExpanded()) {
            searchMenuItem.collapseActionView();
        }
        return true;
    }

    /**
     * Returning false leaves text changes to SearchView's default handling.
     */
    @Override
    public boolean onQueryTextChange(String newText) {
        return false;
    }

    /**
     * Returning false lets SearchView clear and collapse itself as usual.
     */
    @Override
    public boolean onClose() {
        return false;
    }

    /**
     * The spinner is stopped after 1000 ms whatever the load is doing; the load's own progress
     * shows through the progress bar and footer. No new load starts while one is still running.
     */
    @Override
    public void onRefresh() {
        // Cancel refresh
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                swipeRefresh.setRefreshing(false);
            }
        }, 1000);

        // Begin refresh
        if (loadTask == null || loadTask.getStatus() == BaseTask.Status.FINISHED) {
            // Subscribed mode first drops the cached subscribed topics so page 0 is fetched fresh.
            // The list is then emptied and hidden until the result decides between the list and
            // the empty text.
            if (displayMode == ForumDisplayMode.Subscribed) {
                appContext.forumManager.clearSubscribedTopics(moduleId);
            }
            if (adapter != null) {
                adapter.clear();
                adapter.notifyDataSetChanged();
                listView.setVisibility(View.GONE);
                emptyView.setVisibility(View.GONE);
            }
            // Back to -1, so the new task asks for page 0 with its extras.
            page = -1;
            loadTask = new TopicLoadTask();
            loadTask.execute(new Void[]{});
        }
    }

    /**
     * Runs after onViewCreated. Fields such as adapter, loadTask and hasMore keep their values if
     * it runs again for a new view, so the end of the method either reattaches existing data or
     * starts the first load.
     */
    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        try {
            // Load arguments
            Bundle args = getArguments();
            moduleId = args.getLong("ARG_MODULE_ID");
            userName = args.getString("ARG_USER_NAME");
            userId = args.getString("ARG_USER_ID");
            searchQuery = args.getString("ARG_SEARCH_QUERY");
            module = appContext.moduleManager.getModule(moduleId);

            forum = appContext.forumManager
                    .getForumModule(moduleId);
            displayMode = (ForumDisplayMode) args
                    .getSerializable("ARG_DISPLAY_MODE");
            // ARG_FORUM_ID is read only when present; otherwise forumId keeps its current value.
            if (args.containsKey("ARG_FORUM_ID")) {
                forumId = args.getString("ARG_FORUM_ID");
            }

            // Load view
            View root = getView();
            emptyView = root.findViewById(R.id.empty);
            listView = root.findViewById(R.id.list);

            // Add a header that leaves room for the action bar
            headerCount = 0;
            // The spacer's height is the action-bar height plus 4 dp, with 50 dp more in
            // MainActivity. For example, an action bar of 112 px and a dpToPx result of 108 px for
            // 54 dp give a 220 px header.
            if (getActivity() instanceof ForumSearchActivity || getActivity() instanceof MainActivity) {
                headerCount = 1;
                int bonusdp = 0;
                if (getActivity() instanceof MainActivity) {
                    bonusdp = 50;
                }
                headerView = new View(getActivity());
                headerView.setLayoutParams(new AbsListView.LayoutParams(
                        ViewGroup.LayoutParams.MATCH_PARENT, getActionBarHeight()
                        + DisplayUtils.dpToPx(appContext, bonusdp + 4)));
                headerView.setMinimumHeight(getActionBarHeight());
                headerView.setClickable(true);
                listView.addHeaderView(headerView);
            }
            // The list reports scroll gestures to this fragment, which drives
            // onUpOrCancelMotionEvent.
            listView.setScrollViewCallbacks(this);

            //Load float action button
            floatingButton = root.findViewById(R.id.float_action_button);
            // FloatActionButtonBgColor is parsed as a color string, and the pressed color is the
            // same color darkened by 0.2. A value Color.parseColor rejects is only logged, and the
            // button keeps its default colors.
            try {
                floatingButton.setColorNormal(Color.parseColor(appContext.themeManager.getThemeConfig().FloatActionButtonBgColor));
                floatingButton.setColorPressed(ColorTools.darken(Color.parseColor(appContext.themeManager.getThemeConfig().FloatActionButtonBgColor), 0.2));
            } catch (Exception ex) {
                ErrorLogger.logException(ex);
            }
            // fabVisible is still false on first creation, so the button starts hidden until
            // onCreateOptionsMenu shows it in Browse mode; show and hide run here without
            // animation.
            if (fabVisible) {
                floatingButton.setVisibility(View.VISIBLE);
                floatingButton.show(false);
            } else {
                floatingButton.setVisibility(View.GONE);
                floatingButton.hide(false);
            }

            floatingButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Signed-out users are sent to sign in. Otherwise the new-topic screen starts
                    // for a result with request code 4, which onActivityResult watches to reload.
                    if (!forum.isSignedIn()) {
                        // Sign in
                        Intent intent = new Intent(appContext, ForumSignInActivity.class);
                        intent.putExtra("ARG_MODULE_ID", moduleId);
                        appContext.startActivity(intent);

                    } else {
                        // New topic
                        Intent intent = new Intent(appContext, ForumNewTopicActivity.class);
                        intent.putExtra("ARG_MODULE_ID", moduleId);
                        intent.putExtra("ARG_FORUM_ID", forumId);
                        startActivityForResult(intent, 4);
                    }
                }
            });

            // Both stay hidden until a load result decides which one to show.
            listView.setVisibility(View.GONE);
            emptyView.setVisibility(View.GONE);
            // Long presses on rows open the menu built in onCreateContextMenu.
            registerForContextMenu(listView);
            if (appContext.themeManager.isDarkTheme()) {
                emptyView.setTextColor(getResources().getColor(
                        R.color.main_text_dark));
            } else {
                emptyView.setTextColor(getResources().getColor(
                        R.color.main_text_light));
            }

            // ListView Item Click Listener
            listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

                @Override
                public void onItemClick(AdapterView<?> parent, View view,
                                        int position, long id) {
                    // Open or enter forum
                    ForumListItem item = (ForumListItem) parent.getItemAtPosition(position);
                    // getItemAtPosition takes the list position, headers included, while
                    // openForumAt and openTopicAt take adapter indexes.
                    if (item.type == ForumListItem.ItemType.Forum) {
                        openForumAt(position - headerCount);
                    } else {
                        // Open topic
                        openTopicAt(position - headerCount);
                    }

                }
            });
            listView.setOnScrollListener(new AbsListView.OnScrollListener() {

                @Override
                public void onScrollStateChanged(AbsListView view, int scrollState) {
                }

                @Override
                public void onScroll(AbsListView view, int firstVisibleItem,
                                     int visibleItemCount, int totalItemCount) {
                    // A next page starts when the last row, counted with header and footer, is on
                    // screen and nothing is loading. With 40 rows in total and 10 visible from row
                    // 30, 30 + 10 = 40 triggers it. Requiring a finished loadTask means the first
                    // load must exist already; the new task asks for page + 1.
                    if (hasMore && visibleItemCount > 0 && totalItemCount > 0
                            && (firstVisibleItem + visibleItemCount == totalItemCount)
                            && !loading
                            && loadTask != null
                            && loadTask.getStatus() == BaseTask.Status.FINISHED) {
                        // Create new instance then execute for single task
                        loadTask = new TopicLoadTask();
                        loadTask.execute(new Void[]{});
                    }
                }
            });

            // Add footer
            if (hasMore) {
                // The footer spinner is added only while more pages may exist and is not
                // selectable; TopicLoadTask removes it once hasMore turns false.
                footerView = LayoutInflater.from(getActivity()).inflate(
                        R.layout.footer_loading, listView, false);
                listView.addFooterView(footerView, null, false);
            }

            // A finished load from before reattaches its adapter and shows the list or the empty
            // text by row count. A running load is left to show its own result, and only a
            // fragment with no load yet starts one here.
            if (loadTask != null) {
                if (loadTask.getStatus() == BaseTask.Status.FINISHED) {
                    if (adapter != null) {
                        if (adapter.getCount() > 0) {
                            listView.setAdapter(adapter);
                            listView.setVisibility(View.VISIBLE);
                            emptyView.setVisibility(View.GONE);
                        } else {
                            listView.setAdapter(adapter);
                            listView.setVisibility(View.GONE);
                            emptyView.setVisibility(View.VISIBLE);
                        }
                    } else {
                        listView.setAdapter(adapter);
                        listView.setVisibility(View.GONE);
                        emptyView.setVisibility(View.VISIBLE);
                    }
                }
            } else {
                loadTask = new TopicLoadTask();
                loadTask.execute(new Void[]{});
            }
        } catch (Exception ex) {
            ErrorLogger.logException(ex);
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Request code 4 comes from the new-topic launch. A result code of 1 empties the list and
        // reloads from page 0 so the new topic shows; unlike refresh, this does not wait for a
        // running load.
        if (requestCode == 4 && resultCode == 1) {
            if (adapter != null) {
                adapter.clear();
                adapter.notifyDataSetChanged();
                listView.setVisibility(View.GONE);
                emptyView.setVisibility(View.GONE);
            }
            page = -1;
            loadTask = new TopicLoadTask();
            loadTask.execute(new Void[]{});
        }
    }

    /**
     * Fails with ClassCastException when the host does not implement OnTopicOpenedListener, since
     * openTopicAt calls it on every topic tap.
     */
    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        try {
            topicListener = (OnTopicOpenedListener) activity;
        } catch (ClassCastException e) {
            throw new ClassCastException(activity.toString()
                    + " must implement OnHeadlineSelectedListener");
        }
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        // Context-menu selections are offered to each fragment in turn, so only the fragment the
        // user can see handles them; returning false lets another fragment try.
        if (getUserVisibleHint()) {
            AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) item
                    .getMenuInfo();

            try {
                if (item.getItemId() == R.id.menu_toggle_subscribe) {
                    // toggleSubscribe gets the raw list position; shareTopic gets the adapter
                    // index.
                    toggleSubscribe(info.position);
                    return true;
                } else if (item.getItemId() == R.id.menu_share) {
                    shareTopic(info.position - headerCount);
                    return true;
                } else if (item.getItemId() == R.id.menu_jump_to_original_post) {
                    return true;
                } else if (item.getItemId() == R.id.menu_jump_to_first_unread) {
                    return true;
                } else if (item.getItemId() == R.id.menu_jump_to_most_recent) {
                    return true;
                }
            } catch (Exception ex) {
                ErrorLogger.logException(ex);
            }
            return super.onContextItemSelected(item);
        }
        return false;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Enable search option
        setHasOptionsMenu(true);

        // mainActivity stays null in other hosts, which turns off the toolbar hiding in
        // onUpOrCancelMotionEvent.
        if (getActivity() instanceof MainActivity) {
            mainActivity = (MainActivity) getActivity();
        }

        // Set before any view exists, because almost every later callback reaches the managers
        // through appContext.
        appContext = (ApplicationContext) getActivity()
                .getApplicationContext();
    }

    @Override
    public void onCreateContextMenu(ContextMenu menu, View v,
                                    ContextMenu.ContextMenuInfo menuInfo) {
        super.onCreateContextMenu(menu, v, menuInfo);
        try {
            // info.position is a list position, so headers are subtracted before the adapter
            // lookup for the menu title.
            AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) menuInfo;

            String title = adapter
                    .getItem(info.position - headerCount).title;
            if (title != null) {
                menu.setHeaderTitle(title);
            }

            getActivity().getMenuInflater().inflate(
                    R.menu.forum_topic_context_menu, menu);
            MenuItem subscribeItem = menu
                    .findItem(R.id.menu_toggle_subscribe);
            // Subscribing needs a signed-in account, so the toggle is hidden for guests.
            if (!forum.isSignedIn()) {
                subscribeItem.setVisible(false);
            }
        } catch (Exception ex) {
            ErrorLogger.logException(ex);
        }
    }

    /**
     * Also decides whether the floating button shows, so it relies on floatingButton having been
     * found in onActivityCreated. If that has not happened, the exception is logged and the rest
     * of the menu setup is skipped.
     */
    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);
        inflater.inflate(R.menu.forum_topic_option_menu, menu);

        try {
            searchMenuItem = menu
                    .findItem(R.id.menu_search);

            // Search mode 1 makes the item visible here, but the sign-in check below sets its
            // visibility in every case.
            if (appContext.displaySettings.getSearchMode() == 1) {
                searchMenuItem.setVisible(true);
            }

            // Search is offered to signed-in users, or to guests when the forum allows guest
            // search, and only inside MainActivity, where the SearchView action view gets
            // configured.
            if (!forum.isSignedIn() && !forum.isGuestSearchEnabled()) {
                searchMenuItem.setVisible(false);
            } else {
                searchMenuItem.setVisible(true);
                if (getActivity() instanceof MainActivity) {
                    searchView = (SearchView) searchMenuItem
                            .getActionView();
                    setupSearchView();
                    searchMenuItem.setVisible(true);
                } else {
                    searchMenuItem.setVisible(false);
                }
            }
            MenuItem btnRefresh = menu
                    .findItem(R.id.menu_refresh);
            MenuItem btnNewThread = menu
                    .findItem(R.id.menu_new_thread);
            // New thread and the floating button appear only in Browse mode, where forumId names
            // the forum to post in.
            btnNewThread.setVisible(displayMode == ForumDisplayMode.Browse);

            fabVisible = displayMode == ForumDisplayMode.Browse;
            if (fabVisible) {
                floatingButton.show(false);
            } else {
                floatingButton.hide(false);
            }

            // A white contrast color means the action bar is dark, so the icons are tinted white;
            // otherwise they are tinted grey600.
            if (ThemeUtils.getContrastColor(appContext.themeManager.getThemeConfig().ActionBarBgColor) == Color.WHITE) {
                btnRefresh.setIcon(R.drawable.refresh);
                IconTinter.tintMenuItem(appContext, btnRefresh, R.color.white);
                btnNewThread.setIcon(R.drawable.pencil_outline);
                IconTinter.tintMenuItem(appContext, btnNewThread, R.color.white);
                searchMenuItem.setIcon(R.drawable.magnify);
                IconTinter.tintMenuItem(appContext, searchMenuItem, R.color.white);
            } else {
                btnRefresh.setIcon(R.drawable.refresh);
                IconTinter.tintMenuItem(appContext, btnRefresh, R.color.grey600);
                btnNewThread.setIcon(R.drawable.pencil_outline);
                IconTinter.tintMenuItem(appContext, btnNewThread, R.color.grey600);
                searchMenuItem.setIcon(R.drawable.magnify);
                IconTinter.tintMenuItem(appContext, searchMenuItem, R.color.grey600);
            }

            MenuItem menuSubscribe = menu
                    .findItem(R.id.menu_toggle_subscribe);
            // Subscribing is offered only from the row context menu, so the options-menu item
            // stays hidden.
            menuSubscribe.setVisible(false);
        } catch (Exception ex) {
            ErrorLogger.logException(ex);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // Inflates without attaching; the fragment machinery adds the returned view to its
        // container.
        return inflater.inflate(R.layout.forum_topic_card, null);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Refresh repeats onRefresh's reset, without the spinner timer; New thread repeats the
        // floating button's sign-in check. Both then return the superclass result, which Fragment
        // leaves false.
        switch (item.getItemId()) {
            case R.id.menu_refresh:
                if (loadTask == null || loadTask.getStatus() == BaseTask.Status.FINISHED) {
                    if (displayMode == ForumDisplayMode.Subscribed) {
                        appContext.forumManager.clearSubscribedTopics(moduleId);
                    }
                    if (adapter != null) {
                        adapter.clear();
                        adapter.notifyDataSetChanged();
                        listView.setVisibility(View.GONE);
                        emptyView.setVisibility(View.GONE);
                    }
                    page = -1;
                    loadTask = new TopicLoadTask();
                    loadTask.execute(new Void[]{});
                }
                break;
            case R.id.menu_new_thread:
                if (!forum.isSignedIn()) {
                    // Sign in
                    Intent intent = new Intent(appContext, ForumSignInActivity.class);
                    intent.putExtra("ARG_MODULE_ID", moduleId);
                    appContext.startActivity(intent);

                } else {
                    // New topic
                    Intent intent = new Intent(appContext, ForumNewTopicActivity.class);
                    intent.putExtra("ARG_MODULE_ID", moduleId);
                    intent.putExtra("ARG_FORUM_ID", forumId);
                    startActivityForResult(intent, 4);
                }
                break;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onPause() {
        super.onPause();
    }

    @Override
    public void onPrepareOptionsMenu(Menu menu) {
        // Re-enabled each time the menu is prepared, so refresh stays usable.
        MenuItem menuItem = menu.findItem(R.id.menu_refresh);
        menuItem.setEnabled(true);
        super.onPrepareOptionsMenu(menu);
    }

    @Override
    public void onResume() {
        super.onResume();
        // Reports this screen to the tracker as FeedArticleView.
        appContext.tracker.setCurrentScreen(ScreenType.FeedArticleView);

        // The activity's app-bar search button, when its layout has one, expands this fragment's
        // search item; it is shown only when the search mode is 2.
        final TextView searchButton = getActivity().findViewById(R.id.app_bar_search);

        if (searchButton != null) {
            searchButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    searchMenuItem.expandActionView();
                }
            });

            if (appContext.displaySettings.getSearchMode() == 2) {
                searchButton.setVisibility(View.VISIBLE);
            } else {
                searchButton.setVisibility(View.GONE);
            }
        }
        // Makes this fragment's options menu part of the activity menu again on every resume.
        this.setMenuVisibility(true);
    }

    @Override
    public void onStart() {
        super.onStart();
    }

    @Override
    public void onStop() {
        super.onStop();
    }

    @Override
    public void onScrollChanged(int scrollY, boolean firstScroll, boolean dragging) {
    }

    @Override
    public void onUpOrCancelMotionEvent(ScrollState scrollState) {
        // Scrolling up hides the floating button and, in MainActivity, the toolbar and navigation
        // bar; scrolling down brings them back. Each step checks the current state first, so
        // repeated gestures do not restart animations, and the button is only touched when
        // fabVisible, so it stays hidden outside Browse mode.
        if (scrollState == ScrollState.UP) {
            if (fabVisible && !floatingButton.isHidden()) {
                floatingButton.hide(true);
            }
        } else if (scrollState == ScrollState.DOWN) {
            if (fabVisible && floatingButton.isHidden()) {
                floatingButton.show(true);
            }
        }

        if (mainActivity != null) {
            if (scrollState == ScrollState.UP) {
                if (mainActivity.isToolbarShown()) {
                    mainActivity.hideToolbar(null);
                    appContext.navigationBar.hide();
                }
            } else if (scrollState == ScrollState.DOWN) {
                if (!mainActivity.isToolbarShown()) {
                    mainActivity.showToolbar(null);
                    appContext.navigationBar.show();
                }
            }
        }
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // Pull-to-refresh calls onRefresh. setSwipeableChildren lets either the list or the empty
        // text start the gesture, since only one of them is visible at a time.
        swipeRefresh = view.findViewById(R.id.swipe_container);
        swipeRefresh.setOnRefreshListener(this);
        swipeRefresh.setColorSchemeResources(android.R.color.holo_red_light,
                android.R.color.holo_blue_light, android.R.color.holo_orange_light, android.R.color.holo_green_light);
        int swipeRefreshStart = getResources().getDimensionPixelSize(R.dimen.swipe_refresh_progress_bar_start_margin);
        int swipeRefreshEnd = getResources().getDimensionPixelSize(R.dimen.swipe_refresh_progress_bar_end_margin);
        // Push the refresh indicator below the action bar
        int offset = getActionBarHeight() + DisplayUtils.dpToPx(getContext(), 50.0F);
        // Both ends of the indicator's travel shift by the action-bar height plus 50 dp. With a
        // start margin of 0, a 112 px action bar and 50 dp at 100 px, the indicator starts at 212
        // px.
        swipeRefresh.setProgressViewOffset(false, swipeRefreshStart + offset, offset + swipeRefreshEnd);
        swipeRefresh.setSwipeableChildren(R.id.list, R.id.empty);
        if (appContext.themeManager.isDarkTheme()) {
            swipeRefresh.setBackgroundColor(getResources().getColor(R.color.main_background_dark));
        } else {
            swipeRefresh.setBackgroundColor(getResources().getColor(R.color.main_background_light));
        }
    }

    /**
     * Loads one page in the background and applies it on completion. Result fields are filled in
     * doInBackground and read in onPostExecute. success and errorMessage are set only from
     * StartedBy and RepliedBy results, and a false return means an exception was logged.
     */
    public class TopicLoadTask extends BaseTask<Void, Void, Boolean> {
        public boolean success = true;
        public String errorMessage;
        public List<Forum> forums;
        public List<ForumTopic> topics;
        public List<ForumTopic> stickies;
        public List<ForumTopic> announcements;

        @Override
        public void onPreExecute() {
            // Only an empty screen gets the central progress bar; later pages rely on the footer
            // spinner.
            loading = true;
            if (adapter == null || adapter.getCount() == 0) {
                showProgressBar();
            }
        }

        @Override
        public Boolean doInBackground(Void... params) {

            try {
                // page is only read here. onPostExecute increments it only after a successful
                // result, so a failed load leaves page unchanged.
                int nextPage = page + 1;

                // Config and categories are fetched lazily on the first load that lacks them, and
                // the manager is initialized, with subject and body text from forumTextProvider,
                // before categories load.
                if (forum.config == null) {
                    appContext.forumManager.loadConfig(moduleId);
                }
                if (forum.categories == null) {
                    if (!appContext.forumManager.isInitialized()) {
                        String subject = appContext.forumTextProvider.getSubject(forum);
                        String body = appContext.forumTextProvider.getBody(forum);
                        appContext.forumManager.initialize(subject,
                                body);
                    }
                    //Refresh categories
                    appContext.forumManager.loadCategories(moduleId);
                }

                if (displayMode == ForumDisplayMode.Browse) {
                    // Browse mode

                    // Load stickies and announcements
                    if (nextPage == 0) {
                        // Stickies (TOP) and announcements (ANN) are fetched only with page 0 and
                        // merged above the topics in onPostExecute; the empty filter asks for
                        // ordinary topics.
                        stickies = appContext.forumManager
                                .getTopics(
                                        moduleId, forumId, nextPage, pageSize, "TOP");
                        announcements = appContext.forumManager
                                .getTopics(
                                        moduleId, forumId, nextPage, pageSize, "ANN");
                    }

                    // Load topics
                    topics = appContext.forumManager.getTopics(moduleId,
                            forumId, nextPage, pageSize, "");
                } else if (displayMode == ForumDisplayMode.Subscribed) {
                    // Subscribed mode
                    topics = appContext.forumManager.getSubscribedTopics(moduleId,
                            nextPage, pageSize);

                    // Subscribed forums are refreshed and fetched only with the first page, so
                    // they appear once, at the top.
                    if (nextPage == 0) {
                        appContext.forumManager.refreshSubscribedForums(
                                moduleId);
                        // Load subscribed forums
                        forums = appContext.forumManager.getSubscribedForums(moduleId);
                    }
                } else if (displayMode == ForumDisplayMode.Participated) {
                    // Participated mode
                    topics = appContext.forumManager
                            .getParticipatedTopics(moduleId,
                                    nextPage, pageSize, userName, userId);
                } else if (displayMode == ForumDisplayMode.Unread) {
                    // Unread mode
                    topics = appContext.forumManager
                            .getUnreadTopics(moduleId,
                                    nextPage, pageSize);
                } else if (displayMode == ForumDisplayMode.Timeline) {
                    // Timeline mode
                    topics = appContext.forumManager
                            .getTimelineTopics(moduleId,
                                    nextPage, pageSize);
                } else if (displayMode == ForumDisplayMode.StartedBy) {
                    // Topics started by the user
                    ForumApi.TopicListResult ret = appContext.forumManager
                            .getTopicsStartedBy(
                                    moduleId, userName, userId);
                    // These queries return a single result carrying a status and a message. A null
                    // result leaves topics null and success true, which onPostExecute shows as the
                    // empty text.
                    if (ret != null) {
                        topics = (List<ForumTopic>) ret.data;
                        success = ret.success;
                        errorMessage = ret.message;
                    }

                    // No further pages
                    hasMore = false;
                } else if (displayMode == ForumDisplayMode.RepliedBy) {
                    // Replied by topics
                    ForumApi.TopicListResult ret = appContext.forumManager
                            .getTopicsRepliedBy(moduleId,
                                    userName, userId);
                    if (ret != null) {
                        topics = (List<ForumTopic>) ret.data;
                        success = ret.success;
                        errorMessage = ret.message;
                    }

                    // No further pages
                    hasMore = false;
                } else if (displayMode == ForumDisplayMode.Search) {
                    // Search topics
                    topics = appContext.forumManager
                            .searchTopics(moduleId,
                                    nextPage, pageSize, searchQuery);
                }
            } catch (Exception ex) {
                // Any exception makes the load a failure, which onPostExecute reports with the
                // standard error toast.
                ErrorLogger.logException(ex);
                return false;
            }

            return true;
        }

        @Override
        public void onPostExecute(Boolean result) {
            try {
                // The fragment may have been detached while loading, and views and resources must
                // not be touched then.
                if (!isAdded()) {
                    return;
                }

                // A failure reported by the forum API keeps the rows already shown, and the empty
                // text appears only when there are none.
                if (!success) {
                    if (!TextUtils.isEmpty(errorMessage)) {
                        Toast.makeText(appContext, errorMessage, Toast.LENGTH_LONG).show();
                    }
                    if (adapter != null && adapter.getCount() > 0) {
                        emptyView.setVisibility(View.GONE);
                        listView.setVisibility(View.VISIBLE);
                    } else {
                        emptyView.setVisibility(View.VISIBLE);
                        listView.setVisibility(View.GONE);
                    }
                    fadeOutProgress();
                    return;
                }
                if (result != null && result) {
                    // No mode produced anything, so page stays as it was.
                    if (topics == null && forums == null) {
                        listView.setVisibility(View.GONE);
                        emptyView.setVisibility(View.VISIBLE);
                        fadeOutProgress();
                        return;
                    }

                    // page becomes the index just loaded, for example -1 to 0 on the first page.
                    page++;

                    // Fill topics
                    if (page == 0) {
                        // Add stickies if necessary
                        if (stickies != null && stickies.size() > 0) {
                            // Each extra goes in at index 0, so announcements end up above
                            // stickies and each group is reversed: stickies A, B then
                            // announcements X, Y give Y, X, B, A, then the ordinary topics.
                            // Deleted extras are dropped.
                            for (ForumTopic sticky : stickies) {
                                if (!sticky.isDeleted) {
                                    // Skip deleted topics
                                    sticky.isSticky = true;
                                    topics.add(0, sticky);
                                }
                            }
                        }

                        // Add announcements if necessary
                        if (announcements != null && announcements.size() > 0) {
                            for (ForumTopic announcement : announcements) {
                                if (!announcement.isDeleted) {
                                    // Skip deleted topics
                                    announcement.isAnnouncement = true;
                                    topics.add(0, announcement);
                                }
                            }
                        }

                    }

                    // Forum rows go first, then every topic, each copied into a ForumListItem with
                    // all the fields the row drawing and row actions read.
                    List<ForumListItem> items = new ArrayList<ForumListItem>();
                    if (forums != null && forums.size() > 0) {
                        // Add all forums first
                        for (Forum entity : forums) {
                            ForumListItem item = new ForumListItem();
                            item.type = ForumListItem.ItemType.Forum;
                            item.forumId = entity.forumId;
                            item.forumName = entity.name;
                            item.forumDescription = entity.description;
                            item.hasNew = entity.hasNew;
                            item.forumIconUrl = entity.iconUrl;
                            items.add(item);
                        }
                    }

                    for (ForumTopic entity : topics) {
                        // Add topics
                        ForumListItem item = new ForumListItem();
                        item.type = ForumListItem.ItemType.Topic;
                        item.forumId = entity.forumId;
                        item.topicId = entity.topicId;
                        item.title = entity.title;
                        item.isSticky = entity.isSticky;
                        item.isAnnouncement = entity.isAnnouncement;
                        item.isClosed = entity.isClosed;
                        item.isDeleted = entity.isDeleted;
                        item.replyCount = entity.replyCount;
                        item.hasNew = entity.hasNew;
                        item.viewCount = entity.viewCount;
                        item.authorName = entity.authorName;
                        item.secondaryAuthorName = entity.secondaryAuthorName;
                        item.fallbackAuthorName = entity.fallbackAuthorName;
                        item.likeCount = entity.likeCount;
                        item.time = entity.time;
                        item.fallbackTime = entity.fallbackTime;
                        item.shortContent = entity.shortContent;
                        item.iconUrl = entity.iconUrl;
                        item.isSubscribed = entity.isSubscribed;
                        item.canReply = entity.canReply;
                        item.canDelete = entity.canDelete;
                        item.canClose = entity.canClose;
                        item.canStick = entity.canStick;
                        item.canMove = entity.canMove;
                        item.canRename = entity.canRename;
                        item.canApprove = entity.canApprove;
                        item.isApproved = entity.isApproved;
                        items.add(item);
                    }

                    // Add items to the list
                    if (adapter == null) {
                        // First time
                        if (appContext.themeManager.isDarkTheme()) {
                            // The first page creates the adapter with the themed topic-row layout
                            // and attaches it; later pages append. ArrayAdapter.addAll notifies
                            // the list of the new rows.
                            adapter = new ForumTopicAdapter(appContext,
                                    R.layout.forum_topic, items,
                                    R.layout.forum_topic_item_card_dark);
                        } else {
                            adapter = new ForumTopicAdapter(appContext,
                                    R.layout.forum_topic, items,
                                    R.layout.forum_topic_item_card_light);
                        }

                        listView.setAdapter(adapter);
                    } else {
                        // Pagination
                        adapter.addAll(items);
                        // After the view is recreated, the new listView may not have an adapter
                        // yet.
                        if (listView.getAdapter() == null) {
                            listView.setAdapter(adapter);
                        }
                    }

                    // Check if has more topic
                    if (topics.size() < pageSize) {
                        // The short-page test counts stickies and announcements added above but
                        // not forum rows: 20 ordinary topics plus 2 stickies make 22, so paging
                        // continues.
                        hasMore = false;
                    }
                    if (!hasMore) {
                        listView.removeFooterView(footerView);
                    }
                    if (adapter != null && adapter.getCount() != 0) {
                        listView.setVisibility(View.VISIBLE);
                        emptyView.setVisibility(View.GONE);
                    } else {
                        listView.setVisibility(View.GONE);
                        emptyView.setVisibility(View.VISIBLE);
                    }

                    // Only the first page resets the scroll to just below the header.
                    if (page == 0) {
                        listView.setSelectionAfterHeaderView();
                    }

                    // Clearing loading here lets the scroll listener start the next page.
                    loading = false;
                    fadeOutProgress();
                } else {
                    // result is false only when doInBackground caught an exception.
                    Toast.makeText(getActivity(),
                            getString(R.string.standard_error_message),
                            Toast.LENGTH_LONG).show();
                    listView.setVisibility(View.GONE);
                    emptyView.setVisibility(View.VISIBLE);
                    fadeOutProgress();
                }
            } catch (Exception ex) {
                ErrorLogger.logException(ex);
            }
        }

        @Override
        public void onProgressUpdate(Void... values) {
        }
    }

    /**
     * Draws two row kinds from ForumListItem: forum rows with a fixed themed layout and topic rows
     * with layoutId. Each row view keeps its children in a ViewHolder stored as the view's tag, so
     * recycled views skip the lookups.
     */
    public class ForumTopicAdapter extends ArrayAdapter<ForumListItem> {
        public ApplicationContext appContext;
        public LayoutInflater inflater;

        public int layoutId;

        public ForumTopicAdapter(Context mainActivity, int resourceId,
                                 List<ForumListItem> objects, int layout) {
            super(mainActivity, resourceId, objects);
            this.appContext = (ApplicationContext) mainActivity
                    .getApplicationContext();
            this.layoutId = layout;
            this.inflater = (LayoutInflater) appContext
                    .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        }

        @Override
        public int getItemViewType(int position) {
            // ListView recycles views per type, so forum and topic rows never swap convertViews.
            // The ItemType ordinal serves as the type, so each ordinal must stay below
            // getViewTypeCount.
            return adapter.getItem(position).type.ordinal();
        }

        @Override
        public int getViewTypeCount() {
            // Must cover every ordinal getItemViewType returns.
            return 2;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            if (getItemViewType(position) == ForumListItem.ItemType.Forum.ordinal()) {
                try {
                    ViewHolder holder = null;
                    // A recycled view already carries its ViewHolder; only new views are inflated
                    // and searched.
                    if (convertView == null) {
                        if (appContext.themeManager.isDarkTheme()) {
                            convertView = inflater.inflate(
                                    R.layout.forum_browse_item_card_dark, null,
                                    false);
                        } else {
                            convertView = inflater.inflate(
                                    R.layout.forum_browse_item_card_light, null,
                                    false);
                        }
                        holder = new ViewHolder();
                        holder.forumIconView = convertView
                                .findViewById(R.id.icon);
                        holder.forumNameView = convertView
                                .findViewById(R.id.title);
                        convertView.setTag(holder);
                    } else {
                        holder = (ViewHolder) convertView.getTag();
                    }
                    ForumListItem item = adapter
                            .getItem(position);
                    holder.forumNameView.setText(item.forumName);
                    if (appContext.themeManager.isDarkTheme()) {
                        // Forums without new posts are dimmed to the footer color only when the
                        // forum tracks unread state and the user is signed in; otherwise the row
                        // uses the title color.
                        if (forum.isUnreadSupported()
                                && forum.isSignedIn()
                                && !item.hasNew) {
                            holder.forumNameView.setTextColor(appContext.getResources()
                                    .getColor(
                                            R.color.theme_dark_footer));
                            holder.forumIconView.setColorFilter(appContext.getResources()
                                    .getColor(
                                            R.color.theme_dark_footer));
                        } else {
                            holder.forumNameView.setTextColor(appContext.getResources()
                                    .getColor(
                                            R.color.theme_dark_title));
                            holder.forumIconView.setColorFilter(appContext.getResources()
                                    .getColor(
                                            R.color.theme_dark_title));
                        }
                    } else {
                        if (forum.isUnreadSupported()
                                && forum.isSignedIn()
                                && !item.hasNew) {
                            holder.forumNameView.setTextColor(appContext.getResources()
                                    .getColor(
                                            R.color.theme_light_footer));
                            holder.forumIconView.setColorFilter(appContext.getResources()
                                    .getColor(
                                            R.color.theme_light_footer));
                        } else {
                            holder.forumNameView.setTextColor(appContext.getResources()
                                    .getColor(
                                            R.color.theme_light_title));
                            holder.forumIconView.setColorFilter(appContext.getResources()
                                    .getColor(
                                            R.color.theme_light_title));
                        }
                    }
                } catch (Exception ex) {
                    ErrorLogger.logException(ex);
                }
            } else {
                try {
                    ViewHolder holder = null;
                    if (convertView == null) {
                        // Topic rows use the layout given to the constructor, which TopicLoadTask
                        // picks as dark or light.
                        convertView = inflater
                                .inflate(layoutId, null, false);
                        holder = new ViewHolder();
                        holder.titleView = convertView
                                .findViewById(R.id.topictitle);
                        holder.replyCountView = convertView
                                .findViewById(R.id.reply_num);
                        holder.replyIcon = convertView.findViewById(R.id.reply_icon);
                        holder.replyBreaker = convertView.findViewById(R.id.breaker);
                        holder.likeCountView = convertView
                                .findViewById(R.id.like_num);
                        holder.likeIcon = convertView.findViewById(R.id.like_icon);
                        holder.likeBreaker = convertView.findViewById(R.id.breaker3);
                        holder.viewCountView = convertView
                                .findViewById(R.id.view_num);
                        holder.viewIcon = convertView.findViewById(R.id.view_icon);
                        holder.viewBreaker = convertView.findViewById(R.id.breaker2);

                        holder.subscribeIcon = convertView
                                .findViewById(R.id.subscribe_icon);
                        holder.authorView = convertView
                                .findViewById(R.id.topicauthor);
                        holder.shortContentView = convertView
                                .findViewById(R.id.shortcontent);
                        holder.timeView = convertView
                                .findViewById(R.id.topictime);
                        holder.userIcon = convertView
                                .findViewById(R.id.usericon);
                        holder.stickyIcon = convertView.findViewById(R.id.topic_sticky);
                        holder.announcementIcon = convertView.findViewById(R.id.topic_ann);
                        holder.closedIcon = convertView.findViewById(R.id.close);

                        holder.forumTitleLayout = convertView.findViewById(R.id.forumtitle_lay);
                        holder.forumTitleView = convertView.findViewById(R.id.forumtitle);
                        convertView.setTag(holder);
                    } else {
                        holder = (ViewHolder) convertView.getTag();
                    }

                    ForumListItem item = adapter
                            .getItem(position);
                    if (appContext.themeManager.isDarkTheme()) {
                        // Same dimming rule as forum rows, applied to the topic title.
                        if (forum.isUnreadSupported()
                                && forum.isSignedIn()
                                && !item.hasNew) {
                            holder.titleView.setTextColor(appContext.getResources()
                                    .getColor(
                                            R.color.theme_dark_footer));
                        } else {
                            holder.titleView.setTextColor(appContext.getResources()
                                    .getColor(
                                            R.color.theme_dark_title));
                        }

                    } else {
                        if (forum.isUnreadSupported()
                                && forum.isSignedIn()
                                && !item.hasNew) {
                            holder.titleView.setTextColor(appContext.getResources()
                                    .getColor(
                                            R.color.theme_light_footer));
                        } else {
                            holder.titleView.setTextColor(appContext.getResources()
                                    .getColor(
                                            R.color.theme_light_title));
                        }

                    }
                    // A recycled view may still carry the strike-through of a deleted topic, so
                    // the flag is set or cleared on every bind.
                    if (item.isDeleted) {
                        holder.titleView.setPaintFlags(holder.titleView.getPaintFlags()
                                | Paint.STRIKE_THRU_TEXT_FLAG);
                    } else {
                        holder.titleView.setPaintFlags(holder.titleView.getPaintFlags()
                                & ~Paint.STRIKE_THRU_TEXT_FLAG);
                    }

                    holder.titleView.setText(item.title);
                    if (appContext.themeManager.isDarkTheme()) {
                        holder.authorView.setTextColor(appContext.getResources()
                                .getColor(R.color.theme_dark_footer));
                        holder.replyCountView.setTextColor(appContext.getResources()
                                .getColor(R.color.theme_dark_footer));
                        holder.viewCountView.setTextColor(appContext.getResources()
                                .getColor(R.color.theme_dark_footer));
                        holder.likeCountView.setTextColor(appContext.getResources()
                                .getColor(R.color.theme_dark_footer));
                        holder.timeView.setTextColor(appContext.getResources()
                                .getColor(R.color.theme_dark_footer));
                        holder.shortContentView.setTextColor(appContext.getResources()
                                .getColor(R.color.theme_dark_footer));
                    } else {
                        holder.authorView.setTextColor(appContext.getResources()
                                .getColor(R.color.theme_light_footer));
                        holder.replyCountView.setTextColor(appContext.getResources()
                                .getColor(R.color.theme_light_footer));
                        holder.likeCountView.setTextColor(appContext.getResources()
                                .getColor(R.color.theme_light_footer));
                        holder.viewCountView.setTextColor(appContext.getResources()
                                .getColor(R.color.theme_light_footer));
                        holder.timeView.setTextColor(appContext.getResources()
                                .getColor(R.color.theme_light_footer));
                        holder.shortContentView.setTextColor(appContext.getResources()
                                .getColor(R.color.theme_light_footer));
                    }
                    // Takes the first non-null of authorName, secondaryAuthorName and
                    // fallbackAuthorName; with none, the label is blank.
                    String author = item.authorName;
                    if (author == null) {
                        author = item.secondaryAuthorName;
                    }
                    if (author == null) {
                        author = item.fallbackAuthorName;
                    }
                    if (author == null) {
                        holder.authorView.setText("");
                    } else {
                        holder.authorView.setText(author);
                    }

                    // Zero counts hide both number and icon, and likes also hide their separator;
                    // every branch sets both states because views are recycled.
                    if (item.viewCount > 0) {
                        holder.viewCountView.setText(String.valueOf(item.viewCount));
                        holder.viewCountView.setVisibility(View.VISIBLE);
                        holder.viewIcon.setVisibility(View.VISIBLE);
                    } else {
                        holder.viewCountView.setVisibility(View.GONE);
                        holder.viewIcon.setVisibility(View.GONE);
                    }
                    if (item.replyCount > 0) {
                        holder.replyCountView.setText(String.valueOf(item.replyCount));
                        holder.replyCountView.setVisibility(View.VISIBLE);
                        holder.replyIcon.setVisibility(View.VISIBLE);
                    } else {
                        holder.replyCountView.setVisibility(View.GONE);
                        holder.replyIcon.setVisibility(View.GONE);
                    }
                    if (item.likeCount > 0) {
                        holder.likeCountView.setText(String.valueOf(item.likeCount));
                        holder.likeCountView.setVisibility(View.VISIBLE);
                        holder.likeIcon.setVisibility(View.VISIBLE);
                        holder.likeBreaker.setVisibility(View.VISIBLE);
                    } else {
                        holder.likeCountView.setVisibility(View.GONE);
                        holder.likeIcon.setVisibility(View.GONE);
                        holder.likeBreaker.setVisibility(View.GONE);
                    }

                    // Uses time, else fallbackTime. Today's posts show a time and older ones a
                    // date, both in the device time zone.
                    Date d = item.time;
                    if (d == null) {
                        d = item.fallbackTime;
                    }
                    if (d != null) {
                        holder.timeView.setVisibility(View.VISIBLE);

                        if (DateHelper.isSameDay(d, new Date())) {
                            holder.timeView.setText(DateHelper.formatTime(
                                    appContext, d, TimeZone.getDefault()));
                        } else {
                            holder.timeView.setText(DateHelper.formatDate(
                                    appContext, d, TimeZone.getDefault()));
                        }
                    } else {
                        // With no date the view stays visible but empty.
                        holder.timeView.setVisibility(View.VISIBLE);
                        holder.timeView.setText("");
                    }

                    if (item.shortContent != null && item.shortContent.length() > 0) {
                        holder.shortContentView.setText(item.shortContent);
                        holder.shortContentView.setVisibility(View.VISIBLE);
                    } else {
                        holder.shortContentView.setVisibility(View.GONE);
                    }
                    // A non-empty iconUrl is loaded as a URI into the drawee view; otherwise the
                    // themed default avatar is shown.
                    if (item.iconUrl != null && item.iconUrl.length() > 0) {
                        Uri uri = Uri.parse(item.iconUrl);
                        holder.userIcon.setImageURI(uri);
                    } else {
                        if (appContext.themeManager.isDarkTheme()) {
                            holder.userIcon
                                    .setImageResource(R.drawable.default_avatar_dark);
                        } else {
                            holder.userIcon
                                    .setImageResource(R.drawable.default_avatar_light);
                        }
                    }

                    if (item.isClosed) {
                        holder.closedIcon.setVisibility(View.VISIBLE);
                    } else {
                        holder.closedIcon.setVisibility(View.GONE);
                    }

                    if (item.isSticky) {
                        holder.stickyIcon.setVisibility(View.VISIBLE);
                    } else {
                        holder.stickyIcon.setVisibility(View.GONE);
                    }

                    if (item.isAnnouncement) {
                        holder.announcementIcon.setVisibility(View.VISIBLE);
                    } else {
                        holder.announcementIcon.setVisibility(View.GONE);
                    }


                    // Show separators only between visible counters
                    holder.replyBreaker.setVisibility(View.GONE);
                    // Separators depend on which of replies, views and time are visible. Time is
                    // visible in both branches above, so n is at least 1. With 7 replies and 0
                    // views, n is 2 and only viewBreaker shows; with all three visible, both
                    // separators show.
                    holder.viewBreaker.setVisibility(View.GONE);
                    int n = 0;
                    if (holder.replyCountView.getVisibility() == View.VISIBLE) {
                        n++;
                    }
                    if (holder.viewCountView.getVisibility() == View.VISIBLE) {
                        n++;
                    }

                    if (holder.timeView.getVisibility() == View.VISIBLE) {
                        n++;
                    }

                    if (n == 3) {
                        holder.replyBreaker.setVisibility(View.VISIBLE);
                        holder.viewBreaker.setVisibility(View.VISIBLE);
                    } else if (n == 2) {
                        if (holder.replyCountView.getVisibility() == View.VISIBLE && holder.viewCountView.getVisibility() == View.VISIBLE
                                && holder.timeView.getVisibility() == View.GONE) {
                            holder.replyBreaker.setVisibility(View.VISIBLE);
                            holder.viewBreaker.setVisibility(View.GONE);
                        } else {
                            holder.replyBreaker.setVisibility(View.GONE);
                            holder.viewBreaker.setVisibility(View.VISIBLE);
                        }
                    }

                    // Matches the icon change toggleSubscribe makes at once and the revert
                    // SubscribeTask makes on failure.
                    if (item.isSubscribed) {
                        holder.subscribeIcon.setVisibility(View.VISIBLE);
                    } else {
                        holder.subscribeIcon.setVisibility(View.GONE);
                    }
                } catch (Exception ex) {
                    ErrorLogger.logException(ex);
                }
            }
            return convertView;
        }
    }

    public class HideProgressListener implements Animation.AnimationListener {
        public ProgressBar progressBar;

        public HideProgressListener(ProgressBar progressBar) {
            this.progressBar = progressBar;
        }

        @Override
        public void onAnimationEnd(Animation animation) {
            // Runs when the fade ends; the animation alone does not change visibility, so without
            // this the bar would reappear.
            this.progressBar.setVisibility(View.GONE);
        }

        @Override
        public void onAnimationRepeat(Animation animation) {

        }

        @Override
        public void onAnimationStart(Animation animation) {

        }
    }

    /**
     * Changes one topic's subscription on the server. The item's flag is changed before the
     * request, so redraws already show the new state, and onPostExecute flips it back if the call
     * fails or throws.
     */
    public class SubscribeTask extends BaseTask<Void, Void, ForumApi.ActionResult> {
        public int position;
        public ForumListItem item;

        public SubscribeTask(int position) {
            super();
            this.position = position;
        }

        @Override
        public void onPreExecute() {
            super.onPreExecute();
            showProgressBar();
            try {
                // Takes an adapter index; forum rows and missing items cancel the task.
                item = adapter.getItem(position);
                if (item == null || item.type != ForumListItem.ItemType.Topic) {
                    cancel(false);
                }
            } catch (Exception ex) {
                ErrorLogger.logException(ex);
            }
        }

        @Override
        public ForumApi.ActionResult doInBackground(Void... params) {
            try {
                // The flag is read and flipped on the background thread, and the request sent
                // matches the new state.
                if (item.isSubscribed) {
                    item.isSubscribed = false;
                    return appContext.forumManager.unsubscribeTopic(moduleId, item.topicId);
                } else {
                    item.isSubscribed = true;
                    return appContext.forumManager.subscribeTopic(moduleId, item.topicId);
                }
            } catch (Exception ex) {
                ErrorLogger.logException(ex);
            }
            // null stands for an exception and is handled as a failure.
            return null;
        }

        @Override
        public void onPostExecute(ForumApi.ActionResult ret) {
            fadeOutProgress();
            if (ret == null || !ret.success) {
                // The row goes back to the state the server still has.
                item.isSubscribed = !item.isSubscribed;
                // Redraws the rows so the reverted flag shows.
                adapter.notifyDataSetChanged();
                if (ret != null && !TextUtils.isEmpty(ret.message)) {
                    Toast.makeText(getActivity(),
                            ret.message,
                            Toast.LENGTH_LONG).show();
                } else {
                    Toast.makeText(getActivity(),
                            getString(R.string.standard_error_message),
                            Toast.LENGTH_LONG).show();
                }
            }
        }
    }

    /**
     * Child views of one row. Forum rows fill only forumNameView and forumIconView; topic rows
     * fill the others.
     */
    public class ViewHolder {
        public TextView titleView;
        public TextView authorView;
        public TextView replyCountView;
        public ImageView replyIcon;
        public ImageView replyBreaker;
        public TextView likeCountView;
        public ImageView likeIcon;
        public ImageView likeBreaker;
        public TextView viewCountView;
        public ImageView viewIcon;

        public ImageView viewBreaker;
        public ImageView subscribeIcon;
        public SimpleDraweeView userIcon;
        public TextView shortContentView;
        public TextView timeView;
        public ImageView stickyIcon;
        public ImageView announcementIcon;
        public ImageView closedIcon;

        public RelativeLayout forumTitleLayout;
        public TextView forumTitleView;

        public TextView forumNameView;
        public ImageView forumIconView;
    }
}
