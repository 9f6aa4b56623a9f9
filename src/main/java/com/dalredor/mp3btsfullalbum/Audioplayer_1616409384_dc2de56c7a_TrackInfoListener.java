/*
 * Track-info callback bound to one item; it swaps dialog 3 for dialog 2 after loading the
 * activity's track fields. Path and description always come from the item, title, artist and album
 * from info when it is present, and the comment is blanked. fillTrackInfo runs only once every
 * field is set.
 */
package com.dalredor.mp3btsfullalbum;

final class Audioplayer_1616409384_dc2de56c7a_TrackInfoListener
        implements TrackInfoCallback {
    final Audioplayer_1616409384_dc2de56c7a activity;
    final AudioItem item;

    Audioplayer_1616409384_dc2de56c7a_TrackInfoListener(Audioplayer_1616409384_dc2de56c7a activity, AudioItem item) {
        this.activity = activity;
        this.item = item;
    }

    @Override
    public final void onTrackInfo(TrackInfo info) {
        // Dialog 3 is removed before dialog 2 is shown. trackDialogShown is set true before
        // showDialog.
        activity.removeDialog(3);
        activity.clearTrackInfo();
        activity.trackPath = item.path;
        // A null info gives empty strings, so the title, artist and album fields are never left
        // null here. The description always comes from the item.
        if (info != null) {
            activity.trackTitle = info.title;
            activity.trackArtist = info.artist;
            activity.trackAlbum = info.album;
        } else {
            activity.trackTitle = "";
            activity.trackArtist = "";
            activity.trackAlbum = "";
        }
        // The comment is cleared on every call, whatever info holds.
        activity.trackComment = "";
        activity.trackDescription = item.description;
        activity.fillTrackInfo();
        activity.trackDialogShown = true;
        // Unlike the fallback, the views are refreshed after the fields are filled rather than
        // right after clearTrackInfo.
        activity.refreshViews();
        activity.showDialog(2);
    }
}
