package com.appyet.manager;

import android.content.Context;
import android.content.SharedPreferences;

import com.appyet.metadata.Metadata;

/**
 * The user's settings, with the metadata's as defaults. It also serves as the display and search
 * settings.
 */
public class Preferences {

    public static final String SERVER_URL = "server_url";

    private final SharedPreferences prefs;
    private final Metadata.Setting setting;

    public Preferences(Context context, Metadata.Setting setting) {
        this.prefs = context.getSharedPreferences("settings", Context.MODE_PRIVATE);
        this.setting = setting;
    }

    public void initialize() {
        if (!prefs.contains("article_layout")) {
            prefs.edit().putString("article_layout", setting.ArticleLayout).apply();
        }
    }

    /**
     * The base address of the app's feeds and forum server.
     */
    public String getServerUrl() {
        return prefs.getString(SERVER_URL, "http://127.0.0.1:8080");
    }

    public String getArticleLayout() {
        return prefs.getString("article_layout", setting.ArticleLayout);
    }

    public boolean isHideRead() {
        return prefs.getBoolean("hide_read", false);
    }

    public void setHideRead(boolean hideRead) {
        prefs.edit().putBoolean("hide_read", hideRead).apply();
    }

    public boolean isMarkUnreadOnStar() {
        return prefs.getBoolean("mark_unread_on_star", false);
    }

    public boolean isConfirmMarkAllRead() {
        return prefs.getBoolean("confirm_mark_all_read", true);
    }

    public int getSortArticleBy() {
        return prefs.getInt("sort_article_by", 0);
    }

    public void setSortArticleBy(int sortBy) {
        prefs.edit().putInt("sort_article_by", sortBy).apply();
    }

    /**
     * 1 shows search as a menu item, 2 as a button in the app bar.
     */
    public int getSearchMode() {
        return prefs.getInt("search_mode", setting.SearchMode);
    }
}
