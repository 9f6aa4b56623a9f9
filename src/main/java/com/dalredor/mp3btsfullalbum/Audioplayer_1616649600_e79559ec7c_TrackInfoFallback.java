/*
 * Shows dialog 2 for an item when no track info was fetched, taking title and URL from the item
 * and leaving artist, album, genre and comment empty.
 */
package com.dalredor.mp3btsfullalbum;

final class Audioplayer_1616649600_e79559ec7c_TrackInfoFallback implements Runnable
{
	final AudioItem item;
	final Audioplayer_1616649600_e79559ec7c activity;
	
	Audioplayer_1616649600_e79559ec7c_TrackInfoFallback(Audioplayer_1616649600_e79559ec7c activity, AudioItem item)
	{
		this.activity = activity;
		this.item = item;
	}
	
	@Override
	public final void run()
	{
		this.activity.removeDialog(3);
		this.activity.clearTrackInfo();
		// Here refreshViews runs before the fields are set, unlike in the listener, where it runs
		// after them.
		this.activity.refreshViews();
		this.activity.trackTitle = this.item.title;
		this.activity.trackArtist = "";
		this.activity.trackAlbum = "";
		this.activity.trackGenre = "";
		this.activity.trackComment = "";
		this.activity.trackUrl = this.item.url;
		this.activity.fillTrackInfo();
		this.activity.showTrackInfo = true;
		this.activity.showDialog(2);
	}
}
