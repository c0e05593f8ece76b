/*
 * Lists the lines the forum manager returns for the module's "get_online_users" request.
 */
package com.appyet.activity.forum;

import java.util.List;

/**
 * The members online.
 */
public class ForumPeopleActivity extends ForumLinesActivity {

    @Override
    protected List<String> load() throws Exception {
        return appContext.forumManager.getLines(moduleId, "get_online_users");
    }
}
