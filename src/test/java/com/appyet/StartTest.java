/*
 * Starts the main activity under Robolectric, calls onRefresh on its active fragment, calls
 * idle(), and then checks the first two titles that titles() reports for the activity.
 */
package com.appyet;

import com.appyet.activity.MainActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import static org.junit.Assert.assertEquals;

@RunWith(RobolectricTestRunner.class)
public class StartTest extends AppTestBase {

    @Test
    public void startListsTheFirstFeedModulesArticlesAfterSync() {
        MainActivity activity = startMain();
        activity.getActiveFragment().onRefresh();
        idle();
        assertEquals("Article 1", titles(activity).get(0));
        assertEquals("Article 2", titles(activity).get(1));
    }
}
