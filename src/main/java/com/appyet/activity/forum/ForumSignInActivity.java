/*
 * A user-name-and-password form that signs in to the forum; on success it stores both values and
 * refreshes the module's session, and it returns RESULT_OK.
 */
package com.appyet.activity.forum;

import com.architecture.blogs.R;

import app.core.api.ForumApi;
import app.core.data.forum.ForumModule;

public class ForumSignInActivity extends ForumFormActivity {

    {
        // An instance initializer runs before onCreate, so every send uses RESULT_OK, and
        // subclasses such as the sign-up form inherit it.
        successResult = RESULT_OK;
    }

    @Override
    protected int[] hints() {
        return new int[]{R.string.user_name, R.string.password};
    }

    /**
     * Signs in; on success the credentials are kept for the next start.
     */
    @Override
    protected ForumApi.ActionResult submit(String[] values) throws Exception {
        ForumModule forum = appContext.forumManager.getForum(moduleId);
        ForumApi.ActionResult result = appContext.forumManager.login(values[0], values[1]);
        if (result.success) {
            // The user name is saved with saveSession and the password with saveSessionData, both
            // against the module looked up before login.
            appContext.accountManager.saveSession(forum, values[0]);
            appContext.accountManager.saveSessionData(forum, values[1]);
            appContext.forumManager.refreshSession(moduleId);
        }
        return result;
    }
}
