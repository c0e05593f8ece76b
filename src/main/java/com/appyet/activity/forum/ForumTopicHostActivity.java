/*
 * Handles a topic opened in a hosted topic fragment: it builds the topic's address with
 * ForumApi.buildTopicUrl and hands it to an ACTION_VIEW intent.
 */
package com.appyet.activity.forum;

import android.content.Intent;
import android.net.Uri;

import androidx.appcompat.app.AppCompatActivity;

import com.appyet.context.ApplicationContext;

import app.core.api.ForumApi;
import app.core.data.forum.ForumListItem;
import app.forum.account.ForumTopicFragment;

/**
 * An activity that shows topic lists: opening a topic views its address on the board.
 */
public abstract class ForumTopicHostActivity extends AppCompatActivity implements ForumTopicFragment.OnTopicOpenedListener {

    @Override
    public void onTopicOpened(Long moduleId, String forumId, String topicId) {
        ApplicationContext appContext = (ApplicationContext) getApplicationContext();
        // The title and the announcement flag come from the shared forumState.selectedItem, not
        // from the callback; with no selection the title is null and the topic is not treated as
        // an announcement.
        ForumListItem item = appContext.forumState.selectedItem;
        String url = ForumApi.buildTopicUrl(appContext.forumManager.getForum(moduleId), topicId, item == null ? null : item.title,
                forumId, item != null && item.isAnnouncement);
        startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
    }
}
