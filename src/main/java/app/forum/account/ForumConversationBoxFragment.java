/*
 * Shows one forum module's conversations as a paged list and loads the next page when the user
 * scrolls to the end. A LoadConversationsTask asks appContext.forumManager for page + 1 in the
 * background; on success it increments page and adds the rows to a ConversationAdapter, which
 * binds author, avatar, time and title into each card. The fields page, hasMore, loading, adapter
 * and loadTask are shared by the scroll listener, the refresh and new-conversation menu items,
 * onActivityResult and the task callbacks. Setting page back to -1 and starting a new task reloads
 * from the first page. Tapping a row stores the conversation in appContext.forumState and passes
 * its id to the host activity, which must implement OnConversationSelectedListener.
 */
package app.forum.account;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.res.TypedArray;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.fragment.app.Fragment;

import app.core.common.BaseTask;
import app.core.common.IconTinter;
import app.core.data.forum.Conversation;
import app.core.data.forum.ConversationPage;
import app.core.data.forum.ForumModule;
import app.core.net.ServiceClient.ServiceResult;
import app.core.util.DateUtils;
import app.core.util.DimensionUtils;
import app.core.util.ErrorLogger;
import app.core.util.ThemeUtils;

import com.appyet.activity.forum.ForumNewConversationActivity;
import com.appyet.activity.forum.ForumSignInActivity;
import com.appyet.context.ApplicationContext;
import com.architecture.blogs.R;
import com.facebook.drawee.view.SimpleDraweeView;

import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.TimeZone;

public class ForumConversationBoxFragment extends Fragment {

    private ApplicationContext appContext;
    private long moduleId;
    private ListView listView;
    private TextView emptyView;
    private ConversationAdapter adapter;
    private View footerView;
    private ForumModule dataSource;
    /**
     * The attached activity, cast in onAttach; it gets the module id and the conversation id of
     * each tapped row.
     */
    private OnConversationSelectedListener listener;
    /**
     * The latest load; the scroll listener starts a new one only once this one is FINISHED, and
     * the refresh item only when it is null or FINISHED.
     */
    private LoadConversationsTask loadTask;

    /**
     * Index of the last page loaded, -1 when none; each load asks for page + 1, so -1 means the
     * next request is for page 0.
     */
    private int page = -1;
    /**
     * A reply shorter than this ends paging; e.g. 20 asked for and 20 returned keeps hasMore true,
     * while 12 returned sets it false.
     */
    private int pageSize = 20;
    /**
     * True while more pages may exist; it decides whether the loading footer is in the list and
     * whether reaching the bottom loads again.
     */
    private boolean hasMore = true;
    /**
     * The scroll listener loads only while this is false; a successful load sets it to false.
     */
    private boolean loading = false;

    /**
     * Resolves the theme's actionBarSize attribute to pixels and returns -1 when it is not set;
     * the TypedArray is recycled before returning, as the platform requires.
     */
    public int getActionBarHeight() {
        final TypedValue tv = new TypedValue();
        final int[] attribute = new int[]{R.attr.actionBarSize};
        final TypedArray array = getActivity().obtainStyledAttributes(tv.data, attribute);
        final int actionBarHeight = array.getDimensionPixelSize(0, -1);
        array.recycle();
        return actionBarHeight;
    }

    /**
     * Fades the progress bar out and lets HideProgressListener set it GONE at the end; it does
     * nothing when the fragment has no view.
     */
    private void fadeOutProgress() {
        try {
            if (getView() != null) {
                ProgressBar progressBar = getView().findViewById(R.id.progress);
                Animation fadeOutAnimation = AnimationUtils.loadAnimation(getActivity(), R.anim.fade_out_fast);
                fadeOutAnimation.setAnimationListener(new HideProgressListener(progressBar));
                progressBar.startAnimation(fadeOutAnimation);
            }
        } catch (Exception ex) {
            ErrorLogger.log(ex);
        }
    }

    /**
     * ListView counts the header spacer as position 0, so the adapter index is position - 1; e.g.
     * a tap on the first card gives position 1 and adapter item 0. The conversation is stored in
     * forumState before the listener is told.
     */
    private void selectItemAt(int position) {
        Conversation item = adapter.getItem(position - 1);
        appContext.forumState.selectedConversation = item;

        listener.onConversationSelected(moduleId, item.id);
    }

    /**
     * Any failure, such as a missing view, is logged rather than thrown.
     */
    private void showProgress() {
        try {
            ProgressBar progressBar = getView().findViewById(R.id.progress);
            progressBar.setVisibility(View.VISIBLE);
        } catch (Exception ex) {
            ErrorLogger.log(ex);
        }
    }

    /**
     * Builds the list UI on the view from onCreateView, then either reuses the results of a load
     * this instance already ran or starts the first one. appContext is already set, since onCreate
     * runs earlier.
     */
    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        View rootView = getView();

        try {
            androidx.appcompat.app.ActionBar actionBar = ((androidx.appcompat.app.AppCompatActivity) getActivity()).getSupportActionBar();
            actionBar.setDisplayHomeAsUpEnabled(true);
            actionBar.setHomeButtonEnabled(true);

            // dataSource is the forum for this module id and is used later to check sign-in before
            // a new conversation.
            moduleId = getArguments().getLong("ARG_MODULE_ID");
            dataSource = appContext.forumManager.getForum(moduleId);

            // Text shown when no items are found
            emptyView = rootView.findViewById(R.id.empty);
            emptyView.setVisibility(View.GONE);

            if (appContext.configManager.isDarkTheme()) {
                emptyView.setTextColor(getResources().getColor(R.color.main_text_dark));
            } else {
                emptyView.setTextColor(getResources().getColor(R.color.main_text_light));
            }

            listView = rootView.findViewById(R.id.list);
            // The list stays hidden until a load reports at least one row.
            listView.setVisibility(View.GONE);

            // Add a header spacer so the first item is not hidden below the action bar
            View listHeaderView = new View(getActivity());
            // Height in pixels is the action bar height plus 2 dp converted to pixels; e.g. a 168
            // px bar at 3x density gives 168 + 6 = 174 px.
            listHeaderView.setLayoutParams(new AbsListView.LayoutParams(AbsListView.LayoutParams.MATCH_PARENT, this.getActionBarHeight() + DimensionUtils.dpToPx(appContext, 2.0f)));
            listHeaderView.setMinimumHeight(this.getActionBarHeight());
            // Disable clicking the header
            listHeaderView.setClickable(true);
            listView.addHeaderView(listHeaderView);

            listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                @Override
                public void onItemClick(AdapterView<?> parent, View view,
                                        int position, long id) {
                    // Notify the parent activity of selected item
                    selectItemAt(position);
                }
            });

            listView.setOnScrollListener(new AbsListView.OnScrollListener() {
                @Override
                public void onScrollStateChanged(AbsListView view, int scrollState) {
                }

                @Override
                public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {

                    if (hasMore) {
                        // totalItemCount includes the header and, while hasMore, the footer; e.g.
                        // 20 cards give 22 items, so the bottom is reached when firstVisibleItem
                        // 15 plus 7 visible items equals 22.
                        if (visibleItemCount > 0 && totalItemCount > 0 && (firstVisibleItem + visibleItemCount == totalItemCount)) {
                            // Ok, we reached the bottom
                            if (!loading && loadTask != null && loadTask.getStatus() == BaseTask.TaskStatus.FINISHED) {
                                loadTask = new LoadConversationsTask();
                                loadTask.execute();
                            }
                        }
                    }
                }
            });

            // The footer is added only while more pages may exist; onPostExecute removes it once a
            // short page arrives.
            if (hasMore) {
                footerView = LayoutInflater.from(getActivity()).inflate(R.layout.footer_loading, listView, false);
                listView.addFooterView(footerView, null, false);
            }

            // When this instance already ran a load and only its view is rebuilt, the existing
            // adapter is set on the new list instead of reloading; a task still running sets it
            // itself in onPostExecute, because listView now points at the new list.
            if (loadTask != null) {
                if (loadTask.getStatus() == BaseTask.TaskStatus.FINISHED) {
                    // A null or empty adapter shows the empty text instead of the list.
                    if (adapter != null) {
                        if (adapter.getCount() > 0) {
                            listView.setAdapter(adapter);
                            listView.setVisibility(View.VISIBLE);
                            emptyView.setVisibility(View.GONE);
                        } else {
                            listView.setAdapter(adapter);
                            listView.setVisibility(View.GONE);
                            emptyView.setVisibility(View.VISIBLE);
                        }
                    } else {
                        listView.setAdapter(adapter);
                        listView.setVisibility(View.GONE);
                        emptyView.setVisibility(View.VISIBLE);
                    }
                }

            } else {
                // First time only: load page 0.
                loadTask = new LoadConversationsTask();
                loadTask.execute();
            }

        } catch (Exception ex) {
            ErrorLogger.log(ex);
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // 8 is the request code used when ForumNewConversationActivity is started; with result
        // code 1 the rows are cleared, both views hidden, and the list reloaded from page 0.
        if (requestCode == 8 && resultCode == 1) {
            if (adapter != null) {
                adapter.clear();
                adapter.notifyDataSetChanged();
                listView.setVisibility(View.GONE);
                emptyView.setVisibility(View.GONE);
            }

            this.page = -1;
            loadTask = new LoadConversationsTask();
            loadTask.execute();
        }
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);

        try {
            // Attaching fails with a ClassCastException naming the activity if it does not
            // implement OnConversationSelectedListener.
            listener = (OnConversationSelectedListener) activity;
        } catch (ClassCastException e) {
            throw new ClassCastException(activity.toString()
                    + " must implement OnHeadlineSelectedListener");
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Needed so onCreateOptionsMenu, onPrepareOptionsMenu and onOptionsItemSelected are called
        // for this fragment.
        setHasOptionsMenu(true);
        appContext = (ApplicationContext) getActivity().getApplicationContext();
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);

        inflater.inflate(R.menu.forum_conversationbox_option_menu, menu);

        try {
            MenuItem refreshMenu = menu.findItem(R.id.menu_refresh);
            MenuItem newMenu = menu.findItem(R.id.menu_new_conversation);

            // Both icons are tinted white when the configured action bar background parses to
            // white, and grey600 for any other color.
            if (ThemeUtils.parseColor(appContext.configManager.getThemeConfig().ActionBarBgColor) == Color.WHITE) {
                refreshMenu.setIcon(R.drawable.refresh);
                IconTinter.tint(appContext, refreshMenu, R.color.white);

                newMenu.setIcon(R.drawable.pencil_outline);
                IconTinter.tint(appContext, newMenu, R.color.white);
            } else {
                refreshMenu.setIcon(R.drawable.refresh);
                IconTinter.tint(appContext, refreshMenu, R.color.grey600);

                newMenu.setIcon(R.drawable.pencil_outline);
                IconTinter.tint(appContext, newMenu, R.color.grey600);
            }

        } catch (Exception ex) {
            ErrorLogger.log(ex);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {

        View rootView = inflater.inflate(R.layout.forum_conversation_box, null);
        return rootView;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Handle presses on the action bar items
        int itemId = item.getItemId();
        if (itemId == R.id.menu_new_conversation) {

            // Without sign-in the sign-in screen opens instead, with no result expected, so the
            // list is not reloaded afterwards.
            if (!dataSource.isSignedIn()) {
                Intent forumSignInIntent = new Intent(appContext, ForumSignInActivity.class);
                forumSignInIntent.putExtra("ARG_MODULE_ID", moduleId);
                appContext.startActivity(forumSignInIntent);
            } else {
                Intent newConIntent = new Intent(appContext, ForumNewConversationActivity.class);
                newConIntent.putExtra("ARG_MODULE_ID", moduleId);
                // Started through the activity with request code 8, the code onActivityResult
                // checks.
                getActivity().startActivityForResult(newConIntent, 8);
            }
        } else if (itemId == R.id.menu_refresh) {

            // Clearing the adapter hides both the list and the empty text until the new result
            // decides which to show; page -1 makes the load ask for page 0.
            if (loadTask == null || loadTask.getStatus() == BaseTask.TaskStatus.FINISHED) {
                // Only refresh if the loadtask is empty or complete
                if (adapter != null) {
                    adapter.clear();
                    adapter.notifyDataSetChanged();
                    listView.setVisibility(View.GONE);
                    emptyView.setVisibility(View.GONE);
                }

                this.page = -1;
                loadTask = new LoadConversationsTask();
                loadTask.execute();
            }
        }

        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onPrepareOptionsMenu(Menu menu) {
        MenuItem refreshMenu = menu.findItem(R.id.menu_refresh);
        refreshMenu.setEnabled(true);

        super.onPrepareOptionsMenu(menu);
    }

    @Override
    public void onResume() {
        super.onResume();

        // Makes this fragment's menu items show again after resuming.
        setMenuVisibility(true);
    }

    @Override
    public void onStart() {
        super.onStart();
    }

    @Override
    public void onStop() {
        super.onStop();
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
    }

    /**
     * Implemented by the host activity; conversationId is the tapped Conversation's id field.
     */
    public interface OnConversationSelectedListener {
        public void onConversationSelected(Long moduleId, String conversationId);
    }

    /**
     * Sets the progress bar GONE when its fade-out ends, so it stays hidden after the animation
     * finishes.
     */
    private class HideProgressListener implements Animation.AnimationListener {

        ProgressBar progressBar;

        public HideProgressListener(ProgressBar progressBar) {
            this.progressBar = progressBar;
        }

        @Override
        public void onAnimationEnd(Animation animation) {
            progressBar.setVisibility(View.GONE);
        }

        @Override
        public void onAnimationRepeat(Animation animation) {
        }

        @Override
        public void onAnimationStart(Animation animation) {
        }
    }

    /**
     * Loads one page off the main thread and updates the list on completion; it reads moduleId,
     * page and pageSize when it runs, so a reset of page must happen before execute.
     */
    private class LoadConversationsTask extends BaseTask<Void, Void, ServiceResult<ConversationPage>> {

        @Override
        public void onPreExecute() {
            // Hide the empty text while loading
            emptyView.setVisibility(View.GONE);
            showProgress();
            // A load from page 0 pages on again, with the footer back.
            if (page == -1 && !hasMore) {
                hasMore = true;
                listView.addFooterView(footerView, null, false);
            }
        }

        @Override
        public ServiceResult<ConversationPage> doInBackground(Void... params) {
            ServiceResult<ConversationPage> objResult = null;

            try {
                // Asks for the page after the last one loaded; from page -1 that is page 0. Any
                // exception becomes a null result, which onPostExecute treats as a failure.
                objResult = appContext.forumManager.getConversations(moduleId, page + 1, pageSize);
            } catch (Exception ex) {
                ErrorLogger.log(ex);
                objResult = null;
            }

            return objResult;
        }

        @Override
        public void onPostExecute(final ServiceResult<ConversationPage> result) {

            // Skips all UI work if the fragment is no longer attached when the load returns, since
            // getString and getActivity need a host.
            if (!isAdded()) {
                return;
            }

            if (result != null && result.success && result.data != null && result.data.conversations != null && result.data.conversations.size() >= 0) {
                // page advances only on success; e.g. from -1 the first good reply sets it to 0
                // and the next load asks for 1.
                page++;
                // The first successful load builds the adapter over the returned list with the
                // dark or light card layout; later loads append to it with addAll.
                if (adapter == null) {
                    if (appContext.configManager.isDarkTheme()) {
                        adapter = new ConversationAdapter(appContext, R.layout.forum_conversation_box, result.data.conversations, R.layout.forum_conversation_box_card_dark);
                    } else {
                        adapter = new ConversationAdapter(appContext, R.layout.forum_conversation_box, result.data.conversations, R.layout.forum_conversation_box_card_light);
                    }

                    listView.setAdapter(adapter);
                } else {
                    adapter.addAll(result.data.conversations);
                    // The list may be a rebuilt view with no adapter while the adapter survived
                    // from earlier loads, so it is set here.
                    if (listView.getAdapter() == null) {
                        listView.setAdapter(adapter);
                    }
                }

                // e.g. 20 asked for and 9 returned means this was the last page.
                if (result.data.conversations.size() < pageSize) {
                    hasMore = false;
                }

                if (!hasMore) {
                    listView.removeFooterView(footerView);
                }

                // The visibility of the list and of the empty text follows the total number of
                // rows, not only this page.
                if (adapter == null || adapter.getCount() == 0) {
                    // Set text if no items found
                    listView.setVisibility(View.GONE);
                    emptyView.setVisibility(View.VISIBLE);
                } else {
                    listView.setVisibility(View.VISIBLE);
                    emptyView.setVisibility(View.GONE);
                }

                // After the first page the list is scrolled to the first card below the header
                // spacer.
                if (page == 0) {
                    listView.setSelectionAfterHeaderView();
                }

                loading = false;

                fadeOutProgress();
            } else {
                // On failure, page is left unchanged, so the next attempt asks for the same page
                // again. Conversations already shown stay.
                if (adapter == null || adapter.getCount() == 0) {
                    // Rows already shown stay visible; the empty text appears only when there are
                    // none.
                    listView.setVisibility(View.GONE);
                    emptyView.setVisibility(View.VISIBLE);
                }
                // The server's message is shown when it is non-empty, otherwise the standard error
                // text.
                String message = getString(R.string.standard_error_message);
                if (result != null && result.message != null && result.message.length() > 0) {
                    message = result.message;
                }

                Toast toast = Toast.makeText(getActivity(), message, Toast.LENGTH_LONG);
                toast.show();
            }

            // Also runs on failure, where it is the only place the progress bar is hidden.
            fadeOutProgress();

        }

        @Override
        public void onProgressUpdate(Void... values) {
        }
    }

    /**
     * Builds one card per conversation with the layout chosen for the theme; the layout id passed
     * to the ArrayAdapter superclass is not used for rows, since getView inflates layoutResId.
     */
    private class ConversationAdapter extends ArrayAdapter<Conversation> {

        private ApplicationContext appContext;
        private LayoutInflater inflater;
        private int layoutResId;
        private List<Conversation> conversations;

        public ConversationAdapter(Context context, int textViewResourceId, List<Conversation> conversations, int layoutResId) {
            super(context, textViewResourceId, conversations);
            appContext = (ApplicationContext) context.getApplicationContext();
            // The same list object handed to the superclass, and the list getView reads rows from.
            this.conversations = conversations;
            this.layoutResId = layoutResId;
            inflater = (LayoutInflater) appContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {

            try {
                ConversationViewHolder viewHolder;
                // A new row is inflated and its child views are cached in a ConversationViewHolder
                // stored as the view's tag; a recycled row reuses those lookups.
                if (convertView == null) {
                    convertView = inflater.inflate(layoutResId, null, false);
                    viewHolder = new ConversationViewHolder();
                    viewHolder.authorView = convertView.findViewById(R.id.conversationauthor);
                    viewHolder.timeView = convertView.findViewById(R.id.conversationtime);
                    viewHolder.titleView = convertView.findViewById(R.id.conversationtitle);
                    viewHolder.contentView = convertView.findViewById(R.id.shortcontent);
                    viewHolder.avatarView = convertView.findViewById(R.id.usericon);
                    convertView.setTag(viewHolder);
                } else {
                    viewHolder = (ConversationViewHolder) convertView.getTag();
                }

                Conversation conversation = conversations.get(position);

                String avatarUrl = null;
                String userName = null;
                // Author details come from the participants map keyed by the author name; icon_url
                // gives the avatar, and username arrives as bytes, decoded with the platform
                // default charset.
                if (conversation.participants != null) {
                    if (conversation.participants.containsKey(conversation.author)) {
                        HashMap userInfo = (HashMap) conversation.participants.get(conversation.author);
                        if (userInfo.containsKey("icon_url")) {
                            avatarUrl = (String) userInfo.get("icon_url");
                        }
                        if (userInfo.containsKey("username")) {
                            userName = new String((byte[]) userInfo.get("username"));
                        }
                    }

                    // A non-empty avatar URL is loaded through Fresco, passing the view's old
                    // controller so it can be reused; otherwise the theme's default avatar is
                    // shown.
                    if (avatarUrl != null && avatarUrl.length() > 0) {
                        Uri avatarUri = Uri.parse(avatarUrl);
                        com.facebook.drawee.interfaces.DraweeController controller = com.facebook.drawee.backends.pipeline.Fresco.newDraweeControllerBuilder()
                                .setUri(avatarUri)
                                .setAutoPlayAnimations(true)
                                .setOldController(viewHolder.avatarView.getController())
                                .build();
                        viewHolder.avatarView.setController(controller);
                    } else {
                        if (appContext.configManager.isDarkTheme()) {
                            viewHolder.avatarView.setImageResource(R.drawable.default_avatar_dark);
                        } else {
                            viewHolder.avatarView.setImageResource(R.drawable.default_avatar_light);
                        }
                    }
                }

                // Falls back to the raw author when no username was found in participants.
                if (userName == null) {
                    userName = conversation.author;
                }

                viewHolder.authorView.setText(userName);

                Date date = conversation.date;
                if (date != null) {
                    viewHolder.timeView.setVisibility(View.VISIBLE);
                    // Conversations from today show only the time, older ones the date, both in
                    // the device's default time zone.
                    if (DateUtils.isSameDay(date, new Date())) {
                        viewHolder.timeView.setText(DateUtils.formatTime(appContext, date, TimeZone.getDefault()));
                    } else {
                        viewHolder.timeView.setText(DateUtils.formatDate(appContext, date, TimeZone.getDefault()));
                    }
                } else {
                    // With no date the time view is kept visible but emptied, so a recycled row
                    // does not keep an earlier row's time.
                    viewHolder.timeView.setVisibility(View.VISIBLE);
                    viewHolder.timeView.setText("");
                }

                if (appContext.configManager.isDarkTheme()) {
                    viewHolder.titleView.setTextColor(appContext.getResources().getColor(R.color.theme_dark_title));
                    viewHolder.timeView.setTextColor(appContext.getResources().getColor(R.color.theme_dark_footer));
                    viewHolder.authorView.setTextColor(appContext.getResources().getColor(R.color.theme_dark_footer));
                    viewHolder.contentView.setTextColor(appContext.getResources().getColor(R.color.theme_dark_footer));
                } else {
                    viewHolder.titleView.setTextColor(appContext.getResources().getColor(R.color.theme_light_title));
                    viewHolder.timeView.setTextColor(appContext.getResources().getColor(R.color.theme_light_footer));
                    viewHolder.authorView.setTextColor(appContext.getResources().getColor(R.color.theme_light_footer));
                    viewHolder.contentView.setTextColor(appContext.getResources().getColor(R.color.theme_light_footer));
                }

                // The title is shown only when it is non-null and non-empty; otherwise its view is
                // GONE.
                if (conversation.title != null && conversation.title.length() > 0) {
                    viewHolder.titleView.setVisibility(View.VISIBLE);
                    viewHolder.titleView.setText(conversation.title);
                } else {
                    viewHolder.titleView.setVisibility(View.GONE);
                }

            } catch (Exception ex) {
                ErrorLogger.log(ex);
            }

            return convertView;

        }
    }

    /**
     * Holds one row's child views, looked up once when the row is inflated.
     */
    private class ConversationViewHolder {
        TextView authorView;
        TextView timeView;
        TextView titleView;
        TextView contentView;
        SimpleDraweeView avatarView;
    }
}
