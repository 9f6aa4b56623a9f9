/*
 * Holds the activity and the item for one fetch. onLoaded calls playTrack with both, while onError
 * stores the message in fetchError only for reasons -3 and -1.
 */
package com.dalredor.mp3btsfullalbum;

/**
 * Fetch callback tied to one item. A loaded track is handed back to the outer class.
 */
final class Audioplayer_1616421180_b89459c03a_DownloadResultListener implements TrackFetcher.FetchCallback {
    Audioplayer_1616421180_b89459c03a_DownloadResultListener(Audioplayer_1616421180_b89459c03a outer, AudioItem item) {
        this.outer = outer;
        this.item = item;
    }

    /**
     * Assigned in the constructor above; both stay fixed for the life of the listener.
     */
    final Audioplayer_1616421180_b89459c03a outer;
    final AudioItem item;

    @Override
    public final void onLoaded(LoadedTrack loadedTrack) {
        outer.playTrack(item, loadedTrack);
    }

    @Override
    public final void onError(String error, int reason) {
        // Only reasons -3 and -1 record the message; any other reason leaves fetchError unchanged.
        if (reason == -3 || reason == -1) {
            outer.fetchError = error;
        }
    }
}
