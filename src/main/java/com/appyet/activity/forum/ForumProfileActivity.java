/*
 * Shows the user's info lines from "get_user_info" above two topic fragments, one for each
 * FRAMES/MODES pair, so frame i gets mode i. The parent's onCreate builds the list and starts its
 * load. This onCreate then moves the list into a vertical page and adds the frames below it.
 */
package com.appyet.activity.forum;

import android.os.Bundle;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.FrameLayout;
import android.widget.LinearLayout;

import com.architecture.blogs.R;

import java.util.List;

import app.core.api.ForumApi;
import app.core.config.enums.ForumDisplayMode;
import app.forum.account.ForumTopicFragment;

/**
 * The user's profile, and the topics the user started and replied to.
 */
public class ForumProfileActivity extends ForumLinesActivity {

    /**
     * FRAMES and MODES are parallel and must keep the same length and order: index 0 is StartedBy
     * in forum_browse_root_frame, and index 1 is RepliedBy in forum_topic_root_frame.
     */
    private static final int[] FRAMES = {R.id.forum_browse_root_frame, R.id.forum_topic_root_frame};
    private static final ForumDisplayMode[] MODES = {ForumDisplayMode.StartedBy, ForumDisplayMode.RepliedBy};

    @Override
    protected List<String> load() throws Exception {
        // The user name is passed through ForumApi.encode and the user id as it is, both in that
        // order after the request name.
        return appContext.forumManager.getLines(moduleId, "get_user_info",
                ForumApi.encode(getIntent().getStringExtra("ARG_USER_NAME")), getIntent().getStringExtra("ARG_USER_ID"));
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        LinearLayout page = new LinearLayout(this);
        page.setOrientation(LinearLayout.VERTICAL);
        ((ViewGroup) listView.getParent()).removeView(listView);
        page.addView(listView, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 0, 1));
        for (int i = 0; i < FRAMES.length; i++) {
            FrameLayout frame = new FrameLayout(this);
            frame.setId(FRAMES[i]);
            // Weights of 1 for the list and 2 for each frame give the list 1/5 of the height and
            // each topic list 2/5.
            page.addView(frame, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 0, 2));
            if (savedInstanceState == null) {
                // A copy of the extras, so each fragment gets its own display mode without
                // changing the intent.
                Bundle args = new Bundle(getIntent().getExtras());
                args.putSerializable("ARG_DISPLAY_MODE", MODES[i]);
                ForumTopicFragment fragment = new ForumTopicFragment();
                fragment.setArguments(args);
                getSupportFragmentManager().beginTransaction().replace(FRAMES[i], fragment).commit();
            }
        }
        setContentView(page);
    }
}
