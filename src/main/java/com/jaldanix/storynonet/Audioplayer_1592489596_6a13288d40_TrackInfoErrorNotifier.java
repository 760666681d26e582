/*
 * Runnable for a failed track-info lookup: it removes dialog 3 from the owning player and shows a
 * long toast with the unable_to_get_track_info message.
 */
package com.jaldanix.storynonet;

import android.widget.Toast;

final class Audioplayer_1592489596_6a13288d40_TrackInfoErrorNotifier implements Runnable {
	private final Audioplayer_1592489596_6a13288d40 owner;

	Audioplayer_1592489596_6a13288d40_TrackInfoErrorNotifier(final Audioplayer_1592489596_6a13288d40 owner) {
		this.owner = owner;
	}

	// No track info
	@Override
	public final void run() {
		owner.removeDialog(3);
		Toast.makeText(owner, R.string.unable_to_get_track_info,
				Toast.LENGTH_LONG).show();
	}
}
