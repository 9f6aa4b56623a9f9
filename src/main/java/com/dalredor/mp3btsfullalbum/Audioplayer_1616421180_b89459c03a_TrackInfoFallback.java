/*
 * Runnable returned by createTrackInfoFallback for one item. It clears and refreshes the activity,
 * fills title and URL from the item and blanks the rest, then sets infoReady and opens dialog 2.
 */
package com.dalredor.mp3btsfullalbum;

/**
 * Fallback when no track info is available. Every field except the item title and URL is left
 * empty before dialog 2 is shown.
 */
final class Audioplayer_1616421180_b89459c03a_TrackInfoFallback implements Runnable {
    Audioplayer_1616421180_b89459c03a_TrackInfoFallback(Audioplayer_1616421180_b89459c03a outer, AudioItem item) {
        this.outer = outer;
        this.item = item;
    }

    final Audioplayer_1616421180_b89459c03a outer;
    final AudioItem item;

    @Override
    public final void run() {
        outer.removeDialog(3);
        outer.clearTrackInfo();

        // Here the views are refreshed before the fields are set; the listener refreshes only
        // after fillTrackInfo.
        outer.refreshViews();

        // No track info: fill the fields from the item alone
        outer.infoItemTitle = item.title;
        outer.infoTrackTitle = "";
        outer.infoArtist = "";
        outer.infoDescription = "";
        outer.infoLink = "";
        outer.infoUrl = item.url;

        outer.fillTrackInfo();
        // Set only after all fields are assigned; showDialog relies on this.
        outer.infoReady = true;

        outer.showDialog(2);
    }
}
