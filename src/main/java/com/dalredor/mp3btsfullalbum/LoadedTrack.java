/*
 * Immutable once built: both fields are final and set only by the constructor.
 */
package com.dalredor.mp3btsfullalbum;

// A track whose file is in the cache: its URL and the path of the file
public class LoadedTrack {

    public final String url;
    public final String path;

    public LoadedTrack(String url, String path) {
        this.url = url;
        this.path = path;
    }
}
