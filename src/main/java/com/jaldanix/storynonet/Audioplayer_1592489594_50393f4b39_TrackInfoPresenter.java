/*
 * Receives the tags read for an item and fills the screen's info fields, using blanks when no info
 * arrived, with the item's title and description around them. It closes the progress dialog,
 * clears the loader and hands the fields to setTrackInfo. It sets the ready flag and drops the
 * cached dialog 2, so showDialog builds it again with the new text.
 */
package com.jaldanix.storynonet;

final class Audioplayer_1592489594_50393f4b39_TrackInfoPresenter implements TrackInfoCallback {
    final Audioplayer_1592489594_50393f4b39 outer;
    final AudioItem item;
    Audioplayer_1592489594_50393f4b39_TrackInfoPresenter(Audioplayer_1592489594_50393f4b39 activity, AudioItem item) {
        outer = activity;
        this.item = item;
    }

    @Override
    public final void onTrackInfo(TrackInfo info) {
        outer.removeDialog(3);
        Audioplayer_1592489594_50393f4b39.trackInfoLoaderFinished(outer);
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
        Audioplayer_1592489594_50393f4b39.updateTrackInfo(outer);
        outer.trackInfoReady = true;
        Audioplayer_1592489594_50393f4b39.resetTrackInfoDialog(outer);
        outer.showDialog(2);
    }
}
