/*
 * Track-info callback for this variant. It copies the item's title and URL, and the result's
 * artist, album and genre, into the host's own track fields. It then pushes them, sets
 * hasTrackInfo, resets the info dialog and opens dialog 2.
 */
package com.jaldanix.storynonet;

final class Audioplayer_1592489595_b7bb2e1174_TrackInfoPresenter implements TrackInfoCallback {

	final Audioplayer_1592489595_b7bb2e1174 host;
	final AudioItem item;

	Audioplayer_1592489595_b7bb2e1174_TrackInfoPresenter(final Audioplayer_1592489595_b7bb2e1174 player,
			final AudioItem audioItem)
	{
		host = player;
		item = audioItem;
	}

		@Override
		public final void onTrackInfo(final TrackInfo info)
		{
			// got the track info
			host.removeDialog(3);
			Audioplayer_1592489595_b7bb2e1174.trackInfoLoaderFinished(host);
			host.trackTitle = item.title;
			// When the result is null, author, album and details become empty strings, so the
			// previous track's values are not kept.
			if (info != null)
			{
				host.trackAuthor = info.artist;
				host.trackAlbum = info.album;
				host.trackDetails = info.genre;
			}
			else
			{
				host.trackAuthor = "";
				host.trackAlbum = "";
				host.trackDetails = "";
			}
			host.trackComment = "";
			host.trackPath = item.url;
			Audioplayer_1592489595_b7bb2e1174.updateTrackInfo(host);
			host.hasTrackInfo = true;
			Audioplayer_1592489595_b7bb2e1174.resetTrackInfoDialog(host);
			host.showDialog(2);
		}

    
}
