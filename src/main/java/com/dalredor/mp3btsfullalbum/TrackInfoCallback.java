/*
 * Lets a caller receive a TrackInfo once it has been read.
 */
package com.dalredor.mp3btsfullalbum;

// Gets a track's details once they are read; info is null for a file without a tag
public interface TrackInfoCallback {
    void onTrackInfo(TrackInfo info);
}
