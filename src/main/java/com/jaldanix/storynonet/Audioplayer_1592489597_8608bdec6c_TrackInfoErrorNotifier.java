package com.jaldanix.storynonet;

import android.widget.Toast;

/**
 * Dismisses dialog 3 and shows a toast that the track info could not be fetched.
 */
final class Audioplayer_1592489597_8608bdec6c_TrackInfoErrorNotifier implements Runnable
{
  final Audioplayer_1592489597_8608bdec6c owner;
  
  Audioplayer_1592489597_8608bdec6c_TrackInfoErrorNotifier(final Audioplayer_1592489597_8608bdec6c owner)
  {
    this.owner = owner;
  }
  
  @Override
  public final void run()
  {
    // This path never opens dialog 2 and leaves the info fields as they were; only dialog 3 goes
    // and the toast shows.
    owner.removeDialog(3);
    Toast.makeText(owner, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
  }
}
