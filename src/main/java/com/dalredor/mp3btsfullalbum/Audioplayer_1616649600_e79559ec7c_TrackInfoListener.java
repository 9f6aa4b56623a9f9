/*
 * Takes the track info reply for one item and turns it into the activity's track fields, then
 * opens dialog 2 after closing dialog 3; getInfoFields reads these fields back in the order title,
 * artist, album, genre, comment, URL.
 */
package com.dalredor.mp3btsfullalbum;

final class Audioplayer_1616649600_e79559ec7c_TrackInfoListener implements TrackInfoCallback
{
	final AudioItem item;
	final Audioplayer_1616649600_e79559ec7c activity;
	
	Audioplayer_1616649600_e79559ec7c_TrackInfoListener(Audioplayer_1616649600_e79559ec7c activity, AudioItem item)
	{
		this.activity = activity;
		this.item = item;
	}
	
	/**
	 * A null info still shows dialog 2, with artist, album and genre set to empty strings. The
	 * title and URL always come from the item.
	 */
	@Override
	public final void onTrackInfo(TrackInfo info)
	{
		this.activity.removeDialog(3);
		this.activity.clearTrackInfo();
		this.activity.trackTitle = this.item.title;
		if (info != null) {
			this.activity.trackArtist = info.artist;
			this.activity.trackAlbum = info.album;
			this.activity.trackGenre = info.genre;
		} else {
			this.activity.trackArtist = "";
			this.activity.trackAlbum = "";
			this.activity.trackGenre = "";
		}
		// Comment is blank in both branches, and showTrackInfo is set only after fillTrackInfo has
		// run.
		this.activity.trackComment = "";
		this.activity.trackUrl = this.item.url;
		this.activity.fillTrackInfo();
		this.activity.showTrackInfo = true;
		this.activity.refreshViews();
		// Shown only after every track field is set.
		this.activity.showDialog(2);
	}
}
