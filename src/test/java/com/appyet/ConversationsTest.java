/*
 * Checks the forum conversation box against the test server for forum module 5. This covers
 * paging, row contents, the empty view, the server's error message, opening a conversation,
 * sending a new one and refreshing. open() loads the forum, signs a user in when given one, and
 * starts ForumConversationActivity laid out at 1080 by 1920. The activity is kept in screen so
 * tests can read its started intents and toasts. Alice starts with three conversations, which the
 * counts below build on.
 */
package com.appyet;

import android.content.Intent;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.appyet.activity.forum.ForumConversationActivity;
import com.appyet.activity.forum.ForumMessageActivity;
import com.appyet.activity.forum.ForumNewConversationActivity;
import com.appyet.activity.forum.ForumSignInActivity;
import com.architecture.blogs.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowToast;

import app.forum.account.ForumConversationBoxFragment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class ConversationsTest extends AppTestBase {

    private ForumConversationActivity screen;

    private ForumConversationBoxFragment open(String user) throws Exception {
        // getForum(5) runs before login and before the activity starts.
        app.forumManager.getForum(5);
        if (user != null) {
            app.forumManager.login(user, "secret");
        }
        screen = Robolectric.buildActivity(ForumConversationActivity.class,
                new Intent(app, ForumConversationActivity.class).putExtra("ARG_MODULE_ID", 5L)).setup().get();
        idle();
        layout(screen, 1920);
        // The box fragment sits in the main content frame.
        return (ForumConversationBoxFragment) screen.getSupportFragmentManager().findFragmentById(R.id.main_content_frame);
    }

    private static ListView list(ForumConversationBoxFragment box) {
        return box.getView().findViewById(R.id.list);
    }

    private static String text(View row, int id) {
        return ((TextView) row.findViewById(id)).getText().toString();
    }

    @Test
    public void conversationsPageByTwentyWithTheirAuthorsAndTitles() throws Exception {
        app.forumManager.getForum(5);
        app.forumManager.login("bob", "secret");
        // Bob sends 20 new conversations to alice, one full page.
        for (int i = 0; i < 20; i++) {
            app.forumManager.newConversation(5, "alice", "Note " + i, "Body");
        }
        ForumConversationBoxFragment box = open("alice");
        assertTrue(screen.getSupportActionBar().isShowing());
        ListView list = list(box);
        // The adapter holds two entries besides the 20 conversations of the first page.
        assertEquals(20, list.getAdapter().getCount() - 2);
        // The last entry is disabled, so tapping it opens nothing.
        assertFalse(list.getAdapter().isEnabled(list.getCount() - 1));
        View row = list.getAdapter().getView(1, null, list);
        assertEquals("bob", text(row, R.id.conversationauthor));
        // The newest conversation comes first, so row 1 is Note 19.
        assertEquals("Note 19", text(row, R.id.conversationtitle));
        assertTrue(text(row, R.id.conversationtime).contains(":"));
        // Selecting near the end and laying out again triggers loading of the next page.
        list.setSelection(list.getCount() - 2);
        screen.getWindow().getDecorView().layout(0, 0, 1080, 1920);
        idle();
        // 20 new plus alice's 3 earlier conversations gives 23.
        assertEquals(23, list.getAdapter().getCount() - 1);
        // After the last page there are no footer views.
        assertEquals(0, list.getFooterViewsCount());
        shadowOf(screen).clickMenuItem(android.R.id.home);
        assertTrue(screen.isFinishing());
    }

    @Test
    public void noConversationsShowTheEmptyViewAndFailuresTheServersMessage() throws Exception {
        // carol can sign in but has no conversations.
        server.passwords.put("carol", "secret");
        ForumConversationBoxFragment box = open("carol");
        assertEquals(View.VISIBLE, box.getView().findViewById(R.id.empty).getVisibility());
        app.forumManager.signOut(5);
        open(null);
        // With no one signed in, the toast shows the text from the server.
        assertEquals("Please sign in", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void tappingAConversationOpensItsMessages() throws Exception {
        ForumConversationBoxFragment box = open("alice");
        list(box).performItemClick(null, 1, 1);
        // Row 1 is alice's newest conversation, which the tap stores as the selected one.
        assertEquals("Conversation 3", app.forumState.selectedConversation.title);
        Intent intent = shadowOf(screen).getNextStartedActivity();
        ForumMessageActivity messages = Robolectric.buildActivity(ForumMessageActivity.class, intent).setup().get();
        idle();
        assertEquals(1, messages.listView.getCount());
        assertTrue(((String) messages.listView.getItemAtPosition(0)).contains("Hello 3"));
    }

    @Test
    public void newConversationSignsGuestsInAndReloadsAfterSending() throws Exception {
        ForumConversationBoxFragment guest = open(null);
        guest.onOptionsItemSelected(new RoboMenuItem(R.id.menu_new_conversation));
        // A guest is sent to sign in first; that intent is started from the application context.
        assertEquals(ForumSignInActivity.class.getName(), shadowOf(app).getNextStartedActivity().getComponent().getClassName());
        ForumConversationBoxFragment box = open("alice");
        box.onOptionsItemSelected(new RoboMenuItem(R.id.menu_new_conversation));
        // A signed-in user gets the form through startActivityForResult, and its result is handed
        // back to the box later.
        Intent intent = shadowOf(screen).getNextStartedActivityForResult().intent;
        ForumNewConversationActivity form = Robolectric.buildActivity(ForumNewConversationActivity.class, intent).setup().get();
        form.fields[0].setText("bob");
        form.fields[1].setText("Lunch?");
        form.send();
        // The form is not sent while the third field is empty.
        assertEquals(screen.getString(R.string.field_required), ShadowToast.getTextOfLatestToast());
        form.fields[2].setText("At noon");
        form.send();
        idle();
        // Passing the form's result code back to the box triggers the reload.
        shadowOf(screen).receiveResult(intent, shadowOf(form).getResultCode(), null);
        idle();
        ListView list = list(box);
        assertEquals("Lunch?", text(list.getAdapter().getView(1, null, list), R.id.conversationtitle));
        // 3 earlier conversations plus the new one makes 4.
        assertEquals(4, list.getAdapter().getCount() - 1);
    }

    @Test
    public void refreshReloadsFromTheFirstPage() throws Exception {
        ForumConversationBoxFragment box = open("alice");
        // 21 conversations arrive after the box has loaded, one more than a page.
        for (int i = 0; i < 21; i++) {
            app.forumManager.newConversation(5, "bob", "Later " + i, "Body");
        }
        box.onOptionsItemSelected(new RoboMenuItem(R.id.menu_refresh));
        idle();
        ListView list = list(box);
        assertEquals("Later 20", text(list.getAdapter().getView(1, null, list), R.id.conversationtitle));
        // The first reloaded page is full, so the disabled last entry remains for more pages.
        assertFalse(list.getAdapter().isEnabled(list.getCount() - 1));
        list.setSelection(list.getCount() - 2);
        layout(screen, 1920);
        idle();
        // 21 new plus alice's 3 earlier conversations gives 24.
        assertEquals(24, list.getAdapter().getCount() - 1);
    }
}
