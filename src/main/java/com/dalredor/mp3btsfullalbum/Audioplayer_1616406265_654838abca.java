/*
 * Inherits all of 1616406315_2b28b29f92's callbacks and fields and overrides only the five manager
 * hooks, so it gets its own playlist, broadcasts and file.
 */
package com.dalredor.mp3btsfullalbum;

import android.content.Intent;

// The album screen of playlist 1616406265_654838abca: the screen and callbacks of
// 1616406315_2b28b29f92, joined to its own PlaylistManager
public class Audioplayer_1616406265_654838abca extends Audioplayer_1616406315_2b28b29f92 {

    @Override
    Intent createLoadIntent(String filename) {
        // This manager's factory and prefix methods are named loadIntent and getPrefix.
        return Audioplayer_1616406265_654838abca_PlaylistManager.loadIntent(this, filename);
    }

    @Override
    String getActionPrefix() {
        return Audioplayer_1616406265_654838abca_PlaylistManager.getPrefix();
    }

    @Override
    Playlist getCurrentPlaylist() {
        return Audioplayer_1616406265_654838abca_PlaylistManager.getCurrentPlaylist();
    }

    @Override
    void setCurrentPlaylist(Playlist playlist) {
        Audioplayer_1616406265_654838abca_PlaylistManager.setCurrentPlaylist(playlist);
    }

    @Override
    boolean isLoadingOrExpanding() {
        return Audioplayer_1616406265_654838abca_PlaylistManager.isLoadingOrExpanding(this);
    }
}
