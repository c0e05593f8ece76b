/*
 * Mirrors the download manager's state in a map keyed by request URI. The constructor registers
 * this object as a listener and loads the stored downloads from the index. After that,
 * onDownloadChanged and onDownloadRemoved keep the map current. download() only queues a request,
 * and the map changes when the manager reports it.
 */
package com.appyet.exoplayer;

import android.database.Cursor;
import android.net.Uri;

import androidx.fragment.app.FragmentManager;

import com.google.android.exoplayer2.RenderersFactory;
import com.google.android.exoplayer2.offline.Download;
import com.google.android.exoplayer2.offline.DownloadCursor;
import com.google.android.exoplayer2.offline.DownloadManager;
import com.google.android.exoplayer2.offline.DownloadRequest;

import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;

import app.core.util.ErrorLogger;

/**
 * Keeps each download by its URI, as the download manager reports them.
 */
public class DownloadTracker implements DownloadManager.Listener {

    private final DownloadManager downloadManager;
    /**
     * Keyed by the parsed Uri; getDownload parses its argument the same way, so a lookup with the
     * same url string finds the entry.
     */
    private final Map<Uri, Download> downloads = new HashMap<>();

    public DownloadTracker(DownloadManager downloadManager) {
        this.downloadManager = downloadManager;
        downloadManager.addListener(this);
        // try-with-resources closes the cursor; a failure is logged and leaves the map with
        // whatever was read before it.
        try (DownloadCursor cursor = downloadManager.getDownloadIndex().getDownloads()) {
            while (cursor.moveToNext()) {
                downloads.put(cursor.getDownload().request.uri, cursor.getDownload());
            }
        } catch (Exception ex) {
            ErrorLogger.log(ex);
        }
    }

    public Download getDownload(String url) {
        return downloads.get(Uri.parse(url));
    }

    public Map<Uri, Download> getDownloads() {
        // Returns the live map rather than a copy, so later changes reported by the manager show
        // through.
        return downloads;
    }

    /**
     * Starts downloading the media at url under the given id.
     */
    public void download(FragmentManager fragmentManager, String id, String title, String url, String extension, RenderersFactory renderersFactory) {
        // The cache key is the id, a dot and the extension ("42" and "mp3" give "42.mp3"), and the
        // title is stored as UTF-8 bytes in the request data.
        downloadManager.addDownload(new DownloadRequest.Builder(id, Uri.parse(url))
                .setCustomCacheKey(id + "." + extension)
                .setData(title.getBytes(StandardCharsets.UTF_8)).build());
    }

    @Override
    public void onDownloadChanged(DownloadManager manager, Download download, Exception finalException) {
        // put replaces the earlier state for the same URI, so the map holds only the latest report
        // for each download.
        downloads.put(download.request.uri, download);
    }

    @Override
    public void onDownloadRemoved(DownloadManager manager, Download download) {
        downloads.remove(download.request.uri);
    }
}
