package com.jaldanix.storynonet;

/**
 * Receives the result of loading the track of an audio item.
 */
final class Audioplayer_1592489597_8608bdec6c_TrackLoadCallback implements PlaylistLoader.LoadListener
{
  final Audioplayer_1592489597_8608bdec6c owner;
  final com.jaldanix.storynonet.AudioItem item;
  
  Audioplayer_1592489597_8608bdec6c_TrackLoadCallback(final Audioplayer_1592489597_8608bdec6c owner, final com.jaldanix.storynonet.AudioItem item)
  {
    this.owner = owner;
    this.item = item;
  }
  
  @Override
  public final void onLoaded(final com.jaldanix.storynonet.PlaylistResult track)
  {
    com.jaldanix.storynonet.Audioplayer_1592489597_8608bdec6c.trackLoaded(owner, item, track);
  }
  
  @Override
  public final void onError(final String title, final int id)
  {
    // Only status codes -3 and -1 keep the text.
    if (id == -3 || id == -1) owner.statusTitle = title;
  }
}
