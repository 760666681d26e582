package com.jaldanix.storynonet;

/**
 * Receives the tags that a {@link TrackInfoLoader} read, on the main thread.
 */
interface TrackInfoCallback {
    /**
     * Implementations are called on the main thread, so they can update views directly.
     */
    void onTrackInfo(TrackInfo info);
}
