package com.appyet.manager;

import com.appyet.context.ApplicationContext;
import com.appyet.data.FeedItem;
import com.appyet.exoplayer.ExoDownLoadManger;

/**
 * The player's control bar and the podcast downloads.
 */
public class MediaManager {

    public final ApplicationContext.Bar controls = new ApplicationContext.Bar();

    public void hideControls() {
        controls.hide();
    }

    public void showControls() {
        controls.show();
    }

    public void deleteDownload(FeedItem item) {
        ExoDownLoadManger.getSingle().getDownloadManager().removeDownload(item.getFeedItemId().toString());
    }

    public void resumeDownload(FeedItem item) {
        // Adding the tracked request again clears the stop reason and restarts a failed download.
        ExoDownLoadManger.getSingle().getDownloadManager().addDownload(ExoDownLoadManger.getSingle().getExoDownloadTracker().getDownload(item.getMediaUrl()).request);
    }

    public void pauseDownload(FeedItem item) {
        ExoDownLoadManger.getSingle().getDownloadManager().setStopReason(item.getFeedItemId().toString(), 1);
    }
}
