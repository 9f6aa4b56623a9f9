/*
 * Runnable returned by createTrackInfoFailure. Running it removes dialog 3 and shows the
 * unable_to_get_track_info text as a long toast.
 */
package com.dalredor.mp3btsfullalbum;

import android.widget.Toast;

/**
 * Failure path: closes dialog 3 and shows a toast instead of the info dialog.
 */
final class Audioplayer_1616421180_b89459c03a_TrackInfoFailure implements Runnable {
    Audioplayer_1616421180_b89459c03a_TrackInfoFailure(Audioplayer_1616421180_b89459c03a outer) {
        this.outer = outer;
    }

    final Audioplayer_1616421180_b89459c03a outer;

    @Override
    public final void run() {
        outer.removeDialog(3);
        Toast.makeText(outer, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
