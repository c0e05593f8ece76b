/*
 * Loads message lines for the module: the conversation named by ARG_CONVERSATION_ID through
 * "get_conversation", or the "inbox" box through "get_box" when that extra is absent.
 */
package com.appyet.activity.forum;

import java.util.List;

/**
 * A conversation's messages when one is given, else the inbox's.
 */
public class ForumMessageActivity extends ForumLinesActivity {

    @Override
    protected List<String> load() throws Exception {
        String conversationId = getIntent().getStringExtra("ARG_CONVERSATION_ID");
        if (conversationId != null) {
            return appContext.forumManager.getLines(moduleId, "get_conversation", conversationId);
        }
        return appContext.forumManager.getLines(moduleId, "get_box", "inbox");
    }
}
