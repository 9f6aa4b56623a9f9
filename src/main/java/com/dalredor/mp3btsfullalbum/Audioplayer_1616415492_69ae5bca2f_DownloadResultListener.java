/*
 * Holds the activity and one item. onLoaded goes through the activity's onTrackLoaded to
 * playTrack, and onError sets fetchError only for codes -3 and -1, so any earlier message stays
 * otherwise.
 */
package com.dalredor.mp3btsfullalbum;

/**
 * Fetch callback bound to one item. Results are passed to the outer class along with that item.
 */
final class Audioplayer_1616415492_69ae5bca2f_DownloadResultListener implements TrackFetcher.FetchCallback {

	final Audioplayer_1616415492_69ae5bca2f outer;
	final AudioItem item;
	
	Audioplayer_1616415492_69ae5bca2f_DownloadResultListener(final Audioplayer_1616415492_69ae5bca2f outer, AudioItem item) {
		this.outer = outer;
		this.item = item;
	}

	@Override
	public final void onLoaded(LoadedTrack track) {
		outer.onTrackLoaded(item, track);
	}

	@Override
	public final void onError(String message, int code) {
		// Only these error codes keep the message.
		if(code == -3 || code == -1) {
			outer.fetchError = message;
		}
	}
}
