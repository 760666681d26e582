/*
 * Passes a playlist loader's outcome for one AudioItem to the player: a successful load goes to
 * trackLoaded together with that item, and an error only stores its message.
 */
package com.jaldanix.storynonet;

final class TrackLoadCallback implements PlaylistLoader.LoadListener 
{
    final Audioplayer_1592489597_4078e5f902 player;
    final AudioItem item;

    TrackLoadCallback(Audioplayer_1592489597_4078e5f902 audioplayer, AudioItem item) 
    {
      this.player = audioplayer;
      this.item = item;
    }

	@Override
	public final void onLoaded(PlaylistResult result) 
	{
		Audioplayer_1592489597_4078e5f902.trackLoaded(player,item,result);
	}
	@Override
	public final void onError(String message, int code) 
	{
		// Only these error codes keep their message
		if (code == -3 || code == -1) 
	          {
			// Any other code leaves the earlier loadErrorMessage as it was.
			player.loadErrorMessage = message;
		}
	}
}
