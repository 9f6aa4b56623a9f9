/*
 * When run, calls removeDialog(3) on the player, then shows a long toast with the
 * unable_to_get_track_info text, using the player as the toast's Context.
 */
package com.dalredor.mp3btsfullalbum;

import android.widget.Toast;

final class TrackInfoErrorToast implements Runnable {
  final Audioplayer_1616406315_2b28b29f92 audioPlayer;
  TrackInfoErrorToast(Audioplayer_1616406315_2b28b29f92 audioPlayer) {
    this.audioPlayer = audioPlayer;
  }

  @Override
  public final void run() {
    audioPlayer.removeDialog(3);
    Toast.makeText(audioPlayer, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
  }
}
