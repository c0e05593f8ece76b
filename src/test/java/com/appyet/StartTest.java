package com.appyet;

import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.appyet.activity.MainActivity;
import com.architecture.blogs.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class StartTest extends AppTestBase {

    @Test
    public void startListsTheFirstFeedModulesArticlesAfterSync() {
        MainActivity activity = startMain();
        activity.getActiveFragment().onRefresh();
        idle();
        RecyclerView list = activity.findViewById(R.id.feeditem_recycler);
        list.measure(0, 0);
        list.layout(0, 0, 1080, 4000);
        TextView title = list.findViewHolderForAdapterPosition(1).itemView.findViewById(R.id.feeditem_title);
        assertEquals("Article 1", title.getText().toString());
        assertTrue(app.articleStore.getModuleFeedItems(1L, 500, 0).size() >= 60);
    }
}
