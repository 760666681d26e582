/*
 * Runs when track info cannot be read: closes progress dialog 3 and shows a long toast. Info
 * dialog 2 is not shown.
 */
package com.jaldanix.storynonet;

import android.widget.Toast;

final class Audioplayer_1592489594_50393f4b39_TrackInfoErrorNotifier implements Runnable {
    final Audioplayer_1592489594_50393f4b39 outer;
    Audioplayer_1592489594_50393f4b39_TrackInfoErrorNotifier(Audioplayer_1592489594_50393f4b39 activity) {
        outer = activity;
    }

    @Override
    public final void run() {
        outer.removeDialog(3);
        Toast.makeText(outer, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
