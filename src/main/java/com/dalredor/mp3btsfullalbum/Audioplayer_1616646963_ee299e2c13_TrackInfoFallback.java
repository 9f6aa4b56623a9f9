/*
 * Runnable that fills the activity's track-info fields from the audio item alone and then opens
 * dialog 2. The title and path come from the item, and artist, album, year and comment are set to
 * empty strings.
 */
package com.dalredor.mp3btsfullalbum;

final class Audioplayer_1616646963_ee299e2c13_TrackInfoFallback implements Runnable
{
    final Audioplayer_1616646963_ee299e2c13 owner;
    final AudioItem item;

    Audioplayer_1616646963_ee299e2c13_TrackInfoFallback(final Audioplayer_1616646963_ee299e2c13 activity, final AudioItem audioItem)
    {
        owner = activity;
        item = audioItem;
    }

    @Override
    public final void run()
    {
        // Closes dialog 3 and ends the pending request before the fields are filled.
        owner.removeDialog(3);
        owner.finishTrackInfoRequest();
        owner.refreshPlayerState();
        owner.infoTitle = item.title;
        owner.infoArtist = "";
        owner.infoAlbum = "";
        owner.infoYear = "";
        owner.infoComment = "";
        owner.infoPath = item.path;
        owner.updateTrackInfo();
        // Set after updateTrackInfo and before showDialog(2), so the info is marked ready by the
        // time dialog 2 is requested.
        owner.infoReady = true;
        owner.showDialog(2);
    }
}
