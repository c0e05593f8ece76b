/*
 * Stores each module's user name and password in the private accounts preferences, under the keys
 * user_ and password_ followed by the module id. The getters return null when nothing is stored,
 * and writes use apply, so they reach disk asynchronously.
 */
package com.appyet.manager;

import android.content.Context;
import android.content.SharedPreferences;

import app.core.data.forum.ForumModule;

/**
 * Keeps each forum module's user name (the session) and password (its data); null clears them.
 */
public class AccountManager {

    private final SharedPreferences prefs;

    public AccountManager(Context context) {
        prefs = context.getSharedPreferences("accounts", Context.MODE_PRIVATE);
    }

    public void saveSession(ForumModule module, String username) {
        prefs.edit().putString("user_" + module.moduleId, username).apply();
    }

    public void saveSessionData(ForumModule module, String password) {
        prefs.edit().putString("password_" + module.moduleId, password).apply();
    }

    public String getUsername(ForumModule module) {
        return prefs.getString("user_" + module.moduleId, null);
    }

    public String getPassword(ForumModule module) {
        return prefs.getString("password_" + module.moduleId, null);
    }
}
