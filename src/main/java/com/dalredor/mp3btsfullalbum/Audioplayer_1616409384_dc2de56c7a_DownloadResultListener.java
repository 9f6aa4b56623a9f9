/*
 * Fetch callback bound to one item of the Audioplayer_1616409384_dc2de56c7a activity. A loaded
 * track is handed to playTrack together with that item, and an error message is stored in
 * lastErrorMessage only for codes -3 and -1.
 */
package com.dalredor.mp3btsfullalbum;

final class Audioplayer_1616409384_dc2de56c7a_DownloadResultListener
        implements TrackFetcher.FetchCallback
{
    final Audioplayer_1616409384_dc2de56c7a activity;
    final AudioItem item;

    Audioplayer_1616409384_dc2de56c7a_DownloadResultListener(Audioplayer_1616409384_dc2de56c7a activity, AudioItem item) {
        this.activity = activity;
        this.item = item;
    }

    @Override
    public final void onLoaded(LoadedTrack track)
    {
        // The item captured at construction travels with the track, so playTrack learns which
        // entry finished loading.
        activity.playTrack(item, track);
    }

    @Override
    public final void onError(String message, int code)
    {
        // Only codes -3 and -1 record the message on the activity. Any other code is dropped
        // without effect.
        if ((code == -3) || (code == -1))
        {
            activity.lastErrorMessage = message;
            return;
        }
    }
}
