/*
 * Audioplayer subclass that keeps its playlist, action prefix, load intent and loading check in
 * its own static PlaylistManager, and builds a fetch, track-info, fallback and failure object for
 * each item. getFetchError and getInfoFields expose the fields below, which nothing in this class
 * assigns.
 */
package com.dalredor.mp3btsfullalbum;

import android.content.Intent;

// The album screen of playlist 1616649460_557a4a0b97, joined to its own PlaylistManager and callbacks
public class Audioplayer_1616649460_557a4a0b97 extends Audioplayer {

    /**
     * Returned by getFetchError; it stays null until something outside this class assigns it.
     */
    String trackFetchError;
    /**
     * getInfoFields returns these in declaration order, from infoTitle to infoDuration, in a new
     * array on each call.
     */
    String infoTitle, infoArtist, infoAlbum, infoYear, infoGenre, infoDuration;
    boolean trackInfoAvailable;

    @Override
    Intent createLoadIntent(String filename) {
        return Audioplayer_1616649460_557a4a0b97_PlaylistManager.createLoadIntent(this, filename);
    }

    @Override
    String getActionPrefix() {
        return Audioplayer_1616649460_557a4a0b97_PlaylistManager.getActionPrefix();
    }

    @Override
    Playlist getCurrentPlaylist() {
        return Audioplayer_1616649460_557a4a0b97_PlaylistManager.getCurrentPlaylist();
    }

    @Override
    void setCurrentPlaylist(Playlist playlist) {
        Audioplayer_1616649460_557a4a0b97_PlaylistManager.setCurrentPlaylist(playlist);
    }

    @Override
    boolean isLoadingOrExpanding() {
        // isLoadingOrExpanding is answered by the manager's isLoading.
        return Audioplayer_1616649460_557a4a0b97_PlaylistManager.isLoading(this);
    }

    @Override
    TrackFetcher.FetchCallback createFetchCallback(AudioItem item) {
        return new Audioplayer_1616649460_557a4a0b97_DownloadResultListener(this, item);
    }

    @Override
    TrackInfoCallback createTrackInfoCallback(AudioItem item) {
        return new Audioplayer_1616649460_557a4a0b97_TrackInfoListener(this, item);
    }

    @Override
    Runnable createTrackInfoFallback(AudioItem item) {
        return new Audioplayer_1616649460_557a4a0b97_TrackInfoFallback(this, item);
    }

    @Override
    Runnable createTrackInfoFailure() {
        return new Audioplayer_1616649460_557a4a0b97_TrackInfoFailure(this);
    }

    @Override
    String getFetchError() {
        return trackFetchError;
    }

    @Override
    String[] getInfoFields() {
        return new String[]{infoTitle, infoArtist, infoAlbum, infoYear, infoGenre, infoDuration};
    }
}
