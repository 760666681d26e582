/*
 * Fallback Runnable for a track without tag data. It removes dialog 3, calls
 * trackInfoLoaderFinished and resets the dialog. Then it fills the host's fields from the item
 * with empty tags, pushes them, sets hasTrackInfo and opens dialog 2.
 */
package com.jaldanix.storynonet;

final class Audioplayer_1592489595_b7bb2e1174_TrackInfoUpdater implements Runnable {

	final Audioplayer_1592489595_b7bb2e1174 host;
	final AudioItem item;

	Audioplayer_1592489595_b7bb2e1174_TrackInfoUpdater(final Audioplayer_1592489595_b7bb2e1174 player,
			final AudioItem audioItem)
	{
		host = player;
		item = audioItem;
	}

		@Override
		public final void run()
		{
			// no info for the track, so show it with empty details
			host.removeDialog(3);
			Audioplayer_1592489595_b7bb2e1174.trackInfoLoaderFinished(host);
			Audioplayer_1592489595_b7bb2e1174.resetTrackInfoDialog(host);
			host.trackTitle = item.title;
			host.trackAuthor = "";
			host.trackAlbum = "";
			host.trackDetails = "";
			host.trackComment = "";
			host.trackPath = item.url;
			Audioplayer_1592489595_b7bb2e1174.updateTrackInfo(host);
			host.hasTrackInfo = true;
			host.showDialog(2);
		}

    
}
