package app.core.common;

import android.os.AsyncTask;

/**
 * A background task: doInBackground runs off the main thread, the other steps on it.
 */
public abstract class BaseTask<Params, Progress, Result> extends AsyncTask<Params, Progress, Result> {

    /**
     * The states of {@link #getStatus()} under the name the article screens use.
     */
    public interface TaskStatus {
        Status PENDING = Status.PENDING;
        Status RUNNING = Status.RUNNING;
        Status FINISHED = Status.FINISHED;
    }

    @Override
    public void onPreExecute() {
    }

    @Override
    public void onPostExecute(Result result) {
    }

    @Override
    public void onProgressUpdate(Progress... values) {
    }
}
