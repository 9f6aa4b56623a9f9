package com.dalredor.mp3btsfullalbum;

/**
 * Receives the result and the status messages of a track fetch for an audio item.
 */
final class Audioplayer_1616422634_c048ebca61_DownloadResultListener implements TrackFetcher.FetchCallback {

	final Audioplayer_1616422634_c048ebca61 outer;
	final AudioItem item;
	/**
	 * Captures the activity and the item this fetch is for.
	 */
	Audioplayer_1616422634_c048ebca61_DownloadResultListener(Audioplayer_1616422634_c048ebca61 audioplayer_1616422634_c048ebca, AudioItem val$item) {
		outer = audioplayer_1616422634_c048ebca;
		item = val$item;
	}
	
	/**
	* Keeps the status message for result codes -3 and -1.
	*
	* @param status
	* @param error
	*/
	@Override
	public final void onError(String status, int error) {
		// Only codes -3 and -1 replace trackDownloadStatus. Any other code leaves the last message
		// in place.
		if (error == -3 || error == -1) {
			outer.trackDownloadStatus = status;
		}
	}

	/**
   * Passes the result of the track fetch on to the activity.
   *
   * @param result The <code>DownloadResult</code> of the fetch.
   */
  @Override
  public final void onLoaded(LoadedTrack result) {
		// The result is passed on together with the captured item.
		Audioplayer_1616422634_c048ebca61.access$3300(outer, item, result);
  }

}
