/*
 * Audioplayer subclass whose playlist state, action prefix, load intent and loading check all live
 * in its own static PlaylistManager. For each item it creates the fetch, track-info, fallback and
 * failure objects. Those objects write the package-private fields below and call the inherited
 * playTrack, clearTrackInfo, fillTrackInfo and refreshViews directly.
 */
package com.dalredor.mp3btsfullalbum;

import android.content.Intent;

// The album screen of playlist 1616421180_b89459c03a, joined to its own PlaylistManager and callbacks
public class Audioplayer_1616421180_b89459c03a extends Audioplayer {

    /**
     * Written by the download listener only for codes -3 and -1, and read through getFetchError.
     */
    String fetchError;
    /**
     * getInfoFields returns these six in declaration order; both the listener and the fallback set
     * infoLink to an empty string.
     */
    String infoItemTitle, infoTrackTitle, infoArtist, infoDescription, infoLink, infoUrl;
    /**
     * Set true by the listener and the fallback after the fields are filled and before dialog 2 is
     * shown.
     */
    boolean infoReady;

    @Override
    Intent createLoadIntent(String filename) {
        return Audioplayer_1616421180_b89459c03a_PlaylistManager.createLoadIntent(this, filename);
    }

    @Override
    String getActionPrefix() {
        return Audioplayer_1616421180_b89459c03a_PlaylistManager.getActionPrefix();
    }

    @Override
    Playlist getCurrentPlaylist() {
        return Audioplayer_1616421180_b89459c03a_PlaylistManager.getCurrentPlaylist();
    }

    @Override
    void setCurrentPlaylist(Playlist playlist) {
        Audioplayer_1616421180_b89459c03a_PlaylistManager.setCurrentPlaylist(playlist);
    }

    @Override
    boolean isLoadingOrExpanding() {
        return Audioplayer_1616421180_b89459c03a_PlaylistManager.isLoadingOrExpanding(this);
    }

    @Override
    TrackFetcher.FetchCallback createFetchCallback(AudioItem item) {
        return new Audioplayer_1616421180_b89459c03a_DownloadResultListener(this, item);
    }

    @Override
    TrackInfoCallback createTrackInfoCallback(AudioItem item) {
        return new Audioplayer_1616421180_b89459c03a_TrackInfoListener(this, item);
    }

    @Override
    Runnable createTrackInfoFallback(AudioItem item) {
        return new Audioplayer_1616421180_b89459c03a_TrackInfoFallback(this, item);
    }

    @Override
    Runnable createTrackInfoFailure() {
        return new Audioplayer_1616421180_b89459c03a_TrackInfoFailure(this);
    }

    @Override
    String getFetchError() {
        return fetchError;
    }

    @Override
    String[] getInfoFields() {
        return new String[]{infoItemTitle, infoTrackTitle, infoArtist, infoDescription, infoLink, infoUrl};
    }
}
