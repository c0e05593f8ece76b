package com.appyet.activity.forum;

import java.util.Arrays;
import java.util.List;

/**
 * The forum module's settings: its name and address.
 */
public class ForumSettingsActivity extends ForumLinesActivity {

    @Override
    protected List<String> load() {
        return Arrays.asList(appContext.forumManager.getForum(moduleId).name, appContext.forumManager.getForum(moduleId).url);
    }
}
