/*
 * Track-info callback for one item. Title and path come from the item, and artist, album and year
 * come from trackInfo or are blanked; the comment is always blank. The views are refreshed only
 * after the fields are filled and infoAvailable is set.
 */
package com.dalredor.mp3btsfullalbum;

/**
 * Fills the activity's info fields for one item and swaps dialog 3 for dialog 2.
 */
final class Audioplayer_1616422634_c048ebca61_TrackInfoListener implements TrackInfoCallback {

	final Audioplayer_1616422634_c048ebca61 outer;
	final AudioItem item;
	Audioplayer_1616422634_c048ebca61_TrackInfoListener(Audioplayer_1616422634_c048ebca61 outer, AudioItem item) {
		this.outer = outer;
		this.item = item;
	}

  @Override
  public final void onTrackInfo(TrackInfo trackInfo) {
	outer.removeDialog(3);  
	outer.clearTrackInfo();
    
    outer.infoTitle = item.title;
    // A null trackInfo gives empty strings, so no value from an earlier track is left showing.
    if (trackInfo != null) {  // Are there attributes to store for the track?
    	outer.infoArtist = trackInfo.artist;
        outer.infoAlbum = trackInfo.album;
       // The year is taken from trackInfo here, which the fallback never does.
       outer.infoYear = trackInfo.year;
    } else {
       // Otherwise, the track does not have these attributes
       outer.infoArtist = "";
       outer.infoAlbum = "";
       outer.infoYear = "";
    }
    outer.infoComment = "";
    outer.infoPath = item.path;
    outer.fillTrackInfo();
    // Track info is available
    outer.infoAvailable = true;
    outer.refreshViews();
    outer.showDialog(2);
  }

}
