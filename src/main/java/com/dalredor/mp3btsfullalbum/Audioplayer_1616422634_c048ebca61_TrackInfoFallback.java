/*
 * Runnable created by createTrackInfoFallback for one item. It removes dialog 3, clears and
 * refreshes, and sets title and path from the item with the other fields blank, then opens dialog
 * 2.
 */
package com.dalredor.mp3btsfullalbum;

/**
 * Same outcome as a null trackInfo, but refreshViews runs before the fields are filled and
 * infoAvailable is set.
 */
final class Audioplayer_1616422634_c048ebca61_TrackInfoFallback implements Runnable {

	final Audioplayer_1616422634_c048ebca61 outer;
	final AudioItem item;
	Audioplayer_1616422634_c048ebca61_TrackInfoFallback(Audioplayer_1616422634_c048ebca61 outer, AudioItem item) {
		this.outer = outer;
		this.item = item;
	}
	
	public final void run() {
	  outer.removeDialog(3);  
	  outer.clearTrackInfo();
	  outer.refreshViews();
	  // No track attribute info -- show the dialog with empty attributes
      outer.infoTitle = item.title;
      outer.infoArtist = "";
      outer.infoAlbum = "";
      outer.infoYear = "";
      outer.infoComment = "";
      outer.infoPath = item.path;
      outer.fillTrackInfo();
      // Set after fillTrackInfo and before showDialog, so the flag is true by the time dialog 2 is
      // requested.
      outer.infoAvailable = true;
      outer.showDialog(2);
	}
}
