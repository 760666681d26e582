/*
 * Listens to a playlist read for one item. An error only leaves a message on the screen. The
 * result goes to the screen's trackLoaded, which plays the first entry or shows that message.
 */
package com.jaldanix.storynonet;

final class Audioplayer_1592489594_50393f4b39_TrackLoadCallback implements PlaylistLoader.LoadListener {
    final Audioplayer_1592489594_50393f4b39 outer;
    final AudioItem item;
    Audioplayer_1592489594_50393f4b39_TrackLoadCallback(Audioplayer_1592489594_50393f4b39 activity, AudioItem item) {
        outer = activity;
        this.item = item;
    }

    @Override
    public final void onLoaded(PlaylistResult result) {
        Audioplayer_1592489594_50393f4b39.trackLoaded(outer, item, result);
    }

    @Override
    public final void onError(String message, int code) {
        // Only codes -3 and -1 keep their message
        if (code == -3 || code == -1) {
            outer.loadErrorMessage = message;
        }
    }
}
