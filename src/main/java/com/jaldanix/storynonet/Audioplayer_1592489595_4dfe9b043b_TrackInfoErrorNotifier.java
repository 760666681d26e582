/*
 * Runnable that reports a failed track-info lookup: it removes managed dialog 3 from the player
 * activity and shows a long toast with the unable_to_get_track_info message.
 */
package com.jaldanix.storynonet;

import android.widget.Toast;

final class Audioplayer_1592489595_4dfe9b043b_TrackInfoErrorNotifier implements Runnable {
  final Audioplayer_1592489595_4dfe9b043b activity;
  
  Audioplayer_1592489595_4dfe9b043b_TrackInfoErrorNotifier(Audioplayer_1592489595_4dfe9b043b activity) {
    this.activity = activity;
  }
  
  @Override
  public final void run() {
    this.activity.removeDialog(3);
    Toast.makeText(this.activity, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
  }
}
