/*
 * Runnable for a failed track-info request: it drops dialog 3 from the activity and shows the
 * unable_to_get_track_info text as a long toast.
 */
package com.dalredor.mp3btsfullalbum;

import android.widget.Toast;

final class Audioplayer_1616409384_dc2de56c7a_TrackInfoFailure implements Runnable {
	final Audioplayer_1616409384_dc2de56c7a activity;

	Audioplayer_1616409384_dc2de56c7a_TrackInfoFailure(Audioplayer_1616409384_dc2de56c7a activity) {
		this.activity = activity;
	}

	@Override
	public final void run() {
		activity.removeDialog(3);
		// Dialog 3 is removed first.
		Toast.makeText(activity, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}
}
