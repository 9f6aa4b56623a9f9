/*
 * Passes a finished fetch to the player's handleDownloadResult along with the item this adapter
 * was built for; on error it stores the message in downloadErrorMessage only for reasons -3 and -1
 * and ignores other reasons.
 */
package com.dalredor.mp3btsfullalbum;

final class DownloadCallbackAdapter implements TrackFetcher.FetchCallback {
  final Audioplayer_1616406315_2b28b29f92 audioPlayer;
  final AudioItem item;

  DownloadCallbackAdapter(Audioplayer_1616406315_2b28b29f92 audioPlayer, AudioItem item) {
    this.audioPlayer = audioPlayer;
    this.item = item;
  }

  @Override
  public final void onLoaded(LoadedTrack result) {
    audioPlayer.handleDownloadResult(item, result);
  }

  @Override
  public final void onError(String message, int reason) {
    switch (reason) {
    case -3:
    case -1:
      audioPlayer.downloadErrorMessage = message;
    }
  }
}
