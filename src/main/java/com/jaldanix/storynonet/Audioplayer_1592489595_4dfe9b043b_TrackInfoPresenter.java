/*
 * Callback that receives track info for one item and shows it. It removes dialog 3 and calls
 * trackInfoLoaderFinished. It copies the title and URL from the item, and artist, album and genre
 * from the result, into the activity's info fields. It then pushes them with updateTrackInfo, sets
 * trackInfoRequested, resets the dialog and opens dialog 2.
 */
package com.jaldanix.storynonet;

final class Audioplayer_1592489595_4dfe9b043b_TrackInfoPresenter implements TrackInfoCallback {
  final Audioplayer_1592489595_4dfe9b043b activity;
  
  final AudioItem item;
  
  Audioplayer_1592489595_4dfe9b043b_TrackInfoPresenter(Audioplayer_1592489595_4dfe9b043b activity, AudioItem item) {
    this.activity = activity;
    this.item = item;
  }
  
  @Override
  public final void onTrackInfo(TrackInfo info) {
    this.activity.removeDialog(3);
    Audioplayer_1592489595_4dfe9b043b.trackInfoLoaderFinished(this.activity);
    this.activity.infoTitle = this.item.title;
    // A null result still opens dialog 2. The three tag fields are set to empty strings, so values
    // left from a previous track are not shown.
    if (info != null) {
      this.activity.infoArtist = info.artist;
      this.activity.infoAlbum = info.album;
      this.activity.infoGenre = info.genre;
    } else {
      this.activity.infoArtist = "";
      this.activity.infoAlbum = "";
      this.activity.infoGenre = "";
    } 
    this.activity.infoComment = "";
    this.activity.infoUrl = this.item.url;
    Audioplayer_1592489595_4dfe9b043b.updateTrackInfo(this.activity);
    this.activity.trackInfoRequested = true;
    Audioplayer_1592489595_4dfe9b043b.resetTrackInfoDialog(this.activity);
    this.activity.showDialog(2);
  }
}
