/*
 * Hosts one topic fragment in Search mode and passes it all the intent extras, ARG_SEARCH_QUERY
 * included; the query also becomes the screen title.
 */
package com.appyet.activity.forum;

import android.os.Bundle;
import android.widget.FrameLayout;

import com.architecture.blogs.R;

import app.core.config.enums.ForumDisplayMode;
import app.forum.account.ForumTopicFragment;

/**
 * The topics that match ARG_SEARCH_QUERY.
 */
public class ForumSearchActivity extends ForumTopicHostActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        FrameLayout frame = new FrameLayout(this);
        frame.setId(R.id.forum_topic_root_frame);
        setContentView(frame);
        setTitle(getIntent().getStringExtra("ARG_SEARCH_QUERY"));
        // Only on first creation; a restored activity gets its saved fragment back from the
        // fragment manager.
        if (savedInstanceState == null) {
            // Copied so that adding the display mode leaves the intent's extras unchanged.
            Bundle args = new Bundle(getIntent().getExtras());
            args.putSerializable("ARG_DISPLAY_MODE", ForumDisplayMode.Search);
            ForumTopicFragment fragment = new ForumTopicFragment();
            fragment.setArguments(args);
            getSupportFragmentManager().beginTransaction().replace(R.id.forum_topic_root_frame, fragment).commit();
        }
    }
}
