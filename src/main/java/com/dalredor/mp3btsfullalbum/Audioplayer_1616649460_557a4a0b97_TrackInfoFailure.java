/*
 * Runs when track info cannot be had: it closes dialog 3 and tells the user with a long toast,
 * using the outer player as the toast's Context.
 */
package com.dalredor.mp3btsfullalbum;

import android.widget.Toast;

/**
 * Reports that the track info could not be retrieved.
 */
final class Audioplayer_1616649460_557a4a0b97_TrackInfoFailure implements Runnable {

	final Audioplayer_1616649460_557a4a0b97 outer;


	Audioplayer_1616649460_557a4a0b97_TrackInfoFailure(Audioplayer_1616649460_557a4a0b97 outer){

		this.outer = outer;
	}

	@Override
	public final void run() {
		// Only dialog 3 is removed here. The info fields and trackInfoAvailable are left as they
		// were.
		outer.removeDialog(3);
		Toast.makeText(outer, R.string.unable_to_get_track_info,
				Toast.LENGTH_LONG).show();

	}


}
