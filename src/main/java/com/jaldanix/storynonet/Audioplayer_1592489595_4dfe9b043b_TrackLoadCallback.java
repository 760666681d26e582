/*
 * Load listener for one item: a successful load goes, together with its item, to the activity's
 * static trackLoaded, while an error only records its message.
 */
package com.jaldanix.storynonet;

final class Audioplayer_1592489595_4dfe9b043b_TrackLoadCallback implements PlaylistLoader.LoadListener {
  final Audioplayer_1592489595_4dfe9b043b activity;
  
  final AudioItem item;
  
  Audioplayer_1592489595_4dfe9b043b_TrackLoadCallback(Audioplayer_1592489595_4dfe9b043b activity, AudioItem item) {
    this.activity = activity;
    this.item = item;
  }
  
  @Override
  public final void onLoaded(PlaylistResult result) {
    Audioplayer_1592489595_4dfe9b043b.trackLoaded(this.activity, this.item, result);
  }
  
  @Override
  public final void onError(String message, int code) {
    // Only codes -3 and -1 store the message in lastErrorMessage; any other code is dropped.
    if (code == -3 || code == -1)
      this.activity.lastErrorMessage = message; 
  }
}
