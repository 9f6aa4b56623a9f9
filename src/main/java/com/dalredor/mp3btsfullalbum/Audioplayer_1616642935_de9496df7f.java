/*
 * Audioplayer subclass bound to its own static PlaylistManager, whose key prefix, loaded playlist
 * and loading check back the base class hooks. For each item it creates fetch, track-info,
 * fallback and failure objects. The fetch listener comes back through onTrackLoaded to playTrack,
 * and the info objects fill the fields below before dialog 2 opens.
 */
package com.dalredor.mp3btsfullalbum;

import android.content.Intent;

// The album screen of playlist 1616642935_de9496df7f, joined to its own PlaylistManager and callbacks
public class Audioplayer_1616642935_de9496df7f extends Audioplayer {

    /**
     * Set by the fetch listener only for codes -3 and -1, and returned as the fetch error.
     */
    String mPlaylistErrorString;
    /**
     * getInfoFields returns these in declaration order. Title and length come from the item, and
     * the server-supplied title, artist and album come from TrackInfo; the year is always blank.
     */
    String mInfoStringTitle, mInfoStringServerSuppliedTitle, mInfoStringArtist, mInfoStringAlbum, mInfoStringYear, mInfoStringLength;
    boolean mTrackInfoAvailable;

    @Override
    Intent createLoadIntent(String filename) {
        return Audioplayer_1616642935_de9496df7f_PlaylistManager.createLoadIntent(this, filename);
    }

    @Override
    String getActionPrefix() {
        // getActionPrefix is answered with the manager's key prefix.
        return Audioplayer_1616642935_de9496df7f_PlaylistManager.getKeyPrefix();
    }

    @Override
    Playlist getCurrentPlaylist() {
        return Audioplayer_1616642935_de9496df7f_PlaylistManager.getLoadedPlaylist();
    }

    @Override
    void setCurrentPlaylist(Playlist playlist) {
        Audioplayer_1616642935_de9496df7f_PlaylistManager.setLoadedPlaylist(playlist);
    }

    @Override
    boolean isLoadingOrExpanding() {
        return Audioplayer_1616642935_de9496df7f_PlaylistManager.isLoading(this);
    }

    @Override
    TrackFetcher.FetchCallback createFetchCallback(AudioItem item) {
        return new Audioplayer_1616642935_de9496df7f_DownloadResultListener(this, item);
    }

    @Override
    TrackInfoCallback createTrackInfoCallback(AudioItem item) {
        return new Audioplayer_1616642935_de9496df7f_TrackInfoListener(this, item);
    }

    @Override
    Runnable createTrackInfoFallback(AudioItem item) {
        return new Audioplayer_1616642935_de9496df7f_TrackInfoFallback(this, item);
    }

    @Override
    Runnable createTrackInfoFailure() {
        return new Audioplayer_1616642935_de9496df7f_TrackInfoFailure(this);
    }

    @Override
    String getFetchError() {
        return mPlaylistErrorString;
    }

    @Override
    String[] getInfoFields() {
        return new String[]{mInfoStringTitle, mInfoStringServerSuppliedTitle, mInfoStringArtist, mInfoStringAlbum, mInfoStringYear, mInfoStringLength};
    }

    void onTrackLoaded(AudioItem item, LoadedTrack track) {
        playTrack(item, track);
    }
}
