/*
 * fetch answers in one of three ways. When the cache already has the file, it calls onLoaded
 * synchronously. When there is no network or the download cannot start, it calls onError
 * synchronously. Otherwise a one-off receiver on the app's local broadcasts answers later. The
 * receiver is built for each call and captures that call's URL, item and callback, so concurrent
 * fetches for different tracks each listen on their own.
 */
package com.dalredor.mp3btsfullalbum;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;

/**
 * Gets a track's file from the audio cache: a cached file comes back at once, otherwise the cache
 * downloads it and the fetcher listens to the cache's broadcasts for the track's URL.
 */
public class TrackFetcher {

    public interface FetchCallback {
        void onLoaded(LoadedTrack track);

        // code -1: the download failed, -2: it was cancelled, -3: there is no network
        void onError(String message, int code);
    }

    private static final String BROADCAST = "com.dalredor.mp3btsfullalbum.AudioCache.broadcast.";
    private static final String EXTRA = "com.dalredor.mp3btsfullalbum.extra.";

    private final Context context;
    private final CacheApi cache;

    public TrackFetcher(Context context, CacheApi cache) {
        this.context = context;
        this.cache = cache;
    }

    public void fetch(final AudioItem item, final FetchCallback callback) {
        final String url = item.url;
        // Both the cache entry and the file on disk must exist; an entry whose file is gone falls
        // through to a new download.
        if (cache.isFileCached(url) && new File(cache.getFilePath(url)).exists()) {
            callback.onLoaded(new LoadedTrack(url, cache.getFilePath(url)));
            return;
        }
        if (!NetworkUtils.isNetworkAvailable()) {
            callback.onError(context.getString(R.string.no_network), -3);
            return;
        }
        final LocalBroadcastManager broadcasts = LocalBroadcastManager.getInstance(context);
        BroadcastReceiver receiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context c, Intent intent) {
                // Strips the shared prefix, so for example the DOWNLOADED broadcast yields
                // "DOWNLOADED".
                String action = intent.getAction().substring(BROADCAST.length());
                if (action.equals("STATUS_CHANGE")) {
                    if (!url.equals(intent.getStringExtra(EXTRA + "FILE"))) {
                        return;
                    }
                    String status = intent.getStringExtra(EXTRA + "STATUS");
                    // Other statuses, such as QUEUED or DOWNLOADING, are ignored and the receiver
                    // stays registered.
                    if (CacheItem.CacheStatus.ERROR.name().equals(status)) {
                        // Each branch unregisters before calling back, so the receiver ends with
                        // its first result.
                        broadcasts.unregisterReceiver(this);
                        callback.onError(context.getString(R.string.unable_to_download, item.title), -1);
                    } else if (CacheItem.CacheStatus.CANCELLED.name().equals(status)) {
                        broadcasts.unregisterReceiver(this);
                        callback.onError(context.getString(R.string.download_cancelled, item.title), -2);
                    }
                } else if (url.equals(intent.getStringExtra(EXTRA + "FROM_URI"))) {
                    broadcasts.unregisterReceiver(this);
                    callback.onLoaded(new LoadedTrack(url, intent.getStringExtra(EXTRA + "TO_PATH")));
                }
            }
        };
        IntentFilter filter = new IntentFilter();
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        filter.addAction(BROADCAST + "DOWNLOADED");
        filter.addAction(BROADCAST + "ALREADY_IN_CACHE");
        filter.addAction(BROADCAST + "STATUS_CHANGE");
        // Registered before downloadFile is called, so a broadcast sent during that call already
        // has a listener.
        broadcasts.registerReceiver(receiver, filter);
        if (!cache.downloadFile(url)) {
            broadcasts.unregisterReceiver(receiver);
            callback.onError(context.getString(R.string.unable_to_download, item.title), -1);
        }
    }
}
