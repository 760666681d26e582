/*
 * Removes the player's dialog 3 and shows the unable_to_get_track_info string as a long toast; the
 * player returns it from newTrackInfoError.
 */
package com.jaldanix.storynonet;

import android.widget.Toast;

final class Audioplayer_1592489598_4d7682e3f9_TrackInfoErrorNotifier
    implements Runnable
{
    final Audioplayer_1592489598_4d7682e3f9 audioplayer;
    Audioplayer_1592489598_4d7682e3f9_TrackInfoErrorNotifier(Audioplayer_1592489598_4d7682e3f9 player)
    {
        audioplayer = player;
    }

    @Override
    public final void run()
    {
        audioplayer.removeDialog(3);
        Toast.makeText(audioplayer, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
