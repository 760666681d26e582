/*
 * Load listener that passes a finished load, with its item, to the inherited static trackLoaded.
 * For error kinds -3 and -1 only, it keeps the message in the host's lastErrorMessage.
 */
package com.jaldanix.storynonet;

final class Audioplayer_1592489595_b7bb2e1174_TrackLoadCallback implements PlaylistLoader.LoadListener {

	final Audioplayer_1592489595_b7bb2e1174 host;
	final AudioItem item;

	Audioplayer_1592489595_b7bb2e1174_TrackLoadCallback(final Audioplayer_1592489595_b7bb2e1174 player,
			final AudioItem audioItem)
	{
		host = player;
		item = audioItem;
	}

		@Override
		public final void onLoaded(final PlaylistResult track)
		{
			Audioplayer_1592489595_b7bb2e1174.trackLoaded(host, item, track);
		}
		

		@Override
		public final void onError(final String message, final int kind)
		{
			if ((kind == -3) || (kind == -1))
			{
				host.lastErrorMessage = message;
			}
		}

    
}
