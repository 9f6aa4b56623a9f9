/*
 * Per-item fetch callback created by createFetchCallback. A loaded track goes to playTrack with
 * the captured item, and an error message replaces trackDownloadStatus only for codes -3 and -1.
 */
package com.dalredor.mp3btsfullalbum;

/**
 * Receives the result and the status messages of a track fetch for an audio item.
 */
final class Audioplayer_1616422634_c048ebca61_DownloadResultListener implements TrackFetcher.FetchCallback {

	/**
	 * Both references are fixed at construction, so whenever a callback arrives it still names the
	 * item the fetch was started for.
	 */
	final Audioplayer_1616422634_c048ebca61 outer;
	final AudioItem item;
	/**
	 * Captures the activity and the item this fetch is for.
	 */
	Audioplayer_1616422634_c048ebca61_DownloadResultListener(Audioplayer_1616422634_c048ebca61 outer, AudioItem item) {
		this.outer = outer;
		this.item = item;
	}
	
	/**
	* Keeps the status message for result codes -3 and -1.
	*
	* @param message the message of the failure
	* @param code the failure code
	*/
	@Override
	public final void onError(String message, int code) {
		// Only codes -3 and -1 replace trackDownloadStatus. Any other code leaves the last message
		// in place.
		if (code == -3 || code == -1) {
			outer.trackDownloadStatus = message;
		}
	}

	/**
   * Passes the result of the track fetch on to the activity.
   *
   * @param result The <code>LoadedTrack</code> of the fetch.
   */
  @Override
  public final void onLoaded(LoadedTrack result) {
		// The result is passed on together with the captured item.
		outer.playTrack(item, result);
  }

}
