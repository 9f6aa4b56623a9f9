/*
 * Fills the outer player's info fields from the item alone and opens dialog 2, for when no track
 * info was fetched, after closing dialog 3.
 */
package com.dalredor.mp3btsfullalbum;

/**
 * Shows the track details dialog for the given AudioItem without any
 * additional track info.
 */
final class Audioplayer_1616649460_557a4a0b97_TrackInfoFallback implements Runnable {

	final Audioplayer_1616649460_557a4a0b97 outer;

	final AudioItem item;


	Audioplayer_1616649460_557a4a0b97_TrackInfoFallback(Audioplayer_1616649460_557a4a0b97 outer, AudioItem item){

		this.outer = outer;
		this.item = item;

	}

	@Override
	public final void run() {
		// This is the same flow as the track info callback without any fetched data. Only album
		// and duration are filled, and title, artist, year and genre stay empty.
		outer.removeDialog(3);

		outer.clearTrackInfo();

		// Unlike TrackInfoListener, refreshViews runs here before the info fields are set rather
		// than after them.
		outer.refreshViews();

		outer.infoAlbum = item.album;

		outer.infoTitle = "";
		outer.infoArtist = "";
		outer.infoYear = "";

		outer.infoGenre = "";

		outer.infoDuration = item.duration;

		outer.fillTrackInfo();

		outer.trackInfoAvailable = true;

		outer.showDialog(2);

	}


}
