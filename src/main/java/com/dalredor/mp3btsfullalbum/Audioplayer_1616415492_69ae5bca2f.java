/*
 * Audioplayer subclass that routes playlist storage, action prefix, load intents and loading
 * checks to its own static PlaylistManager, and builds this playlist's four callback objects for
 * each item. Those callbacks write the package-private fields below, then call the wrapper methods
 * at the end. The wrappers forward to the inherited playTrack, clearTrackInfo, fillTrackInfo and
 * refreshViews.
 */
package com.dalredor.mp3btsfullalbum;

import android.content.Intent;

// The album screen of playlist 1616415492_69ae5bca2f, joined to its own PlaylistManager and callbacks
public class Audioplayer_1616415492_69ae5bca2f extends Audioplayer {

    /**
     * Set by the download listener only for error codes -3 and -1, and returned by getFetchError.
     */
    String fetchError;
    /**
     * Filled by the track-info listener or the fallback; getInfoFields returns them in this
     * declaration order, from infoTitle to infoAlbumId.
     */
    String infoTitle, infoTrackName, infoArtist, infoAlbum, infoCountry, infoAlbumId;
    boolean trackInfoShown;

    @Override
    Intent createLoadIntent(String filename) {
        return Audioplayer_1616415492_69ae5bca2f_PlaylistManager.createLoadIntent(this, filename);
    }

    @Override
    String getActionPrefix() {
        return Audioplayer_1616415492_69ae5bca2f_PlaylistManager.getActionPrefix();
    }

    @Override
    Playlist getCurrentPlaylist() {
        return Audioplayer_1616415492_69ae5bca2f_PlaylistManager.getPlaylist();
    }

    @Override
    void setCurrentPlaylist(Playlist playlist) {
        Audioplayer_1616415492_69ae5bca2f_PlaylistManager.setPlaylist(playlist);
    }

    @Override
    boolean isLoadingOrExpanding() {
        return Audioplayer_1616415492_69ae5bca2f_PlaylistManager.isLoadingOrExpanding(this);
    }

    @Override
    TrackFetcher.FetchCallback createFetchCallback(AudioItem item) {
        return new Audioplayer_1616415492_69ae5bca2f_DownloadResultListener(this, item);
    }

    @Override
    TrackInfoCallback createTrackInfoCallback(AudioItem item) {
        return new Audioplayer_1616415492_69ae5bca2f_TrackInfoListener(this, item);
    }

    @Override
    Runnable createTrackInfoFallback(AudioItem item) {
        return new Audioplayer_1616415492_69ae5bca2f_TrackInfoFallback(this, item);
    }

    @Override
    Runnable createTrackInfoFailure() {
        return new Audioplayer_1616415492_69ae5bca2f_TrackInfoFailure(this);
    }

    @Override
    String getFetchError() {
        return fetchError;
    }

    @Override
    String[] getInfoFields() {
        // A new array is built on every call, so the caller gets the values as they stand at that
        // moment.
        return new String[]{infoTitle, infoTrackName, infoArtist, infoAlbum, infoCountry, infoAlbumId};
    }

    void onTrackLoaded(AudioItem item, LoadedTrack track) {
        playTrack(item, track);
    }

    void clearTrackDisplay() {
        clearTrackInfo();
    }

    void updateTrackFields() {
        fillTrackInfo();
    }

    void refreshView() {
        refreshViews();
    }
}
