/*
 * Runnable that closes the player's dialog with id 3 and then shows a long toast saying the track
 * info could not be obtained.
 */
package com.jaldanix.storynonet;

import android.widget.Toast;

final class TrackInfoErrorNotifier implements Runnable
{
    final Audioplayer_1592489597_4078e5f902 player;

    TrackInfoErrorNotifier(Audioplayer_1592489597_4078e5f902 audioplayer) 
    {
      this.player = audioplayer;
    }

    @Override
    public final void run()
    {
      player.removeDialog(3);
      Toast.makeText(player, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
     }
}
