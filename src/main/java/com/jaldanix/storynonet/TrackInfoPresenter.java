/*
 * Copies the playlist item's text and the loaded tags into the player's info fields, then calls
 * the player's update and reset steps and shows a dialog.
 */
package com.jaldanix.storynonet;

final class TrackInfoPresenter implements TrackInfoCallback
{
    final Audioplayer_1592489597_4078e5f902 player;
    final AudioItem item;

    TrackInfoPresenter(Audioplayer_1592489597_4078e5f902 audioplayer, AudioItem item) 
     {
      this.player = audioplayer;
      this.item = item;
    }

	@Override
	public final void onTrackInfo(TrackInfo info) 
	{
		player.removeDialog(3);
	      Audioplayer_1592489597_4078e5f902.trackInfoLoaderFinished(player);
	      // Title and description always come from the item, not the tags. A null info blanks only
	      // artist, album and year, and the comment is cleared either way.
	      player.infoTitle = item.title;
	      if (info != null) 
	      {
	        player.infoArtist = info.artist;
	        player.infoAlbum = info.album;
	        player.infoYear = info.year;
	      } 
	      else 
	      {
	        player.infoArtist = "";
	        player.infoAlbum = "";
	        player.infoYear = "";
	      }
	      player.infoComment = "";
	      player.infoDescription = item.description;
	      Audioplayer_1592489597_4078e5f902.updateTrackInfo(player);
	      player.infoAvailable = true;
	      Audioplayer_1592489597_4078e5f902.resetTrackInfoDialog(player);
	      player.showDialog(2);
	}
}
