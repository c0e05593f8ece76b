/*
 * Holds one download setup for the process: init builds it, getSingle hands it out, and the
 * getters expose the DownloadManager and the DownloadTracker wrapped around it. getSingle returns
 * null until init has run, so init must come first.
 */
package com.appyet.exoplayer;

import android.content.Context;

import com.google.android.exoplayer2.database.StandaloneDatabaseProvider;
import com.google.android.exoplayer2.offline.DownloadManager;
import com.google.android.exoplayer2.upstream.DefaultHttpDataSource;
import com.google.android.exoplayer2.upstream.cache.NoOpCacheEvictor;
import com.google.android.exoplayer2.upstream.cache.SimpleCache;

import java.io.File;
import java.util.concurrent.Executors;

/**
 * Owns ExoPlayer's download machinery: its database, the cache in the app's files and the HTTP
 * source.
 */
public class ExoDownLoadManger {

    private static ExoDownLoadManger single;

    private final Context context;
    private final DownloadManager downloadManager;
    private final DownloadTracker downloadTracker;

    private ExoDownLoadManger(Context context) {
        this.context = context;
        // One database provider backs both the cache index and the download index.
        StandaloneDatabaseProvider database = new StandaloneDatabaseProvider(context);
        // NoOpCacheEvictor never evicts, so downloaded media stays in files/downloads until a
        // download is removed.
        SimpleCache cache = new SimpleCache(new File(context.getFilesDir(), "downloads"), new NoOpCacheEvictor(), database);
        // Downloads run on a pool of two threads.
        downloadManager = new DownloadManager(context, database, cache, new DefaultHttpDataSource.Factory(), Executors.newFixedThreadPool(2));
        downloadTracker = new DownloadTracker(downloadManager);
        // Clears the manager's global pause so stored downloads can start.
        downloadManager.resumeDownloads();
    }

    /**
     * Makes the application's instance; an application started anew in the same process gets its
     * own.
     */
    public static synchronized void init(Context context) {
        // A call with the same context keeps the existing instance.
        if (single == null || single.context != context) {
            single = new ExoDownLoadManger(context);
        }
    }

    public static ExoDownLoadManger getSingle() {
        return single;
    }

    public DownloadManager getDownloadManager() {
        return downloadManager;
    }

    public DownloadTracker getExoDownloadTracker() {
        return downloadTracker;
    }
}
