/*
 * Sends a loaded result for one audio item to the player's trackLoaded; on an error it keeps the
 * message only for codes -3 and -1.
 */
package com.jaldanix.storynonet;

final class Audioplayer_1592489598_1855efad17_TrackLoadCallback
implements PlaylistLoader.LoadListener
{

    Audioplayer_1592489598_1855efad17_TrackLoadCallback(Audioplayer_1592489598_1855efad17 audioplayer, AudioItem item)
    {
        this.audioPlayer = audioplayer;
        this.item = item;
    }

    @Override
    public final void onLoaded(PlaylistResult result)
    {
        Audioplayer_1592489598_1855efad17.trackLoaded(audioPlayer, item, result);
    }

    @Override
    public final void onError(String errorMsg, int errorCode)
    {
        // Any other code leaves lastErrorMessage unchanged; for example, -2 is dropped, while -1
        // overwrites the earlier message.
        if(errorCode != -3 && errorCode != -1)
            return;
        else
            audioPlayer.lastErrorMessage = errorMsg;
        return;
    }

    final Audioplayer_1592489598_1855efad17 audioPlayer;
    final AudioItem item;
}
