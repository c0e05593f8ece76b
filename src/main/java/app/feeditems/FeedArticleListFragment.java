/*
 * Shows feed articles in a paged RecyclerView whose source (a module, a feed group, all items, a
 * search, a feed query, downloads, or a live preview of a URL) comes from the fragment arguments.
 * Tasks built on BaseTask query the article store in doInBackground and hand the results to
 * FeedItemAdapter in onPostExecute. setupLayout picks span counts and item layouts from the
 * module's layout string and the screen width. Item lists carry null entries, one at index 0 and
 * others spaced by insertPlaceholders, so an adapter count of 1 means there are no articles.
 * onResume starts a one-second download and playback poll, and onPause stops it.
 */
package app.feeditems;

import android.app.SearchManager;
import android.app.SearchableInfo;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SearchRecentSuggestionsProvider;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.database.Cursor;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Parcelable;
import android.provider.SearchRecentSuggestions;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.ContextMenu;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.FrameLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.widget.SearchView;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentTransaction;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import cn.pedant.SweetAlert.SweetAlertDialog;

import com.appyet.activity.MainActivity;
import com.appyet.context.ApplicationContext;
import com.appyet.data.Feed;
import com.appyet.data.FeedItem;
import com.appyet.data.Module;
import com.appyet.exoplayer.DownloadTracker;
import com.appyet.exoplayer.ExoDownLoadManger;
import com.appyet.metadata.MetadataModule;
import com.appyet.metadata.MetadataModuleFeed;
import com.appyet.metadata.MetadataModuleFeedSql;
import com.appyet.view.BottomSheetBehaviorEx;
import com.appyet.view.MultiSwipeRefreshLayout;
import com.appyet.view.observablescrollview.ObservableRecyclerView;
import com.appyet.view.observablescrollview.ObservableScrollViewCallbacks;
import com.appyet.view.observablescrollview.ScrollState;
import com.architecture.blogs.R;
import com.google.android.exoplayer2.DefaultRenderersFactory;
import com.google.android.exoplayer2.offline.Download;
import com.google.android.exoplayer2.offline.DownloadRequest;
import com.google.android.material.appbar.AppBarLayout;
import com.google.android.material.bottomsheet.BottomSheetBehavior;
import com.google.android.material.bottomsheet.BottomSheetDialog;
import com.google.android.material.dialog.MaterialAlertDialogBuilder;
import com.google.android.material.snackbar.Snackbar;
import com.google.android.material.tabs.TabLayout;
import com.google.gson.Gson;

import app.base.BaseSheetDialog;
import app.base.MainFragmentListener;
import app.common.ArticleConstants;
import app.feeditems.adapter.FeedItemAdapter;
import app.helper.ActivityUtils;
import app.model.FeedGroupData;
import app.parser.feed.AtomFetcher;
import app.parser.feed.FetchResult;
import app.parser.feed.RdfFetcher;
import app.parser.feed.RssFetcher;
import app.receiver.ContentListener;
import app.receiver.DownloadReceiver;
import app.support.BaseTask;
import app.support.DensityUtils;
import app.support.IconTinter;
import app.support.TitleUtils;
import app.util.DimenUtils;
import app.util.ErrorLogger;
import app.util.ThemeUtils;

import com.flipboard.bottomsheet.commons.MenuSheetView;

import java.util.ArrayList;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

/**
 * One instance receives content broadcasts, search view events, pull-to-refresh, scroll gestures,
 * host main actions and layout picks from the layout dialog; every listener registered below
 * points back to this instance.
 */
public class FeedArticleListFragment extends Fragment implements ContentListener, SearchView.OnQueryTextListener, SearchView.OnSuggestionListener, SearchView.OnCloseListener, SwipeRefreshLayout.OnRefreshListener, ObservableScrollViewCallbacks, MainFragmentListener, PlaybackSpeedDialog.LayoutListener {

    public static final Uri pixelUri = Uri.parse("assets://html/pixel.webp");

    /**
     * Bundle keys under which onSaveInstanceState stores pauseOnScroll and pauseOnFling;
     * onActivityCreated reads them back and keeps the field defaults when a key is absent.
     */
    private static final String STATE_PAUSE_ON_SCROLL = "STATE_PAUSE_ON_SCROLL";
    private static final String STATE_PAUSE_ON_FLING = "STATE_PAUSE_ON_FLING";

    /**
     * Layout manager state captured on pause, on rotation and when saving instance state;
     * setupLayout hands it to the next GridLayoutManager it builds and then clears it, so it is
     * applied at most once.
     */
    public Parcelable listState;
    public TabLayout tabLayout;
    public RelativeLayout tabFrame;
    public Module module;
    /**
     * Feed item id of the first completely visible row, captured in onConfigurationChanged;
     * restoreScrollPosition scrolls to the matching row and clears this field in a finally block,
     * whether or not a match was found.
     */
    public Long scrollAnchorId;
    public ArticleConstants.DisplayType displayType;
    public String searchTerm;
    public TextView appBarSearch;
    public AppBarLayout appBarLayout;
    public EndlessScrollListener scrollListener;
    /**
     * Number of entries a refresh asks for: 50, or the adapter's current count when that is
     * larger, so a refresh after scrolling reloads at least as many entries as were shown;
     * LoadMoreTask also uses it as the base offset of later pages.
     */
    public long pageSize;
    public String previewLink;
    public String previewTitle;
    public List<String> previewImages;
    public UpdateStateTask updateTask;
    public ApplicationContext appContext;
    public SearchView searchView;
    public FeedItemAdapter feedAdapter;
    public TextView emptyView;
    public DownloadReceiver downloadReceiver;
    public ObservableRecyclerView recyclerView;
    public RefreshTask refreshTask;
    public ArticleOpenListener callback;
    /**
     * Id-keyed lookup tables that RefreshTask fills in its background step and passes to the
     * adapter; feedsById is also published as metadataCache.feedsById.
     */
    public Hashtable<Long, Feed> feedsById;
    public Hashtable<Long, Module> modulesById;
    /**
     * Card width in pixels, set once in onCreate from 130 dp, or from 150 dp on tablets.
     */
    public int cardWidth;
    public MultiSwipeRefreshLayout swipeRefresh;
    public MainActivity mainActivity;
    /**
     * Pixel sizes set in onCreate: itemSpacing comes from 0 dp, so the lane threshold in
     * setupLayout and insertPlaceholders reduces to its fixed 660, and itemGap comes from 2 dp.
     */
    public int itemSpacing;
    public int itemGap;
    /**
     * Used only by onRefresh, to drop the pull-to-refresh spinner one second after the gesture.
     */
    public final Handler uiHandler = new Handler();
    public Long moduleId = null;
    public MenuItem searchMenuItem = null;
    public boolean pauseOnScroll = false;
    public boolean pauseOnFling = true;
    /**
     * Counter raised by startRefresh and zeroed by hideRefresh; the delayed runnable in
     * startRefresh shows the spinner only while the counter is above zero.
     */
    public int pendingRefreshCount = 0;
    public int loadedCount = 0;
    /**
     * Last orientation seen, -1 until onActivityCreated reads the configuration; onResume,
     * onConfigurationChanged and getProgressOffset compare against it or read it.
     */
    public int orientation = -1;
    public LoadMoreTask loadMoreTask = null;
    public boolean hideTabStrip = true;
    /**
     * Number of extra 50-item pages fetched since the last refresh; LoadMoreTask increments it and
     * RefreshTask resets it to 0.
     */
    public int pageIndex = 0;
    /**
     * Set once a load returns fewer than 50 entries or none; while it is true LoadMoreTask skips
     * the store query. onCreate and each RefreshTask set it back to false.
     */
    public boolean allLoaded = true;
    /**
     * Set by onPause so that the next onResume reloads item states once, through
     * refreshItemStates.
     */
    public boolean paused = false;
    /**
     * Runs the download poll; onPause removes every pending callback and message on it, which
     * stops the poll.
     */
    public Handler handler = new Handler();

    /**
     * Posted one second after onResume; updateDownloadStates reposts it while the fragment has a
     * view, which makes a one-second polling loop.
     */
    public final Runnable downloadStatusUpdater = new Runnable() {
        @Override
        public void run() {
            updateDownloadStates();
        }
    };

    /**
     * Added to the activity's bottom sheet in onResume and removed in onPause; it reloads the list
     * whenever the sheet reaches the hidden or collapsed state, and logs a failure instead of
     * throwing.
     */
    public BottomSheetBehavior.BottomSheetCallback sheetCallback = new BottomSheetBehavior.BottomSheetCallback() {
        @Override
        public void onStateChanged(View bottomSheet, int newState) {
            try {
                if (newState == BottomSheetBehavior.STATE_HIDDEN) {
                    refreshList();
                } else if (newState == BottomSheetBehavior.STATE_COLLAPSED) {
                    refreshList();
                }
            } catch (Exception ex) {
                ErrorLogger.logError(ex);
            }
        }

        @Override
        public void onSlide(View bottomSheet, float slideOffset) {
        }
    };

    /**
     * Fails at once with a readable message when the host activity does not implement
     * ArticleOpenListener, because openArticle calls callback without a null check.
     */
    @Override
    public void onAttach(Context activity) {
        super.onAttach(activity);

        try {
            // the container activity must implement the callback interface
            callback = (ArticleOpenListener) getActivity();
        } catch (ClassCastException e) {
            throw new ClassCastException(activity.toString() + " must implement ArticleOpenListener");
        }
    }

    /**
     * Resets paging so the first refresh starts at page 0 with loading enabled, and turns on the
     * options menu; preferences are initialized here before any later read of them.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // The application object must be an ApplicationContext and the host must be a
        // MainActivity; either cast throws ClassCastException otherwise.
        appContext = ((ApplicationContext) getActivity().getApplicationContext());
        mainActivity = (MainActivity) getActivity();

        pageIndex = 0;
        allLoaded = false;

        scrollAnchorId = null;

        setHasOptionsMenu(true);

        appContext.preferences.initialize();

        // card width, wider on tablets
        float width = 130;
        if (appContext.getResources().getBoolean(R.bool.is_tablet)) {
            width = 150;
        }

        // applyDimension converts dp to pixels by screen density, and the int cast drops the
        // fraction: 130 dp at density 2.625 gives 341.25, which is stored as 341.
        cardWidth = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, width, appContext.getResources().getDisplayMetrics());

        itemSpacing = DensityUtils.dpToPx(appContext, 0f);
        itemGap = DensityUtils.dpToPx(appContext, 2f);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup parent, Bundle savedInstanceState) {
        // Inflated without a parent, so the layout's root params are not resolved against a
        // container; the returned view becomes this fragment's view.
        View rootView = inflater.inflate(R.layout.feeditem, null);
        return rootView;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
    }

    /**
     * Wires the views, reads the arguments and loads or re-shows the list. The whole body sits in
     * one try, so any failure is logged and the rest of the setup is skipped.
     */
    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        try {
            View rootView = getView();

            // The app bar and tab views belong to the host activity, so they are looked up there
            // and not in this fragment's view.
            appBarLayout = getActivity().findViewById(R.id.appBarLayout);
            tabLayout = getActivity().findViewById(R.id.home_tab_pager_tab);
            tabFrame = getActivity().findViewById(R.id.home_tab_frame);

            emptyView = rootView.findViewById(R.id.empty);
            if (appContext.themeManager.isDarkTheme()) {
                emptyView.setTextColor(getResources().getColor(R.color.theme_dark_footer));
            } else {
                emptyView.setTextColor(getResources().getColor(R.color.theme_light_footer));
            }

            recyclerView = rootView.findViewById(R.id.feeditem_recycler);
            recyclerView.setHasFixedSize(true);
            recyclerView.setScrollViewCallbacks(this);
            recyclerView.setVerticalFadingEdgeEnabled(false);

            // The pool comes from the application object, so view holders can be reused by any
            // RecyclerView given the same pool.
            recyclerView.setRecycledViewPool(appContext.recycledViewPool);

            swipeRefresh = rootView.findViewById(R.id.swipe_container);
            swipeRefresh.setOnRefreshListener(this);

            swipeRefresh.setColorSchemeResources(android.R.color.holo_red_light, android.R.color.holo_blue_light, android.R.color.holo_orange_light, android.R.color.holo_green_light);

            // Lets the pull gesture start over the recycler and also over the empty views, so an
            // empty list can still be refreshed.
            swipeRefresh.setSwipeableChildren(R.id.feeditem_recycler, R.id.feeditem_empty_container, R.id.empty);

            // display type
            Bundle arguments = getArguments();
            // Maps the DisplayType argument to the enum. "Feed" is treated as Module, and both
            // load by module id; without the key the view shows all items, and an unlisted string
            // leaves displayType unchanged.
            if (arguments != null && arguments.containsKey("DisplayType")) {
                String moduleType = arguments.getString("DisplayType");
                // Bundle.getLong returns 0 when the key is absent, so moduleId becomes 0 rather
                // than null whenever DisplayType is given without a ModuleId.
                moduleId = arguments.getLong("ModuleId");
                if (moduleType.equals("Module")) {
                    displayType = ArticleConstants.DisplayType.Module;
                } else if (moduleType.equals("Search")) {
                    displayType = ArticleConstants.DisplayType.Search;
                    searchTerm = arguments.getString("SearchTerm");
                } else if (moduleType.equals("FeedQuery")) {
                    displayType = ArticleConstants.DisplayType.FeedQuery;
                } else if (moduleType.equals("Feed")) {
                    displayType = ArticleConstants.DisplayType.Module;
                } else if (moduleType.equals("FeedGroup")) {
                    displayType = ArticleConstants.DisplayType.FeedGroup;
                } else if (moduleType.equals("Preview")) {
                    displayType = ArticleConstants.DisplayType.Preview;
                    previewLink = arguments.getString("PreviewLink");
                    previewTitle = arguments.getString("PreviewTitle");
                    previewImages = arguments.getStringArrayList("PreviewImages");
                } else if (moduleType.equals("Download")) {
                    displayType = ArticleConstants.DisplayType.Download;
                } else if (moduleType.equals("Media")) {
                    displayType = ArticleConstants.DisplayType.Media;
                }
            } else {
                displayType = ArticleConstants.DisplayType.All;
            }

            // HideTabStrip defaults to true, so the tab strip is hidden unless a caller passes
            // false.
            if (arguments != null && arguments.containsKey("HideTabStrip")) {
                hideTabStrip = arguments.getBoolean("HideTabStrip");
            } else {
                hideTabStrip = true;
            }

            if (hideTabStrip) {
                mainActivity.setTabStripVisibility(View.GONE);
            }

            // Inside a TabContainerFragment the parent owns the app bar, so the app bar is reset
            // only for a standalone list.
            if (!(getParentFragment() instanceof TabContainerFragment)) {
                mainActivity.resetAppBar();
            }

            // restore state
            if (savedInstanceState != null && savedInstanceState.containsKey(STATE_PAUSE_ON_SCROLL)) {
                pauseOnScroll = savedInstanceState.getBoolean(STATE_PAUSE_ON_SCROLL, false);
            }
            if (savedInstanceState != null && savedInstanceState.containsKey(STATE_PAUSE_ON_FLING)) {
                pauseOnFling = savedInstanceState.getBoolean(STATE_PAUSE_ON_FLING, true);
            }

            appContext.analytics.trackScreen("FeedArticleList");

            // Recorded so that later callbacks can tell whether a rotation happened since this
            // point.
            orientation = getActivity().getResources().getConfiguration().orientation;

            // do not perform full update if the adapter is still there.
            if (feedAdapter == null) {
                refreshList();
            } else {
                // A retained instance (search fragments are created with setRetainInstance) still
                // holds feedAdapter when its view is recreated, so only the layout is rebuilt and
                // the existing items are reused.
                setupLayout(false, null, false, false);
                // A count of 1 means only the leading null entry is left, so the empty view
                // replaces the list.
                if (feedAdapter.getItemCount() == 1) {
                    emptyView.setVisibility(View.VISIBLE);
                    recyclerView.setVisibility(View.GONE);
                } else {
                    emptyView.setVisibility(View.GONE);
                    if (recyclerView.getAdapter() == null) {
                        recyclerView.setAdapter(feedAdapter);
                    }
                    recyclerView.setVisibility(View.VISIBLE);
                }
            }

            paused = false;
        } catch (Exception ex) {
            ErrorLogger.logError(ex);
        }
    }

    /**
     * Returns true so the long press counts as consumed once the menu is shown.
     */
    private boolean onItemLongClick(RecyclerView rv, int position, View v) {
        showItemMenu(position);
        return true;
    }

    private void openItem(RecyclerView rv, int position, View v) {
        openArticle(position);
    }

    /**
     * Taps open the article and long presses show the item menu; both receive adapter positions,
     * which also count the null entries.
     */
    public final void setupItemListeners() {
        ArticleRecyclerListeners.addTo(recyclerView).setOnItemClickListener((rv, position, v) -> openItem(rv, position, v));
        ArticleRecyclerListeners.addTo(recyclerView).setOnItemLongClickListener((rv, position, v) -> onItemLongClick(rv, position, v));
    }

    /**
     * Builds an EndlessScrollListener bound to the current GridLayoutManager and attaches it as
     * the recycler's only scroll listener; each onLoadMore starts a LoadMoreTask unless the
     * previous one is still running.
     */
    public final void setupScrollListener() {
        if (recyclerView != null && recyclerView.getLayoutManager() != null) {
            if (scrollListener == null) {
                scrollListener = new EndlessScrollListener((GridLayoutManager) recyclerView.getLayoutManager()) {
                    @Override
                    public void onLoadMore(int currentPage) {
                        // A running task blocks a second page load, so one burst of scrolling
                        // cannot increment pageIndex twice and skip a page.
                        if (loadMoreTask == null || loadMoreTask.getStatus() == BaseTask.TaskStatus.PENDING || loadMoreTask.getStatus() == BaseTask.TaskStatus.FINISHED) {
                            loadMoreTask = new LoadMoreTask();
                            loadMoreTask.execute();
                        }
                    }
                };
            } else {
                scrollListener = new EndlessScrollListener((GridLayoutManager) recyclerView.getLayoutManager()) {
                    @Override
                    public void onLoadMore(int currentPage) {
                        if (loadMoreTask == null || loadMoreTask.getStatus() == BaseTask.TaskStatus.PENDING || loadMoreTask.getStatus() == BaseTask.TaskStatus.FINISHED) {
                            loadMoreTask = new LoadMoreTask();
                            loadMoreTask.execute();
                        }
                    }
                };
                // pageSize is recomputed only when a listener already existed: an adapter holding
                // 73 entries gives pageSize 73, and one holding 30 gives 50.
                if (feedAdapter != null && feedAdapter.getItemCount() > 50) {
                    pageSize = feedAdapter.getItemCount();
                } else {
                    pageSize = 50;
                }
            }
        }

        // Removes every earlier listener, including the previous EndlessScrollListener, so only
        // the one just built can trigger loads.
        recyclerView.clearOnScrollListeners();

        recyclerView.addOnScrollListener(scrollListener);
    }

    /**
     * Removes decorations from index 0 until none remain, because each removal shifts the rest
     * down.
     */
    public final void clearItemDecorations() {
        // remove any decorators added
        while (recyclerView.getItemDecorationCount() > 0) {
            recyclerView.removeItemDecorationAt(0);
        }
    }

    /**
     * Picks a lane count from the screen width, then, for each layout string, sets the background,
     * builds the adapter from items when createAdapter is set, and builds a GridLayoutManager only
     * when none is attached or forceCreate is set. A call with createAdapter and forceCreate both
     * false and a manager attached only reapplies the background.
     */
    public final void setupLayout(boolean createAdapter, List<FeedItem> items, boolean restoreState, boolean forceCreate) {

        Display display = getActivity().getWindowManager().getDefaultDisplay();
        DisplayMetrics outMetrics = new DisplayMetrics();
        display.getMetrics(outMetrics);

        float density = getResources().getDisplayMetrics().density;
        // Width in dp decides the lanes: itemSpacing is 0, so 660 dp or more gives 2 lanes. A 1080
        // px screen at density 2.625 is about 411 dp and gets 1 lane; a 1280 px screen at density
        // 1.5 is about 853 dp and gets 2.
        float dpWidth = outMetrics.widthPixels / density;
        int lanecount = 1;

        if (getActivity() != null) {
            if (dpWidth >= ((itemSpacing * 2) + 640 + 20)) {
                lanecount = 2;
            }
        } else {
            lanecount = 1;
        }

        // no module: classic list
        if (module == null) {
            // module is null when moduleId is null or not found in modulesById; such lists use the
            // classic list layouts and pass "LIST" to the adapter as the layout name.
            if (appContext.themeManager.isDarkTheme()) {
                getView().setBackgroundResource(R.color.main_background_dark);
            } else {
                getView().setBackgroundResource(R.color.main_background_light);
            }

            if (createAdapter) {
                int layoutId = R.layout.feeditem_list_item_classic_nice;
                int layoutId3 = R.layout.feeditem_list_item_classic_nice_3thumb;

                // The last argument is one more than the span count given to the GridLayoutManager
                // below; the same pattern holds in every branch.
                feedAdapter = new FeedItemAdapter(appContext, items, module, feedsById, modulesById, layoutId, layoutId3, DensityUtils.dpToPx(appContext, 4f), false, true, module != null ? module.getLayout() : "LIST", mainActivity.getItemOptions(), lanecount + 1);
                feedAdapter.setHasStableIds(false);
            }

            // A new layout manager is made only when none is attached or forceCreate is set, so a
            // routine re-setup keeps the scroll position and the listeners.
            if (recyclerView.getLayoutManager() == null || forceCreate) {
                GridLayoutManager glm = new GridLayoutManager(appContext, lanecount);

                final int spancount = lanecount;
                // Header, slot and view type 0 rows take the full width, and other rows take one
                // cell: with 2 lanes a header spans 2 and the articles fill two columns. When
                // feedAdapter is null, every position gets 1.
                glm.setSpanSizeLookup(new GridLayoutManager.SpanSizeLookup() {
                    @Override
                    public int getSpanSize(int position) {

                        if (feedAdapter == null) return 1;

                        int viewtype = feedAdapter.getItemViewType(position);
                        switch (viewtype) {
                            case FeedItemAdapter.TYPE_HEADER:
                            case FeedItemAdapter.TYPE_SLOT:
                            case 0:
                                // these rows take the full width
                                return spancount;
                            default:
                                return 1;
                        }
                    }
                });

                // Applies the saved state once and then clears it, so a later rebuild cannot jump
                // back to an old position.
                if (listState != null) {
                    glm.onRestoreInstanceState(listState);
                    listState = null;
                }

                // Must come before setupScrollListener, which builds its listener from
                // recyclerView.getLayoutManager(); in the other order it would bind the previous
                // manager or none.
                recyclerView.setLayoutManager(glm);

                setupScrollListener();
                clearItemDecorations();
                getProgressOffset();
                setupItemListeners();

                // Offset 1 scrolls to the position just before the anchored item.
                if (restoreState) {
                    restoreScrollPosition(1);
                }
            }

            return;
        }

        // An empty layout takes the default from preferences and is written back to the module, so
        // insertPlaceholders and later calls see the same value.
        if (TextUtils.isEmpty(module.getLayout())) {
            module.setLayout(appContext.preferences.getArticleLayout());
        }

        if (module.getLayout().equals("GRID") || module.getLayout().equals("GRID_COMPACT") || module.getLayout().equals("TILE")) {
            if (appContext.themeManager.isDarkTheme()) {
                getView().setBackgroundResource(R.color.main_background_dark);
            } else {
                getView().setBackgroundResource(R.color.main_background_light);
            }

            // Grid layouts use three columns per lane and tiles two: a 2-lane tablet gets 6 grid
            // columns or 4 tile columns, and a phone gets 3 or 2.
            int cardWidthMultiplyer = lanecount * 3;
            int layoutId = R.layout.feeditem_grid_item_classic_simple;

            if (module.getLayout().equals("GRID_COMPACT")) {
                layoutId = R.layout.feeditem_grid_item_classic_simple_compact;
            } else if (module.getLayout().equals("TILE")) {
                cardWidthMultiplyer = lanecount * 2;
                layoutId = R.layout.feeditem_tile_item_classic_simple;
            }

            if (createAdapter) {
                // Spacing is 6 dp here instead of 4, and -1 goes where the other branches pass a
                // second layout id.
                feedAdapter = new FeedItemAdapter(appContext, items, module, feedsById, modulesById, layoutId, -1, DensityUtils.dpToPx(appContext, 6f),
                        true, false, module.getLayout(), mainActivity.getItemOptions(), cardWidthMultiplyer + 1);
                feedAdapter.setHasStableIds(false);
            }

            if (recyclerView.getLayoutManager() == null || forceCreate) {
                // grid needs fixed # of columns
                GridLayoutManager glm = new GridLayoutManager(appContext, cardWidthMultiplyer);

                final int spancount = cardWidthMultiplyer;
                glm.setSpanSizeLookup(new GridLayoutManager.SpanSizeLookup() {
                    @Override
                    public int getSpanSize(int position) {

                        if (feedAdapter == null) return 1;

                        int viewtype = feedAdapter.getItemViewType(position);
                        switch (viewtype) {
                            case FeedItemAdapter.TYPE_HEADER:
                            case FeedItemAdapter.TYPE_SLOT:
                            case 0:
                                // these rows take the full width
                                return spancount;
                            default:
                                return 1;
                        }
                    }
                });

                if (listState != null) {
                    glm.onRestoreInstanceState(listState);
                    listState = null;
                }

                recyclerView.setLayoutManager(glm);

                setupScrollListener();
                clearItemDecorations();
                getProgressOffset();
                setupItemListeners();

                if (restoreState) {
                    // The offset equals the column count, so the scroll lands one full row
                    // earlier: an anchor at index 20 with 6 columns scrolls to position 14.
                    restoreScrollPosition(cardWidthMultiplyer);
                }
            }

        } else if (module.getLayout().equals("LIST") || module.getLayout().equals("LIST_RICH")) {

            // In the light theme this branch uses the card background colour instead of the main
            // background.
            if (appContext.themeManager.isDarkTheme()) {
                getView().setBackgroundResource(R.color.main_background_dark);
            } else {
                getView().setBackgroundResource(R.color.card_background_light);
            }

            if (createAdapter) {
                int layoutId = R.layout.feeditem_list_item_classic_rich;
                // LIST_RICH differs from LIST only in the item layout; the scroll restore below
                // uses offset 0 and lands on the anchor itself.
                if (module.getLayout().equals("LIST_RICH")) layoutId = R.layout.feeditem_list_item_classic_rich_ex;
                feedAdapter = new FeedItemAdapter(appContext, items, module, feedsById, modulesById, layoutId, R.layout.feeditem_list_item_classic_rich_3thumb, DensityUtils.dpToPx(appContext, 4f), false, true, module.getLayout(), mainActivity.getItemOptions(), lanecount + 1);
                feedAdapter.setHasStableIds(false);
            }

            if (recyclerView.getLayoutManager() == null || forceCreate) {
                GridLayoutManager glm = new GridLayoutManager(appContext, lanecount);

                final int spancount = lanecount;
                glm.setSpanSizeLookup(new GridLayoutManager.SpanSizeLookup() {
                    @Override
                    public int getSpanSize(int position) {

                        if (feedAdapter == null) return 1;

                        int viewtype = feedAdapter.getItemViewType(position);
                        switch (viewtype) {
                            case FeedItemAdapter.TYPE_HEADER:
                            case FeedItemAdapter.TYPE_SLOT:
                            case 0:
                                // these rows take the full width
                                return spancount;
                            default:
                                return 1;
                        }
                    }
                });

                if (listState != null) {
                    glm.onRestoreInstanceState(listState);
                    listState = null;
                }

                recyclerView.setLayoutManager(glm);

                setupScrollListener();
                clearItemDecorations();
                getProgressOffset();
                setupItemListeners();

                if (restoreState) {
                    restoreScrollPosition(0);
                }
            }
        } else if (module.getLayout().equals("CARD_MAGAZINE") ||
                module.getLayout().equals("CARD_MAGAZINE_X2") || module.getLayout().equals("CARD_MAGAZINE_X3") ||
                module.getLayout().equals("CARD_MAGAZINE_FLAT") || module.getLayout().equals("CARD_MAGAZINE_FLAT_X2") || module.getLayout().equals("CARD_MAGAZINE_FLAT_X3")) {

            if (appContext.themeManager.isDarkTheme()) {
                getView().setBackgroundResource(R.color.main_background_dark);
            } else {
                getView().setBackgroundResource(R.color.main_background_light);
            }

            // Magazine columns: the plain variants keep one column per lane, X2 doubles and X3
            // triples, so CARD_MAGAZINE_X3 on a 2-lane tablet gets 6 columns. The FLAT variants
            // swap in the flat item layouts.
            int cardWidthMultiplyer = lanecount;
            int layoutId = R.layout.feeditem_list_item_classic_mg_card_light;
            int layoutId3 = R.layout.feeditem_list_item_classic_mg_card_light;

            if (module.getLayout().contains("FLAT")) {
                layoutId = R.layout.feeditem_list_item_classic_mg_card_flat_light;
                layoutId3 = R.layout.feeditem_list_item_classic_mg_card_flat_light;
                if (module.getLayout().equals("CARD_MAGAZINE_FLAT_X2")) {
                    cardWidthMultiplyer = lanecount * 2;
                    layoutId = R.layout.feeditem_list_item_classic_mg_card_flat_light;
                    layoutId3 = R.layout.feeditem_list_item_classic_mg_card_flat_light;
                } else if (module.getLayout().equals("CARD_MAGAZINE_FLAT_X3")) {
                    cardWidthMultiplyer = lanecount * 3;
                    layoutId = R.layout.feeditem_list_item_classic_mg_card_flat_x3_light;
                    layoutId3 = R.layout.feeditem_list_item_classic_mg_card_flat_x3_light;
                }
            } else {
                if (module.getLayout().equals("CARD_MAGAZINE_X2")) {
                    cardWidthMultiplyer = lanecount * 2;
                    layoutId = R.layout.feeditem_list_item_classic_mg_card_light;
                    layoutId3 = R.layout.feeditem_list_item_classic_mg_card_light;
                } else if (module.getLayout().equals("CARD_MAGAZINE_X3")) {
                    cardWidthMultiplyer = lanecount * 3;
                    layoutId = R.layout.feeditem_list_item_classic_mg_card_x3_light;
                    layoutId3 = R.layout.feeditem_list_item_classic_mg_card_x3_light;
                }
            }

            if (createAdapter) {
                feedAdapter = new FeedItemAdapter(appContext, items, module, feedsById, modulesById, layoutId, layoutId3, DensityUtils.dpToPx(appContext, 4f), false, false,
                        module.getLayout(), mainActivity.getItemOptions(), cardWidthMultiplyer + 1);
                feedAdapter.setHasStableIds(false);
            }

            if (recyclerView.getLayoutManager() == null || forceCreate) {
                // grid needs fixed # of columns
                GridLayoutManager glm = new GridLayoutManager(appContext, cardWidthMultiplyer);

                final int spancount = cardWidthMultiplyer;

                glm.setSpanSizeLookup(new GridLayoutManager.SpanSizeLookup() {
                    @Override
                    public int getSpanSize(int position) {

                        if (feedAdapter == null) return 1;

                        int viewtype = feedAdapter.getItemViewType(position);
                        switch (viewtype) {
                            case FeedItemAdapter.TYPE_HEADER:
                            case FeedItemAdapter.TYPE_SLOT:
                            case 0:
                                // these rows take the full width
                                return spancount;
                            default:
                                return 1;
                        }
                    }
                });

                if (listState != null) {
                    glm.onRestoreInstanceState(listState);
                    listState = null;
                }

                recyclerView.setLayoutManager(glm);

                setupScrollListener();
                clearItemDecorations();
                getProgressOffset();
                setupItemListeners();

                if (restoreState) {
                    restoreScrollPosition(1);
                }
            }

        } else if (module.getLayout().equals("CARD_FLAT")) {
            // CARD_FLAT uses one column per lane with its own pair of item layouts.
            if (appContext.themeManager.isDarkTheme()) {
                getView().setBackgroundResource(R.color.main_background_dark);
            } else {
                getView().setBackgroundResource(R.color.main_background_light);
            }

            if (createAdapter) {
                feedAdapter = new FeedItemAdapter(appContext, items, module, feedsById, modulesById, R.layout.feeditem_list_item_classic_nice_flat_stroke, R.layout.feeditem_list_item_classic_nice_flat_stroke_3thumb, DensityUtils.dpToPx(appContext, 4f), false, false,
                        module.getLayout(), mainActivity.getItemOptions(), lanecount + 1);
                feedAdapter.setHasStableIds(false);
            }

            if (recyclerView.getLayoutManager() == null || forceCreate) {
                GridLayoutManager glm = new GridLayoutManager(appContext, lanecount);

                final int spancount = lanecount;
                glm.setSpanSizeLookup(new GridLayoutManager.SpanSizeLookup() {
                    @Override
                    public int getSpanSize(int position) {

                        if (feedAdapter == null) return 1;

                        int viewtype = feedAdapter.getItemViewType(position);
                        switch (viewtype) {
                            case FeedItemAdapter.TYPE_HEADER:
                            case FeedItemAdapter.TYPE_SLOT:
                            case 0:
                                // these rows take the full width
                                return spancount;
                            default:
                                return 1;
                        }
                    }
                });

                if (listState != null) {
                    glm.onRestoreInstanceState(listState);
                    listState = null;
                }

                recyclerView.setLayoutManager(glm);

                setupScrollListener();
                clearItemDecorations();
                getProgressOffset();
                setupItemListeners();

                if (restoreState) {
                    restoreScrollPosition(1);
                }
            }

        } else {

            // Any other layout string falls back to the classic list layouts that are used when
            // module is null.
            if (appContext.themeManager.isDarkTheme()) {
                getView().setBackgroundResource(R.color.main_background_dark);
            } else {
                getView().setBackgroundResource(R.color.main_background_light);
            }

            if (createAdapter) {
                // classic list
                int layoutId = R.layout.feeditem_list_item_classic_nice;
                int layoutId3 = R.layout.feeditem_list_item_classic_nice_3thumb;

                feedAdapter = new FeedItemAdapter(appContext, items, module, feedsById, modulesById, layoutId, layoutId3, DensityUtils.dpToPx(appContext, 4f), false, true, module != null ? module.getLayout() : "LIST", mainActivity.getItemOptions(), lanecount + 1);
                feedAdapter.setHasStableIds(false);
            }

            if (recyclerView.getLayoutManager() == null || forceCreate) {
                GridLayoutManager glm = new GridLayoutManager(appContext, lanecount);

                final int spancount = lanecount;
                glm.setSpanSizeLookup(new GridLayoutManager.SpanSizeLookup() {
                    @Override
                    public int getSpanSize(int position) {

                        if (feedAdapter == null) return 1;

                        int viewtype = feedAdapter.getItemViewType(position);
                        switch (viewtype) {
                            case FeedItemAdapter.TYPE_HEADER:
                            case FeedItemAdapter.TYPE_SLOT:
                            case 0:
                                // these rows take the full width
                                return spancount;
                            default:
                                return 1;
                        }
                    }
                });

                if (listState != null) {
                    glm.onRestoreInstanceState(listState);
                    listState = null;
                }

                recyclerView.setLayoutManager(glm);

                setupScrollListener();
                clearItemDecorations();
                getProgressOffset();
                setupItemListeners();

                if (restoreState) {
                    restoreScrollPosition(1);
                }
            }
        }
    }

    /**
     * Scans the adapter for the anchored id and scrolls to its index minus offset. If the id
     * occurs more than once the last match wins, and the anchor is cleared in finally even when
     * nothing matched or an exception was logged.
     */
    public final void restoreScrollPosition(int offset) {
        try {
            if (scrollAnchorId != null && feedAdapter != null) {
                for (int i = 0; i < feedAdapter.getItemCount(); i++) {
                    FeedItem item = feedAdapter.getItem(i);
                    if (item != null && item.getFeedItemId().equals(scrollAnchorId)) {
                        recyclerView.getLayoutManager().scrollToPosition(i - offset);
                    }
                }
            }
        } catch (Exception ex) {
            ErrorLogger.logError(ex);
        } finally {
            scrollAnchorId = null;
        }
    }

    /**
     * Remembers the first completely visible article for a later restoreScrollPosition. On
     * rotation it detaches the layout manager so that setupLayout builds one with the new lane
     * count; because this call passes restoreState false, scrollAnchorId stays set.
     */
    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);

        try {
            ActivityUtils.refreshConfiguration(getActivity());

            if (recyclerView.getLayoutManager() != null && feedAdapter != null) {
                int position = ((GridLayoutManager) recyclerView.getLayoutManager()).findFirstCompletelyVisibleItemPosition();
                FeedItem item = feedAdapter.getItem(position);
                if (item != null) {
                    scrollAnchorId = item.getFeedItemId();
                }
            }

            // Only a real change of orientation triggers the rebuild; other configuration changes
            // just reapply the layout below.
            if (newConfig.orientation != orientation) {
                orientation = newConfig.orientation;
                // re-layout required: keep the recycler view state.

                if (recyclerView != null && recyclerView.getLayoutManager() != null) {
                    listState = recyclerView.getLayoutManager().onSaveInstanceState();
                }

                // With the manager removed, setupLayout below finds none attached and creates a
                // new one, which picks up listState.
                recyclerView.setLayoutManager(null);
                if (feedAdapter != null && feedAdapter.getItems() != null && !appContext.inlineContentDisabled) {

                    // reseek strips every null, the leading one included, and re-spaces the
                    // placeholders for the new width, so the leading null is added back right
                    // after.
                    insertPlaceholders(feedAdapter.getItems(), true, false);

                    feedAdapter.getItems().add(0, null);
                }
            }

            setupLayout(false, null, false, false);

        } catch (Exception ex) {
            ErrorLogger.logError(ex);
        }
    }

    /**
     * Starts a RefreshTask unless one exists that has not finished; a call made during a refresh
     * is dropped, not queued.
     */
    public void refreshList() {
        try {
            if (refreshTask == null || refreshTask.getStatus() == BaseTask.TaskStatus.FINISHED) {
                refreshTask = new RefreshTask();
                refreshTask.execute();
            }
        } catch (Exception ex) {
            ErrorLogger.logError(ex);
        }
    }

    /**
     * Same guard for UpdateStateTask, which refreshes the items already shown instead of reloading
     * the list.
     */
    public void refreshItemStates() {
        try {
            if (updateTask == null || updateTask.getStatus() == BaseTask.TaskStatus.FINISHED) {
                updateTask = new UpdateStateTask();
                updateTask.execute();
            }
        } catch (Exception ex) {
            ErrorLogger.logError(ex);
        }
    }

    /**
     * Does something only after onResume has found the app bar search view. The title is the
     * search term, else the preview title, else the module name; exceptions without a message are
     * not logged.
     */
    public void updateTitle() {
        try {
            if (appBarSearch != null) {
                if (!TextUtils.isEmpty(searchTerm)) {
                    mainActivity.setToolbarTitle(searchTerm);
                } else if (!TextUtils.isEmpty(previewTitle)) {
                    mainActivity.setToolbarTitle(previewTitle);
                } else if (module != null) {
                    String name = TitleUtils.resolveTitle(appContext, module.getName());
                    mainActivity.setToolbarTitle(name);
                }
            }
        } catch (Exception ex) {
            if (ex.getMessage() != null) {
                ErrorLogger.logError(ex);
            }
        }
    }

    /**
     * Reloads after a content broadcast only while the fragment is visible.
     */
    @Override
    public void onContentChanged(Intent intent) {
        try {
            if (this.isVisible()) {
                this.refreshList();
            }
        } catch (Exception ex) {
            ErrorLogger.logError(ex);
        }
    }

    /**
     * Registers this fragment with the activity, sets up the app bar and search field, registers
     * the download receiver, rechecks the orientation, reloads item states after a pause, hooks
     * the bottom sheet and starts the one-second download poll.
     */
    @Override
    public void onResume() {
        super.onResume();

        mainActivity.setActiveFragment(this);

        if (feedAdapter != null) {
            feedAdapter.setResumed(true);
        }

        // display a reminder info for read hidden article.
        if (appContext.preferences.isHideRead()) {
            // The reminder toast appears on every resume while read articles are hidden.
            Toast.makeText(appContext, getString(R.string.read_hidden_hint), Toast.LENGTH_LONG).show();
        }

        setMenuVisibility(true);

        appBarLayout.setExpanded(true);

        if (mainActivity.isOverlayVisible()) {
            mainActivity.hideOverlay(null, false);
        }

        appBarSearch = getActivity().findViewById(R.id.app_bar_search);

        // Under a SearchHostFragment or in preview the app bar search field is hidden. Otherwise
        // tapping it expands the toolbar search item, and the field is shown only in search mode
        // 2.
        if (getParentFragment() instanceof SearchHostFragment || displayType == ArticleConstants.DisplayType.Preview) {
            appBarSearch.setVisibility(View.GONE);
        } else {
            if (appBarSearch != null) {
                appBarSearch.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        searchMenuItem.expandActionView();
                    }
                });

                if (appContext.searchSettings.getSearchMode() == 2) {
                    appBarSearch.setVisibility(TextView.VISIBLE);
                } else {
                    appBarSearch.setVisibility(TextView.GONE);
                }
            }
        }

        // Paired with unregisterDownloadReceiver in onPause.
        registerDownloadReceiver();

        appContext.screenTracker.setCurrentScreen(ArticleConstants.ViewScreen.FeedArticleView);

        // When the orientation differs from the one recorded, the list state is saved and
        // setupLayout runs again; with a layout manager still attached that call only reapplies
        // the background.
        if (orientation != getActivity().getResources().getConfiguration().orientation) {
            if (recyclerView != null && recyclerView.getLayoutManager() != null) {
                listState = recyclerView.getLayoutManager().onSaveInstanceState();
            }

            setupLayout(false, null, false, false);
            orientation = getActivity().getResources().getConfiguration().orientation;
        }

        updateTitle();

        // After a pause only the items' stored states are reloaded, not the whole list.
        if (paused) {
            refreshItemStates();
            paused = false;
        }

        ((BottomSheetBehaviorEx) BottomSheetBehavior.from(getActivity().findViewById(R.id.bottom_sheet_frame))).addBottomSheetCallback(sheetCallback);

        // First tick of the poll; updateDownloadStates reposts itself after that.
        handler.postDelayed(downloadStatusUpdater, 1000);

        // The spinner is pushed below the bars: in portrait, nested in a parent fragment, 102 dp
        // is added to both the start margin and the end margin.
        Resources r = getResources();
        int marginStart = r.getDimensionPixelSize(R.dimen.swipe_refresh_progress_bar_start_margin);
        int marginEnd = r.getDimensionPixelSize(R.dimen.swipe_refresh_progress_bar_end_margin);
        int topOffset = getProgressOffset();

        swipeRefresh.setProgressViewOffset(false, marginStart + topOffset, topOffset + marginEnd);

        if (!appContext.inlineContentDisabled) {
            mainActivity.refreshInlineContent();
        }
    }

    /**
     * Detaches the adapter from the recycler; feedAdapter itself is kept, and exceptions are
     * logged.
     */
    @Override
    public void onDestroy() {
        super.onDestroy();
        try {
            if (recyclerView != null) {
                recyclerView.setAdapter(null);
            }
        } catch (Exception ex) {
            ErrorLogger.logError(ex);
        }
    }

    @Override
    public void onLowMemory() {
        appContext.clearCache();
        super.onLowMemory();
    }

    /**
     * Reverses onResume: unregisters the receiver, collapses an open search, saves the list state,
     * marks the fragment paused, drops every handler callback including the poll, and removes the
     * sheet callback.
     */
    @Override
    public void onPause() {
        super.onPause();

        if (feedAdapter != null) {
            feedAdapter.setResumed(false);
        }

        unregisterDownloadReceiver();

        if (searchMenuItem != null && searchMenuItem.isActionViewExpanded()) {
            searchMenuItem.collapseActionView();
        }

        // update the scroll position
        if (recyclerView != null && recyclerView.getLayoutManager() != null) {
            listState = recyclerView.getLayoutManager().onSaveInstanceState();
        }

        paused = true;
        handler.removeCallbacksAndMessages(null);

        ((BottomSheetBehaviorEx) BottomSheetBehavior.from(getActivity().findViewById(R.id.bottom_sheet_frame))).removeBottomSheetCallback(sheetCallback);
    }

    /**
     * Stores the pause flags and the list state under LIST_STATE_KEY, which onViewStateRestored
     * reads back.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        outState.putBoolean(STATE_PAUSE_ON_SCROLL, pauseOnScroll);
        outState.putBoolean(STATE_PAUSE_ON_FLING, pauseOnFling);

        if (recyclerView != null && recyclerView.getLayoutManager() != null) {
            listState = recyclerView.getLayoutManager().onSaveInstanceState();
            outState.putParcelable("LIST_STATE_KEY", listState);
        }
    }

    /**
     * The fragment lifecycle calls this after onActivityCreated, so the restored state waits in
     * listState for the next setupLayout that builds a layout manager.
     */
    @Override
    public void onViewStateRestored(Bundle savedInstanceState) {
        super.onViewStateRestored(savedInstanceState);

        if (savedInstanceState != null) {
            listState = savedInstanceState.getParcelable("LIST_STATE_KEY");
        }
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
    public void onDownMotionEvent() {

    }

    /**
     * ScrollState.UP hides the bottom bar and media controls, and DOWN shows them; the visibility
     * check keeps repeated gestures from calling them again.
     */
    @Override
    public void onUpOrCancelMotionEvent(ScrollState scrollState) {
        if (scrollState == ScrollState.UP) {
            if (mainActivity.isBottomBarVisible()) {
                mainActivity.hideBottomBar(null);
                appContext.mediaManager.hideControls();
            }
        } else if (scrollState == ScrollState.DOWN) {
            if (!mainActivity.isBottomBarVisible()) {
                mainActivity.showBottomBar(null);
                appContext.mediaManager.showControls();
            }
        }
    }

    /**
     * Saves the query as a recent suggestion under the package's ".suggestion.provider" authority,
     * then opens a new retained instance of this fragment in Search mode, replacing the main
     * content and adding the change to the back stack.
     */
    @Override
    public boolean onQueryTextSubmit(String query) {
        SearchRecentSuggestions suggestions = new SearchRecentSuggestions(getActivity(), getActivity().getPackageName() + ".suggestion.provider", SearchRecentSuggestionsProvider.DATABASE_MODE_QUERIES);
        suggestions.saveRecentQuery(query, null);

        FragmentTransaction ft = getActivity().getSupportFragmentManager().beginTransaction();

        // detail view for search is this.
        Fragment fragment = new FeedArticleListFragment();

        Bundle args = new Bundle();
        args.putString("DisplayType", "Search");
        // moduleId is passed on only when it is set.
        if (moduleId != null) {
            args.putLong("ModuleId", moduleId);
        }
        args.putString("SearchTerm", query);
        args.putBoolean("HideTabStrip", true);

        fragment.setArguments(args);
        fragment.setRetainInstance(true);

        ft.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_OPEN);
        ft.replace(R.id.main_content_frame, fragment, "ContentFrameFragment");

        ft.addToBackStack(null);
        ft.commit();

        if (searchMenuItem != null && searchMenuItem.isActionViewExpanded()) {
            searchMenuItem.collapseActionView();
        }

        return true;
    }

    /**
     * Returning false leaves text changes, and close in onClose below, to the SearchView's default
     * handling.
     */
    @Override
    public boolean onQueryTextChange(String query) {
        return false;
    }

    @Override
    public boolean onClose() {
        return false;
    }

    /**
     * The suggestions adapter returns a Cursor already moved to row i; the text comes from its
     * SUGGEST_COLUMN_TEXT_1 column.
     */
    public final String getSuggestionText(int i) {
        Cursor cursor = (Cursor) searchView.getSuggestionsAdapter().getItem(i);
        int index = cursor.getColumnIndex(SearchManager.SUGGEST_COLUMN_TEXT_1);
        return cursor.getString(index);
    }

    /**
     * Forwards the host's main action unchanged to the activity.
     */
    @Override
    public void onMainAction() {
        mainActivity.performMainAction();
    }

    @Override
    public boolean onSuggestionClick(int i) {
        // setQuery with submit true goes through onQueryTextSubmit, and returning true stops the
        // SearchView from handling the click itself.
        String selected = getSuggestionText(i);
        // put the suggestion into the search text and submit it.
        searchView.setQuery(selected, true);

        return true;
    }

    @Override
    public boolean onSuggestionSelect(int i) {
        return false;
    }

    /**
     * Inserts null entries into items in place, the first at index layoutCount and then one after
     * every rowCount articles. With reseek, every null, the leading one included, is removed
     * first; reverse without reseek continues the spacing for a page appended to the adapter. A
     * null list is left alone.
     */
    public final void insertPlaceholders(List<FeedItem> items, boolean reseek, boolean reverse) {

        if (reseek) {
            Iterator<FeedItem> iterator = items.iterator();
            // remove the placeholders inserted before
            while (iterator.hasNext()) {
                FeedItem nextItem = iterator.next();
                if (nextItem == null) iterator.remove();
            }
        }

        // number of items between two placeholders
        int rowCount = 10;

        // rowCount, just set to 10, is the number of articles between two placeholders; the
        // display width read here then decides the lanes.
        Display display = getActivity().getWindowManager().getDefaultDisplay();
        DisplayMetrics outMetrics = new DisplayMetrics();
        display.getMetrics(outMetrics);

        float density = getResources().getDisplayMetrics().density;
        float dpWidth = outMetrics.widthPixels / density;

        // 660 dp or more gives 2 lanes with the first placeholder at index 2, otherwise 1 lane
        // with the first at index 1; the 980 dp check below yields the same values.
        int lanecount = 1;
        // position of the first placeholder
        int layoutCount;
        if (getActivity() != null) {
            if (dpWidth >= ((itemSpacing * 2) + 640 + 20)) {
                lanecount = 2;
                layoutCount = 2;
            } else {
                layoutCount = 1;
            }
            if (dpWidth >= ((itemSpacing * 2) + 960 + 20)) {
                lanecount = 2;
                layoutCount = 2;
            }
        } else {
            layoutCount = 1;
        }

        if (module != null) {
            if (TextUtils.isEmpty(module.getLayout())) {
                module.setLayout(appContext.preferences.getArticleLayout());
            }

            // Grid: layoutCount is 3 per lane and rowCount five rows of that, so a 1-lane phone
            // gets its first null at 3 and one after every 15 articles. Tile on a 2-lane tablet:
            // lanecount 4, rowCount 20, first null at 4.
            if (module.getLayout().equals("GRID") || module.getLayout().equals("GRID_COMPACT") || module.getLayout().equals("TILE")) {
                layoutCount = lanecount * 3;
                rowCount = layoutCount * 5;
                if (module.getLayout().equals("TILE")) {
                    lanecount *= 2;
                    rowCount = lanecount * 5;
                    layoutCount = lanecount;
                }
            } else if (module.getLayout().equals("CARD_MAGAZINE") ||
                    module.getLayout().equals("CARD_MAGAZINE_X2") || module.getLayout().equals("CARD_MAGAZINE_X3") ||
                    module.getLayout().equals("CARD_MAGAZINE_FLAT") || module.getLayout().equals("CARD_MAGAZINE_FLAT_X2") || module.getLayout().equals("CARD_MAGAZINE_FLAT_X3")) {
                // X2 and X3 multiply the lanes and set rowCount to five rows; plain CARD_MAGAZINE
                // and CARD_MAGAZINE_FLAT keep rowCount 10. In every magazine variant the first
                // placeholder index equals the column count.
                if (module.getLayout().contains("FLAT")) {
                    if (module.getLayout().equals("CARD_MAGAZINE_FLAT_X2")) {
                        lanecount *= 2;
                        rowCount = lanecount * 5;
                    } else if (module.getLayout().equals("CARD_MAGAZINE_FLAT_X3")) {
                        lanecount *= 3;
                        rowCount = lanecount * 5;
                    }
                } else {
                    if (module.getLayout().equals("CARD_MAGAZINE_X2")) {
                        lanecount *= 2;
                        rowCount = lanecount * 5;
                    } else if (module.getLayout().equals("CARD_MAGAZINE_X3")) {
                        lanecount *= 3;
                        rowCount = lanecount * 5;
                    }
                }
                layoutCount = lanecount;
            }
        }

        // For a page appended by LoadMoreTask the first null is placed from the adapter's current
        // size. Phone list with 61 adapter entries: (61 - 1 - 2) % 11 = 3, so the first null goes
        // at index 7 of the new page, then every 11 after it.
        if (reverse && !reseek) {
            // load more: continue the pattern of the items already shown
            int offset = (feedAdapter.getItems().size() - layoutCount - 2) % (rowCount + 1);
            if (items != null) {
                for (int i = rowCount - offset; i <= items.size(); i += rowCount + 1) {
                    items.add(i, null);
                }
            }
        } else if (items != null) {
            // A phone list with 25 articles gets nulls at 1, 12 and 23, with 10 articles between
            // each; the loop stops at 34 because the list has grown to 28. The <= allows a null at
            // the very end.
            for (int i = layoutCount; i <= items.size(); i += rowCount + 1) {
                items.add(i, null);
            }
        }
    }

    /**
     * Fetches the next 50 entries after those already loaded and appends them to the adapter,
     * marking allLoaded when a page comes back short or empty.
     */
    public class LoadMoreTask extends BaseTask<Void, Void, Void> {

        public List<FeedItem> items;

        @Override
        public void onPreExecute() {
            super.onPreExecute();
        }

        @Override
        public Void doInBackground(Void... params) {
            try {
                // Incremented before the query, so the first load-more uses pageIndex 1 and offset
                // pageSize: with pageSize 50 the offsets run 50, 100, 150, and with pageSize 73
                // they run 73, 123.
                pageIndex++;

                // Skipped when the adapter is gone or everything is loaded; items then stays null
                // and onPostExecute sets allLoaded. Preview and any display type not listed also
                // leave items null.
                if (feedAdapter != null && !allLoaded) {
                    switch (displayType) {
                        case Media:
                        case Module: {
                            items = appContext.articleStore.getModuleFeedItems(moduleId, 50L, (pageSize + ((pageIndex - 1) * 50L)));
                        }
                        break;

                        case FeedGroup: {
                            // A feed group stores its feed ids as JSON on the module; a group
                            // without ids loads nothing.
                            FeedGroupData fgData = new Gson().fromJson(module.getJsonData(), FeedGroupData.class);
                            if (fgData != null && fgData.feedIds != null && fgData.feedIds.size() > 0) {
                                items = appContext.articleStore.getFeedGroupFeedItems(fgData, 50L, (pageSize + ((pageIndex - 1) * 50L)));
                            }
                        }
                        break;

                        case All: {
                            items = appContext.articleStore.getAllFeedItems(50L, (pageSize + ((pageIndex - 1) * 50L)));
                        }
                        break;

                        case Search: {
                            items = appContext.articleStore.searchFeedItems(searchTerm, 50L, (pageSize + ((pageIndex - 1) * 50L)));
                        }
                        break;

                        case FeedQuery: {
                            items = appContext.metadataCache.getFeedQueryItems(module, 50L, (pageSize + ((pageIndex - 1) * 50L)));
                        }
                        break;

                        case Download: {
                            // Downloads are stored items with an enclosure link whose ids appear
                            // in the download tracker.
                            List<Long> downloadedItemIds = getDownloadedIds();
                            items = appContext.articleStore.getFeedItemsWhere("EnclosureLink is not null AND IsDeleted = 0", downloadedItemIds, 50L, (pageSize + ((pageIndex - 1) * 50L)));
                        }
                        break;

                        default:
                            break;
                    }
                }

                if (!appContext.inlineContentDisabled) {
                    // Reverse mode, so the new nulls continue the spacing of the entries already
                    // in the adapter.
                    insertPlaceholders(items, false, true);
                }

            } catch (Exception e) {
                ErrorLogger.logError(e);
            }

            return null;
        }

        @Override
        public void onPostExecute(Void result) {
            super.onPostExecute(result);

            try {

                // The fragment may have been detached while the query ran; its views are not
                // touched then.
                if (!isAdded()) return;

                if (items == null || items.size() == 0) {
                    allLoaded = true;
                } else {
                    // loadedCount is the adapter's full count after the append, null entries
                    // included.
                    feedAdapter.addItems(items);
                    loadedCount = feedAdapter.getItemCount();

                    // A page shorter than 50 ends paging; the size includes any placeholders
                    // inserted in doInBackground.
                    if (items.size() < 50) {
                        allLoaded = true;
                    }
                }

            } catch (Exception ex) {
                ErrorLogger.logError(ex);
            }

        }
    }

    /**
     * Reloads the whole list from page 0. The UI-side step resets paging; the background step
     * rebuilds the module and feed lookups and the metadata cache and queries the source of the
     * display type; onPostExecute swaps the items into the adapter or builds a new adapter and
     * layout.
     */
    public class RefreshTask extends BaseTask<Void, Void, Void> {

        public List<FeedItem> items;

        @Override
        public void onPreExecute() {
            super.onPreExecute();

            emptyView.setVisibility(View.GONE);
            startRefresh();

            // Paging restarts at 0 and the endless listener forgets its page count, while pageSize
            // keeps at least as many entries as are shown, so a refresh does not shrink the list.
            pageIndex = 0;
            allLoaded = false;
            if (scrollListener != null) scrollListener.reset();
            if (feedAdapter != null && feedAdapter.getItemCount() > 50) {
                pageSize = feedAdapter.getItemCount();
            } else {
                pageSize = 50;
            }
        }

        @Override
        public Void doInBackground(Void... params) {
            try {

                List<Module> modules = appContext.articleStore.getModules();
                // Entries are written by module id over any existing ones; the table is cleared
                // only when getModules returns null.
                if (modulesById == null) {
                    modulesById = new Hashtable<Long, Module>();
                }

                if (modules != null) {
                    for (Module item : modules) {
                        modulesById.put(item.getModuleId(), item);
                    }
                } else {
                    modulesById.clear();
                }

                // module is resolved here, before onPostExecute runs setupLayout, so the layout is
                // chosen from the current module record.
                if (moduleId != null) {
                    module = modulesById.get(moduleId);
                } else {
                    module = null;
                }

                List<Feed> feeds = appContext.articleStore.getFeeds();
                appContext.metadataCache.feeds = feeds;

                if (feedsById == null) {
                    feedsById = new Hashtable<Long, Feed>();
                }

                // update metadata module feed for each feed.
                if (appContext.metadataCache.moduleFeeds == null) {
                    appContext.metadataCache.moduleFeeds = new Hashtable<Long, MetadataModuleFeed>();
                } else {
                    appContext.metadataCache.moduleFeeds.clear();
                }

                // For each feed, the first metadata entry whose Guid equals the feed's Guid is
                // stored by feed id. Feeds with no match get no entry, which the delete checks
                // treat as deletable.
                if (feeds != null) {
                    for (Feed feed : feeds) {
                        feedsById.put(feed.getFeedId(), feed);

                        for (final MetadataModuleFeed mf : appContext.metadata.MetadataModuleFeeds) {
                            if (mf.Guid.equals(feed.getGuid())) {
                                appContext.metadataCache.moduleFeeds.put(feed.getFeedId(), mf);
                                break;
                            }
                        }
                    }
                } else {
                    feedsById.clear();
                }

                appContext.metadataCache.feedsById = feedsById;

                // Every query asks for (pageIndex + 1) * pageSize entries from offset 0; pageIndex
                // was just reset, so that equals pageSize.
                switch (displayType) {
                    case Media:
                    case Module: {
                        items = appContext.articleStore.getModuleFeedItems(moduleId, (pageIndex + 1) * pageSize, 0L);
                    }
                    break;

                    case FeedGroup: {
                        FeedGroupData fgData = new Gson().fromJson(module.getJsonData(), FeedGroupData.class);
                        if (fgData != null && fgData.feedIds != null && fgData.feedIds.size() > 0) {
                            items = appContext.articleStore.getFeedGroupFeedItems(fgData, (pageIndex + 1) * pageSize, 0L);
                        }
                    }
                    break;

                    case All: {
                        items = appContext.articleStore.getAllFeedItems(pageSize * (pageIndex + 1), 0L);
                    }
                    break;

                    case Search: {
                        items = appContext.articleStore.searchFeedItems(searchTerm, (pageIndex + 1) * pageSize, 0L);
                    }
                    break;

                    case FeedQuery: {
                        items = appContext.metadataCache.getFeedQueryItems(module, (pageIndex + 1) * pageSize, 0L);
                    }
                    break;

                    case Download: {
                        List<Long> downloadedItemIds = getDownloadedIds();
                        items = appContext.articleStore.getFeedItemsWhere("EnclosureLink is not null AND IsDeleted = 0", downloadedItemIds, (pageIndex + 1) * pageSize, 0L);
                    }
                    break;

                    // Tries the RSS, Atom and RDF parsers in that order, moving on only while the
                    // result is null or Failed, and tags the parsed feed with the type of the
                    // parser that succeeded.
                    case Preview: {
                        Feed feed = new Feed();
                        feed.setLink(previewLink);

                        try {

                            FetchResult fetchResult = null;

                            RssFetcher rssFetcher = new RssFetcher(appContext);
                            fetchResult = rssFetcher.fetch(feed);
                            if (fetchResult != null && fetchResult.getStatus() == FetchResult.Status.Success) {
                                fetchResult.getFeed().setFeedType(Feed.FeedTypeEnum.RSS);
                            }

                            if (fetchResult == null || fetchResult.getStatus() == FetchResult.Status.Failed) {
                                AtomFetcher atomFetcher = new AtomFetcher(appContext);
                                fetchResult = atomFetcher.fetch(feed);
                                if (fetchResult != null && fetchResult.getStatus() == FetchResult.Status.Success) {
                                    fetchResult.getFeed().setFeedType(Feed.FeedTypeEnum.ATOM);
                                }
                            }

                            if (fetchResult == null || fetchResult.getStatus() == FetchResult.Status.Failed) {
                                RdfFetcher rdfFetcher = new RdfFetcher(appContext);
                                fetchResult = rdfFetcher.fetch(feed);
                                if (fetchResult != null && fetchResult.getStatus() == FetchResult.Status.Success) {
                                    fetchResult.getFeed().setFeedType(Feed.FeedTypeEnum.RDF);
                                }
                            }

                            if (fetchResult != null && fetchResult.getStatus() != FetchResult.Status.Failed && fetchResult.getFeed() != null && fetchResult.getFeed().getFeedItems() != null) {
                                // NoChange leaves items null, which becomes an empty list below.
                                if (fetchResult.getStatus() == FetchResult.Status.NoChange) {
                                    break;
                                }

                                items = fetchResult.getFeed().getFeedItems();

                                // Preview items get a new empty Module and a feed with id -1, and
                                // are numbered 0, 1, 2 so that each has an id before the sync
                                // manager prepares and processes them.
                                module = new Module();
                                final Feed fakeFeed = new Feed();

                                fakeFeed.setFeedId(-1L);
                                fakeFeed.setLink(previewLink);
                                fakeFeed.setTitle(previewTitle);

                                if (previewImages != null && previewImages.size() > 0) {
                                    fakeFeed.setImageLink(previewImages.get(0));
                                }

                                // metadataCache.feedsById was set to this fragment's feedsById
                                // above, so the preview feed is also reachable there under id -1.
                                appContext.metadataCache.feedsById.put(fakeFeed.getFeedId(), fakeFeed);

                                long itemId = 0;
                                for (FeedItem feedItem : items) {
                                    feedItem.setFeed(fakeFeed);
                                    feedItem.setFeedItemId(itemId);

                                    appContext.syncManager.prepareFeedItem(fakeFeed, feedItem);
                                    itemId++;
                                }

                                appContext.syncManager.processFeedItems(items, false);
                                break;
                            }

                            break;
                        } catch (Exception ex) {
                            ErrorLogger.logError(ex);
                            break;
                        }
                    }

                    default:
                        break;
                }

                // A null result from any branch becomes an empty list, so the steps below and
                // onPostExecute always work on a list.
                if (items == null) {
                    items = new ArrayList<FeedItem>();
                }

                // Counts articles before any null is inserted.
                loadedCount = (items.size());

                if (items != null) {
                    // Flags are cleared before placeholders go in, because this loop calls a
                    // method on every entry and would reach nulls afterwards.
                    for (int i = 0; i < items.size(); i++) {
                        items.get(i).setFlag(FeedItem.FlagEnum.None);
                    }
                }

                if (!appContext.inlineContentDisabled) {
                    insertPlaceholders(items, false, false);
                }

                // The leading null takes index 0; an empty result ends up as a list of one, which
                // onPostExecute shows as the empty view.
                items.add(0, null);
            } catch (Exception ex) {
                ErrorLogger.logError(ex);
            }

            return null;
        }

        @Override
        public void onPostExecute(Void result) {
            super.onPostExecute(result);

            try {

                // If the fragment was detached, its views are left alone.
                if (!isAdded()) return;

                hideRefresh();

                if (!(getParentFragment() instanceof TabContainerFragment)) {
                    updateTitle();
                }

                // An attached adapter takes the new list in place; otherwise setupLayout builds a
                // new adapter from items and, if needed, a layout manager.
                if (feedAdapter != null && recyclerView.getAdapter() != null) {

                    feedAdapter.setItems(items);

                } else {
                    setupLayout(true, items, false, false);
                }

                if (feedAdapter.getItemCount() == 1) {
                    emptyView.setVisibility(View.VISIBLE);
                    recyclerView.setVisibility(View.GONE);
                } else {
                    emptyView.setVisibility(View.GONE);
                    if (recyclerView.getAdapter() == null) {
                        recyclerView.setAdapter(feedAdapter);
                    }
                    recyclerView.setVisibility(View.VISIBLE);
                }

            } catch (Exception ex) {
                ErrorLogger.logError(ex);
            }

            // Cleared even after a logged exception, so the next refreshList can start a task.
            refreshTask = null;
        }
    }

    /**
     * Marks the module unsubscribed and runs the store cleanup, then pops the back stack to leave
     * that module's list.
     */
    public class UnsubscribeTask extends BaseTask<Void, Void, Void> {

        @Override
        public void onPreExecute() {
        }

        @Override
        public Void doInBackground(Void... params) {

            appContext.articleStore.setModuleSubscribed(moduleId, false);
            appContext.articleStore.cleanUp();

            return null;
        }

        @Override
        public void onProgressUpdate(Void... values) {
        }

        @Override
        public void onPostExecute(Void result) {
            if (!isAdded()) return;

            getActivity().getSupportFragmentManager().popBackStack();
        }
    }

    /**
     * With targets null it collects the current view's items (up to 50000) and keeps those that
     * may be deleted; with a list given it deletes exactly that list. deletedCount holds what the
     * store reports as deleted.
     */
    public class DeleteAllTask extends BaseTask<Void, Void, Void> {

        public List<FeedItem> itemsToDelete;
        public List<FeedItem> targets;
        public boolean usesGivenList;
        public boolean onlyRead;
        public final boolean showUndo;
        public int deletedCount = 0;

        public DeleteAllTask(List<FeedItem> targets, boolean showUndo, boolean onlyRead) {
            this.showUndo = showUndo;
            if (targets == null) {
                this.targets = new ArrayList<FeedItem>();
                this.onlyRead = onlyRead;
                usesGivenList = false;
            } else {
                this.targets = targets;
                this.onlyRead = onlyRead;
                usesGivenList = true;
            }
        }

        /**
         * Undo resubmits the same targets with showUndo false; what that flag does to the stored
         * items is decided by deleteFeedItems.
         */
        private void undoDeleteAll(View view) {
            new DeleteAllTask(targets, false, onlyRead).execute();
        }

        @Override
        public void onPreExecute() {
            super.onPreExecute();
            try {
                startRefresh();
            } catch (Exception ex) {
                ErrorLogger.logError(ex);
            }
        }

        @Override
        public Void doInBackground(Void... params) {
            try {

                if (!usesGivenList) {
                    switch (displayType) {
                        case Media:
                        case Module: {
                            itemsToDelete = appContext.articleStore.getModuleFeedItems(moduleId, 50000L, 0L);
                        }
                        break;

                        case FeedGroup: {
                            FeedGroupData fgData = new Gson().fromJson(module.getJsonData(), FeedGroupData.class);
                            if (fgData != null && fgData.feedIds != null && fgData.feedIds.size() > 0) {
                                itemsToDelete = appContext.articleStore.getFeedGroupFeedItems(fgData, 50000L, 0L);
                            }
                        }
                        break;

                        case All: {
                            itemsToDelete = appContext.articleStore.getAllFeedItems(50000L, 0L);
                        }
                        break;

                        case Search: {
                            itemsToDelete = appContext.articleStore.searchFeedItems(searchTerm, 50000L, 0L);
                        }
                        break;

                        case FeedQuery: {
                            itemsToDelete = appContext.metadataCache.getFeedQueryItems(module, 50000L, 0L);
                        }
                        break;

                        case Download: {
                            List<Long> downloadedItemIds = getDownloadedIds();
                            itemsToDelete = appContext.articleStore.getFeedItemsWhere("EnclosureLink is not null AND IsDeleted = 0", downloadedItemIds, 50000L, 0L);
                        }
                        break;

                        default:
                            break;
                    }

                    for (FeedItem feedItem : itemsToDelete) {
                        // Unread items are skipped when onlyRead is set, starred items are skipped
                        // in every case, and a feed's metadata entry can protect all of its items.
                        if (onlyRead && !feedItem.getIsRead()) {
                            continue;
                        }
                        if (feedItem.getIsStar()) {
                            continue;
                        }

                        MetadataModuleFeed mf = appContext.metadataCache.moduleFeeds.get(feedItem.getFeed().getFeedId());
                        if (mf != null && !mf.IsAllowDelete) {
                            continue;
                        }
                        targets.add(feedItem);
                    }
                }

                if (targets != null) {
                    // mark as deleted.
                    deletedCount = appContext.articleStore.deleteFeedItems(targets, showUndo);
                }
            } catch (Exception ex) {
                ErrorLogger.logError(ex);
            }
            return null;
        }

        @Override
        public void onPostExecute(Void result) {
            super.onPostExecute(result);

            try {
                if (!isAdded()) return;

                // With undo, the list is reloaded and a six-second snackbar offers to undo;
                // without it, which is the case for the undo run itself, the list is only
                // reloaded.
                if (showUndo) {
                    refreshList();
                    hideRefresh();
                    mainActivity.updateCounts();

                    Snackbar snackbar = Snackbar.make(getActivity().findViewById(R.id.main_coordinator_layout),
                            deletedCount + " " + getResources().getString(R.string.deleted), 6000);
                    appContext.themeManager.styleSnackbar(snackbar);
                    snackbar.setAction(R.string.undo, new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            undoDeleteAll(v);
                        }
                    });
                    snackbar.show();
                    mainActivity.refreshInlineContent();
                } else {
                    refreshList();
                }

            } catch (Exception ex) {
                ErrorLogger.logError(ex);
            }
        }
    }

    /**
     * Reloads the stored state of the items already in the adapter and copies any differences into
     * those same objects, so changes appear without reordering or re-paging the list.
     */
    public class UpdateStateTask extends BaseTask<Void, Void, Void> {

        public List<FeedItem> latest;
        public Hashtable<Long, FeedItem> latestById;
        public boolean changed;

        @Override
        public void onPreExecute() {
            super.onPreExecute();

            emptyView.setVisibility(View.GONE);

            startRefresh();
        }

        @Override
        public Void doInBackground(Void... params) {
            try {
                latest = appContext.articleStore.reloadFeedItems(feedAdapter.getItems());
                latestById = new Hashtable<Long, FeedItem>();
                for (FeedItem article : latest) {
                    latestById.put(article.getFeedItemId(), article);
                }

                // Null placeholders and items with a missing or negative id are skipped; changed
                // is set if any item differed.
                for (int i = 0; i < feedAdapter.getItemCount(); i++) {
                    FeedItem item = feedAdapter.getItem(i);
                    if (item == null) continue;
                    if (item.getFeedItemId() == null || item.getFeedItemId() < 0) {
                        continue;
                    }

                    FeedItem latestItem = latestById.get(item.getFeedItemId());
                    if (latestItem != null) {
                        if (!latestItem.compare(item, appContext)) {
                            item.applyChange(latestItem);
                            changed = true;
                        }
                    }
                }
            } catch (Exception ex) {
                ErrorLogger.logError(ex);
            }

            return null;
        }

        @Override
        public void onPostExecute(Void result) {
            super.onPostExecute(result);
            try {

                if (!isAdded()) return;

                hideRefresh();

                if (!(getParentFragment() instanceof TabContainerFragment)) {
                    updateTitle();
                }

                if (feedAdapter != null && recyclerView.getAdapter() != null) {
                    // Rows are redrawn only when something changed.
                    if (changed) {
                        feedAdapter.notifyDataSetChanged();
                    }
                }

                if (feedAdapter.getItemCount() == 1) {
                    emptyView.setVisibility(View.VISIBLE);
                    recyclerView.setVisibility(View.GONE);
                } else {
                    emptyView.setVisibility(View.GONE);
                    if (recyclerView.getAdapter() == null) {
                        recyclerView.setAdapter(feedAdapter);
                    }
                    recyclerView.setVisibility(View.VISIBLE);
                }

                // With a layout manager attached, this only reapplies the background.
                setupLayout(false, null, false, false);

            } catch (Exception ex) {
                ErrorLogger.logError(ex);
            }

            updateTask = null;
        }
    }

    /**
     * Feed, Media and FeedGroup modules are marked read by module id. A FeedQuery module is marked
     * through the SQL query of the metadata module with the same Guid, stopping at the first
     * match. Anything else, including no module, marks only the items the adapter holds.
     */
    public class MarkAllReadTask extends BaseTask<Void, Void, Void> {

        @Override
        public void onPreExecute() {
            super.onPreExecute();
            startRefresh();
        }

        @Override
        public Void doInBackground(Void... params) {
            try {
                if (module != null && (module.getType().equals("Feed") ||
                        module.getType().equals("Media") ||
                        module.getType().equals("FeedGroup"))) {
                    appContext.articleStore.markModuleRead(moduleId);
                } else if (module != null && module.getType().equals("FeedQuery")) {
                    for (MetadataModuleFeedSql mfSql : appContext.metadata.MetadataModuleFeedSqls) {
                        for (MetadataModule mm : appContext.metadata.MetadataModules) {
                            if (mm.Id == mfSql.ModuleId && mm.Guid.equals(module.getGuid())) {
                                appContext.articleStore.markReadByQuery(mfSql.Query);
                                return null;
                            }
                        }
                    }
                } else {
                    List<FeedItem> items = feedAdapter.getItems();
                    appContext.articleStore.markFeedItemsRead(items);
                }
            } catch (Exception ex) {
                ErrorLogger.logError(ex);
            }
            return null;
        }

        @Override
        public void onPostExecute(Void result) {
            super.onPostExecute(result);
            if (!isAdded()) return;

            // Reloads after marking, so read state and counts match the store.
            refreshList();
            hideRefresh();
            mainActivity.updateCounts();
        }
    }

    /**
     * Resolves the tapped item's feed through feedsById and that feed's module from the store,
     * then opens the module; if any step finds nothing, nothing opens.
     */
    public class GotoChannelTask extends BaseTask<Void, Void, Void> {

        public Module channelModule;
        public final int position;

        public GotoChannelTask(int position) {
            this.position = position;
        }

        @Override
        public void onPreExecute() {
            super.onPreExecute();
            try {
                startRefresh();
            } catch (Exception ex) {
                ErrorLogger.logError(ex);
            }
        }

        @Override
        public Void doInBackground(Void... params) {
            try {
                FeedItem feedItem = feedAdapter.getItem(position);
                if (feedItem != null && feedItem.getFeed() != null) {
                    Feed feed = feedsById.get(feedItem.getFeed().getFeedId());
                    if (feed != null) {
                        channelModule = appContext.articleStore.getModule(feed.getModuleId());
                    }
                }
            } catch (Exception ex) {
                ErrorLogger.logError(ex);
            }

            return null;
        }

        @Override
        public void onPostExecute(Void result) {
            super.onPostExecute(result);

            try {
                if (!isAdded()) return;

                if (channelModule != null) {
                    mainActivity.openModule(channelModule.getType(), channelModule.getModuleId(), channelModule.getGuid(), true, true);
                }

            } catch (Exception ex) {
                ErrorLogger.logError(ex);
            }
        }
    }

    /**
     * The item is taken from the adapter in onPreExecute, before the background step. Starring can
     * also mark it unread when that preference is on, while unstarring leaves the read state
     * alone.
     */
    public class ToggleStarTask extends BaseTask<Void, Void, Void> {

        public FeedItem feedItem;
        public int position;

        public ToggleStarTask(int position) {
            this.position = position;
        }

        @Override
        public void onPreExecute() {
            super.onPreExecute();
            startRefresh();
            try {
                feedItem = getItemAt(position);
                if (feedItem == null) {
                    return;
                }
            } catch (Exception ex) {
                ErrorLogger.logError(ex);
            }
        }

        @Override
        public Void doInBackground(Void... params) {
            try {
                if (feedItem == null) return null;

                if (feedItem.getIsStar()) {
                    feedItem.setIsStar(false);
                    appContext.articleStore.updateIsStar(feedItem.getFeedItemId(), false);
                } else {
                    feedItem.setIsStar(true);
                    appContext.articleStore.updateIsStar(feedItem.getFeedItemId(), true);

                    if (appContext.preferences.isMarkUnreadOnStar()) {
                        feedItem.setIsRead(false);
                        appContext.articleStore.updateIsRead(feedItem, false);
                    }
                }
            } catch (Exception ex) {
                ErrorLogger.logError(ex);
            }
            return null;
        }

        @Override
        public void onPostExecute(Void result) {
            super.onPostExecute(result);
            if (!isAdded()) return;

            hideRefresh();
            feedAdapter.updateItem(feedItem);
        }
    }

    /**
     * Flips the read flag in memory and in the store, then redraws the row and the counts.
     */
    public class ToggleReadTask extends BaseTask<Void, Void, Void> {

        public FeedItem feedItem;
        public int position;

        public ToggleReadTask(int position) {
            this.position = position;
        }

        @Override
        public void onPreExecute() {
            super.onPreExecute();
            startRefresh();
            try {
                feedItem = getItemAt(position);
                if (feedItem == null) {
                    return;
                }
            } catch (Exception ex) {
                ErrorLogger.logError(ex);
            }
        }

        @Override
        public Void doInBackground(Void... params) {
            try {
                if (feedItem.getIsRead()) {
                    feedItem.setIsRead(false);
                    appContext.articleStore.updateIsRead(feedItem, false);

                } else {
                    feedItem.setIsRead(true);
                    appContext.articleStore.updateIsRead(feedItem, true);
                }

            } catch (Exception ex) {
                ErrorLogger.logError(ex);
            }
            return null;
        }

        @Override
        public void onPostExecute(Void result) {
            if (!isAdded()) return;

            hideRefresh();
            feedAdapter.updateItem(feedItem);

            mainActivity.updateCounts();
        }
    }

    /**
     * Toggles played state through the saved playback position. Duration 300 and position 300:
     * reset to 0 and unread. Duration 300 and position 120: set to 300 and read. No duration and
     * position 50: reset to 0 and unread. No duration and no position: set to 1 and read.
     */
    public class TogglePlayedTask extends BaseTask<Void, Void, Void> {

        public FeedItem feedItem;
        public int position;

        public TogglePlayedTask(int position) {
            this.position = position;
        }

        @Override
        public void onPreExecute() {
            super.onPreExecute();
            startRefresh();
            try {
                feedItem = getItemAt(position);
                if (feedItem == null) {
                    return;
                }
            } catch (Exception ex) {
                ErrorLogger.logError(ex);
            }
        }

        @Override
        public Void doInBackground(Void... params) {
            try {
                // The item counts as played only when its position equals a positive duration.
                if (feedItem.getEnclosureCurrentPosition() != null && feedItem.getEnclosureDuration() != null && feedItem.getEnclosureDuration() > 0 && feedItem.getEnclosureDuration().equals(feedItem.getEnclosureCurrentPosition())) {
                    if (feedItem.getIsRead()) {
                        feedItem.setIsRead(false);
                        appContext.articleStore.updateIsRead(feedItem, false);
                    }
                    feedItem.setEnclosureCurrentPosition(0);
                    appContext.articleStore.updateEnclosureCurrentPosition(feedItem.getFeedItemId(), 0);
                } else {
                    if (feedItem.getEnclosureDuration() != null && feedItem.getEnclosureDuration() != 0) {
                        feedItem.setEnclosureCurrentPosition(feedItem.getEnclosureDuration());
                        if (!feedItem.getIsRead()) {
                            feedItem.setIsRead(true);
                            appContext.articleStore.updateIsRead(feedItem, true);
                        }
                    } else if (feedItem.getEnclosureCurrentPosition() != null && feedItem.getEnclosureCurrentPosition() > 0) {
                        feedItem.setEnclosureCurrentPosition(0);
                        if (feedItem.getIsRead()) {
                            feedItem.setIsRead(false);
                            appContext.articleStore.updateIsRead(feedItem, false);
                        }
                    } else {
                        feedItem.setEnclosureCurrentPosition(1);
                        if (!feedItem.getIsRead()) {
                            feedItem.setIsRead(true);
                            appContext.articleStore.updateIsRead(feedItem, true);
                        }
                    }
                    // Stores the new position; the first branch already stored 0 itself.
                    appContext.articleStore.updateEnclosureCurrentPosition(feedItem.getFeedItemId(), feedItem.getEnclosureCurrentPosition());
                }

            } catch (Exception ex) {
                ErrorLogger.logError(ex);
            }
            return null;
        }

        @Override
        public void onPostExecute(Void result) {
            if (!isAdded()) return;

            hideRefresh();
            feedAdapter.updateItem(feedItem);

            mainActivity.updateCounts();
        }
    }

    /**
     * Deletes one item in the store when its feed has no metadata entry or allows deletion. With
     * undo, the row is removed at once and a snackbar offers undo; without it, the list is
     * reloaded after 500 ms.
     */
    public class DeleteItemTask extends BaseTask<Void, Void, Void> {

        public FeedItem feedItem;
        public final boolean showUndo;

        public DeleteItemTask(FeedItem feedItem, boolean showUndo) {
            this.feedItem = feedItem;
            this.showUndo = showUndo;
        }

        private void undoDelete(View view) {
            new DeleteItemTask(feedItem, false).execute();
        }

        @Override
        public void onPreExecute() {
            super.onPreExecute();
            startRefresh();
        }

        @Override
        public Void doInBackground(Void... params) {
            try {
                MetadataModuleFeed mf = appContext.metadataCache.moduleFeeds.get(feedItem.getFeed().getFeedId());
                if (mf == null || mf.IsAllowDelete) {
                    appContext.articleStore.deleteFeedItem(feedItem, showUndo);
                }
            } catch (Exception ex) {
                ErrorLogger.logError(ex);
            }
            return null;
        }

        @Override
        public void onPostExecute(Void result) {
            super.onPostExecute(result);

            if (!isAdded()) return;

            if (showUndo) {
                feedAdapter.removeItem(feedItem);
                // The item is also removed from the list that getItems returns.
                List<FeedItem> items = feedAdapter.getItems();
                if (appContext.metadataCache != null && items != null) {
                    items.remove(feedItem);
                }

                Snackbar snackbar = Snackbar.make(getActivity().findViewById(R.id.main_coordinator_layout), 1 + " " + getResources().getString(R.string.deleted), 6000);
                appContext.themeManager.styleSnackbar(snackbar);
                snackbar.setAction(R.string.undo, new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        undoDelete(v);
                    }
                });
                snackbar.show();

                mainActivity.refreshInlineContent();
            } else {
                new Handler().postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        refreshList();
                    }
                }, 500);
            }

            hideRefresh();
            mainActivity.updateCounts();
        }
    }

    /**
     * Hands the adapter's list, null entries included, and the paging state to the host; position
     * is an adapter position in that list.
     */
    public final void openArticle(int position) {
        callback.onArticleSelected(feedAdapter.getItems(), module, displayType, searchTerm, pageIndex, allLoaded, position, moduleId);
    }

    /**
     * Builds a bottom sheet menu for one item, hiding entries according to metadata settings, the
     * module type and the item's download state. No menu appears without a module, in preview, for
     * a null entry, or for an item with an enclosure while the download manager instance is
     * unavailable.
     */
    public final void showItemMenu(int position) {
        if (module == null) return;

        if (displayType == ArticleConstants.DisplayType.Preview) {
            return;
        }

        final int itemPosition = resolvePosition(position);
        final FeedItem feedItem = getItemAt(itemPosition);
        if (feedItem == null) return;

        MetadataModuleFeed mf = appContext.metadataCache.moduleFeeds.get(feedItem.getFeed().getFeedId());

        int themeId = !appContext.themeManager.isDarkTheme() ? R.style.BottomSheetDialogLight : R.style.BottomSheetDialogDark;
        final BaseSheetDialog dialog = new BaseSheetDialog(getActivity(), themeId);
        final MenuSheetView sheet = new MenuSheetView(getActivity(), MenuSheetView.MenuType.LIST, null, new MenuSheetView.OnMenuItemClickListener() {
            @Override
            public boolean onMenuItemClick(MenuItem menuItem) {
                // The sheet is dismissed before any action runs.
                if (dialog.isShowing()) {
                    dialog.dismiss();
                }

                if (menuItem.getItemId() == R.id.feeditem_context_menu_toggle_star) {
                    toggleStarItem(itemPosition);
                    return true;
                } else if (menuItem.getItemId() == R.id.feeditem_context_menu_toggle_read) {
                    toggleReadItem(itemPosition);
                    return true;
                } else if (menuItem.getItemId() == R.id.feeditem_context_menu_goto_channel) {
                    openChannel(itemPosition);
                    return true;
                } else if (menuItem.getItemId() == R.id.feeditem_context_menu_toggle_played) {
                    togglePlayedItem(itemPosition);
                    return true;
                } else if (menuItem.getItemId() == R.id.feeditem_context_menu_delete) {
                    deleteItem(itemPosition);
                    return true;
                } else if (menuItem.getItemId() == R.id.menu_media_download) {
                    downloadItem(itemPosition);
                    return true;
                } else if (menuItem.getItemId() == R.id.menu_delete) {
                    appContext.mediaManager.deleteDownload(feedItem);
                    feedAdapter.updateItem(feedItem);
                    return true;
                } else if (menuItem.getItemId() == R.id.menu_resume) {
                    appContext.mediaManager.resumeDownload(feedItem);
                    feedAdapter.updateItem(feedItem);
                    return true;
                } else if (menuItem.getItemId() == R.id.menu_pause) {
                    appContext.mediaManager.pauseDownload(feedItem);
                    feedAdapter.updateItem(feedItem);
                }
                return true;
            }
        }, appContext.themeManager.isDarkTheme());

        // options hidden from the menu
        List<Integer> disabledMenuItems = new ArrayList<Integer>();

        // Delete is hidden only when a metadata entry exists and either that entry or the global
        // setting forbids deletion.
        if (mf != null && (!mf.IsAllowDelete || !appContext.metadata.MetadataSetting.IsAllowDelete)) {
            disabledMenuItems.add(R.id.feeditem_context_menu_delete);
        }

        // Go-to-channel is offered only for FeedQuery and FeedGroup modules.
        if (!module.getType().equals("FeedQuery") && !module.getType().equals("FeedGroup")) {
            disabledMenuItems.add(R.id.feeditem_context_menu_goto_channel);
        }

        if (feedItem.getEnclosureLink() != null) {
            if (ExoDownLoadManger.getSingle() == null) return;
            final DownloadTracker downloadTracker = ExoDownLoadManger.getSingle().getExoDownloadTracker();
            final Download download = downloadTracker.getDownload(feedItem.getMediaUrl());
            // With no download record, only starting a download is offered. With a record, that
            // entry is hidden: downloading hides resume, failed, stopped or queued hide pause, and
            // completed hides both.
            if (download == null) {
                disabledMenuItems.add(R.id.menu_resume);
                disabledMenuItems.add(R.id.menu_pause);
                disabledMenuItems.add(R.id.menu_delete);
            } else {
                disabledMenuItems.add(R.id.menu_media_download);
                if (download.state == Download.STATE_DOWNLOADING) {
                    disabledMenuItems.add(R.id.menu_resume);
                }
                if (download.state == Download.STATE_FAILED || download.state == Download.STATE_STOPPED || download.state == Download.STATE_QUEUED) {
                    disabledMenuItems.add(R.id.menu_pause);
                }
                if (download.state == Download.STATE_COMPLETED) {
                    disabledMenuItems.add(R.id.menu_resume);
                    disabledMenuItems.add(R.id.menu_pause);
                }
            }
        } else {
            // Without an enclosure, every download entry and the played toggle are hidden.
            disabledMenuItems.add(R.id.menu_resume);
            disabledMenuItems.add(R.id.menu_pause);
            disabledMenuItems.add(R.id.menu_delete);
            disabledMenuItems.add(R.id.menu_media_download);
            disabledMenuItems.add(R.id.feeditem_context_menu_toggle_played);
        }

        boolean hideDownload = true;

        // menu_download stays visible only for an enclosure that has no download record yet.
        if (feedItem.getEnclosureLink() != null) {
            if (ExoDownLoadManger.getSingle() == null) return;
            final DownloadTracker downloadTracker = ExoDownLoadManger.getSingle().getExoDownloadTracker();
            final Download download = downloadTracker.getDownload(feedItem.getMediaUrl());
            if (download == null) {
                hideDownload = false;
            } else {
                hideDownload = true;
            }
        }

        if (hideDownload) {
            disabledMenuItems.add(R.id.menu_download);
        }

        // This global switch hides the resume, pause, delete and media download entries.
        if (!appContext.metadata.MetadataSetting.IsAllowPodcastDownload) {
            disabledMenuItems.add(R.id.menu_resume);
            disabledMenuItems.add(R.id.menu_pause);
            disabledMenuItems.add(R.id.menu_delete);
            disabledMenuItems.add(R.id.menu_media_download);
        }

        sheet.inflateMenu(R.menu.feeditem_context_menu, disabledMenuItems);

        if (appContext.themeManager.isDarkTheme()) {
            sheet.setBackgroundResource(R.drawable.menu_bottom_sheet_dark);
        } else {
            sheet.setBackgroundResource(R.drawable.menu_bottom_sheet_light);
        }

        // open fully expanded, skipping the collapsed state
        dialog.setOnShowListener(new DialogInterface.OnShowListener() {
            @Override
            public void onShow(DialogInterface dialogInterface) {
                BottomSheetDialog shownDialog = (BottomSheetDialog) dialogInterface;
                FrameLayout bottomSheet = shownDialog.findViewById(R.id.design_bottom_sheet);
                BottomSheetBehavior behavior = BottomSheetBehavior.from(bottomSheet);
                // With skipCollapsed, a downward drag hides the sheet instead of stopping at the
                // collapsed state.
                behavior.setSkipCollapsed(true);
                behavior.setState(BottomSheetBehavior.STATE_EXPANDED);

            }
        });

        dialog.setContentView(sheet);
        dialog.setCanceledOnTouchOutside(true);
        dialog.setCancelable(true);
        dialog.show();
    }

    /**
     * Starts a download only when the tracker has none for the media URL. The feed item id is
     * passed as a string, and getDownloadedIds parses each request id back with Long.valueOf.
     */
    public void downloadItem(int position) {
        final FeedItem feedItem = getItemAt(position);
        if (feedItem == null) return;

        if (ExoDownLoadManger.getSingle() == null) return;
        final DownloadTracker downloadTracker = ExoDownLoadManger.getSingle().getExoDownloadTracker();
        final Download download = downloadTracker.getDownload(feedItem.getMediaUrl());
        if (download == null) {

            downloadTracker.download(getFragmentManager(),
                    feedItem.getFeedItemId().toString(),
                    feedItem.getTitle(),
                    feedItem.getMediaUrl(),
                    "mp4",
                    new DefaultRenderersFactory(getContext()));

            Snackbar snackbar = Snackbar.make(getActivity().findViewById(R.id.main_coordinator_layout),
                    getResources().getString(R.string.downloading) + ": " + feedItem.getTitle(), 6000);
            appContext.themeManager.styleSnackbar(snackbar);
            snackbar.show();

            mainActivity.refreshInlineContent();
        }
    }

    /**
     * Vertical offset for the refresh spinner: 48 dp in landscape or 56 dp in portrait, and 46 dp
     * more when nested in a parent fragment (94 and 102).
     */
    public int getProgressOffset() {
        if (orientation == Configuration.ORIENTATION_LANDSCAPE) {
            if (getParentFragment() != null) {
                return DimenUtils.dpToPx(appContext, 94);
            }
            return DimenUtils.dpToPx(appContext, 48);
        } else {
            if (getParentFragment() != null) {
                return DimenUtils.dpToPx(appContext, 102);
            }
            return DimenUtils.dpToPx(appContext, 56);
        }
    }

    /**
     * The flag is set on the object at once, so a second delete of the same item before the task
     * ends is ignored.
     */
    public void deleteItem(int position) {
        final FeedItem feedItem = getItemAt(position);
        if (feedItem == null) return;

        if (!feedItem.getIsDeleted()) {
            feedItem.setIsDeleted(true);
            new DeleteItemTask(feedItem, true).execute();
        }
    }

    /**
     * Confirming runs DeleteAllTask with no list, so its targets come from the current view, and
     * with undo enabled.
     */
    public void confirmDeleteAll(final boolean onlyRead) {
        try {

            SweetAlertDialog sDialog = new SweetAlertDialog(getActivity(), SweetAlertDialog.WARNING_TYPE);
            String message = getResources().getString(R.string.confirm_message);
            sDialog.setContentText(message);
            sDialog.setConfirmText(getResources().getString(R.string.yes).toUpperCase());
            sDialog.setCancelText(getResources().getString(R.string.cancel).toUpperCase());
            sDialog.setCancelable(true);
            sDialog.setConfirmClickListener(new SweetAlertDialog.OnSweetClickListener() {
                @Override
                public void onClick(SweetAlertDialog sDialog) {
                    new DeleteAllTask(null, true, onlyRead).execute();
                    sDialog.dismiss();
                }
            });
            sDialog.setCancelButton(getResources().getString(R.string.cancel), new SweetAlertDialog.OnSweetClickListener() {
                @Override
                public void onClick(SweetAlertDialog sweetAlertDialog) {
                    sweetAlertDialog.dismiss();
                }
            });
            sDialog.show();

        } catch (Exception ex) {
            ErrorLogger.logError(ex);
        }
    }

    /**
     * When the confirm preference is off the task runs at once; otherwise only the positive button
     * starts it.
     */
    public void confirmMarkAllRead() {
        try {
            DialogInterface.OnClickListener ls = new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    switch (which) {
                        case DialogInterface.BUTTON_POSITIVE:
                            new MarkAllReadTask().execute();
                            break;
                    }
                }
            };

            if (appContext.preferences.isConfirmMarkAllRead()) {
                new MaterialAlertDialogBuilder(getActivity())
                        .setMessage(R.string.confirm_message)
                        .setPositiveButton(getString(R.string.ok), ls)
                        .setNegativeButton(getString(R.string.cancel), ls)
                        .show();
            } else {
                new MarkAllReadTask().execute();
            }
        } catch (Exception ex) {
            ErrorLogger.logError(ex);
        }
    }

    /**
     * Confirming runs UnsubscribeTask, which leaves this screen when it finishes.
     */
    public final void confirmUnsubscribe() {
        try {
            SweetAlertDialog sDialog = new SweetAlertDialog(getActivity(), SweetAlertDialog.WARNING_TYPE);
            String message = getResources().getString(R.string.confirm_message);
            sDialog.setContentText(message);
            sDialog.setConfirmText(getResources().getString(R.string.yes).toUpperCase());
            sDialog.setCancelText(getResources().getString(R.string.cancel).toUpperCase());
            sDialog.setCancelable(true);
            sDialog.setConfirmClickListener(new SweetAlertDialog.OnSweetClickListener() {
                @Override
                public void onClick(SweetAlertDialog sDialog) {
                    new UnsubscribeTask().execute();
                    sDialog.dismiss();
                }
            });
            sDialog.setCancelButton(getResources().getString(R.string.cancel), new SweetAlertDialog.OnSweetClickListener() {
                @Override
                public void onClick(SweetAlertDialog sweetAlertDialog) {
                    sweetAlertDialog.dismiss();
                }
            });
            sDialog.show();
        } catch (Exception ex) {
            ErrorLogger.logError(ex);
        }
    }

    /**
     * Polls the visible rows: copies each real item's download state and percentage from the
     * tracker, and notifies rows whose playing state disagrees with the app's playing item. It
     * reposts itself after the try, so a logged exception does not stop the poll; only a missing
     * view does.
     */
    public final void updateDownloadStates() {
        try {
            DownloadTracker downloadTracker = ExoDownLoadManger.getSingle().getExoDownloadTracker();
            LinearLayoutManager layoutManager = (GridLayoutManager) recyclerView.getLayoutManager();
            if (layoutManager == null) {
                return;
            }

            // Only the visible range is checked on each tick.
            int firstPosition = layoutManager.findFirstVisibleItemPosition();
            int lastPosition = layoutManager.findLastVisibleItemPosition();
            for (int position = firstPosition; position <= lastPosition; position++) {
                FeedItem item = feedAdapter.getItem(position);
                if (item != null && item.getFeedItemId() != null && item.getFeedItemId() >= 0L) {
                    if (item.getEnclosureLink() != null && downloadTracker != null) {
                        Download download = downloadTracker.getDownload(item.getMediaUrl());
                        if (download != null) {
                            if (item.DownloadState != download.state || item.PercentDownloaded != download.getPercentDownloaded()) {
                                item.DownloadState = download.state;
                                item.PercentDownloaded = download.getPercentDownloaded();
                                feedAdapter.notifyItemChanged(position, item);
                                ErrorLogger.logDebug("mAdapter: " + position);
                            }
                        } else if (item.DownloadState != -2 && item.DownloadState != -1) {
                            // With no download record the state is set to -1 unless it is already
                            // -1 or -2, so the row is notified once rather than on every tick.
                            item.DownloadState = -1;
                            feedAdapter.notifyItemChanged(position, item);
                            ErrorLogger.logDebug("mAdapter: " + position);
                        }
                    }

                    // playing state changed
                    if (!item.isPlaying && item.getFeedItemId().equals(appContext.playingFeedItemId)
                            || item.isPlaying && !item.getFeedItemId().equals(appContext.playingFeedItemId)) {
                        // isPlaying and playState are not written here, so a mismatch notifies the
                        // row again on each tick for as long as it lasts.
                        feedAdapter.notifyItemChanged(position, item);
                        ErrorLogger.logDebug("mAdapter: " + position);
                    }
                    if (item.isPlaying && item.getFeedItemId().equals(appContext.playingFeedItemId) && item.playState != appContext.playState) {
                        feedAdapter.notifyItemChanged(position, item);
                        ErrorLogger.logDebug("mAdapter: " + position);
                    }
                }
            }
        } catch (Exception ex) {
            ErrorLogger.logError(ex);
        }
        if (getView() != null) {
            handler.postDelayed(downloadStatusUpdater, 1000L);
        }
    }

    public final FeedItem getItemAt(int position) {
        return feedAdapter.getItem(position);
    }

    /**
     * Returns the position unchanged; every menu path maps positions through it.
     */
    public final int resolvePosition(int position) {
        return position;
    }

    /**
     * Collects the ids of all tracked downloads; each request id must parse as a long, as the feed
     * item ids passed by downloadItem do.
     */
    public final List<Long> getDownloadedIds() {
        List<Long> results = new ArrayList<Long>();

        for (Map.Entry<Uri, Download> entry : ExoDownLoadManger.getSingle().getExoDownloadTracker().getDownloads().entrySet()) {
            Download value = entry.getValue();
            if (value != null) {
                DownloadRequest request = value.request;
                if (request != null) {
                    results.add(Long.valueOf(request.id));
                }
            }
        }

        return results;
    }

    public final void openChannel(int position) {
        new GotoChannelTask(position).execute();
    }

    public final void toggleReadItem(int position) {
        try {
            new ToggleReadTask(position).execute();
        } catch (Exception ex) {
            ErrorLogger.logError(ex);
        }
    }

    public final void togglePlayedItem(int position) {
        try {
            new TogglePlayedTask(position).execute();
        } catch (Exception ex) {
            ErrorLogger.logError(ex);
        }
    }

    public final void toggleStarItem(int position) {
        try {
            new ToggleStarTask(position).execute();
        } catch (Exception ex) {
            ErrorLogger.logError(ex);
        }
    }

    /**
     * Builds the classic context menu from AdapterContextMenuInfo; here delete visibility follows
     * only the feed's metadata entry, while showItemMenu also checks the global setting. Any
     * exception is logged, leaving the menu as built so far.
     */
    @Override
    public void onCreateContextMenu(ContextMenu menu, View v, final ContextMenu.ContextMenuInfo menuInfo) {
        super.onCreateContextMenu(menu, v, menuInfo);

        try {
            AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) menuInfo;
            final int position = resolvePosition(info.position);

            final FeedItem feedItem = getItemAt(position);
            if (feedItem == null) return;

            if (feedItem.getTitle() != null) {
                menu.setHeaderTitle(feedItem.getTitle());
            }

            MetadataModuleFeed mf = appContext.metadataCache.moduleFeeds.get(feedItem.getFeed().getFeedId());

            getActivity().getMenuInflater().inflate(R.menu.feeditem_context_menu, menu);

            final MenuItem deleteItem = menu.findItem(R.id.feeditem_context_menu_delete);
            if (mf != null) {
                deleteItem.setVisible(mf.IsAllowDelete);
            } else {
                deleteItem.setVisible(true);
            }

        } catch (Exception ex) {
            ErrorLogger.logError(ex);
        }
    }

    /**
     * Handles four item actions; anything else, or an exception, goes to the superclass.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) item.getMenuInfo();
        try {

            final int position = resolvePosition(info.position);

            if (item.getItemId() == R.id.feeditem_context_menu_toggle_star) {
                toggleStarItem(position);
                return true;
            } else if (item.getItemId() == R.id.feeditem_context_menu_toggle_read) {
                toggleReadItem(position);
                return true;
            } else if (item.getItemId() == R.id.feeditem_context_menu_toggle_played) {
                togglePlayedItem(position);
                return true;
            } else if (item.getItemId() == R.id.feeditem_context_menu_delete) {
                deleteItem(position);
                return true;
            } else {
                return super.onContextItemSelected(item);
            }
        } catch (Exception ex) {
            ErrorLogger.logError(ex);
            return super.onContextItemSelected(item);
        }
    }

    /**
     * Shows the toolbar search item in search mode 1, while mode 2 uses the app bar field set up
     * in onResume. The icon is tinted white or grey according to the foreground colour computed
     * for the action bar background.
     */
    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);

        inflater.inflate(R.menu.feeditem_option_menu, menu);

        try {
            searchMenuItem = menu.findItem(R.id.menu_search);
            if (appContext.searchSettings.getSearchMode() == 1) {
                searchMenuItem.setVisible(true);
            }

            searchView = (SearchView) searchMenuItem.getActionView();
            configureSearchView();

            int color = ThemeUtils.getForegroundColor(appContext.themeManager.getThemeMetadata().ActionBarBgColor);
            if (color == Color.WHITE) {
                searchMenuItem.setIcon(R.drawable.magnify);
                IconTinter.tint(appContext, searchMenuItem, R.color.white);
            } else {
                searchMenuItem.setIcon(R.drawable.magnify);
                IconTinter.tint(appContext, searchMenuItem, R.color.grey600);
            }

        } catch (Exception ex) {
            ErrorLogger.logError(ex);
        }
    }

    /**
     * Preview hides every entry looked up here except the layout item. Otherwise show-read and
     * hide-read appear one at a time by preference, metadata switches can hide the read, delete
     * and layout entries, unsubscribe is hidden in both branches, and layout needs a moduleId.
     */
    @Override
    public void onPrepareOptionsMenu(final Menu menu) {
        final MenuItem showReadMenuItem = menu.findItem(R.id.menu_show_read);
        final MenuItem hideReadMenuItem = menu.findItem(R.id.menu_hide_read);
        final MenuItem unsubscribeMenuItem = menu.findItem(R.id.menu_unsubscribe);

        final MenuItem menuSearch = menu.findItem(R.id.menu_search);
        final MenuItem menuMarkAllRead = menu.findItem(R.id.menu_mark_all_read);
        final MenuItem menuDeleteAll = menu.findItem(R.id.menu_delete_all);
        final MenuItem menuDeleteAllRead = menu.findItem(R.id.menu_deleteallread);
        final MenuItem menuSortby = menu.findItem(R.id.menu_sortby);
        final MenuItem menuLayout = menu.findItem(R.id.menu_layout);

        if (displayType == ArticleConstants.DisplayType.Preview) {
            showReadMenuItem.setVisible(false);
            hideReadMenuItem.setVisible(false);
            menuSearch.setVisible(false);
            menuMarkAllRead.setVisible(false);
            menuDeleteAll.setVisible(false);
            menuDeleteAllRead.setVisible(false);
            menuSortby.setVisible(false);
            unsubscribeMenuItem.setVisible(false);
        } else {
            showReadMenuItem.setEnabled(true);
            hideReadMenuItem.setEnabled(true);
            if (appContext.preferences.isHideRead()) {
                showReadMenuItem.setVisible(true);
                hideReadMenuItem.setVisible(false);
            } else {
                showReadMenuItem.setVisible(false);
                hideReadMenuItem.setVisible(true);
            }
            if (!appContext.metadata.MetadataSetting.IsAllowHideRead) {
                showReadMenuItem.setVisible(false);
                hideReadMenuItem.setVisible(false);
            }
            if (!appContext.metadata.MetadataSetting.IsAllowDelete) {
                menuDeleteAll.setVisible(false);
                menuDeleteAllRead.setVisible(false);
            }

            unsubscribeMenuItem.setVisible(false);

            if (moduleId != null) {
                menuLayout.setVisible(true);
            } else {
                menuLayout.setVisible(false);
            }

            if (!appContext.metadata.MetadataSetting.IsAllowSwitchLayout) {
                menuLayout.setVisible(false);
            }
        }

        super.onPrepareOptionsMenu(menu);
    }

    /**
     * Each case acts and then returns the superclass result. Showing or hiding read articles
     * invalidates the menu, so onPrepareOptionsMenu swaps the two items, and then reloads the
     * list.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        switch (item.getItemId()) {
            case R.id.menu_unsubscribe: {
                confirmUnsubscribe();
            }
            break;

            case R.id.menu_show_read: {
                appContext.preferences.setHideRead(false);
                getActivity().invalidateOptionsMenu();
                refreshList();
            }
            break;

            case R.id.menu_hide_read: {
                appContext.preferences.setHideRead(true);
                getActivity().invalidateOptionsMenu();
                refreshList();
            }
            break;

            case R.id.menu_search: {
                this.getActivity().onSearchRequested();
            }
            break;

            case R.id.menu_layout: {
                showSpeedDialog();
            }
            break;

            case R.id.menu_mark_all_read: {
                confirmMarkAllRead();
            }
            break;

            case R.id.menu_delete_all: {
                confirmDeleteAll(false);
            }
            break;

            case R.id.menu_deleteallread: {
                confirmDeleteAll(true);
            }
            break;

            case R.id.menu_sortby: {
                showSortDialog();
            }
            break;

            default:
                break;
        }

        return super.onOptionsItemSelected(item);
    }

    /**
     * Saves the chosen sort order and drops the adapter, so the RefreshTask that follows builds a
     * fresh adapter and layout instead of calling setItems.
     */
    public final void showSortDialog() {
        try {

            CharSequence[] items = getResources().getTextArray(R.array.sortarticleby_entries);

            new MaterialAlertDialogBuilder(getActivity())
                    .setSingleChoiceItems(items, appContext.preferences.getSortArticleBy(), new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int item) {
                            appContext.preferences.setSortArticleBy(item);

                            feedAdapter = null;
                            recyclerView.setAdapter(null);

                            refreshList();
                            dialog.dismiss();
                        }
                    })
                    .show();

        } catch (Exception ex) {
            ErrorLogger.logError(ex);
        }
    }

    /**
     * Called back from the layout dialog. Re-spaces the placeholders for the new layout, restores
     * the leading null, and forces a new adapter and layout manager over the same items; with
     * inline content disabled, the list is reused as it is, leading null included.
     */
    @Override
    public void onLayoutSelected(String gridType) {
        module.setLayout(gridType);

        List<FeedItem> items = feedAdapter.getItems();
        if (!appContext.inlineContentDisabled) {
            insertPlaceholders(items, true, false);
            items.add(0, null);
        }

        recyclerView.setAdapter(null);
        recyclerView.setLayoutManager(null);

        setupLayout(true, items, false, true);

        if (feedAdapter.getItemCount() == 1) {
            emptyView.setVisibility(View.VISIBLE);
            recyclerView.setVisibility(View.GONE);
        } else {
            emptyView.setVisibility(View.GONE);
            if (recyclerView.getAdapter() == null) {
                recyclerView.setAdapter(feedAdapter);
            }
            recyclerView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Drops the spinner after one second regardless and reloads the list. Outside preview it also
     * syncs: a Feed module on its own, otherwise everything, unless a sync is already counted, in
     * which case only the toast appears.
     */
    @Override
    public void onRefresh() {

        uiHandler.postDelayed(new Runnable() {
            @Override
            public void run() {
                swipeRefresh.setRefreshing(false);
            }
        }, 1000);

        refreshList();

        if (displayType != ArticleConstants.DisplayType.Preview) {
            if (module != null && module.getType().equals("Feed")) {
                syncFeedModule();
            } else {
                if (appContext.getSyncCount() == 0) {
                    Toast.makeText(appContext, R.string.sync_started, Toast.LENGTH_LONG).show();
                    appContext.syncManager.syncAll(true);
                } else {
                    Toast.makeText(appContext, R.string.sync_started, Toast.LENGTH_LONG).show();
                }
            }
        }
    }

    public final void syncFeedModule() {
        appContext.syncManager.syncModule(moduleId, true);
    }

    /**
     * The searchable info comes from the host activity's component, and this fragment receives the
     * submit, close and suggestion events.
     */
    public final void configureSearchView() {
        searchView.setTextAlignment(View.TEXT_ALIGNMENT_VIEW_START);
        searchView.setTextDirection(View.TEXT_DIRECTION_LOCALE);

        searchView.setIconifiedByDefault(true);
        searchView.setQueryHint(getString(R.string.search));

        // Get the search manager and the searchable info
        SearchManager searchManager = (SearchManager) appContext.getSystemService(Context.SEARCH_SERVICE);
        if (searchManager != null) {
            SearchableInfo info = searchManager.getSearchableInfo(getActivity().getComponentName());
            searchView.setSearchableInfo(info);
        }

        searchView.setOnQueryTextListener(this);
        searchView.setOnCloseListener(this);
        searchView.setOnSuggestionListener(this);
    }

    /**
     * Zeroes the counter so that a pending startRefresh runnable does not show the spinner, and
     * hides the spinner after 500 ms.
     */
    public final void hideRefresh() {
        pendingRefreshCount = 0;
        swipeRefresh.postDelayed(() -> hideRefreshIndicator(), 500);
    }

    /**
     * Shows the spinner only if work is still pending 500 ms later, so tasks that end quickly
     * never flash it: startRefresh followed by hideRefresh 200 ms later leaves the counter at 0
     * when the check runs.
     */
    public final void startRefresh() {
        ++pendingRefreshCount;
        swipeRefresh.postDelayed(new Runnable() {
            @Override
            public void run() {
                if (pendingRefreshCount > 0) {
                    swipeRefresh.setRefreshing(true);
                }
            }
        }, 500);
    }

    private void hideRefreshIndicator() {
        if (swipeRefresh.isRefreshing()) {
            swipeRefresh.setRefreshing(false);
        }
    }

    /**
     * Creates a new receiver on each call, filtered on appContext.updateAction and reporting to
     * this fragment; unregisterDownloadReceiver removes the latest one.
     */
    public final void registerDownloadReceiver() {

        downloadReceiver = new DownloadReceiver(this);
        IntentFilter downloadFilter = new IntentFilter(appContext.updateAction);
        getActivity().registerReceiver(downloadReceiver, downloadFilter);
    }

    public final void unregisterDownloadReceiver() {

        getActivity().unregisterReceiver(downloadReceiver);
    }

    /**
     * The dialog gets the module and this fragment as its layoutListener, whose onLayoutSelected
     * rebuilds the list; dismissing the dialog does nothing here.
     */
    public final void showSpeedDialog() {

        final PlaybackSpeedDialog speedDialog = PlaybackSpeedDialog.newInstance();
        speedDialog.moduleId = moduleId;
        speedDialog.module = module;
        speedDialog.layoutListener = this;

        speedDialog.show(getActivity().getSupportFragmentManager(), "exoVideoPlayerSpeedFragment");

        speedDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface dialog) {
            }
        });
    }

    /**
     * Contract the host activity must implement; onAttach checks it, and openArticle is its only
     * caller here.
     */
    public interface ArticleOpenListener {

        void onArticleSelected(List<FeedItem> items, Module module, ArticleConstants.DisplayType displayType, String searchTerm, int pageIndex, boolean allLoaded, int position, Long moduleId);
    }
}
