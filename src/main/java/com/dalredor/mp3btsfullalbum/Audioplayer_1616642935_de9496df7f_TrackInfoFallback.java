package com.dalredor.mp3btsfullalbum;

/**
 * Fills track info from the item alone, with the server title, artist, album and year empty, then
 * shows dialog 2.
 */
final class Audioplayer_1616642935_de9496df7f_TrackInfoFallback implements Runnable {
    final Audioplayer_1616642935_de9496df7f this$0;
    final AudioItem val$item;

    Audioplayer_1616642935_de9496df7f_TrackInfoFallback(Audioplayer_1616642935_de9496df7f audioplayer_1616642935_de9496df7f, AudioItem audioitem) {
        this$0 = audioplayer_1616642935_de9496df7f;
        val$item = audioitem;
    }

    @Override
    public final void run() {
        this$0.removeDialog(3);
        this$0.clearTrackInfo();
        this$0.mInfoStringTitle = val$item.title;
        this$0.mInfoStringServerSuppliedTitle = "";
        this$0.mInfoStringArtist = "";
        this$0.mInfoStringAlbum = "";
        this$0.mInfoStringYear = "";
        this$0.mInfoStringLength = val$item.duration;
        this$0.loadLogoProgress();
        this$0.mTrackInfoAvailable = true;
        this$0.saveInfoStringsPreferences();
        this$0.showDialog(2);
    }
}
