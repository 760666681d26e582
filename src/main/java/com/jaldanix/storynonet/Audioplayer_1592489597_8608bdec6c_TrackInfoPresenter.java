/*
 * Handles the fetched track info for one audio item. It removes dialog 3, calls
 * trackInfoLoaderFinished, fills the owner's info fields from the item and the result, and pushes
 * them through updateTrackInfo. It then sets infoRequested, calls resetTrackInfoDialog and shows
 * dialog 2.
 */
package com.jaldanix.storynonet;

/**
 * Fills the info dialog fields from the fetched track info and shows the dialog.
 */
final class Audioplayer_1592489597_8608bdec6c_TrackInfoPresenter implements TrackInfoCallback
{
  final Audioplayer_1592489597_8608bdec6c owner;
  final AudioItem item;
  
  Audioplayer_1592489597_8608bdec6c_TrackInfoPresenter(final Audioplayer_1592489597_8608bdec6c owner, final AudioItem item)
  {
    this.owner = owner;
    this.item = item;
  }
  
  @Override
  public final void onTrackInfo(final TrackInfo trackInfo)
  {
    owner.removeDialog(3);
    Audioplayer_1592489597_8608bdec6c.trackInfoLoaderFinished(owner);
    // Render the dialog body.
    owner.infoTitle  = item.title;
    // A null result still opens the dialog, with artist, album and genre blank, so only the item's
    // title and description fill it.
    if (trackInfo != null)
    {
      owner.infoArtist = trackInfo.artist;
      owner.infoAlbum = trackInfo.album;
      owner.infoGenre = trackInfo.genre;
    }
    else
    {
      owner.infoArtist = "";
      owner.infoAlbum = "";
      owner.infoGenre = "";
    }
    owner.infoComment = "";
    owner.infoDescription = item.description;
    Audioplayer_1592489597_8608bdec6c.updateTrackInfo(owner);
    owner.infoRequested = true;
    Audioplayer_1592489597_8608bdec6c.resetTrackInfoDialog(owner);
    owner.showDialog(2);
  }
}
