/*
 * Fills the player's info fields with just the item's title and path, blanking artist, album,
 * genre and comment, after removing dialog 3 and cancelling the track info request, then fills and
 * shows dialog 2.
 */
package com.dalredor.mp3btsfullalbum;

final class TrackInfoFallbackTask implements Runnable {
  final Audioplayer_1616406315_2b28b29f92 audioPlayer;
  final AudioItem item;
  TrackInfoFallbackTask(Audioplayer_1616406315_2b28b29f92 audioPlayer, AudioItem item) {
    this.audioPlayer = audioPlayer;
    this.item = item;
  }

  @Override
  public final void run() {
    audioPlayer.removeDialog(3);
    audioPlayer.cancelTrackInfoRequest();
    audioPlayer.refreshViews();
    audioPlayer.infoTitle = item.title;
    audioPlayer.infoArtist = "";
    audioPlayer.infoAlbum = "";
    audioPlayer.infoGenre = "";
    audioPlayer.infoComment = "";
    audioPlayer.infoPath = item.path;
    // Runs after every info field is set, since the dialog is filled from these values.
    audioPlayer.fillInfoDialog();
    audioPlayer.infoDialogShown = true;
    audioPlayer.showDialog(2);
  }
}
