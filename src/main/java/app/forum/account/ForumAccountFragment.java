/*
 * Shows the signed-in account page for one forum module as two cards, one of account actions and
 * one of forum links, plus search and refresh entries in the options menu. onCreate stores the
 * application context, onActivityCreated looks up the module's session and starts LoadAccountTask,
 * and that task's onPostExecute builds both cards from the session's sign-in state and capability
 * flags. Row clicks launch forum activities, each given the module id, and sign-out clears the
 * stored session before SignOutTask runs. The fragment's fields hold the state that every inner
 * class and task reads.
 */
package app.forum.account;

import android.app.SearchManager;
import android.app.SearchableInfo;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.appcompat.widget.SearchView;
import androidx.fragment.app.Fragment;

import com.appyet.activity.MainActivity;
import com.appyet.activity.forum.ForumConversationActivity;
import com.appyet.activity.forum.ForumMessageActivity;
import com.appyet.activity.forum.ForumPeopleActivity;
import com.appyet.activity.forum.ForumProfileActivity;
import com.appyet.activity.forum.ForumSearchActivity;
import com.appyet.activity.forum.ForumSettingsActivity;
import com.appyet.activity.forum.ForumSignInActivity;
import com.appyet.activity.forum.ForumSignUpActivity;
import com.appyet.activity.forum.ForumStatisticsActivity;
import com.appyet.context.ApplicationContext;
import com.architecture.blogs.R;
import com.facebook.drawee.view.DraweeView;
import com.facebook.drawee.view.SimpleDraweeView;
import com.facebook.imagepipeline.request.ImageRequestBuilder;
import com.google.android.material.dialog.MaterialAlertDialogBuilder;

import app.core.common.BaseTask;
import app.core.common.IconTinter;
import app.core.data.forum.ForumModule;
import app.core.util.ErrorLogger;
import app.core.util.ThemeUtils;

import it.gmariotti.cardslib.library.internal.Card;
import it.gmariotti.cardslib.library.internal.CardHeader;
import it.gmariotti.cardslib.library.prototypes.CardWithList;
import it.gmariotti.cardslib.library.prototypes.LinearListView;
import it.gmariotti.cardslib.library.view.CardViewNative;

import java.util.ArrayList;
import java.util.List;

public class ForumAccountFragment extends Fragment implements SearchView.OnQueryTextListener, SearchView.OnCloseListener {
    /**
     * Assigned in onCreate, before any view or task code runs; the forum, account and theme
     * managers are all reached through it, and it also starts the launched activities.
     */
    public ApplicationContext context;
    /**
     * Read from the ARG_MODULE_ID argument; Bundle.getLong yields 0 when the key is absent. It is
     * passed on as the ARG_MODULE_ID extra to every activity this fragment starts.
     */
    public long moduleId;
    /**
     * Stays null until onCreateOptionsMenu runs, which is why onQueryTextSubmit checks it before
     * collapsing.
     */
    public MenuItem searchItem = null;
    /**
     * Module looked up by moduleId; its isSignedIn and can* flags decide which rows and menu items
     * appear, and sign-out sets its account to null.
     */
    public ForumModule session;
    public SearchView searchView;
    /**
     * Most recently started load. The refresh item starts a new one only when this is null or
     * finished, but onActivityCreated and onActivityResult start one without that check.
     */
    public LoadAccountTask loadTask;
    /**
     * Both cards start hidden and are shown only once LoadAccountTask.onPostExecute has filled
     * them.
     */
    public CardViewNative accountCard;
    public CardViewNative forumCard;


    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        moduleId = getArguments().getLong("ARG_MODULE_ID");
        session = context.forumManager.getModule(moduleId);

        // Looked up in the host activity's view hierarchy rather than this fragment's own view.
        accountCard = getActivity().findViewById(R.id.card_account);
        accountCard.setVisibility(View.GONE);
        forumCard = getActivity().findViewById(R.id.card_forum);
        forumCard.setVisibility(View.GONE);

        loadTask = new LoadAccountTask();
        loadTask.execute();
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // Only request code 111 triggers a reload; any other code is passed to super and otherwise
        // ignored.
        if (requestCode == 111) {
            loadTask = new LoadAccountTask();
            loadTask.execute();
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Without this call, onCreateOptionsMenu is never called for this fragment.
        setHasOptionsMenu(true);

        // The cast requires the application object to be an ApplicationContext; any other type
        // throws ClassCastException here.
        context = (ApplicationContext) getActivity().getApplicationContext();
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);

        inflater.inflate(R.menu.forum_browse_option_menu, menu);

        try {
            MenuItem refreshItem = menu.findItem(R.id.menu_refresh);
            searchItem = menu.findItem(R.id.menu_search);

            // Search is shown only when guests may search or the user is signed in, and only
            // inside MainActivity. Refresh icons are set and tinted only in this branch.
            if ((session.canGuestSearch() || session.isSignedIn()) && getActivity() instanceof MainActivity) {
                searchItem.setVisible(true);

                searchView = (SearchView) searchItem.getActionView();
                setupSearch();

                // A white contrast colour means the action bar background is dark, so both icons
                // are tinted white; otherwise they are tinted grey600.
                if (ThemeUtils.getContrastColor(context.themeManager.getTheme().ActionBarBgColor) == Color.WHITE) {
                    refreshItem.setIcon(R.drawable.refresh);
                    IconTinter.tint(context, refreshItem, R.color.white);

                    searchItem.setIcon(R.drawable.magnify);
                    IconTinter.tint(context, searchItem, R.color.white);
                } else {
                    refreshItem.setIcon(R.drawable.refresh);
                    IconTinter.tint(context, refreshItem, R.color.grey600);

                    searchItem.setIcon(R.drawable.magnify);
                    IconTinter.tint(context, searchItem, R.color.grey600);
                }
            } else {
                searchItem.setVisible(false);
            }
        } catch (Exception ex) {
            ErrorLogger.log(ex);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Layout variant is chosen by theme. Inflating with a null parent means the root's XML
        // layout params are not applied.
        if (context.themeManager.isDarkTheme()) {
            return inflater.inflate(R.layout.forum_account_dark, null);
        } else {
            return inflater.inflate(R.layout.forum_account_light, null);
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == R.id.menu_refresh) {
            // Keeps repeated refresh taps from stacking loads: a new task starts only when none
            // exists or the last one has finished.
            if (loadTask == null ||
                    loadTask.getStatus() == BaseTask.TaskStatus.FINISHED ) {
                loadTask = new LoadAccountTask();
                loadTask.execute();
            }
        }

        // The refresh item is not reported as consumed here; the result of super is returned even
        // after a reload starts.
        return super.onOptionsItemSelected(item);
    }

    @Override
    public boolean onQueryTextSubmit(String query) {
        // The query and module id go to ForumSearchActivity, which is started through the
        // application context.
        Intent intent = new Intent(context, ForumSearchActivity.class);
        intent.putExtra("ARG_MODULE_ID", moduleId);
        intent.putExtra("ARG_SEARCH_QUERY", query);
        context.startActivity(intent);

        // Collapses the expanded search view so the bar is back to its icon after the search
        // screen opens.
        if (searchItem != null && searchItem.isActionViewExpanded()) {
            searchItem.collapseActionView();
        }

        // Returning true tells SearchView the submit has been handled, so it does not run its own
        // default search action.
        return true;
    }

    @Override
    public boolean onQueryTextChange(String newText) {
        // False leaves text changes to SearchView's default handling.
        return false;
    }

    @Override
    public boolean onClose() {
        // False keeps SearchView's default close behaviour of clearing the query and collapsing.
        return false;
    }

    @Override
    public void onResume() {

        super.onResume();

        // Makes the options items visible again each time the fragment resumes.
        setMenuVisibility(true);
    }

    /**
     * Card of forum-wide links, people and statistics, each gated by a session flag; when neither
     * flag is set the list is empty.
     */
    public class ForumLinksCard extends CardWithList {
        public List<CardWithList.ListObject> items;

        public ForumLinksCard(Context context) {
            super(context);
        }

        @Override
        public int getChildLayoutId() {
            if (context.themeManager.isDarkTheme())
                return R.layout.forum_account_cardwithlist_item_dark;
            else
                return R.layout.forum_account_cardwithlist_item_light;
        }

        @Override
        public CardHeader initCardHeader() {

            // create header
            ForumLinksCard.LinksHeader header = new ForumLinksCard.LinksHeader(getContext());
            // Only the title is set; the header's avatarUrl stays null.
            header.setTitle(getString(R.string.forum));

            return header;
        }

        @Override
        public List<CardWithList.ListObject> initChildren() {
            items = new ArrayList<>();

            // Rows are added in a fixed order, people then statistics; for example, with only
            // statistics allowed the list holds just one row.
            if (session.canShowPeople()) {
                LinkItem item = new LinkItem(this);
                item.label = getString(R.string.people);
                item.action = "PEOPLE";
                item.iconRes = R.drawable.account_outline;
                items.add(item);
            }

            if (session.canShowStatistics()) {
                LinkItem item = new LinkItem(this);
                item.label = getString(R.string.statistics);
                item.action = "STATISTICS";
                item.iconRes = R.drawable.label_variant_outline;
                items.add(item);
            }

            return items;
        }

        @Override
        public View setupChildView(int position, CardWithList.ListObject object, View convertView, ViewGroup parent) {
            // Nothing assigns value for link rows, so setText(null) leaves the value view empty.
            // The icon is tinted with that view's text colour so it follows the row layout's theme
            // colour.
            TextView labelView = convertView.findViewById(R.id.row_label);
            TextView valueView = convertView.findViewById(R.id.row_value);
            ImageView iconView = convertView.findViewById(R.id.icon);
            LinkItem item = (LinkItem) object;
            labelView.setText(item.label);
            valueView.setText(item.value);
            iconView.setImageResource(item.iconRes);
            iconView.setColorFilter(valueView.getCurrentTextColor());
            return convertView;
        }

        /**
         * Left empty because the card's content comes entirely from initCardHeader and
         * initChildren.
         */
        @Override
        public void initCard() {

        }

        /**
         * One row of the links card; label and iconRes drive the row view, and action selects the
         * activity to open on click.
         */
        public class LinkItem extends CardWithList.DefaultListObject {
            public String label;
            public String value;
            public int iconRes;
            public String action;

            public LinkItem(Card card) {
                super(card);

                // The click listener is registered in the constructor, so every item is clickable
                // as soon as it is added.
                setupClick();
            }

            public final void setupClick() {
                this.setOnItemClickListener(new CardWithList.OnItemClickListener() {
                    @Override
                    public void onItemClick(LinearListView listView, View v, int position, CardWithList.ListObject object) {
                        LinkItem item = (LinkItem) object;

                        // Action strings must match the literals assigned in initChildren(); an
                        // unmatched action does nothing.
                        if (item.action.equals("STATISTICS")) {
                            Intent intent = new Intent(context, ForumStatisticsActivity.class);
                            intent.putExtra("ARG_MODULE_ID", moduleId);
                            context.startActivity(intent);
                        } else if (item.action.equals("PEOPLE")) {
                            Intent intent = new Intent(context, ForumPeopleActivity.class);
                            intent.putExtra("ARG_MODULE_ID", moduleId);
                            context.startActivity(intent);
                        }
                    }
                });
            }
        }

        /**
         * Header for the links card; the icon view appears only when avatarUrl has text.
         */
        public class LinksHeader extends CardHeader {
            public String avatarUrl;

            public LinksHeader(Context context) {
                super(context, R.layout.forum_account_cardwithlist_header_main);
            }

            @Override
            public void setupInnerViewElements(ViewGroup parent, View view) {
                // initCardHeader() never assigns avatarUrl for this header, so the icon view is
                // hidden and only the title is shown.
                if (view != null) {
                    // Set ico
                    SimpleDraweeView headerImage = view.findViewById(R.id.card_header_ico);
                    if (headerImage != null) {
                        if (TextUtils.isEmpty(avatarUrl)) {
                            headerImage.setVisibility(View.GONE);
                        } else {
                            try {
                                headerImage.setController(
                                        com.facebook.drawee.backends.pipeline.Fresco.newDraweeControllerBuilder()
                                                .setImageRequest(ImageRequestBuilder.newBuilderWithSource(Uri.parse(avatarUrl)).build())
                                                .setAutoPlayAnimations(false)
                                                .setOldController(headerImage.getController())
                                                .build());
                            } catch (Exception ex) {
                                ErrorLogger.log(ex);
                            }
                        }
                    }

                    // set title
                    TextView title = view.findViewById(R.id.card_header_title);
                    if (title != null) {
                        title.setText(mTitle);

                        if (context.themeManager.isDarkTheme()) {
                            title.setTextColor(context.getResources().getColor(R.color.theme_dark_title));
                        } else {
                            title.setTextColor(context.getResources().getColor(R.color.theme_light_title));
                        }
                    }
                }
            }
        }
    }

    /**
     * Card of account actions whose rows depend on whether the session is signed in and on the
     * module's messaging, conversation and sign-up flags.
     */
    public class AccountActionsCard extends CardWithList {
        public List<CardWithList.ListObject> items;

        public AccountActionsCard(Context context) {
            super(context);
        }

        @Override
        public int getChildLayoutId() {
            if (context.themeManager.isDarkTheme())
                return R.layout.forum_account_cardwithlist_item_dark;
            else
                return R.layout.forum_account_cardwithlist_item_light;
        }

        @Override
        public CardHeader initCardHeader() {

            // create header
            AccountHeader header = new AccountHeader(getContext());
            // Uses the account name and avatar only when signed in with a non-empty name.
            // Otherwise the title is generic and avatarUrl stays null, so AccountHeader falls back
            // to the default avatar.
            if (session.isSignedIn() && !TextUtils.isEmpty(session.account.name)) {
                header.setTitle(session.account.name);
                header.avatarUrl = session.account.avatarUrl;
            } else {
                header.setTitle(getString(R.string.account));
            }

            return header;
        }

        @Override
        public List<CardWithList.ListObject> initChildren() {
            // Example: signed out with sign-up allowed gives Sign in, Sign up; signed in with
            // messaging and conversations allowed gives Messages, Conversations, Profile, Sign
            // out.
            items = new ArrayList<>();

            // create group items
            if (!session.isSignedIn()) {
                //login
                ActionItem signinItem = new ActionItem(this);
                signinItem.label = getString(R.string.sign_in);
                signinItem.action = "SIGNIN";
                signinItem.iconRes = R.drawable.account_outline;
                items.add(signinItem);
            }

            if (!session.isSignedIn() && session.canSignUp()) {
                //signup
                ActionItem signupItem = new ActionItem(this);
                signupItem.label = getString(R.string.sign_up);
                signupItem.action = "SIGNUP";
                signupItem.iconRes = R.drawable.account_outline;
                items.add(signupItem);
            }

            if (session.isSignedIn() && session.canMessage()) {
                //messages
                ActionItem messageItem = new ActionItem(this);
                messageItem.label = getString(R.string.messages);
                messageItem.action = "MESSAGE";
                messageItem.iconRes = R.drawable.message_text_outline;
                items.add(messageItem);
            }

            if (session.isSignedIn() && session.canShowConversations()) {
                //conversations
                ActionItem messageItem = new ActionItem(this);
                messageItem.label = getString(R.string.conversations);
                messageItem.action = "CONVERSATION";
                messageItem.iconRes = R.drawable.message_text_outline;
                items.add(messageItem);
            }

            if (session.isSignedIn()) {
                //profile
                ActionItem profileItem = new ActionItem(this);
                profileItem.label = getString(R.string.profile);
                profileItem.action = "PROFILE";
                profileItem.iconRes = R.drawable.account_outline;
                items.add(profileItem);
            }

            if (session.isSignedIn()) {
                ActionItem signoutItem = new ActionItem(this);
                signoutItem.label = getString(R.string.sign_out);
                signoutItem.action = "SIGNOUT";
                signoutItem.iconRes = R.drawable.logout_variant;
                items.add(signoutItem);
            }

            return items;
        }

        @Override
        public View setupChildView(int position, CardWithList.ListObject object, View convertView, ViewGroup parent) {
            TextView labelView = convertView.findViewById(R.id.row_label);
            TextView valueView = convertView.findViewById(R.id.row_value);
            ImageView iconView = convertView.findViewById(R.id.icon);
            // Rows are bound the same way as the links card; value is never assigned here either,
            // so its view stays empty.
            ActionItem item = (ActionItem) object;
            labelView.setText(item.label);
            valueView.setText(item.value);
            iconView.setImageResource(item.iconRes);
            iconView.setColorFilter(valueView.getCurrentTextColor());
            return convertView;
        }

        @Override
        public void initCard() {

        }

        /**
         * One row of the account card; its action string must match one of the branches in the
         * click listener below.
         */
        public class ActionItem extends CardWithList.DefaultListObject {
            public String label;
            public String value;
            public int iconRes;
            public String action;

            public ActionItem(Card card) {
                super(card);

                setupClick();
            }

            public final void setupClick() {
                this.setOnItemClickListener(new CardWithList.OnItemClickListener() {
                    @Override
                    public void onItemClick(LinearListView listView, View v, int position, CardWithList.ListObject object) {
                        ActionItem item = (ActionItem) object;

                        if (item.action.equals("MESSAGE")) {
                            Intent intent = new Intent(context, ForumMessageActivity.class);
                            intent.putExtra("ARG_MODULE_ID", moduleId);
                            context.startActivity(intent);
                        } else if (item.action.equals("CONVERSATION")) {
                            Intent intent = new Intent(context, ForumConversationActivity.class);
                            intent.putExtra("ARG_MODULE_ID", moduleId);
                            context.startActivity(intent);
                        } else if (item.action.equals("SETTINGS")) {
                            Intent intent = new Intent(context, ForumSettingsActivity.class);
                            intent.putExtra("ARG_MODULE_ID", moduleId);
                            context.startActivity(intent);
                        } else if (item.action.equals("PEOPLE")) {
                            Intent intent = new Intent(context, ForumPeopleActivity.class);
                            intent.putExtra("ARG_MODULE_ID", moduleId);
                            context.startActivity(intent);
                        } else if (item.action.equals("PROFILE")) {
                            // Sign-in state is checked again at click time because it can change
                            // after the card was built; the profile screen receives the account's
                            // name and id.
                            if (session.isSignedIn()) {
                                Intent intent = new Intent(context, ForumProfileActivity.class);
                                intent.putExtra("ARG_MODULE_ID", moduleId);
                                intent.putExtra("ARG_USER_NAME", session.account.name);
                                intent.putExtra("ARG_USER_ID", session.account.id);
                                context.startActivity(intent);
                            }
                        } else if (item.action.equals("SIGNIN")) {
                            // Sign-in and sign-up go through the host activity with request codes
                            // 3 and 7, so their results arrive at that activity's onActivityResult
                            // rather than directly at this fragment's.
                            Intent intent = new Intent(context, ForumSignInActivity.class);
                            intent.putExtra("ARG_MODULE_ID", moduleId);
                            getActivity().startActivityForResult(intent, 3);
                        } else if (item.action.equals("SIGNUP")) {
                            Intent intent = new Intent(context, ForumSignUpActivity.class);
                            intent.putExtra("ARG_MODULE_ID", moduleId);
                            getActivity().startActivityForResult(intent, 7);
                        } else if (item.action.equals("SIGNOUT")) {


                            // Sign-out asks for confirmation first; the negative button has no
                            // listener, so "no" just closes the dialog.
                            new MaterialAlertDialogBuilder(getActivity())
                                    .setIcon(android.R.drawable.ic_dialog_alert)
                                    .setMessage(getString(R.string.sign_out_prompt))
                                    .setPositiveButton(getString(R.string.yes), new DialogInterface.OnClickListener() {
                                        @Override
                                        public void onClick(DialogInterface dialog, int whichButton) {

                                            // The account is cleared in memory and in stored
                                            // session data before the server sign-out starts, so
                                            // the module refresh that follows already sees a
                                            // signed-out session.
                                            session.account = null;
                                            context.accountManager.saveSession(session, null);
                                            context.accountManager.saveSessionData(session, null);

                                            // The server sign-out and cache clear run in the
                                            // background and are not awaited; refreshModule is
                                            // then called on the host, cast to MainActivity.
                                            new SignOutTask().execute();

                                            ((MainActivity) getActivity()).refreshModule(true, false, moduleId);
                                        }
                                    })
                                    .setNegativeButton(getString(R.string.no), null)
                                    .show();
                        }
                    }
                });
            }
        }

        /**
         * Unlike LinksHeader, the icon always stays visible: an empty avatarUrl falls back to a
         * dark or light default avatar that matches the theme.
         */
        public class AccountHeader extends CardHeader {
            public String avatarUrl;

            public AccountHeader(Context context) {
                super(context, R.layout.forum_account_cardwithlist_header_main);
            }

            @Override
            public void setupInnerViewElements(ViewGroup parent, View view) {
                if (view != null) {
                    // Set ico
                    DraweeView headerImage = view.findViewById(R.id.card_header_ico);
                    if (headerImage != null) {
                        // setOldController hands Fresco the previous controller so it can be
                        // reused when the header is rebound. Any exception here is logged, and the
                        // title is still set below.
                        try {
                            if (TextUtils.isEmpty(avatarUrl)) {
                                if (context.themeManager.isDarkTheme()) {
                                    headerImage.setController(
                                            com.facebook.drawee.backends.pipeline.Fresco.newDraweeControllerBuilder()
                                                    .setImageRequest(ImageRequestBuilder.newBuilderWithResourceId(R.drawable.default_avatar_dark).build())
                                                    .setAutoPlayAnimations(false)
                                                    .setOldController(headerImage.getController())
                                                    .build());
                                } else {
                                    headerImage.setController(
                                            com.facebook.drawee.backends.pipeline.Fresco.newDraweeControllerBuilder()
                                                    .setImageRequest(ImageRequestBuilder.newBuilderWithResourceId(R.drawable.default_avatar_light).build())
                                                    .setAutoPlayAnimations(false)
                                                    .setOldController(headerImage.getController())
                                                    .build());
                                }
                            } else {
                                headerImage.setController(
                                        com.facebook.drawee.backends.pipeline.Fresco.newDraweeControllerBuilder()
                                                .setImageRequest(ImageRequestBuilder.newBuilderWithSource(Uri.parse(avatarUrl)).build())
                                                .setAutoPlayAnimations(false)
                                                .setOldController(headerImage.getController())
                                                .build());
                            }
                        } catch (Exception ex) {
                            ErrorLogger.log(ex);
                        }
                    }

                    // set title
                    TextView title = view.findViewById(R.id.card_header_title);
                    if (title != null) {
                        // mTitle holds the value passed to setTitle in initCardHeader.
                        title.setText(mTitle);

                        if (context.themeManager.isDarkTheme()) {
                            title.setTextColor(context.getResources().getColor(R.color.theme_dark_title));
                        } else {
                            title.setTextColor(context.getResources().getColor(R.color.theme_light_title));
                        }
                    }
                }
            }
        }
    }

    /**
     * Background sign-out for the module; succeeded records the result of forumManager.signOut.
     */
    public class SignOutTask extends BaseTask<Void, Void, Void> {
        public boolean succeeded;

        public SignOutTask() {
            super();
        }

        @Override
        public void onPreExecute() {

        }

        @Override
        public Void doInBackground(Void... params) {
            // The forum cache is cleared after the sign-out call whether that call succeeded or
            // not.
            succeeded = context.forumManager.signOut(moduleId);
            context.forumManager.clearCache();
            return null;
        }

        @Override
        public void onProgressUpdate(Void... values) {

        }

        @Override
        public void onPostExecute(Void result) {
            try {
                // Skips any UI work once the fragment is no longer attached.
                if (!isAdded()) {
                    return;
                }

            } catch (Exception ex) {
                ErrorLogger.log(ex);
            }
        }
    }

    /**
     * Loads the module's profile and session, then rebuilds both cards on the UI thread; progress
     * is shown before the work and hidden after the cards are shown.
     */
    public class LoadAccountTask extends BaseTask<Void, Void, Boolean> {

        @Override
        public void onPreExecute() {
            showProgressBar();
        }

        @Override
        public Boolean doInBackground(Void... params) {
            try {
                // The account is loaded only when no profile is cached yet, so later refreshes
                // skip this step.
                if (session.profile == null) {
                    context.forumManager.loadAccount(moduleId);
                }

                // With no account, the stored username and password are used to log in unless the
                // forum manager already reports a login, and the session is then refreshed.
                if (session.account == null) {
                    if (!context.forumManager.isLoggedIn()) {
                        String username = context.accountManager.getUsername(session);
                        String password = context.accountManager.getPassword(session);
                        context.forumManager.login(username, password);
                    }
                    context.forumManager.refreshSession(moduleId);
                }

                // True on success and false when any step throws; onPostExecute does not read this
                // value, so the cards are rebuilt from whatever session state exists either way.
                return true;
            } catch (Exception ex) {
                ErrorLogger.log(ex);
            }

            return false;
        }

        @Override
        public void onProgressUpdate(Void... values) {

        }

        @Override
        public void onPostExecute(Boolean result) {
            // The views below belong to the host activity, and a detached fragment must not touch
            // them.
            if (!isAdded()) {
                return;
            }

            // init() calls initCardHeader and initChildren, so each load creates a new card from
            // the current session state.
            CardWithList card = new ForumAccountFragment.AccountActionsCard(context);
            card.init();
            // The first load attaches the card with setCard. Later loads pass the rebuilt card to
            // replaceCard instead, so a refresh works on the existing view.
            if (accountCard.getCard() == null) {
                // The first load attaches the card with setCard. Later loads call replaceCard, so
                // a refresh updates the existing view.
                accountCard.setCard(card);
            } else {
                accountCard.replaceCard(card);
            }
            accountCard.setVisibility(View.VISIBLE);

            // Create a CardView
            CardWithList linksCard = new ForumAccountFragment.ForumLinksCard(context);
            linksCard.init();
            if (forumCard.getCard() == null) {
                forumCard.setCard(linksCard);
            } else {
                forumCard.replaceCard(linksCard);
            }
            forumCard.setVisibility(View.VISIBLE);

            // Called after both cards are visible, so the fade-out starts once the content is in
            // place.
            hideProgressBar();
        }
    }

    /**
     * Expects searchView to be set already; onCreateOptionsMenu calls this only after taking it
     * from the search item's action view.
     */
    public final void setupSearch() {
        try {
            searchView.setTextAlignment(View.TEXT_ALIGNMENT_VIEW_START);
            searchView.setTextDirection(View.TEXT_DIRECTION_LOCALE);
            searchView.setIconifiedByDefault(true);

            String mSearchHintStr = getString(R.string.search);
            searchView.setQueryHint(mSearchHintStr);

            // Uses the host activity's searchable configuration when the search service is
            // available; when it is missing, searchView keeps no searchable info.
            SearchManager mSearchManager = (SearchManager) context.getSystemService(Context.SEARCH_SERVICE);
            if (mSearchManager != null) {
                SearchableInfo info = mSearchManager.getSearchableInfo(getActivity().getComponentName());
                searchView.setSearchableInfo(info);
            }

            // Routes submit and close events to this fragment's listener methods.
            searchView.setOnQueryTextListener(this);
            searchView.setOnCloseListener(this);
        } catch (Exception ex) {
            ErrorLogger.log(ex);
        }
    }

    /**
     * Hides the bar only when the fade-out ends, so the animation stays visible and the bar does
     * not disappear abruptly.
     */
    public class HideProgressListener implements Animation.AnimationListener {
        public ProgressBar progressBar;

        public HideProgressListener(ProgressBar progressBar) {
            this.progressBar = progressBar;
        }

        @Override
        public void onAnimationStart(Animation animation) {

        }

        @Override
        public void onAnimationEnd(Animation animation) {
            progressBar.setVisibility(View.GONE);
        }

        @Override
        public void onAnimationRepeat(Animation animation) {

        }
    }

    public final void hideProgressBar() {
        try {
            // Does nothing when the fragment has no view. showProgressBar has no such check, so
            // the exception it gets without a view is caught and logged instead.
            if (getView() != null) {
                ProgressBar progressBar = getView().findViewById(R.id.progress);
                Animation anim = AnimationUtils.loadAnimation(getActivity(), R.anim.fade_out_fast);
                anim.setAnimationListener(new HideProgressListener(progressBar));
                progressBar.startAnimation(anim);
            }
        } catch (Exception ex) {
            ErrorLogger.log(ex);
        }
    }

    public final void showProgressBar() {
        try {
            // Shows the bar at once with no animation, unlike hideProgressBar.
            ProgressBar progressBar = getView().findViewById(R.id.progress);
            progressBar.setVisibility(View.VISIBLE);
        } catch (Exception ex) {
            ErrorLogger.log(ex);
        }
    }
}
