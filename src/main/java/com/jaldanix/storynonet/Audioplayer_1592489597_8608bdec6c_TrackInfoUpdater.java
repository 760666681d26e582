/*
 * Opens the info dialog for an audio item from the item alone: title and description come from it,
 * and artist, album, genre and comment are blank.
 */
package com.jaldanix.storynonet;

/**
 * Shows the info dialog for an audio item without extra track info.
 */
final class Audioplayer_1592489597_8608bdec6c_TrackInfoUpdater implements Runnable
{
  final Audioplayer_1592489597_8608bdec6c owner;
  final AudioItem item;
  
  Audioplayer_1592489597_8608bdec6c_TrackInfoUpdater(final Audioplayer_1592489597_8608bdec6c owner, final AudioItem item)
  {
    this.owner = owner;
    this.item = item;
  }
  
  @Override
  public final void run()
  {
    owner.removeDialog(3);
    Audioplayer_1592489597_8608bdec6c.trackInfoLoaderFinished(owner);
    // Here resetTrackInfoDialog runs before the fields are written, whereas the presenter calls it
    // after updateTrackInfo.
    Audioplayer_1592489597_8608bdec6c.resetTrackInfoDialog(owner);
    owner.infoTitle = item.title;
    owner.infoArtist = "";
    owner.infoAlbum = "";
    owner.infoGenre = "";
    owner.infoComment = "";
    owner.infoDescription = item.description;
    Audioplayer_1592489597_8608bdec6c.updateTrackInfo(owner);
    // Set before showDialog(2), as in the presenter.
    owner.infoRequested = true;
    owner.showDialog(2);
  }
}
