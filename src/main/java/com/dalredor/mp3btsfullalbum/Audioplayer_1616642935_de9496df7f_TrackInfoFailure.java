/*
 * Runnable returned by createTrackInfoFailure. It keeps only the activity, which is both the owner
 * of dialog 3 and the Context for the toast.
 */
package com.dalredor.mp3btsfullalbum;

import android.widget.Toast;

/**
 * Closes dialog 3 and shows a long toast saying the track info could not be fetched.
 */
final class Audioplayer_1616642935_de9496df7f_TrackInfoFailure implements Runnable {
    final Audioplayer_1616642935_de9496df7f activity;

    @Override
    public final void run() {
        activity.removeDialog(3);
        Toast.makeText(activity, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }

    Audioplayer_1616642935_de9496df7f_TrackInfoFailure(Audioplayer_1616642935_de9496df7f activity) {
        this.activity = activity;
    }
}
