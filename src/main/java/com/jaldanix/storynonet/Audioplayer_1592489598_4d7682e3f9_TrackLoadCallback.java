/*
 * Forwards a loaded result for one item to trackLoaded, and stores an error message only for codes
 * -3 and -1.
 */
package com.jaldanix.storynonet;

final class Audioplayer_1592489598_4d7682e3f9_TrackLoadCallback implements PlaylistLoader.LoadListener
{
    final Audioplayer_1592489598_4d7682e3f9 audioplayer;
    final AudioItem item;

    Audioplayer_1592489598_4d7682e3f9_TrackLoadCallback(Audioplayer_1592489598_4d7682e3f9 player, AudioItem item)
    {
        audioplayer = player;
        this.item = item;
    }

    @Override
    public final void onLoaded(PlaylistResult result)
    {
        Audioplayer_1592489598_4d7682e3f9.trackLoaded(audioplayer, item, result);
    }

    @Override
    public final void onError(String message, int code)
    {
        // Codes -3 and -1 fall through to the store; any other code matches no case, so
        // lastLoadMessage stays as it was.
        switch (code)
        {
        case -3:
        case -1:
            audioplayer.lastLoadMessage = message;
            return;
        }
    }
}
