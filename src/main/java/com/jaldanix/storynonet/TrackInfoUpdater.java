/*
 * Runnable that fills the player's track-info fields from one AudioItem and opens dialog 2; it
 * closes dialog 3 first, and only the item's title and description are known.
 */
package com.jaldanix.storynonet;

final class TrackInfoUpdater implements Runnable 
{
    final Audioplayer_1592489597_4078e5f902 player;
    final AudioItem item;

    TrackInfoUpdater(Audioplayer_1592489597_4078e5f902 audioplayer,  AudioItem item) 
    {
       this.player = audioplayer;
       this.item = item;
     }

    @Override
    public final void run()
    {
      player.removeDialog(3);
      Audioplayer_1592489597_4078e5f902.trackInfoLoaderFinished(player);
      Audioplayer_1592489597_4078e5f902.resetTrackInfoDialog(player);
      player.infoTitle = item.title;
      // Artist, album, year and comment are blanked so no earlier track's values remain.
      player.infoArtist = "";
      player.infoAlbum = "";
      player.infoYear = "";
      player.infoComment = "";
      player.infoDescription = item.description;
      Audioplayer_1592489597_4078e5f902.updateTrackInfo(player);
      // Set only after updateTrackInfo has run with the new fields.
      player.infoAvailable = true;
      player.showDialog(2);
    }
}
