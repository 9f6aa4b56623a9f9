/*
 * Track-info callback bound to one activity and one audio item. It closes dialog 3, ends the
 * request and copies the title and path from the item. Artist, album and year come from the
 * TrackInfo when one is given, and the comment is always empty. It then refreshes the player state
 * and opens dialog 2.
 */
package com.dalredor.mp3btsfullalbum;

final class Audioplayer_1616646963_ee299e2c13_TrackInfoListener implements TrackInfoCallback {
    final Audioplayer_1616646963_ee299e2c13 owner;
    final AudioItem item;

    Audioplayer_1616646963_ee299e2c13_TrackInfoListener(final Audioplayer_1616646963_ee299e2c13 activity, final AudioItem audioItem)
    {
        owner = activity;
        item = audioItem;
    }

    @Override
    public final void onTrackInfo(TrackInfo trackInfo)
    {
        owner.removeDialog(3);
        owner.finishTrackInfoRequest();
        owner.infoTitle = item.title;
        // A null trackInfo leaves artist, album and year as empty strings, so dialog 2 still
        // opens, showing the item's title and path.
        if (trackInfo != null)
        {
            owner.infoArtist = trackInfo.artist;
            owner.infoAlbum = trackInfo.album;
            owner.infoYear = trackInfo.year;
        }
        else
        {
            owner.infoArtist = "";
            owner.infoAlbum = "";
            owner.infoYear = "";
        }
        owner.infoComment = "";
        owner.infoPath = item.path;
        owner.updateTrackInfo();
        owner.infoReady = true;
        // Called here only after the fields are filled, whereas the fallback runnable refreshes
        // the player state before setting them.
        owner.refreshPlayerState();
        owner.showDialog(2);
    }
}
