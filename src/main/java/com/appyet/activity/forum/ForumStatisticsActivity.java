/*
 * Lists the lines the forum manager returns for the module's "get_board_stat" request.
 */
package com.appyet.activity.forum;

import java.util.List;

/**
 * The board's counts.
 */
public class ForumStatisticsActivity extends ForumLinesActivity {

    @Override
    protected List<String> load() throws Exception {
        return appContext.forumManager.getLines(moduleId, "get_board_stat");
    }
}
