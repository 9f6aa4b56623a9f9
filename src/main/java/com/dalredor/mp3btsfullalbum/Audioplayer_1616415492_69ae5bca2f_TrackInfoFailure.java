/*
 * Runnable used when track info cannot be had: it removes dialog 3 from the activity and shows the
 * unable_to_get_track_info text as a long toast.
 */
package com.dalredor.mp3btsfullalbum;

import android.widget.Toast;

final class Audioplayer_1616415492_69ae5bca2f_TrackInfoFailure implements Runnable {

	final Audioplayer_1616415492_69ae5bca2f outer;
	
	Audioplayer_1616415492_69ae5bca2f_TrackInfoFailure(final Audioplayer_1616415492_69ae5bca2f outer) {
		this.outer = outer;
	}

	@Override
	public final void run() {
		outer.removeDialog(3); // Track info progress dialog.
		Toast.makeText(outer, R.string.unable_to_get_track_info,
				Toast.LENGTH_LONG).show();
	}
}
