/*
 * Runs once per process before any screen: it reads metadata.json from the assets with Gson,
 * installs a process-wide cookie manager, initializes Fresco and ExoDownLoadManger, and builds the
 * managers that screens reach as public fields. Several fields are aliases of a single object:
 * displaySettings and searchSettings are preferences, configManager is themeManager, moduleManager
 * is articleStore, and screenTracker and analytics are tracker. ForumState carries the current
 * forum selection between screens. startActivity adds FLAG_ACTIVITY_NEW_TASK so that this context
 * can start activities.
 */
package com.appyet.context;

import android.app.Application;
import android.content.Intent;
import android.view.View;

import androidx.recyclerview.widget.RecyclerView;

import com.appyet.analytics.ScreenTracker;
import com.appyet.exoplayer.ExoDownLoadManger;
import com.appyet.manager.AccountManager;
import com.appyet.manager.ArticleStore;
import com.appyet.manager.MediaManager;
import com.appyet.manager.MetadataCache;
import com.appyet.manager.Preferences;
import com.appyet.manager.SyncManager;
import com.appyet.manager.ThemeManager;
import com.appyet.metadata.Metadata;
import com.facebook.drawee.backends.pipeline.Fresco;
import com.google.gson.Gson;

import java.io.InputStreamReader;
import java.net.CookieHandler;
import java.net.CookieManager;

import app.core.api.ForumManager;
import app.core.data.forum.Conversation;
import app.core.data.forum.ForumListItem;
import app.core.data.forum.ForumModule;

/**
 * The app: it creates, once, every manager the screens reach through it.
 */
public class ApplicationContext extends Application {

    /**
     * The recent search queries that the search box suggests.
     */
    public static class SuggestionProvider extends android.content.SearchRecentSuggestionsProvider {
        public SuggestionProvider() {
            // The authority must equal the one the provider is registered under, or the saved
            // queries aren't found; DATABASE_MODE_QUERIES stores one line of query text per
            // suggestion.
            setupSuggestions("com.architecture.blogs.suggestion.provider", DATABASE_MODE_QUERIES);
        }
    }

    /**
     * Shared across screens through forumState; both fields start null, and ForumTopicHostActivity
     * reads selectedItem when a topic is opened.
     */
    public static class ForumState {
        public Conversation selectedConversation;
        public ForumListItem selectedItem;
    }

    /**
     * The texts the forum client signs what it posts with.
     */
    public class ForumTextProvider {
        /**
         * The module's own name is used as the subject, and the app_name string as the body.
         */
        public String getSubject(ForumModule forum) {
            return forum.name;
        }

        public String getBody(ForumModule forum) {
            return getString(com.architecture.blogs.R.string.app_name);
        }
    }

    /**
     * A bar of the main screen that scrolling hides and shows.
     */
    public static class Bar {
        /**
         * Null until a screen assigns it; hide() and show() then do nothing.
         */
        public View view;

        public void hide() {
            if (view != null) {
                // GONE also frees the bar's layout space, so the content below moves up.
                view.setVisibility(View.GONE);
            }
        }

        public void show() {
            if (view != null) {
                view.setVisibility(View.VISIBLE);
            }
        }
    }

    public Metadata metadata;
    public Preferences preferences;
    public Preferences displaySettings;
    public Preferences searchSettings;
    public ThemeManager themeManager;
    public ThemeManager configManager;
    public ArticleStore articleStore;
    public ArticleStore moduleManager;
    public MetadataCache metadataCache;
    public SyncManager syncManager;
    public MediaManager mediaManager;
    public AccountManager accountManager;
    public ForumManager forumManager;
    public ForumState forumState;
    public ForumTextProvider forumTextProvider;
    public ScreenTracker tracker;
    public ScreenTracker screenTracker;
    public ScreenTracker analytics;
    public Bar navigationBar;
    public RecyclerView.RecycledViewPool recycledViewPool;
    public boolean inlineContentDisabled = false;
    public Long playingFeedItemId;
    public int playState;
    public String updateAction;

    @Override
    public void onCreate() {
        super.onCreate();
        // try-with-resources closes the reader; a read or parse failure is rethrown as
        // IllegalStateException, so the app can't start without readable metadata.
        try (InputStreamReader reader = new InputStreamReader(getAssets().open("metadata.json"), "UTF-8")) {
            metadata = new Gson().fromJson(reader, Metadata.class);
        } catch (Exception ex) {
            throw new IllegalStateException("metadata.json", ex);
        }
        // Becomes the default for HttpURLConnection across the whole process; the default
        // CookieManager keeps cookies in memory only.
        CookieHandler.setDefault(new CookieManager());
        // Fresco has to be initialized before any of its image views are used.
        Fresco.initialize(this);
        updateAction = getPackageName() + ".UPDATE";
        // metadata must already be parsed, because the preferences, the theme manager and seed()
        // below all read it.
        preferences = new Preferences(this, metadata.MetadataSetting);
        // Aliases: a change made through displaySettings or searchSettings is a change to
        // preferences.
        displaySettings = preferences;
        searchSettings = preferences;
        themeManager = new ThemeManager(metadata);
        configManager = themeManager;
        articleStore = new ArticleStore(this);
        articleStore.seed(metadata);
        moduleManager = articleStore;
        metadataCache = new MetadataCache(this);
        syncManager = new SyncManager(this);
        mediaManager = new MediaManager();
        accountManager = new AccountManager(this);
        forumManager = new ForumManager(this);
        forumState = new ForumState();
        forumTextProvider = new ForumTextProvider();
        tracker = new ScreenTracker();
        screenTracker = tracker;
        analytics = tracker;
        navigationBar = new Bar();
        recycledViewPool = new RecyclerView.RecycledViewPool();
        ExoDownLoadManger.init(this);
    }

    /**
     * An address of the metadata with "{server}" replaced by the server setting.
     */
    public String resolveUrl(String url) {
        // Replaces every "{server}" occurrence, so "{server}/a" with server setting S becomes
        // "S/a"; a null url returns null.
        return url == null ? null : url.replace("{server}", preferences.getServerUrl());
    }

    public int getSyncCount() {
        // Reads the sync manager's running count directly.
        return syncManager.running;
    }

    public void clearCache() {
        // Clears only Fresco's memory caches; images cached on disk stay.
        Fresco.getImagePipeline().clearMemoryCaches();
    }

    /**
     * The screens start activities from here, outside an activity, so each starts a task.
     */
    @Override
    public void startActivity(Intent intent) {
        // Adds the flag to the caller's Intent object itself before starting, so every activity
        // started through this context opens in a new task.
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        super.startActivity(intent);
    }
}
