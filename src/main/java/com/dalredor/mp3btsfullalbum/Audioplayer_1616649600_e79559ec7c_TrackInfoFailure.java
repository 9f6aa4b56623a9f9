/*
 * Runnable for when track info cannot be fetched; the activity is both the owner of the dialog and
 * the Context for the unable_to_get_track_info toast.
 */
package com.dalredor.mp3btsfullalbum;

import android.widget.Toast;

final class Audioplayer_1616649600_e79559ec7c_TrackInfoFailure implements Runnable
{
	final Audioplayer_1616649600_e79559ec7c activity;
	
	Audioplayer_1616649600_e79559ec7c_TrackInfoFailure(Audioplayer_1616649600_e79559ec7c activity)
	{
		this.activity = activity;
	}
	
	@Override
	public final void run()
	{
		// Closes dialog 3 and shows a long toast.
		this.activity.removeDialog(3);
		Toast.makeText(this.activity, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}
}
