/*
 * A single callback that receives the entry key and its new status.
 */
package com.dalredor.mp3btsfullalbum;

// Told each time the status of a cached item changes
public interface CacheStatusListener {
    void onStatusChanged(String fileName, CacheItem.CacheStatus status);
}
