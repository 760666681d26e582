/*
 * Removes the activity's dialog 3 and shows the unable_to_get_track_info string as a long toast;
 * newTrackInfoError returns it.
 */
package com.jaldanix.storynonet;

import android.widget.Toast;

final class Audioplayer_1592489598_4bfabae396_TrackInfoErrorNotifier implements Runnable {

	final Audioplayer_1592489598_4bfabae396 activity;

	Audioplayer_1592489598_4bfabae396_TrackInfoErrorNotifier(Audioplayer_1592489598_4bfabae396 activity) {
		this.activity = activity;
	}

	@Override
	public final void run() {
		activity.removeDialog(3);
		Toast.makeText(activity, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}
}
