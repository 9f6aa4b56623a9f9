/*
 * Runnable that opens dialog 2 for one item without track info. It clears and refreshes the
 * activity, fills path and description from the item with every other text field blank, then marks
 * the dialog shown.
 */
package com.dalredor.mp3btsfullalbum;

final class Audioplayer_1616409384_dc2de56c7a_TrackInfoFallback implements Runnable {
	final Audioplayer_1616409384_dc2de56c7a activity;
	final AudioItem item;

	Audioplayer_1616409384_dc2de56c7a_TrackInfoFallback(Audioplayer_1616409384_dc2de56c7a activity, AudioItem item) {
		this.activity = activity;
		this.item = item;
	}

	@Override
	public final void run() {
		// This does the same as the track-info callback with no info: the path and description
		// come from the item, and all other text fields are emptied.
		activity.removeDialog(3);
		activity.clearTrackInfo();
		activity.refreshViews();
		activity.trackPath = item.path;
		activity.trackTitle = "";
		activity.trackArtist = "";
		activity.trackAlbum = "";
		activity.trackComment = "";
		activity.trackDescription = item.description;
		activity.fillTrackInfo();
		// Set after fillTrackInfo and before showDialog(2), so the flag is already true when
		// showDialog runs.
		activity.trackDialogShown = true;
		activity.showDialog(2);
	}
}
