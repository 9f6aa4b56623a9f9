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
	public final void onLoaded(LoadedTrack lt) {
		outer.onTrackLoaded(item, lt);
	}

	@Override
	public final void onError(String err, int error) {
		// Only these error codes keep the message.
		if(error == -3 || error == -1) {
			outer.fetchError = err;
		}
	}
}
