/*
 * Uses its own manager, whose prefix method is getPrefix, and its own callback classes, each given
 * this screen. It holds the fetch error and the six info fields that Audioplayer reads back.
 */
package com.dalredor.mp3btsfullalbum;

import android.content.Intent;

// The album screen of playlist 1616409384_dc2de56c7a, joined to its own PlaylistManager and callbacks
public class Audioplayer_1616409384_dc2de56c7a extends Audioplayer {

    /**
     * Returned by getFetchError, which Audioplayer reads right after the fetch callback's onError.
     */
    String lastErrorMessage;
    /**
     * Returned by getInfoFields; the description takes the genre's place among the info lines.
     */
    String trackTitle, trackArtist, trackAlbum, trackComment, trackDescription, trackPath;
    boolean trackDialogShown;

    @Override
    Intent createLoadIntent(String filename) {
        return Audioplayer_1616409384_dc2de56c7a_PlaylistManager.createLoadIntent(this, filename);
    }

    @Override
    String getActionPrefix() {
        return Audioplayer_1616409384_dc2de56c7a_PlaylistManager.getPrefix();
    }

    @Override
    Playlist getCurrentPlaylist() {
        return Audioplayer_1616409384_dc2de56c7a_PlaylistManager.getCurrentPlaylist();
    }

    @Override
    void setCurrentPlaylist(Playlist playlist) {
        Audioplayer_1616409384_dc2de56c7a_PlaylistManager.setCurrentPlaylist(playlist);
    }

    @Override
    boolean isLoadingOrExpanding() {
        return Audioplayer_1616409384_dc2de56c7a_PlaylistManager.isLoadingOrExpanding(this);
    }

    @Override
    TrackFetcher.FetchCallback createFetchCallback(AudioItem item) {
        return new Audioplayer_1616409384_dc2de56c7a_DownloadResultListener(this, item);
    }

    @Override
    TrackInfoCallback createTrackInfoCallback(AudioItem item) {
        return new Audioplayer_1616409384_dc2de56c7a_TrackInfoListener(this, item);
    }

    @Override
    Runnable createTrackInfoFallback(AudioItem item) {
        return new Audioplayer_1616409384_dc2de56c7a_TrackInfoFallback(this, item);
    }

    @Override
    Runnable createTrackInfoFailure() {
        return new Audioplayer_1616409384_dc2de56c7a_TrackInfoFailure(this);
    }

    @Override
    String getFetchError() {
        return lastErrorMessage;
    }

    @Override
    String[] getInfoFields() {
        // This order becomes the line order of the info dialog; null or empty entries are skipped.
        return new String[]{trackTitle, trackArtist, trackAlbum, trackComment, trackDescription, trackPath};
    }
}
