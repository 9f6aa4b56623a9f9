/*
 * Audioplayer subclass that delegates playlist storage, action prefix, load intents and loading
 * checks to its own static PlaylistManager, and creates its four per-item callback objects. The
 * wrapper methods at the end forward one to one to the inherited playTrack, clearTrackInfo,
 * fillTrackInfo and refreshViews, so code in this package can reach them by these names.
 */
package com.dalredor.mp3btsfullalbum;

import android.content.Intent;

// The album screen of playlist 1616646963_ee299e2c13, joined to its own PlaylistManager and callbacks
public class Audioplayer_1616646963_ee299e2c13 extends Audioplayer {

    /**
     * The fetch error text, returned by getFetchError.
     */
    String errorMessage;
    /**
     * getInfoFields copies these six into a new array, in declaration order, on every call.
     */
    String infoTitle, infoArtist, infoAlbum, infoYear, infoComment, infoPath;
    boolean infoReady;

    @Override
    Intent createLoadIntent(String filename) {
        return Audioplayer_1616646963_ee299e2c13_PlaylistManager.createLoadIntent(this, filename);
    }

    @Override
    String getActionPrefix() {
        return Audioplayer_1616646963_ee299e2c13_PlaylistManager.getActionPrefix();
    }

    @Override
    Playlist getCurrentPlaylist() {
        return Audioplayer_1616646963_ee299e2c13_PlaylistManager.getCurrentPlaylist();
    }

    @Override
    void setCurrentPlaylist(Playlist playlist) {
        Audioplayer_1616646963_ee299e2c13_PlaylistManager.setCurrentPlaylist(playlist);
    }

    @Override
    boolean isLoadingOrExpanding() {
        return Audioplayer_1616646963_ee299e2c13_PlaylistManager.isLoadingOrExpanding(this);
    }

    @Override
    TrackFetcher.FetchCallback createFetchCallback(AudioItem item) {
        return new Audioplayer_1616646963_ee299e2c13_DownloadResultListener(this, item);
    }

    @Override
    TrackInfoCallback createTrackInfoCallback(AudioItem item) {
        return new Audioplayer_1616646963_ee299e2c13_TrackInfoListener(this, item);
    }

    @Override
    Runnable createTrackInfoFallback(AudioItem item) {
        return new Audioplayer_1616646963_ee299e2c13_TrackInfoFallback(this, item);
    }

    @Override
    Runnable createTrackInfoFailure() {
        return new Audioplayer_1616646963_ee299e2c13_TrackInfoFailure(this);
    }

    @Override
    String getFetchError() {
        return errorMessage;
    }

    @Override
    String[] getInfoFields() {
        return new String[]{infoTitle, infoArtist, infoAlbum, infoYear, infoComment, infoPath};
    }

    /**
     * Passes the item and track straight to playTrack with no check of its own.
     */
    void handleDownloadResult(AudioItem item, LoadedTrack track) {
        playTrack(item, track);
    }

    /**
     * This only calls clearTrackInfo; it does nothing else with any request.
     */
    void finishTrackInfoRequest() {
        clearTrackInfo();
    }

    void updateTrackInfo() {
        fillTrackInfo();
    }

    void refreshPlayerState() {
        refreshViews();
    }
}
