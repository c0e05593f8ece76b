/*
 * Adds an email field after the sign-in fields and registers the account first; because user name
 * and password keep positions 0 and 1, super.submit reuses them to sign in.
 */
package com.appyet.activity.forum;

import com.architecture.blogs.R;

import app.core.api.ForumApi;

public class ForumSignUpActivity extends ForumSignInActivity {

    @Override
    protected int[] hints() {
        return new int[]{R.string.user_name, R.string.password, R.string.email};
    }

    /**
     * Registers, then signs in with the new account.
     */
    @Override
    protected ForumApi.ActionResult submit(String[] values) throws Exception {
        ForumApi.ActionResult result = appContext.forumManager.register(moduleId, values[0], values[1], values[2]);
        return result.success ? super.submit(values) : result;
    }
}
