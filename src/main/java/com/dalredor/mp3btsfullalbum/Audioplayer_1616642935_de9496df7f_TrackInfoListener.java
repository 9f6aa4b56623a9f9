package com.dalredor.mp3btsfullalbum;

/**
 * Fills the track info fields for the captured item, then shows dialog 2.
 */
final class Audioplayer_1616642935_de9496df7f_TrackInfoListener implements TrackInfoCallback {
    final Audioplayer_1616642935_de9496df7f this$0;
    final AudioItem val$item;

    Audioplayer_1616642935_de9496df7f_TrackInfoListener(Audioplayer_1616642935_de9496df7f audioplayer_1616642935_de9496df7f, AudioItem audioitem) {
        this$0 = audioplayer_1616642935_de9496df7f;
        val$item = audioitem;
    }

    @Override
    public final void onTrackInfo(TrackInfo trackinfo) {
        this$0.removeDialog(3);
        this$0.clearTrackInfo();
        // The title always comes from the item, while the server title is kept separately.
        this$0.mInfoStringTitle = val$item.title;
        if(trackinfo != null) {
            this$0.mInfoStringServerSuppliedTitle = trackinfo.title;
            this$0.mInfoStringArtist = trackinfo.artist;
            this$0.mInfoStringAlbum = trackinfo.album;
        } else {
            this$0.mInfoStringServerSuppliedTitle = "";
            this$0.mInfoStringArtist = "";
            this$0.mInfoStringAlbum = "";
        }
        this$0.mInfoStringYear = "";
        this$0.mInfoStringLength = val$item.duration;
        this$0.loadLogoProgress();
        this$0.mTrackInfoAvailable = true;
        // The preferences are written after all the fields are filled.
        this$0.saveInfoStringsPreferences();
        this$0.showDialog(2);
    }
}
