/*
 * Load listener for one item: onLoaded forwards the owner, the item and the result to the
 * inherited static trackLoaded, and onError keeps the message only for codes -3 and -1.
 */
package com.jaldanix.storynonet;

final class Audioplayer_1592489596_6a13288d40_TrackLoadCallback implements PlaylistLoader.LoadListener {
	private final Audioplayer_1592489596_6a13288d40 owner;
	private final AudioItem item;

	Audioplayer_1592489596_6a13288d40_TrackLoadCallback(final Audioplayer_1592489596_6a13288d40 owner,
			final AudioItem item) {
		this.owner = owner;
		this.item = item;
	}

	@Override
	public final void onLoaded(final PlaylistResult result) {
		Audioplayer_1592489596_6a13288d40.trackLoaded(owner, item, result);
	}

	@Override
	public final void onError(final String message, final int errorID) {

		// Only error codes -3 and -1 keep their message.
		if (errorID == -3 || errorID == -1) {
			owner.lastErrorMessage = message;
		}
	}
}
