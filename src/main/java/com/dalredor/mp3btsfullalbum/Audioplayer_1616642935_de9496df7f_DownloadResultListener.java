package com.dalredor.mp3btsfullalbum;

/**
 * Receives the fetch result for one AudioItem captured at construction.
 */
final class Audioplayer_1616642935_de9496df7f_DownloadResultListener implements TrackFetcher.FetchCallback {
    final Audioplayer_1616642935_de9496df7f this$0;
    final AudioItem val$item;

    Audioplayer_1616642935_de9496df7f_DownloadResultListener(Audioplayer_1616642935_de9496df7f audioplayer_1616642935_de9496df7f, AudioItem audioitem) {
        this$0 = audioplayer_1616642935_de9496df7f;
        val$item = audioitem;
    }

    @Override
    public final void onLoaded(LoadedTrack loadedtrack) {
        this$0.onTrackLoaded(val$item, loadedtrack);
    }

    @Override
    public final void onError(String s, int i) {
        // Only codes -3 and -1 store the message. Other error codes are dropped.
        if(i == -3 || i == -1)
            this$0.mPlaylistErrorString = s;
    }
}
