/*
 * Passes each broadcast it receives straight to the listener given at construction. Which
 * broadcasts arrive depends on the filter it is registered with.
 */
package app.receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

/**
 * Hands the app's content-update broadcasts to a listener.
 */
public class DownloadReceiver extends BroadcastReceiver {

    private final ContentListener listener;

    public DownloadReceiver(ContentListener listener) {
        this.listener = listener;
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        listener.onContentChanged(intent);
    }
}
