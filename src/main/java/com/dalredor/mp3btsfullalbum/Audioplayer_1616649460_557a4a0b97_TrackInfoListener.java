/*
 * Handles a track info reply for one item: it closes dialog 3, sets the outer player's info fields
 * from the reply and the item, marks the info available, refreshes the views and then opens dialog
 * 2.
 */
package com.dalredor.mp3btsfullalbum;

/**
 * <p>Receives the track info for the given AudioItem and shows the track
 * details dialog.
 */
final class Audioplayer_1616649460_557a4a0b97_TrackInfoListener implements TrackInfoCallback {

	final Audioplayer_1616649460_557a4a0b97 outer;

	final AudioItem item;


	Audioplayer_1616649460_557a4a0b97_TrackInfoListener(Audioplayer_1616649460_557a4a0b97 outer, AudioItem item){

		this.outer = outer;
		this.item = item;

	}

	@Override
	public final void onTrackInfo(TrackInfo trackInfo) {

		outer.removeDialog(3);
		outer.clearTrackInfo();

		outer.infoAlbum = item.album;

		// A null trackInfo still opens dialog 2, with title, artist and year blank. Genre is blank
		// in both cases.
		if (trackInfo != null) {
			outer.infoTitle = trackInfo.title;
			outer.infoArtist = trackInfo.artist;
			outer.infoYear = trackInfo.year;

		} else {
			outer.infoTitle = "";
			outer.infoArtist = "";
			outer.infoYear = "";
		}
		outer.infoGenre = "";

		// Album and duration always come from the item, whether or not trackInfo was found.
		outer.infoDuration = item.duration;
		outer.fillTrackInfo();
		// The flag and refreshViews come after fillTrackInfo, so the views are refreshed with
		// every field already in place before dialog 2 opens.
		outer.trackInfoAvailable = true;

		outer.refreshViews();
		outer.showDialog(2);

	}


}
