/*
 * Track-info callback for one item. Title and length come from the item, and server title, artist
 * and album come from info when it is not null, else they are blanked. Every field is filled
 * before mTrackInfoAvailable is set, the views are refreshed and dialog 2 opens.
 */
package com.dalredor.mp3btsfullalbum;

/**
 * Fills the track info fields for the captured item, then shows dialog 2.
 */
final class Audioplayer_1616642935_de9496df7f_TrackInfoListener implements TrackInfoCallback {
    final Audioplayer_1616642935_de9496df7f activity;
    final AudioItem item;

    Audioplayer_1616642935_de9496df7f_TrackInfoListener(Audioplayer_1616642935_de9496df7f activity, AudioItem item) {
        this.activity = activity;
        this.item = item;
    }

    @Override
    public final void onTrackInfo(TrackInfo info) {
        activity.removeDialog(3);
        activity.clearTrackInfo();
        // The title always comes from the item, while the server title is kept separately.
        activity.mInfoStringTitle = item.title;
        if(info != null) {
            activity.mInfoStringServerSuppliedTitle = info.title;
            activity.mInfoStringArtist = info.artist;
            activity.mInfoStringAlbum = info.album;
        } else {
            activity.mInfoStringServerSuppliedTitle = "";
            activity.mInfoStringArtist = "";
            activity.mInfoStringAlbum = "";
        }
        // The year is blanked on both paths; no TrackInfo value is read for it.
        activity.mInfoStringYear = "";
        activity.mInfoStringLength = item.duration;
        activity.fillTrackInfo();
        activity.mTrackInfoAvailable = true;
        // The views are refreshed after all the fields are filled.
        activity.refreshViews();
        activity.showDialog(2);
    }
}
