package com.dalredor.mp3btsfullalbum;

/**
 * Same outcome as a null trackInfo, but access$5500 runs before the fields are filled and
 * infoAvailable is set.
 */
final class Audioplayer_1616422634_c048ebca61_TrackInfoFallback implements Runnable {

	final Audioplayer_1616422634_c048ebca61 outer;
	final AudioItem item;
	Audioplayer_1616422634_c048ebca61_TrackInfoFallback(Audioplayer_1616422634_c048ebca61 audioplayer_1616422634_c048ebca, AudioItem val$item) {
		outer = audioplayer_1616422634_c048ebca;
		item = val$item;
	}
	
	public final void run() {
	  outer.removeDialog(3);  
	  Audioplayer_1616422634_c048ebca61.access$5300(outer);
	  Audioplayer_1616422634_c048ebca61.access$5500(outer);
	  // No track attribute info -- show the dialog with empty attributes
      outer.infoTitle = item.title;
      outer.infoArtist = "";
      outer.infoAlbum = "";
      outer.infoYear = "";
      outer.infoComment = "";
      outer.infoPath = item.path;
      Audioplayer_1616422634_c048ebca61.access$5100(outer);
      outer.infoAvailable = true;
      outer.showDialog(2);
	}
}
