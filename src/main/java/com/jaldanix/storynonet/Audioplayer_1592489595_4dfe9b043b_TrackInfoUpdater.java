/*
 * Fallback Runnable that shows an item with no tag data. It removes dialog 3, calls
 * trackInfoLoaderFinished and resets the info dialog, then fills the activity's fields from the
 * item with empty tags. It pushes them, sets trackInfoRequested and opens dialog 2.
 */
package com.jaldanix.storynonet;

final class Audioplayer_1592489595_4dfe9b043b_TrackInfoUpdater implements Runnable {
  final Audioplayer_1592489595_4dfe9b043b activity;
  
  final AudioItem item;
  
  Audioplayer_1592489595_4dfe9b043b_TrackInfoUpdater(Audioplayer_1592489595_4dfe9b043b activity, AudioItem item) {
    this.activity = activity;
    this.item = item;
  }
  
  @Override
  public final void run() {
    this.activity.removeDialog(3);
    Audioplayer_1592489595_4dfe9b043b.trackInfoLoaderFinished(this.activity);
    // Unlike the presenter, this resets the dialog before the fields are written, not after.
    Audioplayer_1592489595_4dfe9b043b.resetTrackInfoDialog(this.activity);
    this.activity.infoTitle = this.item.title;
    this.activity.infoArtist = "";
    this.activity.infoAlbum = "";
    this.activity.infoGenre = "";
    this.activity.infoComment = "";
    this.activity.infoUrl = this.item.url;
    Audioplayer_1592489595_4dfe9b043b.updateTrackInfo(this.activity);
    this.activity.trackInfoRequested = true;
    this.activity.showDialog(2);
  }
}
