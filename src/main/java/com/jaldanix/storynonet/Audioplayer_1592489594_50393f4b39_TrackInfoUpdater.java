/*
 * Fills the info fields for an item without reading any tags, as is done for playlist tracks: only
 * the title and description are set and the rest are blank. Like the presenter, it closes the
 * progress dialog, clears the loader and shows a freshly built dialog 2 after setting the ready
 * flag.
 */
package com.jaldanix.storynonet;

final class Audioplayer_1592489594_50393f4b39_TrackInfoUpdater implements Runnable {
    final Audioplayer_1592489594_50393f4b39 outer;
    final AudioItem item;
    Audioplayer_1592489594_50393f4b39_TrackInfoUpdater(Audioplayer_1592489594_50393f4b39 activity, AudioItem item) {
        outer = activity;
        this.item = item;
    }

    @Override
    public final void run() {
        outer.removeDialog(3);
        Audioplayer_1592489594_50393f4b39.trackInfoLoaderFinished(outer);
        Audioplayer_1592489594_50393f4b39.resetTrackInfoDialog(outer);
        outer.infoTitle = item.title;
        outer.infoArtist = "";
        outer.infoAlbum = "";
        outer.infoGenre = "";
        outer.infoComment = "";
        outer.infoDescription = item.description;
        Audioplayer_1592489594_50393f4b39.updateTrackInfo(outer);
        outer.trackInfoReady = true;
        outer.showDialog(2);
    }
}
