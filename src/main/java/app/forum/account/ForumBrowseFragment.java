/*
 * Builds a ListView, loads the child forums of the given forum in a background task and shows
 * their names. The loaded forums are kept in forums so that a tapped position maps back to its
 * Forum. A tap opens either another browser one level down or a topic list in Browse mode. The
 * choice depends on whether the forum is a category or is the parent of any forum in the module.
 * The new screen goes through the parent fragment's child manager onto its back stack, so this
 * fragment must sit inside a parent whose layout holds both target frames.
 */
package app.forum.account;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.Toast;

import androidx.fragment.app.Fragment;

import com.appyet.context.ApplicationContext;
import com.architecture.blogs.R;

import java.util.ArrayList;
import java.util.List;

import app.core.common.BaseTask;
import app.core.config.enums.ForumDisplayMode;
import app.core.data.forum.Forum;
import app.core.util.ErrorLogger;

/**
 * Lists the forums under "ForumId" (the root when absent). A forum with sub-forums opens the next
 * level, a leaf forum its topics, each on the host's back stack.
 */
public class ForumBrowseFragment extends Fragment {

    private ApplicationContext appContext;
    private long moduleId;
    private String forumId;
    public ListView listView;
    /**
     * Filled only by a successful load and in the same order as the adapter's names, which is why
     * a click position can index it directly.
     */
    public final List<Forum> forums = new ArrayList<>();

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        appContext = (ApplicationContext) getActivity().getApplicationContext();
        moduleId = getArguments().getLong("ModuleId");
        forumId = getArguments().getString("ForumId");
        listView = new ListView(getActivity());
        listView.setBackgroundResource(appContext.themeManager.isDarkTheme() ? R.color.main_background_dark : R.color.main_background_light);
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                openForum(forums.get(position));
            }
        });
        // The task starts each time the view is created, so returning from the back stack reloads
        // the list.
        new LoadForumsTask().execute();
        return listView;
    }

    public void openForum(Forum forum) {
        try {
            boolean hasChildren = forum.isCategory;
            for (Forum f : appContext.forumManager.getForumModule(moduleId).forums) {
                // The |= keeps the flag once it is set; a non-category forum "12" opens another
                // browser if any forum in the module has parentId "12".
                hasChildren |= forum.forumId.equals(f.parentId);
            }
            Fragment next;
            Bundle args = new Bundle();
            if (hasChildren) {
                next = new ForumBrowseFragment();
                args.putLong("ModuleId", moduleId);
                args.putString("ForumId", forum.forumId);
            } else {
                next = new ForumTopicFragment();
                args.putLong("ARG_MODULE_ID", moduleId);
                args.putString("ARG_FORUM_ID", forum.forumId);
                args.putSerializable("ARG_DISPLAY_MODE", ForumDisplayMode.Browse);
            }
            next.setArguments(args);
            // The tag names both the fragment and its back-stack entry. Sub-forum lists go into
            // the browse frame and topic lists into the topic frame.
            String tag = hasChildren ? "ForumBrowseFragment" : "ForumTopicFragment";
            getParentFragment().getChildFragmentManager().beginTransaction()
                    .replace(hasChildren ? R.id.forum_browse_root_frame : R.id.forum_topic_root_frame, next, tag)
                    .addToBackStack(tag).commit();
        } catch (Exception ex) {
            // Any failure while opening is logged, and the tap then has no effect.
            ErrorLogger.log(ex);
        }
    }

    public class LoadForumsTask extends BaseTask<Void, Void, List<Forum>> {

        private String message;

        @Override
        public List<Forum> doInBackground(Void... params) {
            try {
                return appContext.forumManager.getChildForums(moduleId, forumId);
            } catch (Exception ex) {
                // The message is kept for the toast, and the null result tells onPostExecute that
                // loading failed.
                message = ex.getMessage();
                return null;
            }
        }

        @Override
        public void onPostExecute(List<Forum> result) {
            // The fragment may have been detached during loading, and then getActivity and
            // getString would have no host to use.
            if (!isAdded()) {
                return;
            }
            if (result == null) {
                // Falls back to the standard error text when the exception had no message; the
                // previous forums and list stay as they were.
                Toast.makeText(getActivity(), message != null ? message : getString(R.string.standard_error_message), Toast.LENGTH_LONG).show();
                return;
            }
            // The same list object is refilled, so the click listener's reference to it stays
            // valid.
            forums.clear();
            forums.addAll(result);
            List<String> names = new ArrayList<>();
            for (Forum f : result) {
                names.add(f.name);
            }
            listView.setAdapter(new ArrayAdapter<>(getActivity(), android.R.layout.simple_list_item_1, names));
        }
    }
}
