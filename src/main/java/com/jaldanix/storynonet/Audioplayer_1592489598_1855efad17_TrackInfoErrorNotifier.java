/*
 * Removes the player's dialog 3, then shows the unable_to_get_track_info string as a long toast;
 * the player returns it from newTrackInfoError.
 */
package com.jaldanix.storynonet;

import android.widget.Toast;

final class Audioplayer_1592489598_1855efad17_TrackInfoErrorNotifier
implements Runnable
{

    Audioplayer_1592489598_1855efad17_TrackInfoErrorNotifier(Audioplayer_1592489598_1855efad17 audioplayer)
    {
        this.audioPlayer = audioplayer;
    }

    @Override
    public final void run()
    {
        audioPlayer.removeDialog(3);
        Toast.makeText(audioPlayer, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }

    /**
     * The activity whose dialog is removed and which serves as the toast's context.
     */
    final Audioplayer_1592489598_1855efad17 audioPlayer;
}
