package com.jaldanix.storynonet;

final class Audioplayer_1592489595_4dfe9b043b_TrackInfoPresenter implements TrackInfoCallback {
  final Audioplayer_1592489595_4dfe9b043b activity;
  
  final AudioItem item;
  
  Audioplayer_1592489595_4dfe9b043b_TrackInfoPresenter(Audioplayer_1592489595_4dfe9b043b paramAudioplayer_1592489595_4dfe9b043b, AudioItem paramAudioItem) {
    this.activity = paramAudioplayer_1592489595_4dfe9b043b;
    this.item = paramAudioItem;
  }
  
  @Override
  public final void onTrackInfo(TrackInfo paramTrackInfo) {
    this.activity.removeDialog(3);
    Audioplayer_1592489595_4dfe9b043b.trackInfoLoaderFinished(this.activity);
    this.activity.infoTitle = this.item.title;
    if (paramTrackInfo != null) {
      this.activity.infoArtist = paramTrackInfo.artist;
      this.activity.infoAlbum = paramTrackInfo.album;
      this.activity.infoGenre = paramTrackInfo.genre;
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
