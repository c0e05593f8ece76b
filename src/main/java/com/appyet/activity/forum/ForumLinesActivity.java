/*
 * Shows a ListView filled from load(), which each subclass implements and which runs once per
 * onCreate on a background task. If load() throws, the exception is logged, its message is kept in
 * the task and null is returned; onPostExecute then shows that message or the standard error as a
 * toast. Otherwise each string becomes one row. The class extends ForumTopicHostActivity, so
 * subclasses that host topic fragments can open topics.
 */
package com.appyet.activity.forum;

import android.os.Bundle;
import android.text.TextUtils;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.Toast;

import com.appyet.context.ApplicationContext;
import com.architecture.blogs.R;

import java.util.List;

import app.core.common.BaseTask;
import app.core.util.ErrorLogger;

/**
 * A plain screen that lists what the forum server answers, one row each.
 */
public abstract class ForumLinesActivity extends ForumTopicHostActivity {

    protected ApplicationContext appContext;
    protected long moduleId;
    public ListView listView;

    /**
     * Runs off the main thread; returning null is treated like a failure and shows the standard
     * error message.
     */
    protected abstract List<String> load() throws Exception;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        appContext = (ApplicationContext) getApplicationContext();
        moduleId = getIntent().getLongExtra("ARG_MODULE_ID", 0);
        listView = new ListView(this);
        listView.setId(R.id.list);
        setContentView(listView);
        // The load starts again on every creation, including after rotation; no result is kept
        // across recreation.
        new BaseTask<Void, Void, List<String>>() {
            private String message;

            @Override
            public List<String> doInBackground(Void... params) {
                try {
                    return load();
                } catch (Exception ex) {
                    ErrorLogger.log(ex);
                    // Written on the background thread and read in onPostExecute on the same task
                    // object; it stays null when load() returns null without throwing.
                    message = ex.getMessage();
                    return null;
                }
            }

            @Override
            public void onPostExecute(List<String> lines) {
                if (lines == null) {
                    Toast.makeText(ForumLinesActivity.this, TextUtils.isEmpty(message) ? getString(R.string.standard_error_message) : message, Toast.LENGTH_LONG).show();
                } else {
                    listView.setAdapter(new ArrayAdapter<>(ForumLinesActivity.this, android.R.layout.simple_list_item_1, lines));
                }
            }
        }.execute();
    }
}
