/*
 * Fetch callback bound to one activity and one audio item. On success it passes the loaded track,
 * together with that item, to the activity's handleDownloadResult. On error it records the message
 * in the activity's errorMessage only for codes -3 and -1.
 */
package com.dalredor.mp3btsfullalbum;

final class Audioplayer_1616646963_ee299e2c13_DownloadResultListener implements TrackFetcher.FetchCallback {
    final Audioplayer_1616646963_ee299e2c13 owner;
    final AudioItem item;

    Audioplayer_1616646963_ee299e2c13_DownloadResultListener(final Audioplayer_1616646963_ee299e2c13 activity, final AudioItem audioItem)
    {
        this.owner = activity;
        this.item = audioItem;
    }

    @Override
    public final void onLoaded(LoadedTrack result)
    {
        this.owner.handleDownloadResult(this.item, result);
    }

    @Override
    public final void onError(String message, int code)
    {
        // Only these error codes keep their message
        if ((code == -3) || (code == -1))
        {
            // For any other code, errorMessage keeps whatever value it held before.
            this.owner.errorMessage = message;
        }
    }
}
