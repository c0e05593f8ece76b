/*
 * A three-field form whose values (recipient, subject and body, in hint order) go to
 * forumManager.newConversation for the intent's module.
 */
package com.appyet.activity.forum;

import com.architecture.blogs.R;

import app.core.api.ForumApi;

public class ForumNewConversationActivity extends ForumFormActivity {

    @Override
    protected int[] hints() {
        return new int[]{R.string.recipient, R.string.subject, R.string.body};
    }

    @Override
    protected ForumApi.ActionResult submit(String[] values) throws Exception {
        return appContext.forumManager.newConversation(moduleId, values[0], values[1], values[2]);
    }
}
