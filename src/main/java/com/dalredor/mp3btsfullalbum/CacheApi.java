/*
 * Methods that take fileName use it as the key of a cache entry, and TrackFetcher passes a track's
 * URL as that key; the download calls take the source URI and report with a boolean whether the
 * request went through.
 */
package com.dalredor.mp3btsfullalbum;

import android.app.PendingIntent;

// What a bound client may ask of the audio cache (AudioCacheService)
public interface CacheApi {
    void setCacheFlag(String fileName, boolean isDownloaded);

    void setCacheSize(String fileName, int size);

    void setCacheStatus(String fileName, CacheItem.CacheStatus status);

    void setCacheSizeAndStatus(String fileName, int size, CacheItem.CacheStatus status);

    void changeFile(String fileName);

    void startLoaderFromReceiver(String fileName);

    /**
     * TrackFetcher treats false as an immediate download failure and reports code -1.
     */
    boolean downloadFile(String fromUri);

    boolean download(String fromUri, boolean overwrite, boolean autoplay, PendingIntent autoplayIntent);

    void cancelDownload(String fromUri);

    boolean deleteCachedFile(String fileName);

    CacheItem getCacheItem(String fileName);

    boolean isDownloaded(String fileName);

    boolean isFileCached(String fileName);

    String getFilePath(String fileName);

    String getCacheFolder(String fileName);

    String getCacheDirectory();
}
