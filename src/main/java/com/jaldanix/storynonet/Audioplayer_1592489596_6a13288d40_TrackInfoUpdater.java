/*
 * Fallback Runnable for a track without tag data. It removes dialog 3, calls
 * trackInfoLoaderFinished and resets the info dialog first. It then sets only the URL and type
 * from the item and leaves title, artist, album and comment empty. Finally it pushes the fields,
 * sets trackInfoShown and opens dialog 2.
 */
package com.jaldanix.storynonet;

final class Audioplayer_1592489596_6a13288d40_TrackInfoUpdater implements Runnable {
	private final Audioplayer_1592489596_6a13288d40 owner;
	private final AudioItem item;

	Audioplayer_1592489596_6a13288d40_TrackInfoUpdater(final Audioplayer_1592489596_6a13288d40 owner,
			final AudioItem item) {
		this.owner = owner;
		this.item = item;
	}

	// Fill the track fields from the item only
	@Override
	public final void run() {
		owner.removeDialog(3);
		Audioplayer_1592489596_6a13288d40.trackInfoLoaderFinished(owner);
		Audioplayer_1592489596_6a13288d40.resetTrackInfoDialog(owner);

		owner.trackFile = item.url;
		owner.trackTitle = "";
		owner.trackArtist = "";
		owner.trackAlbum = "";
		owner.trackComment = "";
		owner.trackType = item.type;
		Audioplayer_1592489596_6a13288d40.updateTrackInfo(owner);
		owner.trackInfoShown = true;
		owner.showDialog(2);
	}
}
