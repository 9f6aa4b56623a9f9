/*
 * Fetch callback holding the activity and one item. A loaded track goes through onTrackLoaded to
 * playTrack, and onError sets mPlaylistErrorString only for codes -3 and -1.
 */
package com.dalredor.mp3btsfullalbum;

/**
 * Receives the fetch result for one AudioItem captured at construction.
 */
final class Audioplayer_1616642935_de9496df7f_DownloadResultListener implements TrackFetcher.FetchCallback {
    final Audioplayer_1616642935_de9496df7f activity;
    final AudioItem item;

    Audioplayer_1616642935_de9496df7f_DownloadResultListener(Audioplayer_1616642935_de9496df7f activity, AudioItem item) {
        this.activity = activity;
        this.item = item;
    }

    @Override
    public final void onLoaded(LoadedTrack track) {
        // The item is passed along with the track, so playTrack receives the entry that started
        // this fetch.
        activity.onTrackLoaded(item, track);
    }

    @Override
    public final void onError(String message, int code) {
        // Only codes -3 and -1 store the message. Other error codes are dropped.
        if(code == -3 || code == -1)
            activity.mPlaylistErrorString = message;
    }
}
