/*
 * Holds fields that the article screens share between loads, and finds a FeedQuery module's
 * articles. getFeedQueryItems matches the stored module to its metadata entry by Guid. It then
 * runs the first query condition whose ModuleId equals that entry's metadata Id through
 * ArticleStore, which applies the usual filters and paging; no match gives an empty list.
 */
package com.appyet.manager;

import com.appyet.context.ApplicationContext;
import com.appyet.data.Feed;
import com.appyet.data.FeedItem;
import com.appyet.data.Module;
import com.appyet.metadata.MetadataModule;
import com.appyet.metadata.MetadataModuleFeed;
import com.appyet.metadata.MetadataModuleFeedSql;

import java.util.ArrayList;
import java.util.Hashtable;
import java.util.List;

/**
 * What the article screens keep of the store and the metadata between loads.
 */
public class MetadataCache {

    private final ApplicationContext appContext;
    /**
     * feeds and moduleFeeds start as null, while feedsById starts empty.
     */
    public List<Feed> feeds;
    public Hashtable<Long, MetadataModuleFeed> moduleFeeds;
    public Hashtable<Long, Feed> feedsById = new Hashtable<>();

    public MetadataCache(ApplicationContext appContext) {
        this.appContext = appContext;
    }

    /**
     * The articles of a FeedQuery module: its MetadataModuleFeedSql's Query, run as given.
     */
    public List<FeedItem> getFeedQueryItems(Module module, long limit, long offset) {
        for (MetadataModule mm : appContext.metadata.MetadataModules) {
            if (mm.Guid.equals(module.getGuid())) {
                for (MetadataModuleFeedSql sql : appContext.metadata.MetadataModuleFeedSqls) {
                    // Compares against the metadata's Id, not the store's module id.
                    if (sql.ModuleId == mm.Id) {
                        return appContext.articleStore.getQueryFeedItems(sql.Query, limit, offset);
                    }
                }
            }
        }
        return new ArrayList<>();
    }
}
