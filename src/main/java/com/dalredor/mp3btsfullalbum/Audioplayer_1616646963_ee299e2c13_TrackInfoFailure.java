/*
 * Runnable that ends a failed track-info request: it closes the activity's dialog 3 and shows a
 * long toast with the unable_to_get_track_info text.
 */
package com.dalredor.mp3btsfullalbum;

import android.widget.Toast;

final class Audioplayer_1616646963_ee299e2c13_TrackInfoFailure implements Runnable
{
    final Audioplayer_1616646963_ee299e2c13 owner;

    Audioplayer_1616646963_ee299e2c13_TrackInfoFailure(final Audioplayer_1616646963_ee299e2c13 activity)
    {
        owner = activity;
    }

    @Override
    public final void run() {
        // removeDialog dismisses dialog 3 if it is showing and drops the activity's saved instance
        // of it.
        owner.removeDialog(3);
        // No info fields are cleared and finishTrackInfoRequest is not called.
        Toast.makeText(owner, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
