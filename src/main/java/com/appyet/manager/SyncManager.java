/*
 * Turns lists of feeds into sync tasks. syncAll gathers the feeds of subscribed modules and
 * syncModule the feeds of one module. Each SyncTask runs syncFeeds in doInBackground and
 * afterwards may broadcast the app's update action. syncFeeds fetches each feed through the RSS,
 * Atom and RDF fallback, saves the feed's title and image, and passes its items to
 * processFeedItems, which fills in each item's feed and image and inserts the new ones.
 */
package com.appyet.manager;

import android.content.Intent;

import com.appyet.context.ApplicationContext;
import com.appyet.data.Feed;
import com.appyet.data.FeedItem;
import com.appyet.data.Module;

import java.util.ArrayList;
import java.util.List;

import app.core.common.BaseTask;
import app.parser.feed.AtomFetcher;
import app.parser.feed.FetchResult;
import app.parser.feed.RdfFetcher;
import app.parser.feed.RssFetcher;

/**
 * Fetches the feeds, stores their new articles and broadcasts the update.
 */
public class SyncManager {

    private final ApplicationContext appContext;
    /**
     * Raised when a SyncTask is constructed and lowered in its onPostExecute, so a nonzero value
     * means some task has not finished.
     */
    public int running;

    public SyncManager(ApplicationContext appContext) {
        this.appContext = appContext;
    }

    public void prepareFeedItem(Feed feed, FeedItem item) {
        item.setFeed(feed);
        List<String> images = item.getImages();
        // The first of the item's images becomes its image link only when none is set.
        if (item.getImageLink() == null && !images.isEmpty()) {
            item.setImageLink(images.get(0));
        }
    }

    /**
     * Prepares each item; with store set, adds the new ones to the article store. Returns how
     * many were added.
     */
    public int processFeedItems(List<FeedItem> items, boolean store) {
        int added = 0;
        for (FeedItem item : items) {
            // Each item must already carry its feed, since both the preparing and the insert read
            // it from the item.
            prepareFeedItem(item.getFeed(), item);
            // When store is false no insert happens and the count stays 0.
            if (store && appContext.articleStore.insertFeedItem(item.getFeed(), item)) {
                added++;
            }
        }
        return added;
    }

    /**
     * Tries RSS, then Atom, then RDF, as the preview list does.
     */
    public FetchResult fetch(Feed feed) {
        FetchResult result = new RssFetcher(appContext).fetch(feed);
        // Each later parser is tried only when the previous one reported Failed; any other status
        // is kept.
        if (result.getStatus() == FetchResult.Status.Failed) {
            result = new AtomFetcher(appContext).fetch(feed);
        }
        if (result.getStatus() == FetchResult.Status.Failed) {
            result = new RdfFetcher(appContext).fetch(feed);
        }
        return result;
    }

    public int syncFeeds(List<Feed> feeds) {
        int added = 0;
        for (Feed feed : feeds) {
            FetchResult result = fetch(feed);
            // Feeds whose fetch did not succeed are skipped and add nothing.
            if (result.getStatus() == FetchResult.Status.Success) {
                appContext.articleStore.updateFeed(feed);
                // Items are given their feed before processFeedItems, which reads it from each
                // item.
                for (FeedItem item : feed.getFeedItems()) {
                    item.setFeed(feed);
                }
                added += processFeedItems(feed.getFeedItems(), true);
            }
        }
        return added;
    }

    public void syncAll(boolean notify) {
        List<Feed> feeds = new ArrayList<>();
        for (Module module : appContext.articleStore.getModules()) {
            feeds.addAll(appContext.articleStore.getModuleFeeds(module.getModuleId()));
        }
        new SyncTask(feeds, notify).execute();
    }

    public void syncModule(Long moduleId, boolean notify) {
        new SyncTask(appContext.articleStore.getModuleFeeds(moduleId), notify).execute();
    }

    public class SyncTask extends BaseTask<Void, Void, Integer> {

        private final List<Feed> feeds;
        private final boolean notify;

        public SyncTask(List<Feed> feeds, boolean notify) {
            this.feeds = feeds;
            this.notify = notify;
            // Counted at construction rather than when the task starts.
            running++;
        }

        @Override
        public Integer doInBackground(Void... params) {
            return syncFeeds(feeds);
        }

        @Override
        public void onPostExecute(Integer added) {
            running--;
            if (notify) {
                // setPackage limits the broadcast to receivers in this app.
                appContext.sendBroadcast(new Intent(appContext.updateAction).setPackage(appContext.getPackageName()));
            }
        }
    }
}
