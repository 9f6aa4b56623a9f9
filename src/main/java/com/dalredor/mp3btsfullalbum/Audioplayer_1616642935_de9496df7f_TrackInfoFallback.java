/*
 * Runnable returned by createTrackInfoFallback for one item. It removes dialog 3, clears the info,
 * fills the fields, sets mTrackInfoAvailable, refreshes the views and then opens dialog 2, in the
 * same order as the listener.
 */
package com.dalredor.mp3btsfullalbum;

/**
 * Fills track info from the item alone, with the server title, artist, album and year empty, then
 * shows dialog 2.
 */
final class Audioplayer_1616642935_de9496df7f_TrackInfoFallback implements Runnable {
    final Audioplayer_1616642935_de9496df7f activity;
    final AudioItem item;

    Audioplayer_1616642935_de9496df7f_TrackInfoFallback(Audioplayer_1616642935_de9496df7f activity, AudioItem item) {
        this.activity = activity;
        this.item = item;
    }

    @Override
    public final void run() {
        activity.removeDialog(3);
        activity.clearTrackInfo();
        activity.mInfoStringTitle = item.title;
        activity.mInfoStringServerSuppliedTitle = "";
        activity.mInfoStringArtist = "";
        activity.mInfoStringAlbum = "";
        activity.mInfoStringYear = "";
        // The length is the item's duration in both this fallback and the listener.
        activity.mInfoStringLength = item.duration;
        activity.fillTrackInfo();
        activity.mTrackInfoAvailable = true;
        activity.refreshViews();
        activity.showDialog(2);
    }
}
