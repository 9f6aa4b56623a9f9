/*
 * Fills in Audioplayer's hooks for one playlist. Loading, the current playlist and the busy check
 * all go to static methods of its PlaylistManager. The four factory methods make callbacks bound
 * to this activity and, where given, one item. Those callbacks write downloadError and the track
 * fields here, and getFetchError and getInfoFields hand them back to the base class.
 */
package com.dalredor.mp3btsfullalbum;

import android.content.Intent;

// The album screen of playlist 1616649600_e79559ec7c, joined to its own PlaylistManager and callbacks
public class Audioplayer_1616649600_e79559ec7c extends Audioplayer {

    /**
     * Set only by the download listener, for failure codes -1 and -3; null until the first such
     * failure.
     */
    String downloadError;
    String trackTitle, trackArtist, trackAlbum, trackGenre, trackComment, trackUrl;
    boolean showTrackInfo;

    @Override
    Intent createLoadIntent(String filename) {
        return Audioplayer_1616649600_e79559ec7c_PlaylistManager.createLoadIntent(this, filename);
    }

    @Override
    String getActionPrefix() {
        return Audioplayer_1616649600_e79559ec7c_PlaylistManager.getPrefix();
    }

    @Override
    Playlist getCurrentPlaylist() {
        return Audioplayer_1616649600_e79559ec7c_PlaylistManager.getLoadedPlaylist();
    }

    @Override
    void setCurrentPlaylist(Playlist playlist) {
        Audioplayer_1616649600_e79559ec7c_PlaylistManager.setLoadedPlaylist(playlist);
    }

    @Override
    boolean isLoadingOrExpanding() {
        return Audioplayer_1616649600_e79559ec7c_PlaylistManager.isLoadingOrExpanding(this);
    }

    @Override
    TrackFetcher.FetchCallback createFetchCallback(AudioItem item) {
        return new Audioplayer_1616649600_e79559ec7c_DownloadResultListener(this, item);
    }

    @Override
    TrackInfoCallback createTrackInfoCallback(AudioItem item) {
        return new Audioplayer_1616649600_e79559ec7c_TrackInfoListener(this, item);
    }

    @Override
    Runnable createTrackInfoFallback(AudioItem item) {
        return new Audioplayer_1616649600_e79559ec7c_TrackInfoFallback(this, item);
    }

    @Override
    Runnable createTrackInfoFailure() {
        return new Audioplayer_1616649600_e79559ec7c_TrackInfoFailure(this);
    }

    @Override
    String getFetchError() {
        return downloadError;
    }

    /**
     * The order is title, artist, album, genre, comment, URL, and a new array is built on each
     * call from the fields' current values.
     */
    @Override
    String[] getInfoFields() {
        return new String[]{trackTitle, trackArtist, trackAlbum, trackGenre, trackComment, trackUrl};
    }
}
