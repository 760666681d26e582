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
	public final void onError(String mediaId, int totalCount) 
	{
		// Only these error codes remember the failed media id
		if (totalCount == -3 || totalCount == -1) 
	          {
			player.lastErrorMediaId = mediaId;
		}
	}
}
