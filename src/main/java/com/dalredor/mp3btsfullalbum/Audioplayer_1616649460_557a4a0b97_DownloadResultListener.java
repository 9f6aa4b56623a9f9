/*
 * Delivers one fetch result for a single item: a loaded track goes to the outer player's playTrack
 * with that item, and some failures set the outer player's trackFetchError.
 */
package com.dalredor.mp3btsfullalbum;

/**
 * Receives the result of fetching a track for the given AudioItem.
 */
final class Audioplayer_1616649460_557a4a0b97_DownloadResultListener implements TrackFetcher.FetchCallback {

	final Audioplayer_1616649460_557a4a0b97 outer;

	final AudioItem item;


	Audioplayer_1616649460_557a4a0b97_DownloadResultListener(Audioplayer_1616649460_557a4a0b97 outer, AudioItem item){

		this.outer = outer;
		this.item = item;

	}

	/**
	 * TrackFetcher uses -1 for a failed download and -3 for no network, so a cancel (-2) records
	 * nothing.
	 */
	@Override
	public final void onError(final String error, final int statusCode) {
		//only these two codes keep the message
		if (statusCode == -3 || statusCode == -1) {
			// Any other failure code leaves trackFetchError as it was, including a message kept
			// from an earlier failure.
			outer.trackFetchError = error;

		}
	}

	@Override
	public final void onLoaded(LoadedTrack track) {
		// The loaded track is passed on together with the item this callback was created for.
		outer.playTrack(item, track);
	}

}
