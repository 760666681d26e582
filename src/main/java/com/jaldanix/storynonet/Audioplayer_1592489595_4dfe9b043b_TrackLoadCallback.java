package com.jaldanix.storynonet;

final class Audioplayer_1592489595_4dfe9b043b_TrackLoadCallback implements PlaylistLoader.LoadListener {
  final Audioplayer_1592489595_4dfe9b043b activity;
  
  final AudioItem item;
  
  Audioplayer_1592489595_4dfe9b043b_TrackLoadCallback(Audioplayer_1592489595_4dfe9b043b paramAudioplayer_1592489595_4dfe9b043b, AudioItem paramAudioItem) {
    this.activity = paramAudioplayer_1592489595_4dfe9b043b;
    this.item = paramAudioItem;
  }
  
  @Override
  public final void onLoaded(PlaylistResult paramPlaylistResult) {
    Audioplayer_1592489595_4dfe9b043b.trackLoaded(this.activity, this.item, paramPlaylistResult);
  }
  
  @Override
  public final void onError(String paramString, int paramInt) {
    if (paramInt == -3 || paramInt == -1)
      this.activity.lastErrorMessage = paramString; 
  }
}
