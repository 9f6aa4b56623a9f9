/*
 * Track-info callback for one item. It clears the display and takes title and album id from the
 * item, and artist, track name and album from trackInfo when it is present. It then fills the
 * fields and shows dialog 2.
 */
package com.dalredor.mp3btsfullalbum;

final class Audioplayer_1616415492_69ae5bca2f_TrackInfoListener implements TrackInfoCallback {

	final Audioplayer_1616415492_69ae5bca2f outer;
	final AudioItem item;
	
	Audioplayer_1616415492_69ae5bca2f_TrackInfoListener(final Audioplayer_1616415492_69ae5bca2f outer, AudioItem item) {
		this.outer = outer;
		this.item = item;
	}

	@Override
	public final void onTrackInfo(TrackInfo trackInfo) {
		// A null trackInfo still opens dialog 2, showing the item's title and album id with blank
		// fields.
		outer.removeDialog(3); // Track info progress dialog.
		outer.clearTrackDisplay();
		outer.infoTitle = item.title;
		if (trackInfo != null) {
			outer.infoArtist = trackInfo.artist;
			// The server's title goes to infoTrackName, while infoTitle keeps the item's own
			// title.
			outer.infoTrackName = trackInfo.title;
			outer.infoAlbum = trackInfo.album;
		} else {
			// No track info: reset the fields.
			outer.infoArtist = "";
			outer.infoTrackName = "";
			outer.infoAlbum = "";
		}
		// Cleared on both paths, whatever trackInfo holds.
		outer.infoCountry = "";
		outer.infoAlbumId = item.albumId;
		outer.updateTrackFields();
		outer.trackInfoShown = true;
		outer.refreshView();
		outer.showDialog(2);
	}
}
