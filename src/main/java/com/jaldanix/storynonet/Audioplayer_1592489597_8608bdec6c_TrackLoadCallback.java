package com.jaldanix.storynonet;

/**
 * Receives the result of loading the track of an audio item.
 */
final class Audioplayer_1592489597_8608bdec6c_TrackLoadCallback implements PlaylistLoader.LoadListener
{
  final Audioplayer_1592489597_8608bdec6c owner;
  final AudioItem item;
  
  Audioplayer_1592489597_8608bdec6c_TrackLoadCallback(final Audioplayer_1592489597_8608bdec6c owner, final AudioItem item)
  {
    this.owner = owner;
    this.item = item;
  }
  
  /**
   * The item passed on is the one captured when this listener was made.
   */
  @Override
  public final void onLoaded(final PlaylistResult result)
  {
    Audioplayer_1592489597_8608bdec6c.trackLoaded(owner, item, result);
  }
  
  /**
   * Other codes leave loadErrorMessage as it was, so an earlier message can still be there.
   */
  @Override
  public final void onError(final String message, final int code)
  {
    // Only status codes -3 and -1 keep the text.
    if (code == -3 || code == -1) owner.loadErrorMessage = message;
  }
}
