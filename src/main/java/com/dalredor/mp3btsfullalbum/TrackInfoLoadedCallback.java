/*
 * Copies track details into the player and shows dialog 2: title and path come from the item,
 * artist, album and genre come from trackInfo, and comment is always blank.
 */
package com.dalredor.mp3btsfullalbum;

final class TrackInfoLoadedCallback implements TrackInfoCallback {
  final Audioplayer_1616406315_2b28b29f92 audioPlayer;
  final AudioItem item;
  TrackInfoLoadedCallback(Audioplayer_1616406315_2b28b29f92 audioPlayer, AudioItem item) {
    this.audioPlayer = audioPlayer;
    this.item = item;
  }

  @Override
  public final void onTrackInfo(final TrackInfo trackInfo) {
    audioPlayer.removeDialog(3);
    audioPlayer.cancelTrackInfoRequest();
    audioPlayer.infoTitle = item.title;
    // A null trackInfo is not treated as an error; artist, album and genre become empty strings
    // and the dialog still opens.
    if (trackInfo != null) {
      audioPlayer.infoArtist = trackInfo.artist;
      audioPlayer.infoAlbum = trackInfo.album;
      audioPlayer.infoGenre = trackInfo.genre;
    }
    else {
      audioPlayer.infoArtist = "";
      audioPlayer.infoAlbum = "";
      audioPlayer.infoGenre = "";
    }
    audioPlayer.infoComment = "";
    audioPlayer.infoPath = item.path;
    audioPlayer.fillInfoDialog();
    audioPlayer.infoDialogShown = true;
    audioPlayer.refreshViews();
    audioPlayer.showDialog(2);
  }
}
