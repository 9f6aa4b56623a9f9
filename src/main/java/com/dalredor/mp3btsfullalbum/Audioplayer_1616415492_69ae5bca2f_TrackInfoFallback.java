/*
 * Runnable that fills the activity's info fields from the item alone, with title and album id set
 * and every other field blank. It then marks the info shown and opens dialog 2.
 */
package com.dalredor.mp3btsfullalbum;

final class Audioplayer_1616415492_69ae5bca2f_TrackInfoFallback implements Runnable {

	final Audioplayer_1616415492_69ae5bca2f outer;
	final AudioItem item;
	
	Audioplayer_1616415492_69ae5bca2f_TrackInfoFallback(final Audioplayer_1616415492_69ae5bca2f outer, AudioItem item) {
		this.outer = outer;
		this.item = item;
	}

	@Override
	public final void run() {
		outer.removeDialog(3); // Track info progress dialog.
		outer.clearTrackDisplay();
		// Here the views are refreshed before the fields change.
		outer.refreshView();
		outer.infoTitle = item.title;
		outer.infoArtist = "";
		outer.infoTrackName = "";
		outer.infoAlbum = "";
		outer.infoCountry = "";
		outer.infoAlbumId = item.albumId;
		outer.updateTrackFields();
		outer.trackInfoShown = true;
		outer.showDialog(2);
	}
}
