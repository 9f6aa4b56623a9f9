/*
 * Fills Audioplayer's manager hooks from its own manager's static members and supplies callback
 * objects that each receive this screen. It holds the fetch error and the info fields that
 * Audioplayer reads back, and names the calls the callbacks use to play, clear and fill.
 */
package com.dalredor.mp3btsfullalbum;

import android.content.Intent;

// The album screen of playlist 1616406315_2b28b29f92, joined to its own PlaylistManager and callbacks
public class Audioplayer_1616406315_2b28b29f92 extends Audioplayer {

    /**
     * Returned by getFetchError, which Audioplayer reads right after the fetch callback's onError.
     */
    String downloadErrorMessage;
    /**
     * Returned by getInfoFields in this order, which becomes the line order of the info dialog.
     */
    String infoTitle, infoArtist, infoAlbum, infoGenre, infoComment, infoPath;
    boolean infoDialogShown;

    @Override
    Intent createLoadIntent(String filename) {
        return Audioplayer_1616406315_2b28b29f92_PlaylistManager.createLoadIntent(this, filename);
    }

    @Override
    String getActionPrefix() {
        return Audioplayer_1616406315_2b28b29f92_PlaylistManager.getActionPrefix();
    }

    @Override
    Playlist getCurrentPlaylist() {
        return Audioplayer_1616406315_2b28b29f92_PlaylistManager.getCurrentPlaylist();
    }

    @Override
    void setCurrentPlaylist(Playlist playlist) {
        Audioplayer_1616406315_2b28b29f92_PlaylistManager.setCurrentPlaylist(playlist);
    }

    @Override
    boolean isLoadingOrExpanding() {
        return Audioplayer_1616406315_2b28b29f92_PlaylistManager.isLoadingOrExpanding(this);
    }

    @Override
    TrackFetcher.FetchCallback createFetchCallback(AudioItem item) {
        return new DownloadCallbackAdapter(this, item);
    }

    @Override
    TrackInfoCallback createTrackInfoCallback(AudioItem item) {
        return new TrackInfoLoadedCallback(this, item);
    }

    @Override
    Runnable createTrackInfoFallback(AudioItem item) {
        return new TrackInfoFallbackTask(this, item);
    }

    @Override
    Runnable createTrackInfoFailure() {
        return new TrackInfoErrorToast(this);
    }

    @Override
    String getFetchError() {
        return downloadErrorMessage;
    }

    @Override
    String[] getInfoFields() {
        return new String[]{infoTitle, infoArtist, infoAlbum, infoGenre, infoComment, infoPath};
    }

    void handleDownloadResult(AudioItem item, LoadedTrack track) {
        // Plays the loaded track through Audioplayer's shared path.
        playTrack(item, track);
    }

    void cancelTrackInfoRequest() {
        // Clears the last info text and drops dialog 2.
        clearTrackInfo();
    }

    void fillInfoDialog() {
        // Joins the non-empty info fields into dialog 2's text.
        fillTrackInfo();
    }
}
