/*
 * Sets up the toolbar, a bottom bar of module buttons and the media controls, then shows the first
 * module. When launched by a search intent, it runs the query in the new list. openModule is the
 * single path for showing a module: it clears the back stack unless asked not to, swaps in a
 * TabContainerFragment or FeedArticleListFragment and sets the toolbar title. The module buttons
 * are rebuilt with unread counts on creation, after an article opens and on each update broadcast.
 * Back goes first to a registered fragment callback and then to the normal handling.
 */
package com.appyet.activity;

import android.app.SearchManager;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;

import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;

import com.appyet.activity.forum.ForumTopicHostActivity;
import com.appyet.context.ApplicationContext;
import com.appyet.data.FeedItem;
import com.appyet.data.Module;
import com.appyet.metadata.Metadata;
import com.architecture.blogs.R;
import com.google.android.material.appbar.AppBarLayout;
import com.google.android.material.tabs.TabLayout;

import java.util.List;

import app.common.ArticleConstants;
import app.core.callback.FragmentCallback;
import app.feeditems.FeedArticleListFragment;
import app.feeditems.TabContainerFragment;
import app.receiver.DownloadReceiver;

/**
 * The main screen: toolbar and tab strip, the module bar, and the module shown.
 */
public class MainActivity extends ForumTopicHostActivity implements FeedArticleListFragment.ArticleOpenListener {

    /**
     * Types for the two extra buttons: ALL leaves DisplayType out of the list's arguments, while
     * DOWNLOAD is passed as it is.
     */
    public static final String ALL = "All";
    public static final String DOWNLOAD = "Download";

    private ApplicationContext appContext;
    private FragmentCallback fragmentCallback;
    private FeedArticleListFragment activeFragment;
    private Toolbar toolbar;
    private LinearLayout bottomBar;
    private DownloadReceiver updateReceiver;
    public Long currentModuleId;
    public String currentType;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        appContext = (ApplicationContext) getApplicationContext();
        setContentView(R.layout.activity_main);
        toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        bottomBar = findViewById(R.id.bottom_bar);
        // The bar and media control views are handed to shared application objects, which reach
        // them through the application context.
        appContext.navigationBar.view = bottomBar;
        appContext.mediaManager.controls.view = findViewById(R.id.media_controls);
        updateCounts();
        if (savedInstanceState == null) {
            List<Module> modules = appContext.articleStore.getModules();
            // The module list must hold at least one module.
            Module first = modules.get(0);
            openModule(first.getType(), first.getModuleId(), first.getGuid(), false, false);
            if (Intent.ACTION_SEARCH.equals(getIntent().getAction())) {
                // A commit only schedules the transaction; running the pending transactions here
                // makes the new list findable in the content frame, so the query can be sent to
                // it.
                getSupportFragmentManager().executePendingTransactions();
                ((FeedArticleListFragment) getSupportFragmentManager().findFragmentById(R.id.main_content_frame)).onQueryTextSubmit(getIntent().getStringExtra(SearchManager.QUERY));
            }
        }
        // The receiver is registered in onCreate and unregistered in onDestroy, so counts also
        // update while the activity is stopped.
        updateReceiver = new DownloadReceiver(intent -> updateCounts());
        registerReceiver(updateReceiver, new IntentFilter(appContext.updateAction));
    }

    @Override
    protected void onDestroy() {
        unregisterReceiver(updateReceiver);
        super.onDestroy();
    }

    /**
     * Rebuilds the module bar: each module with its unread count, all articles and downloads.
     */
    public void updateCounts() {
        // All buttons are removed and recreated on each call; a module "News" with 5 unread shows
        // "News (5)", and with 0 unread just "News".
        bottomBar.removeAllViews();
        for (final Module module : appContext.articleStore.getModules()) {
            int unread = appContext.articleStore.countUnread(module.getModuleId());
            addModuleButton(module.getName() + (unread > 0 ? " (" + unread + ")" : ""), module.getType(), module.getModuleId(), module.getGuid());
        }
        addModuleButton(getString(R.string.all_articles), ALL, null, null);
        addModuleButton(getString(R.string.downloads), DOWNLOAD, null, null);
    }

    private void addModuleButton(String text, final String type, final Long moduleId, final String guid) {
        Button button = new Button(this);
        button.setText(text);
        // Each button keeps its own type, module id and guid; the two extra buttons pass a null
        // module id.
        button.setOnClickListener(v -> openModule(type, moduleId, guid, false, false));
        bottomBar.addView(button);
    }

    /**
     * Shows a module: a Forum module in tabs, any other as an article list.
     */
    public Fragment openModule(String type, Long moduleId, String guid, boolean addToBackStack, boolean animate) {
        currentType = type;
        currentModuleId = moduleId;
        // A callback registered by the screen being replaced is dropped, so Back no longer goes to
        // it.
        fragmentCallback = null;
        Fragment fragment;
        Bundle args = new Bundle();
        if ("Forum".equals(type)) {
            fragment = new TabContainerFragment();
            args.putLong("ModuleId", moduleId);
        } else {
            fragment = new FeedArticleListFragment();
            if (!ALL.equals(type)) {
                args.putString("DisplayType", type);
            }
            if (moduleId != null) {
                args.putLong("ModuleId", moduleId);
            }
        }
        fragment.setArguments(args);
        FragmentManager manager = getSupportFragmentManager();
        if (!addToBackStack) {
            // Without a back-stack entry, the whole stack is popped first, so Back is not taken by
            // screens left over from the previous module.
            manager.popBackStackImmediate(null, FragmentManager.POP_BACK_STACK_INCLUSIVE);
        }
        // As the primary navigation fragment, the module's own back stack is stepped back first.
        androidx.fragment.app.FragmentTransaction transaction = manager.beginTransaction().replace(R.id.main_content_frame, fragment)
                .setPrimaryNavigationFragment(fragment);
        if (addToBackStack) {
            transaction.addToBackStack(null);
        }
        transaction.commit();
        // The title is the module's name, or for a null id the Downloads or All articles string
        // chosen by type.
        Module module = moduleId == null ? null : appContext.articleStore.getModule(moduleId);
        setToolbarTitle(module != null ? module.getName() : getString(DOWNLOAD.equals(type) ? R.string.downloads : R.string.all_articles));
        return fragment;
    }

    public void refreshModule(boolean reload, boolean animate, long moduleId) {
        Module module = appContext.articleStore.getModule(moduleId);
        // A forum reopens on the tab that was showing.
        int tab = ((TabLayout) findViewById(R.id.home_tab_pager_tab)).getSelectedTabPosition();
        // commit only schedules the transaction, so the returned fragment's arguments can still be
        // changed before it reads them; a forum shown on tab 2 reopens on tab 2.
        openModule(module.getType(), moduleId, module.getGuid(), false, animate).getArguments().putInt("Tab", tab);
    }

    @Override
    public void onArticleSelected(List<FeedItem> items, Module module, ArticleConstants.DisplayType displayType, String searchTerm, int pageIndex, boolean allLoaded, int position, Long moduleId) {
        // A null entry at the tapped position is a spacer row, and the tap is ignored.
        FeedItem item = items.get(position);
        if (item == null) {
            return;
        }
        // The item is marked read and the bar rebuilt before the link opens, so the unread count
        // drops at once.
        appContext.articleStore.updateIsRead(item, true);
        updateCounts();
        if (item.getLink() != null) {
            // The link opens in whichever app handles a VIEW intent for it; an item with no link
            // is only marked read.
            startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(item.getLink())));
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Only request codes 3 and 7 with RESULT_OK reload the module shown. Nothing happens when
        // there is no module id, as for All or Downloads.
        if ((requestCode == 3 || requestCode == 7) && resultCode == RESULT_OK && currentModuleId != null) {
            refreshModule(true, false, currentModuleId);
        }
    }

    @Override
    public void onBackPressed() {
        // A callback that returns true has handled Back itself.
        if (fragmentCallback != null && fragmentCallback.onBackPressed()) {
            return;
        }
        super.onBackPressed();
    }

    public void setFragmentCallback(FragmentCallback callback) {
        fragmentCallback = callback;
    }

    public void setActiveFragment(FeedArticleListFragment fragment) {
        activeFragment = fragment;
    }

    public FeedArticleListFragment getActiveFragment() {
        return activeFragment;
    }

    public Metadata.Setting getItemOptions() {
        return appContext.metadata.MetadataSetting;
    }

    public void setToolbarTitle(String title) {
        toolbar.setTitle(title);
    }

    public void setTabStripVisibility(int visibility) {
        // The frame around the tab strip is shown or hidden, not the strip itself.
        findViewById(R.id.home_tab_frame).setVisibility(visibility);
    }

    public void resetAppBar() {
        ((AppBarLayout) findViewById(R.id.appBarLayout)).setExpanded(true);
        showToolbar(null);
    }

    public boolean isToolbarShown() {
        return toolbar.getVisibility() == View.VISIBLE;
    }

    public void hideToolbar(Object animation) {
        toolbar.setVisibility(View.GONE);
    }

    public void showToolbar(Object animation) {
        toolbar.setVisibility(View.VISIBLE);
    }

    public boolean isBottomBarVisible() {
        return bottomBar.getVisibility() == View.VISIBLE;
    }

    public void hideBottomBar(Object animation) {
        bottomBar.setVisibility(View.GONE);
    }

    public void showBottomBar(Object animation) {
        bottomBar.setVisibility(View.VISIBLE);
    }

    public boolean isOverlayVisible() {
        return findViewById(R.id.main_overlay).getVisibility() == View.VISIBLE;
    }

    public void hideOverlay(Object animation, boolean animate) {
        findViewById(R.id.main_overlay).setVisibility(View.GONE);
    }

    /**
     * Inline content (ads) is a stand-in here: its slots are plain empty rows with nothing to load.
     */
    public void refreshInlineContent() {
    }

    /**
     * The main action: sync every feed.
     */
    public void performMainAction() {
        appContext.syncManager.syncAll(true);
    }
}
