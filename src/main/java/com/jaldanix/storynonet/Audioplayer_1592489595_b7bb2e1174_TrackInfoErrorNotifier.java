/*
 * Runnable run when track info cannot be fetched: it removes dialog 3 from the host player and
 * shows a long toast with the unable_to_get_track_info message.
 */
package com.jaldanix.storynonet;

import android.widget.Toast;

final class Audioplayer_1592489595_b7bb2e1174_TrackInfoErrorNotifier implements Runnable {

	final Audioplayer_1592489595_b7bb2e1174 host;

	Audioplayer_1592489595_b7bb2e1174_TrackInfoErrorNotifier(final Audioplayer_1592489595_b7bb2e1174 player)
	{
		host = player;
	}

		@Override
		public final void run()
		{
			host.removeDialog(3);
			Toast.makeText(host, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
		}

    
}
