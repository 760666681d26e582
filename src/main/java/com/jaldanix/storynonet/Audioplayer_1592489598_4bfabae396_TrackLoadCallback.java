/*
 * Passes a loaded result for one item to trackLoaded, and keeps an error message for codes -3 and
 * -1 only.
 */
package com.jaldanix.storynonet;

final class Audioplayer_1592489598_4bfabae396_TrackLoadCallback implements PlaylistLoader.LoadListener {

	final Audioplayer_1592489598_4bfabae396 activity;

	final AudioItem item;

	Audioplayer_1592489598_4bfabae396_TrackLoadCallback(Audioplayer_1592489598_4bfabae396 activity, AudioItem item) {
		this.activity = activity;
		this.item = item;
	}

	@Override
	public final void onLoaded(PlaylistResult result) {
		Audioplayer_1592489598_4bfabae396.trackLoaded(activity, item, result);
	}

	@Override
	public final void onError(String message, int code) {
		// Other codes are ignored; the stored lastError remains until a later -3 or -1.
		if (code == -3 || code == -1)
			activity.lastError = message;
	}
}
