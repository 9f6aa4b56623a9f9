/*
 * A plain mutable record: a new entry starts READY, not downloaded, with size zero and an empty
 * path rather than null.
 */
package com.dalredor.mp3btsfullalbum;

// One URL's entry in the audio cache: its download status, whether its file is downloaded,
// the file's size and path
public class CacheItem {

    public enum CacheStatus {READY, QUEUED, DOWNLOADING, DOWNLOADED, CANCELLED, ERROR}

    public CacheStatus status = CacheStatus.READY;
    public boolean downloaded;
    public int size;
    public String filePath = "";

    public static CacheItem empty() {
        return new CacheItem();
    }
}
