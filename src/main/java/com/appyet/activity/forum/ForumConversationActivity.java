/*
 * Hosts the conversation list fragment in a frame built in code and passes the intent extras on as
 * its arguments. When the fragment reports a selected conversation, it starts ForumMessageActivity
 * with the module id and conversation id. Results of activities started from here are handed to
 * every attached fragment.
 */
package com.appyet.activity.forum;

import android.content.Intent;
import android.os.Bundle;
import android.widget.FrameLayout;

import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.Fragment;

import com.architecture.blogs.R;

import app.forum.account.ForumConversationBoxFragment;

/**
 * The module's conversations; selecting one opens its messages.
 */
public class ForumConversationActivity extends AppCompatActivity implements ForumConversationBoxFragment.OnConversationSelectedListener {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        FrameLayout frame = new FrameLayout(this);
        // replace() finds the container by this id, so the frame needs it before the transaction
        // runs.
        frame.setId(R.id.main_content_frame);
        setContentView(frame);
        // Only on first creation; after a restore the fragment manager brings back the saved
        // fragment, and adding another would stack a duplicate.
        if (savedInstanceState == null) {
            ForumConversationBoxFragment fragment = new ForumConversationBoxFragment();
            fragment.setArguments(getIntent().getExtras());
            getSupportFragmentManager().beginTransaction().replace(R.id.main_content_frame, fragment).commit();
        }
    }

    @Override
    public void onConversationSelected(Long moduleId, String conversationId) {
        Intent intent = new Intent(this, ForumMessageActivity.class);
        // Unboxed to a primitive long, matching the getLongExtra read in ForumLinesActivity; a
        // null moduleId throws here.
        intent.putExtra("ARG_MODULE_ID", moduleId.longValue());
        intent.putExtra("ARG_CONVERSATION_ID", conversationId);
        startActivity(intent);
    }

    @Override
    public boolean onSupportNavigateUp() {
        finish();
        return true;
    }

    /**
     * The new-conversation request is started on this activity; its result goes on to the list.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Each fragment receives every result and must pick its own by requestCode.
        for (Fragment fragment : getSupportFragmentManager().getFragments()) {
            fragment.onActivityResult(requestCode, resultCode, data);
        }
    }
}
