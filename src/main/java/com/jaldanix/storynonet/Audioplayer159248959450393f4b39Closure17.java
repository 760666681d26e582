package com.jaldanix.storynonet;

final class Audioplayer159248959450393f4b39Closure17 implements TrackInfoCallback {
    final Audioplayer_1592489594_50393f4b39 outer;
    final AudioItem item;
    Audioplayer159248959450393f4b39Closure17(Audioplayer_1592489594_50393f4b39 activity, AudioItem item) {
        outer = activity;
        this.item = item;
    }

    @Override
    public final void onTrackInfo(TrackInfo info) {
        outer.removeDialog(3);
        Audioplayer_1592489594_50393f4b39.access$5300(outer);
        outer.infoTitle = item.title;
        if (info != null) {
            outer.infoArtist = info.artist;
            outer.infoAlbum = info.album;
            outer.infoGenre = info.genre;
        } else {
            outer.infoArtist = "";
            outer.infoAlbum = "";
            outer.infoGenre = "";
        }
        outer.infoComment = "";
        outer.infoDescription = item.description;
        Audioplayer_1592489594_50393f4b39.access$5100(outer);
        outer.trackInfoReady = true;
        Audioplayer_1592489594_50393f4b39.access$5500(outer);
        outer.showDialog(2);
    }
}
