/*
 * Audioplayer subclass tied to its own static PlaylistManager for playlist state, action prefix,
 * load intents and loading checks. It hands out per-item fetch, track-info, fallback and failure
 * objects. Those objects fill the fields below and call the inherited playTrack, clearTrackInfo,
 * fillTrackInfo and refreshViews.
 */
package com.dalredor.mp3btsfullalbum;

import android.content.Intent;

// The album screen of playlist 1616422634_c048ebca61, joined to its own PlaylistManager and callbacks
public class Audioplayer_1616422634_c048ebca61 extends Audioplayer {

    /**
     * Holds the message of the last fetch error with code -3 or -1, and is what getFetchError
     * returns.
     */
    String trackDownloadStatus;
    /**
     * Returned by getInfoFields in this order; infoComment is blanked on every fill and infoPath
     * always comes from the item.
     */
    String infoTitle, infoArtist, infoAlbum, infoYear, infoComment, infoPath;
    /**
     * Set true after the fields are filled and before dialog 2 is shown.
     */
    boolean infoAvailable;

    @Override
    Intent createLoadIntent(String filename) {
        return Audioplayer_1616422634_c048ebca61_PlaylistManager.createLoadIntent(this, filename);
    }

    @Override
    String getActionPrefix() {
        return Audioplayer_1616422634_c048ebca61_PlaylistManager.getActionPrefix();
    }

    @Override
    Playlist getCurrentPlaylist() {
        return Audioplayer_1616422634_c048ebca61_PlaylistManager.getCurrentPlaylist();
    }

    @Override
    void setCurrentPlaylist(Playlist playlist) {
        Audioplayer_1616422634_c048ebca61_PlaylistManager.setCurrentPlaylist(playlist);
    }

    @Override
    boolean isLoadingOrExpanding() {
        return Audioplayer_1616422634_c048ebca61_PlaylistManager.isLoadingOrExpanding(this);
    }

    @Override
    TrackFetcher.FetchCallback createFetchCallback(AudioItem item) {
        return new Audioplayer_1616422634_c048ebca61_DownloadResultListener(this, item);
    }

    @Override
    TrackInfoCallback createTrackInfoCallback(AudioItem item) {
        return new Audioplayer_1616422634_c048ebca61_TrackInfoListener(this, item);
    }

    @Override
    Runnable createTrackInfoFallback(AudioItem item) {
        return new Audioplayer_1616422634_c048ebca61_TrackInfoFallback(this, item);
    }

    @Override
    Runnable createTrackInfoFailure() {
        return new Audioplayer_1616422634_c048ebca61_TrackInfoFailure(this);
    }

    @Override
    String getFetchError() {
        return trackDownloadStatus;
    }

    @Override
    String[] getInfoFields() {
        return new String[]{infoTitle, infoArtist, infoAlbum, infoYear, infoComment, infoPath};
    }
}
