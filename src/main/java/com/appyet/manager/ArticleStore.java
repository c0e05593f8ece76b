/*
 * Keeps modules, their feeds and the feeds' articles in three SQLite tables, seeded once from the
 * metadata and filled by inserts that skip repeats. Every article list goes through query, which
 * adds the not-deleted filter, the hide-read preference, the sort order and paging. It then goes
 * through read, which maps rows to FeedItem objects and gives each one its Feed from a fresh load
 * of all feeds. Id lists become placeholders through inList and strings. Deleting only sets a
 * flag, so it can be undone; rows are removed only by cleanUp, for unsubscribed modules.
 */
package com.appyet.manager;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.appyet.context.ApplicationContext;
import com.appyet.data.Feed;
import com.appyet.data.FeedItem;
import com.appyet.data.Module;
import com.appyet.metadata.Metadata;
import com.appyet.metadata.MetadataModule;
import com.appyet.metadata.MetadataModuleFeed;
import com.google.gson.Gson;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import app.model.FeedGroupData;

/**
 * The SQLite store of modules, feeds and articles.
 */
public class ArticleStore extends SQLiteOpenHelper {

    /**
     * Indexed by the sort preference: 0 newest first, 1 oldest first, 2 by title ignoring case;
     * query uses entry 0 for any other value.
     */
    private static final String[] ORDER = {"PubDate DESC", "PubDate ASC", "Title COLLATE NOCASE"};

    private final ApplicationContext appContext;

    public ArticleStore(ApplicationContext appContext) {
        super(appContext, "articles.db", null, 1);
        this.appContext = appContext;
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        // ModuleId has no AUTOINCREMENT because seed writes the metadata's own ids; IsSubscribed
        // starts at 1.
        db.execSQL("CREATE TABLE Module (ModuleId INTEGER PRIMARY KEY, Guid TEXT, Name TEXT, Type TEXT, Layout TEXT, JsonData TEXT, IsSubscribed INTEGER DEFAULT 1)");
        db.execSQL("CREATE TABLE Feed (FeedId INTEGER PRIMARY KEY AUTOINCREMENT, ModuleId INTEGER, Guid TEXT, Title TEXT, Link TEXT, ImageLink TEXT)");
        // The UNIQUE pair (FeedId, Guid) is what lets insertFeedItem drop an article its feed
        // already has.
        db.execSQL("CREATE TABLE FeedItem (FeedItemId INTEGER PRIMARY KEY AUTOINCREMENT, FeedId INTEGER, Guid TEXT, Title TEXT, Link TEXT, Description TEXT, ImageLink TEXT, PubDate INTEGER, IsRead INTEGER DEFAULT 0, IsStar INTEGER DEFAULT 0, IsDeleted INTEGER DEFAULT 0, EnclosureLink TEXT, EnclosureCurrentPosition INTEGER, EnclosureDuration INTEGER, UNIQUE (FeedId, Guid))");
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
    }

    /**
     * Stores the metadata's modules and feeds on the first start.
     */
    public void seed(Metadata metadata) {
        // Opening for writing first makes sure the tables exist before the count.
        SQLiteDatabase db = getWritableDatabase();
        // Any module row means seeding has already happened, so a second call stores nothing.
        if (count("SELECT COUNT(*) FROM Module") > 0) {
            return;
        }
        for (MetadataModule mm : metadata.MetadataModules) {
            ContentValues values = new ContentValues();
            values.put("ModuleId", mm.Id);
            values.put("Guid", mm.Guid);
            values.put("Name", mm.Name);
            values.put("Type", mm.Type);
            values.put("Layout", mm.Layout);
            values.put("JsonData", mm.JsonData);
            db.insert("Module", null, values);
        }
        // Feed ids are left to AUTOINCREMENT; ModuleId ties each feed to a module inserted above.
        for (MetadataModuleFeed mf : metadata.MetadataModuleFeeds) {
            ContentValues values = new ContentValues();
            values.put("ModuleId", mf.ModuleId);
            values.put("Guid", mf.Guid);
            values.put("Title", mf.Title);
            values.put("Link", mf.Link);
            db.insert("Feed", null, values);
        }
    }

    /**
     * Reads the first column of the first row, or 0 when no row comes back.
     */
    private long count(String sql, String... args) {
        try (Cursor c = getReadableDatabase().rawQuery(sql, args)) {
            return c.moveToFirst() ? c.getLong(0) : 0;
        }
    }

    public List<Module> getModules() {
        List<Module> modules = new ArrayList<>();
        // Only subscribed modules are listed, while getModule finds unsubscribed ones too.
        try (Cursor c = getReadableDatabase().rawQuery("SELECT * FROM Module WHERE IsSubscribed = 1 ORDER BY ModuleId", null)) {
            while (c.moveToNext()) {
                modules.add(toModule(c));
            }
        }
        return modules;
    }

    public Module getModule(Long moduleId) {
        try (Cursor c = getReadableDatabase().rawQuery("SELECT * FROM Module WHERE ModuleId = ?", new String[]{String.valueOf(moduleId)})) {
            return c.moveToFirst() ? toModule(c) : null;
        }
    }

    private static Module toModule(Cursor c) {
        Module module = new Module();
        module.setModuleId(c.getLong(c.getColumnIndexOrThrow("ModuleId")));
        module.setGuid(c.getString(c.getColumnIndexOrThrow("Guid")));
        module.setName(c.getString(c.getColumnIndexOrThrow("Name")));
        module.setType(c.getString(c.getColumnIndexOrThrow("Type")));
        module.setLayout(c.getString(c.getColumnIndexOrThrow("Layout")));
        module.setJsonData(c.getString(c.getColumnIndexOrThrow("JsonData")));
        return module;
    }

    public List<Feed> getFeeds() {
        List<Feed> feeds = new ArrayList<>();
        try (Cursor c = getReadableDatabase().rawQuery("SELECT * FROM Feed ORDER BY FeedId", null)) {
            while (c.moveToNext()) {
                Feed feed = new Feed();
                feed.setFeedId(c.getLong(c.getColumnIndexOrThrow("FeedId")));
                feed.setModuleId(c.getLong(c.getColumnIndexOrThrow("ModuleId")));
                feed.setGuid(c.getString(c.getColumnIndexOrThrow("Guid")));
                feed.setTitle(c.getString(c.getColumnIndexOrThrow("Title")));
                feed.setLink(c.getString(c.getColumnIndexOrThrow("Link")));
                feed.setImageLink(c.getString(c.getColumnIndexOrThrow("ImageLink")));
                feeds.add(feed);
            }
        }
        return feeds;
    }

    public List<Feed> getModuleFeeds(Long moduleId) {
        List<Feed> feeds = new ArrayList<>();
        // Filters all feeds in memory; equals compares the boxed ids by value, and a module with
        // no feeds gives an empty list.
        for (Feed feed : getFeeds()) {
            if (feed.getModuleId().equals(moduleId)) {
                feeds.add(feed);
            }
        }
        return feeds;
    }

    /**
     * Adds an item unless its feed already holds one with the same guid; true when added.
     */
    public boolean insertFeedItem(Feed feed, FeedItem item) {
        ContentValues values = new ContentValues();
        values.put("FeedId", feed.getFeedId());
        // An item without a guid is keyed by its link, so a repeat fetch of the same link still
        // counts as a duplicate.
        values.put("Guid", item.getGuid() != null ? item.getGuid() : item.getLink());
        values.put("Title", item.getTitle());
        values.put("Link", item.getLink());
        values.put("Description", item.getDescription());
        values.put("ImageLink", item.getImageLink());
        // Items without a date get the insert time, so under the default order they sort as
        // newest.
        values.put("PubDate", item.getPubDate() == null ? System.currentTimeMillis() : item.getPubDate().getTime());
        values.put("EnclosureLink", item.getEnclosureLink());
        values.put("EnclosureDuration", item.getEnclosureDuration());
        // With CONFLICT_IGNORE a duplicate (FeedId, Guid) returns -1 instead of throwing, which
        // gives false.
        return getWritableDatabase().insertWithOnConflict("FeedItem", null, values, SQLiteDatabase.CONFLICT_IGNORE) != -1;
    }

    public void updateFeed(Feed feed) {
        ContentValues values = new ContentValues();
        // A null title keeps the stored one, but ImageLink is always written, so a null image link
        // clears it.
        if (feed.getTitle() != null) {
            values.put("Title", feed.getTitle());
        }
        values.put("ImageLink", feed.getImageLink());
        getWritableDatabase().update("Feed", values, "FeedId = ?", new String[]{String.valueOf(feed.getFeedId())});
    }

    /**
     * Visible articles that meet the condition, in the chosen sort order, without read ones when
     * they are hidden.
     */
    private List<FeedItem> query(String where, List<String> args, long limit, long offset) {
        // The caller's condition is wrapped in parentheses so that an OR inside it, as in
        // searchFeedItems, stays under the IsDeleted filter.
        StringBuilder sql = new StringBuilder("SELECT * FROM FeedItem WHERE IsDeleted = 0 AND (").append(where).append(")");
        if (appContext.preferences.isHideRead()) {
            sql.append(" AND IsRead = 0");
        }
        int sort = appContext.preferences.getSortArticleBy();
        // FeedItemId DESC breaks ties so that pages stay stable; for example, a stored sort of 5
        // is out of range and falls back to PubDate DESC.
        sql.append(" ORDER BY ").append(ORDER[sort >= 0 && sort < ORDER.length ? sort : 0]).append(", FeedItemId DESC LIMIT ? OFFSET ?");
        // Limit and offset go after the caller's arguments to match the order of the placeholders:
        // the condition's first, then LIMIT, then OFFSET.
        List<String> all = new ArrayList<>(args);
        all.add(String.valueOf(limit));
        all.add(String.valueOf(offset));
        return read(sql.toString(), all);
    }

    private List<FeedItem> read(String sql, List<String> args) {
        // Feeds are loaded once per call so that each row can be given its Feed object; a row
        // whose FeedId has no feed gets null.
        Map<Long, Feed> feeds = new HashMap<>();
        for (Feed feed : getFeeds()) {
            feeds.put(feed.getFeedId(), feed);
        }
        List<FeedItem> items = new ArrayList<>();
        try (Cursor c = getReadableDatabase().rawQuery(sql, args.toArray(new String[0]))) {
            while (c.moveToNext()) {
                FeedItem item = new FeedItem();
                item.setFeedItemId(c.getLong(c.getColumnIndexOrThrow("FeedItemId")));
                item.setFeed(feeds.get(c.getLong(c.getColumnIndexOrThrow("FeedId"))));
                item.setGuid(c.getString(c.getColumnIndexOrThrow("Guid")));
                item.setTitle(c.getString(c.getColumnIndexOrThrow("Title")));
                item.setLink(c.getString(c.getColumnIndexOrThrow("Link")));
                item.setDescription(c.getString(c.getColumnIndexOrThrow("Description")));
                item.setImageLink(c.getString(c.getColumnIndexOrThrow("ImageLink")));
                item.setPubDate(new Date(c.getLong(c.getColumnIndexOrThrow("PubDate"))));
                item.setIsRead(c.getInt(c.getColumnIndexOrThrow("IsRead")) == 1);
                item.setIsStar(c.getInt(c.getColumnIndexOrThrow("IsStar")) == 1);
                item.setIsDeleted(c.getInt(c.getColumnIndexOrThrow("IsDeleted")) == 1);
                item.setEnclosureLink(c.getString(c.getColumnIndexOrThrow("EnclosureLink")));
                int position = c.getColumnIndexOrThrow("EnclosureCurrentPosition");
                // isNull keeps a missing position or duration as null rather than 0.
                item.setEnclosureCurrentPosition(c.isNull(position) ? null : c.getInt(position));
                int duration = c.getColumnIndexOrThrow("EnclosureDuration");
                item.setEnclosureDuration(c.isNull(duration) ? null : c.getInt(duration));
                items.add(item);
            }
        }
        return items;
    }

    /**
     * Builds one placeholder per value: 3 gives (?,?,?), and 0 gives (), which SQLite treats as
     * matching no row.
     */
    private static String inList(int n) {
        StringBuilder s = new StringBuilder("(");
        for (int i = 0; i < n; i++) {
            s.append(i == 0 ? "?" : ",?");
        }
        return s.append(")").toString();
    }

    /**
     * Each value becomes its String.valueOf text for binding, so null turns into the text null.
     */
    private static List<String> strings(List<?> values) {
        List<String> args = new ArrayList<>();
        for (Object value : values) {
            args.add(String.valueOf(value));
        }
        return args;
    }

    public List<FeedItem> getModuleFeedItems(Long moduleId, long limit, long offset) {
        List<String> args = new ArrayList<>();
        args.add(String.valueOf(moduleId));
        return query("FeedId IN (SELECT FeedId FROM Feed WHERE ModuleId = ?)", args, limit, offset);
    }

    public List<FeedItem> getFeedGroupFeedItems(FeedGroupData data, long limit, long offset) {
        // Only the group's listed feed ids are read, whatever module those feeds belong to.
        return query("FeedId IN " + inList(data.feedIds.size()), strings(data.feedIds), limit, offset);
    }

    public List<FeedItem> getAllFeedItems(long limit, long offset) {
        // The condition 1 is always true, so only the common filters apply.
        return query("1", new ArrayList<>(), limit, offset);
    }

    public List<FeedItem> searchFeedItems(String term, long limit, long offset) {
        List<String> args = new ArrayList<>();
        // The term is wrapped in % on both sides and bound twice, once for Title and once for
        // Description.
        args.add("%" + term + "%");
        args.add("%" + term + "%");
        return query("Title LIKE ? OR Description LIKE ?", args, limit, offset);
    }

    /**
     * Articles that meet the given SQL condition and whose ids are listed.
     */
    public List<FeedItem> getFeedItemsWhere(String sqlWhere, List<Long> ids, long limit, long offset) {
        // Only the ids are bound, after the condition, so sqlWhere must contain no placeholders of
        // its own.
        return query("(" + sqlWhere + ") AND FeedItemId IN " + inList(ids.size()), strings(ids), limit, offset);
    }

    public List<FeedItem> getQueryFeedItems(String query, long limit, long offset) {
        // The condition string goes into the SQL as it is and takes no arguments.
        return query(query, new ArrayList<>(), limit, offset);
    }

    public List<FeedItem> reloadFeedItems(List<FeedItem> items) {
        List<Long> ids = new ArrayList<>();
        for (FeedItem item : items) {
            // Null items and items without an id are skipped.
            if (item != null && item.getFeedItemId() != null) {
                ids.add(item.getFeedItemId());
            }
        }
        // Unlike query, this applies no deleted, hide-read or sort rules; it returns the current
        // rows of the given items in whatever order SQLite yields.
        return read("SELECT * FROM FeedItem WHERE FeedItemId IN " + inList(ids.size()), strings(ids));
    }

    private void update(String set, String where, List<?> args) {
        // Arguments are bound in order: those for set first, then those for where.
        getWritableDatabase().execSQL("UPDATE FeedItem SET " + set + " WHERE " + where, strings(args).toArray());
    }

    public void updateIsStar(Long feedItemId, boolean isStar) {
        // List.of rejects null elements, so a null id throws NullPointerException before any SQL
        // runs.
        update("IsStar = ?", "FeedItemId = ?", List.of(isStar ? 1 : 0, feedItemId));
    }

    public void updateIsRead(FeedItem item, boolean isRead) {
        update("IsRead = ?", "FeedItemId = ?", List.of(isRead ? 1 : 0, item.getFeedItemId()));
    }

    public void updateEnclosureCurrentPosition(Long feedItemId, Integer position) {
        // Passed as an Object array rather than through update, so a null position is bound as SQL
        // NULL.
        getWritableDatabase().execSQL("UPDATE FeedItem SET EnclosureCurrentPosition = ? WHERE FeedItemId = ?", new Object[]{position, feedItemId});
    }

    /**
     * A delete that can be undone marks the item deleted; the undo (showUndo false) restores it.
     */
    public int deleteFeedItems(List<FeedItem> items, boolean showUndo) {
        for (FeedItem item : items) {
            // The in-memory flag is set too, so the caller's objects match the table without a
            // reload.
            item.setIsDeleted(showUndo);
            update("IsDeleted = ?", "FeedItemId = ?", List.of(showUndo ? 1 : 0, item.getFeedItemId()));
        }
        // The count is of the items given, not of the rows that changed.
        return items.size();
    }

    public int deleteFeedItem(FeedItem item, boolean showUndo) {
        return deleteFeedItems(List.of(item), showUndo);
    }

    public void markModuleRead(Long moduleId) {
        Module module = getModule(moduleId);
        if ("FeedGroup".equals(module.getType())) {
            // A FeedGroup module keeps its feed ids in JsonData, so the group's listed feeds are
            // marked rather than feeds whose ModuleId is this module.
            FeedGroupData data = new Gson().fromJson(module.getJsonData(), FeedGroupData.class);
            update("IsRead = 1", "FeedId IN " + inList(data.feedIds.size()), data.feedIds);
        } else {
            update("IsRead = 1", "FeedId IN (SELECT FeedId FROM Feed WHERE ModuleId = ?)", List.of(moduleId));
        }
    }

    public void markReadByQuery(String query) {
        // The condition is inserted as it is, with no arguments.
        getWritableDatabase().execSQL("UPDATE FeedItem SET IsRead = 1 WHERE " + query);
    }

    public void markFeedItemsRead(List<FeedItem> items) {
        for (FeedItem item : items) {
            // Null entries are skipped; each item is written with its own UPDATE.
            if (item != null) {
                updateIsRead(item, true);
            }
        }
    }

    public void setModuleLayout(Long moduleId, String layout) {
        getWritableDatabase().execSQL("UPDATE Module SET Layout = ? WHERE ModuleId = ?", new Object[]{layout, moduleId});
    }

    public void setModuleSubscribed(Long moduleId, boolean subscribed) {
        // Unsubscribing only hides the module from getModules; its feeds and articles stay until
        // cleanUp.
        getWritableDatabase().execSQL("UPDATE Module SET IsSubscribed = ? WHERE ModuleId = ?", new Object[]{subscribed ? 1 : 0, moduleId});
    }

    /**
     * Drops the feeds and articles of modules no longer subscribed.
     */
    public void cleanUp() {
        SQLiteDatabase db = getWritableDatabase();
        // Articles go first because they are found through their Feed rows; deleting the feeds
        // first would leave those articles out of reach of this subquery. Module rows themselves
        // are kept.
        db.execSQL("DELETE FROM FeedItem WHERE FeedId IN (SELECT FeedId FROM Feed WHERE ModuleId IN (SELECT ModuleId FROM Module WHERE IsSubscribed = 0))");
        db.execSQL("DELETE FROM Feed WHERE ModuleId IN (SELECT ModuleId FROM Module WHERE IsSubscribed = 0)");
    }

    public int countUnread(Long moduleId) {
        // Unlike query, this ignores the hide-read preference and goes only through Feed.ModuleId,
        // not through a FeedGroup's listed feed ids.
        return (int) count("SELECT COUNT(*) FROM FeedItem WHERE IsRead = 0 AND IsDeleted = 0 AND FeedId IN (SELECT FeedId FROM Feed WHERE ModuleId = ?)", String.valueOf(moduleId));
    }
}
