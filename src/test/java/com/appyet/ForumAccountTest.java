/*
 * Drives the forum module's Account tab inside MainActivity under Robolectric and checks which
 * rows its two cards list for guests and members, and which screen each row starts. Each test
 * calls startAccount, which starts MainActivity, opens module 5 and selects tab index 5 to reach
 * the ForumAccountFragment. card and tap read and click rows through each card's second child
 * view. launch builds the activity the fragment asked for, so its result can be passed back to
 * MainActivity. The activity field is set only by startAccount, so account, shownAccount and
 * signIn must run after it.
 */
package com.appyet;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.view.Menu;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import com.appyet.activity.MainActivity;
import com.appyet.activity.forum.ForumLinesActivity;
import com.appyet.activity.forum.ForumMessageActivity;
import com.appyet.activity.forum.ForumPeopleActivity;
import com.appyet.activity.forum.ForumProfileActivity;
import com.appyet.activity.forum.ForumSearchActivity;
import com.appyet.activity.forum.ForumSettingsActivity;
import com.appyet.activity.forum.ForumSignInActivity;
import com.appyet.activity.forum.ForumSignUpActivity;
import com.appyet.activity.forum.ForumStatisticsActivity;
import com.architecture.blogs.R;
import com.google.android.material.tabs.TabLayout;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.List;

import app.forum.account.ForumAccountFragment;
import app.forum.account.ForumTopicFragment;
import it.gmariotti.cardslib.library.view.CardViewNative;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class ForumAccountTest extends AppTestBase {

    private MainActivity activity;

    /**
     * Selecting the tab only requests the switch; the fragment is read through shownAccount, which
     * idles first, so the caller gets the fragment the selection put in place.
     */
    private ForumAccountFragment account() {
        ((TabLayout) activity.findViewById(R.id.home_tab_pager_tab)).getTabAt(5).select();
        return shownAccount();
    }

    /**
     * The Account tab, which must be the one showing.
     */
    private ForumAccountFragment shownAccount() {
        // Idling before the lookup lets queued work run, so the lookup sees the fragment that the
        // last tab switch or account change installed rather than the previous one.
        idle();
        // The account fragment is nested: the activity's main content frame holds a host, and the
        // host's child manager holds the account fragment in forum_browse_root_frame. A
        // ClassCastException here means another tab is showing.
        return (ForumAccountFragment) activity.getSupportFragmentManager().findFragmentById(R.id.main_content_frame)
                .getChildFragmentManager().findFragmentById(R.id.forum_browse_root_frame);
    }

    private ForumAccountFragment startAccount() {
        // activity must be assigned before account() dereferences it.
        activity = startMain();
        open(activity, "Forum", 5L);
        return account();
    }

    /**
     * The header and row labels a card shows.
     */
    private static List<String> card(CardViewNative card) {
        // The header title comes first, so for a guest the list starts with "Account" and for a
        // member it starts with the member's name, which is what the tests compare.
        List<String> texts = new ArrayList<>();
        texts.add(((TextView) card.findViewById(R.id.card_header_title)).getText().toString());
        // Rows sit in the card's second child view; tap makes the same layout assumption, so
        // changing the card layout breaks both helpers.
        ViewGroup rows = (ViewGroup) card.getChildAt(1);
        for (int i = 0; i < rows.getChildCount(); i++) {
            texts.add(((TextView) rows.getChildAt(i).findViewById(R.id.row_label)).getText().toString());
        }
        return texts;
    }

    /**
     * Clicks the first row whose label matches exactly; if no row matches, the test fails with an
     * AssertionError naming the label instead of carrying on silently.
     */
    private static void tap(CardViewNative card, String label) {
        ViewGroup rows = (ViewGroup) card.getChildAt(1);
        for (int i = 0; i < rows.getChildCount(); i++) {
            if (label.equals(((TextView) rows.getChildAt(i).findViewById(R.id.row_label)).getText().toString())) {
                rows.getChildAt(i).performClick();
                return;
            }
        }
        throw new AssertionError(label);
    }

    private <T extends Activity> T launch(Class<T> type, Intent intent) {
        // Checking the target class first makes a row that starts the wrong screen fail here,
        // rather than building the expected activity from a mismatched intent; setup() then drives
        // the activity through its start-up lifecycle.
        assertEquals(type.getName(), intent.getComponent().getClassName());
        T screen = Robolectric.buildActivity(type, intent).setup().get();
        idle();
        return screen;
    }

    /**
     * The cast assumes the adapter holds one plain String per displayed line.
     */
    private static List<String> lines(ForumLinesActivity screen) {
        List<String> lines = new ArrayList<>();
        ListView list = screen.listView;
        for (int i = 0; i < list.getCount(); i++) {
            lines.add((String) list.getItemAtPosition(i));
        }
        return lines;
    }

    private void signIn(ForumAccountFragment account) {
        tap(account.accountCard, "Sign in");
        // getNextStartedActivityForResult consumes the recorded request, so it is read once per
        // tap.
        Intent intent = shadowOf(activity).getNextStartedActivityForResult().intent;
        ForumSignInActivity form = launch(ForumSignInActivity.class, intent);
        form.fields[0].setText("alice");
        form.fields[1].setText("secret");
        form.send();
        idle();
        // Passing back the intent that started the form lets the shadow match the request it
        // recorded, so the fragment receives the form's result code and redraws; the idle below
        // lets that redraw finish.
        shadowOf(activity).receiveResult(intent, shadowOf(form).getResultCode(), null);
        idle();
    }

    @Test
    public void guestCardsOfferSignInAndTheBoardsLinks() {
        ForumAccountFragment account = startAccount();
        assertEquals(List.of("Account", "Sign in", "Sign up"), card(account.accountCard));
        assertEquals(List.of("Forum", "People", "Statistics"), card(account.forumCard));
    }

    @Test
    public void signInRefusesEmptyAndWrongThenShowsTheMembersRows() {
        ForumAccountFragment account = startAccount();
        tap(account.accountCard, "Sign in");
        {
            Intent intent = shadowOf(activity).getNextStartedActivityForResult().intent;
            ForumSignInActivity form = launch(ForumSignInActivity.class, intent);
            // With the password still blank, send only shows the field_required toast; once a
            // wrong password is set, the server's refusal message is toasted after idle.
            form.fields[0].setText("alice");
            form.send();
            assertEquals(activity.getString(R.string.field_required), ShadowToast.getTextOfLatestToast());
            form.fields[1].setText("wrong");
            form.send();
            idle();
            assertEquals("Wrong user name or password", ShadowToast.getTextOfLatestToast());
        }
        signIn(account);
        assertEquals("alice", app.accountManager.getUsername(app.forumManager.getForum(5)));
        // After sign-in, the header becomes the member name and the two guest rows give way to
        // five member rows.
        assertEquals(List.of("alice", "Messages", "Conversations", "Profile", "Sign out"), card(shownAccount().accountCard));
    }

    @Test
    public void signUpRegistersAndSignsIn() {
        ForumAccountFragment account = startAccount();
        tap(account.accountCard, "Sign up");
        // Success is checked three ways: RESULT_OK on the form, the new password on the server,
        // and the new name on the module's account, so signing up also signs in.
        ForumSignUpActivity form = launch(ForumSignUpActivity.class, shadowOf(activity).getNextStartedActivityForResult().intent);
        form.fields[0].setText("carol");
        form.fields[1].setText("pass");
        form.fields[2].setText("carol@example.org");
        form.send();
        idle();
        assertEquals(Activity.RESULT_OK, shadowOf(form).getResultCode());
        assertEquals("pass", server.passwords.get("carol"));
        assertEquals("carol", app.forumManager.getForum(5).account.name);
    }

    @Test
    public void eachRowOpensItsScreen() {
        ForumAccountFragment account = startAccount();
        tap(account.forumCard, "Statistics");
        // Statistics opens for a guest and is started from the application context, hence
        // shadowOf(app) rather than the activity.
        assertTrue(lines(launch(ForumStatisticsActivity.class, shadowOf(app).getNextStartedActivity())).get(0).contains("total_members: 2"));
        signIn(account);
        // The fragment is fetched again after signIn so that the test clicks rows of the fragment
        // showing now, not of one the sign-in may have replaced.
        account = account();
        tap(account.forumCard, "People");
        assertEquals(List.of("user_name: alice"), lines(launch(ForumPeopleActivity.class, shadowOf(app).getNextStartedActivity())));
        tap(account.accountCard, "Messages");
        assertEquals(3, lines(launch(ForumMessageActivity.class, shadowOf(app).getNextStartedActivity())).size());
        tap(account.accountCard, "Profile");
        ForumProfileActivity profile = launch(ForumProfileActivity.class, shadowOf(app).getNextStartedActivity());
        assertTrue(lines(profile).get(0).contains("post_count: 3"));
        assertFalse(lines(profile).get(0).contains("result_text"));
        // The profile screen also hosts a ForumTopicFragment in forum_browse_root_frame; it lists
        // the member's three started topics.
        ForumTopicFragment started = (ForumTopicFragment) profile.getSupportFragmentManager().findFragmentById(R.id.forum_browse_root_frame);
        assertEquals(3, started.adapter.getCount());
        // Settings is built directly with ARG_MODULE_ID 5; it lists the module name and then the
        // endpoint URL derived from server.baseUrl.
        ForumSettingsActivity settings = launch(ForumSettingsActivity.class, new Intent(app, ForumSettingsActivity.class).putExtra("ARG_MODULE_ID", 5L));
        assertEquals(List.of("Forum", server.baseUrl + "/forum/mobiquo.php"), lines(settings));
    }

    @Test
    public void signOutClearsTheAccountAndShowsTheGuestRows() {
        ForumAccountFragment account = startAccount();
        signIn(account);
        account = account();
        tap(account.accountCard, "Sign out");
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        assertNull(app.accountManager.getUsername(app.forumManager.getForum(5)));
        assertNull(app.forumManager.getForum(5).account);
        assertEquals(List.of("Account", "Sign in", "Sign up"), card(shownAccount().accountCard));
    }

    @Test
    public void refreshReloadsAndSearchOpensTheSearchScreen() throws Exception {
        ForumAccountFragment account = startAccount();
        // Signing in through forumManager bypasses the card, so the card still shows the guest
        // view until menu_refresh reloads it with the member's name in the header.
        app.forumManager.login("bob", "secret");
        account.onOptionsItemSelected(new RoboMenuItem(R.id.menu_refresh));
        idle();
        assertEquals("bob", card(account.accountCard).get(0));
        Menu menu = shadowOf(activity).getOptionsMenu();
        assertTrue(menu.findItem(R.id.menu_search).isVisible());
        // Submitting a query starts ForumSearchActivity from the application context, with the
        // text passed in ARG_SEARCH_QUERY.
        account.onQueryTextSubmit("rules");
        Intent search = shadowOf(app).getNextStartedActivity();
        assertEquals(ForumSearchActivity.class.getName(), search.getComponent().getClassName());
        assertEquals("rules", search.getStringExtra("ARG_SEARCH_QUERY"));
    }
}
