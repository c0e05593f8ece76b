/*
 * Inflates a frame and, on first creation only, puts a FeedArticleListFragment into it with this
 * fragment's own arguments passed through unchanged.
 */
package app.feeditems;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.Fragment;

import com.architecture.blogs.R;

/**
 * Hosts an article list of search results, given the list's arguments.
 */
public class SearchHostFragment extends Fragment {

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.search_host, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        // After a state restore the child fragment manager recreates the list itself, so a new one
        // is added only on first creation.
        if (savedInstanceState == null) {
            FeedArticleListFragment fragment = new FeedArticleListFragment();
            fragment.setArguments(getArguments());
            getChildFragmentManager().beginTransaction().replace(R.id.search_host_frame, fragment).commit();
        }
    }
}
