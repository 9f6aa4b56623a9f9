/*
 * Callback for one TrackFetcher.fetch: a loaded file goes to the activity's playTrack with its
 * item, and certain failures leave their message in the activity's downloadError, which
 * getFetchError returns.
 */
package com.dalredor.mp3btsfullalbum;

final class Audioplayer_1616649600_e79559ec7c_DownloadResultListener implements TrackFetcher.FetchCallback
{
	final AudioItem item;
	final Audioplayer_1616649600_e79559ec7c activity;
	
	Audioplayer_1616649600_e79559ec7c_DownloadResultListener(Audioplayer_1616649600_e79559ec7c activity, AudioItem item)
	{
		this.activity = activity;
		this.item = item;
	}
	
	@Override
	public final void onLoaded(LoadedTrack result)
	{
		// Hands the download result to the activity together with the item it belongs to.
		this.activity.playTrack(this.item, result);
	}
	
	/**
	 * A cancel (-2) leaves any earlier message in place.
	 */
	@Override
	public final void onError(String message, int code)
	{
		// Only codes -3 and -1 store the message in downloadError. Other codes are ignored.
		if ((code == -3) || (code == -1)) {
			this.activity.downloadError = message;
		}
	}
}
