/*
 * Tests episode downloads through the ExoPlayer DownloadManager held by ExoDownLoadManger,
 * checking that the long-press rows follow each download state, that a failed download resumes,
 * that bars hide on scroll, and that closing the bottom sheet reloads the list. Each test starts
 * from startSynced. The download work runs outside the main looper, so await polls the tracker and
 * idles until a state is reached. The manager is a singleton, so its pause state and retry count
 * persist across steps within a test.
 */
package com.appyet;

import android.net.ConnectivityManager;
import android.net.NetworkCapabilities;
import android.view.View;

import com.appyet.activity.MainActivity;
import com.appyet.data.FeedItem;
import com.appyet.exoplayer.DownloadTracker;
import com.appyet.exoplayer.ExoDownLoadManger;
import com.appyet.standin.StandInServer;
import com.architecture.blogs.R;
import com.google.android.exoplayer2.offline.Download;
import com.google.android.exoplayer2.offline.DownloadManager;
import com.google.android.exoplayer2.scheduler.Requirements;
import com.google.android.material.bottomsheet.BottomSheetBehavior;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowNetworkCapabilities;

import java.time.Duration;
import java.util.List;

import app.feeditems.FeedArticleListFragment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class MediaTest extends AppTestBase {

    /**
     * Polls up to 200 times, idling and then sleeping 50 ms each time, for roughly 10 seconds of
     * sleep plus idle time, and returns as soon as the state matches. On timeout, the error lists
     * the last state, the failure reason, the unmet requirements and whether the manager is
     * initialized, or null if the tracker has no download.
     */
    private static Download await(DownloadTracker tracker, String url, int state) throws InterruptedException {
        for (int i = 0; i < 200; i++) {
            idle();
            Download download = tracker.getDownload(url);
            if (download != null && download.state == state) {
                return download;
            }
            Thread.sleep(50);
        }
        Download d = tracker.getDownload(url);
        throw new AssertionError("download not in state " + state + ": " + (d == null ? null : d.state + " " + d.failureReason + " " + ExoDownLoadManger.getSingle().getDownloadManager().getNotMetRequirements() + " " + ExoDownLoadManger.getSingle().getDownloadManager().isInitialized()));
    }

    @Test
    public void downloadPausesResumesCompletesListsUnderDownloadsAndDeletes() throws Exception {
        MainActivity activity = startSynced();
        // The emulated network has no validated internet until a test says so.
        ConnectivityManager connectivity = app.getSystemService(ConnectivityManager.class);
        NetworkCapabilities capabilities = ShadowNetworkCapabilities.newInstance();
        shadowOf(capabilities).addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET);
        shadowOf(capabilities).addCapability(NetworkCapabilities.NET_CAPABILITY_VALIDATED);
        // The active network is given INTERNET and VALIDATED capabilities, and each registered
        // callback is also told of the change, so the manager sees a usable network.
        shadowOf(connectivity).setNetworkCapabilities(connectivity.getActiveNetwork(), capabilities);
        DownloadManager manager = ExoDownLoadManger.getSingle().getDownloadManager();
        for (ConnectivityManager.NetworkCallback callback : shadowOf(connectivity).getNetworkCallbacks()) {
            callback.onCapabilitiesChanged(connectivity.getActiveNetwork(), capabilities);
        }
        // Held, the queue keeps the new download waiting.
        manager.pauseDownloads();
        FeedArticleListFragment list = open(activity, "Media", 2L);
        titles(activity);
        FeedItem episode = articles(list).get(0);
        assertEquals(List.of("Star / unstar", "Read / unread", "Played / not played", "Delete", "Download"), rows(longPress(list, episode.getTitle())));
        // downloadItem takes the adapter index, not the item.
        list.downloadItem(list.feedAdapter.getItems().indexOf(episode));
        DownloadTracker tracker = ExoDownLoadManger.getSingle().getExoDownloadTracker();
        // The tracker is keyed by media URL, and the request id is the feed item id as a string.
        assertEquals(episode.getFeedItemId().toString(), await(tracker, episode.getMediaUrl(), Download.STATE_QUEUED).request.id);
        assertEquals(List.of("Star / unstar", "Read / unread", "Played / not played", "Delete", "Resume", "Delete download"), rows(longPress(list, episode.getTitle())));
        app.mediaManager.pauseDownload(episode);
        // Pausing one download moves it to STOPPED. Resuming it only returns it to QUEUED while
        // the manager-wide pause still holds; resumeDownloads lets it complete.
        await(tracker, episode.getMediaUrl(), Download.STATE_STOPPED);
        app.mediaManager.resumeDownload(episode);
        await(tracker, episode.getMediaUrl(), Download.STATE_QUEUED);
        manager.resumeDownloads();
        await(tracker, episode.getMediaUrl(), Download.STATE_COMPLETED);
        // Another second of main-looper time lets the completed state reach the FeedItem's
        // DownloadState.
        shadowOf(android.os.Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertEquals(Download.STATE_COMPLETED, episode.DownloadState);
        assertEquals(List.of("Star / unstar", "Read / unread", "Played / not played", "Delete", "Delete download"), rows(longPress(list, episode.getTitle())));
        open(activity, MainActivity.DOWNLOAD, null);
        assertEquals(List.of(episode.getTitle()), titles(activity));
        app.mediaManager.deleteDownload(episode);
        // Deletion is polled up to 100 times at 50 ms until the tracker forgets the URL.
        for (int i = 0; i < 100 && tracker.getDownload(episode.getMediaUrl()) != null; i++) {
            Thread.sleep(50);
            idle();
        }
        assertNull(tracker.getDownload(episode.getMediaUrl()));
        // A download that failed with the server away starts again on Resume.
        server.stop();
        // With the server stopped and the minimum retry count at 0, the second download ends in
        // FAILED, whose menu offers Resume.
        manager.setMinRetryCount(0);
        list = open(activity, "Media", 2L);
        titles(activity);
        FeedItem second = articles(list).get(1);
        list.downloadItem(list.feedAdapter.getItems().indexOf(second));
        await(tracker, second.getMediaUrl(), Download.STATE_FAILED);
        assertTrue(rows(longPress(list, second.getTitle())).contains("Resume"));
        // A new server on the old port lets Resume finish the failed download.
        server = new StandInServer(java.net.URI.create(server.baseUrl).getPort());
        app.mediaManager.resumeDownload(second);
        await(tracker, second.getMediaUrl(), Download.STATE_COMPLETED);
    }

    @Test
    public void scrollingUpHidesTheBarsAndDownShowsThem() {
        MainActivity activity = startSynced();
        FeedArticleListFragment list = activity.getActiveFragment();
        titles(activity);
        layout(activity, 1920);
        View bar = activity.findViewById(R.id.bottom_bar);
        View controls = activity.findViewById(R.id.media_controls);
        // A forward scroll of 400 hides the bottom bar and the media controls; scrolling back 200
        // shows both again.
        swipe(list.recyclerView, () -> list.recyclerView.scrollBy(0, 400));
        assertEquals(View.GONE, bar.getVisibility());
        assertEquals(View.GONE, controls.getVisibility());
        swipe(list.recyclerView, () -> list.recyclerView.scrollBy(0, -200));
        assertEquals(View.VISIBLE, bar.getVisibility());
        assertEquals(View.VISIBLE, controls.getVisibility());
    }

    @Test
    public void closingTheBottomSheetRefreshesTheList() {
        MainActivity activity = startSynced();
        FeedArticleListFragment list = activity.getActiveFragment();
        titles(activity);
        // Marking the first article read and turning on hide-read sets up the state; after the
        // sheet is expanded and then hidden, the list reloads and starts with "Article 2".
        app.articleStore.updateIsRead(articles(list).get(0), true);
        app.preferences.setHideRead(true);
        BottomSheetBehavior<View> sheet = BottomSheetBehavior.from(activity.findViewById(R.id.bottom_sheet_frame));
        sheet.setState(BottomSheetBehavior.STATE_EXPANDED);
        idle();
        sheet.setState(BottomSheetBehavior.STATE_HIDDEN);
        idle();
        titles(activity);
        assertEquals("Article 2", articles(list).get(0).getTitle());
        assertTrue(sheet.getState() == BottomSheetBehavior.STATE_HIDDEN);
    }
}
