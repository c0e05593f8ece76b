/*
 * A subject-and-body form that posts a new topic in the forum named by ARG_FORUM_ID, which is read
 * from the intent only when sending.
 */
package com.appyet.activity.forum;

import com.architecture.blogs.R;

import app.core.api.ForumApi;

public class ForumNewTopicActivity extends ForumFormActivity {

    @Override
    protected int[] hints() {
        return new int[]{R.string.subject, R.string.body};
    }

    @Override
    protected ForumApi.ActionResult submit(String[] values) throws Exception {
        return appContext.forumManager.newTopic(moduleId, getIntent().getStringExtra("ARG_FORUM_ID"), values[0], values[1]);
    }
}
