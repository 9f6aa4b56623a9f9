/*
 * Runnable created by createTrackInfoFailure. It holds only the activity, and its run removes
 * dialog 3 and shows the unable_to_get_track_info string as a long toast.
 */
package com.dalredor.mp3btsfullalbum;

import android.widget.Toast;

final class Audioplayer_1616422634_c048ebca61_TrackInfoFailure implements Runnable {

	final Audioplayer_1616422634_c048ebca61 outer;
	Audioplayer_1616422634_c048ebca61_TrackInfoFailure(Audioplayer_1616422634_c048ebca61 outer) {
		this.outer = outer;
	}
	
	/**
	 * Drops dialog 3 and shows a long toast instead of the info dialog.
	 */
	public final void run() {
		outer.removeDialog(3);
    	Toast.makeText(outer,
    	        R.string.unable_to_get_track_info,
    	        Toast.LENGTH_LONG).show();
	}

}
