/*
 * Track-info callback for one item. After dialog 3 is removed and the info cleared, infoItemTitle
 * and infoUrl come from the item, and track title, artist and description come from trackInfo when
 * it is not null. Then fillTrackInfo runs, infoReady is set, the views are refreshed and dialog 2
 * opens.
 */
package com.dalredor.mp3btsfullalbum;

/**
 * Fills the info fields for one item and shows dialog 2 in place of dialog 3. A null trackInfo
 * gives empty strings, never nulls.
 */
final class Audioplayer_1616421180_b89459c03a_TrackInfoListener implements TrackInfoCallback {
    Audioplayer_1616421180_b89459c03a_TrackInfoListener(Audioplayer_1616421180_b89459c03a outer, AudioItem item) {
        this.outer = outer;
        this.item = item;
    }

    final Audioplayer_1616421180_b89459c03a outer;
    final AudioItem item;

    @Override
    public final void onTrackInfo(TrackInfo trackInfo) {
        outer.removeDialog(3);
        outer.clearTrackInfo();
        outer.infoItemTitle = item.title;
        if (trackInfo != null) {
            //Use track metadata provided
            outer.infoTrackTitle = trackInfo.title;
            outer.infoArtist = trackInfo.artist;
            outer.infoDescription = trackInfo.description;

            // infoLink is always empty on this path, with or without metadata.
            outer.infoLink = "";
            // Both branches set infoLink and infoUrl the same way; only the three metadata fields
            // differ.
            outer.infoUrl = item.url;
        } else {
            outer.infoTrackTitle = "";
            outer.infoArtist = "";
            outer.infoDescription = "";
            outer.infoLink = "";
            outer.infoUrl = item.url;
        }

        outer.fillTrackInfo();
        // Set after every field is filled, so dialog 2 never sees a half-filled set of fields.
        outer.infoReady = true;

        outer.refreshViews();
        outer.showDialog(2);
    }
}
