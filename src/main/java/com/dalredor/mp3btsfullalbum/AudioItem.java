/*
 * A holder of one track's strings; every field starts as "", so callers can test length() without
 * checking for null.
 */
package com.dalredor.mp3btsfullalbum;

// One track of a screen's list
public class AudioItem {

    public String title = "";
    public String description = "";
    // the track's file URL from the playlist
    public String url = "";
    // the cached file, "" when not downloaded
    public String path = "";
    // the playlist's name and id
    public String album = "";
    public String albumId = "";
    // m:ss of the cached file, "" when unknown
    public String duration = "";
}
