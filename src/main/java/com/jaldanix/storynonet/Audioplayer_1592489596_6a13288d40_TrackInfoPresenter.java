/*
 * Track-info callback for this player. It removes dialog 3, calls trackInfoLoaderFinished and
 * records the item's URL and type. It copies title, artist and album from the result and blanks
 * the comment. It then pushes the fields, sets trackInfoShown, resets the info dialog and opens
 * dialog 2.
 */
package com.jaldanix.storynonet;

final class Audioplayer_1592489596_6a13288d40_TrackInfoPresenter implements TrackInfoCallback {
	private final Audioplayer_1592489596_6a13288d40 owner;
	private final AudioItem item;

	Audioplayer_1592489596_6a13288d40_TrackInfoPresenter(final Audioplayer_1592489596_6a13288d40 owner,
			final AudioItem item) {
		this.owner = owner;
		this.item = item;
	}

	@Override
	public final void onTrackInfo(final TrackInfo trackInfo) {
		owner.removeDialog(3);
		Audioplayer_1592489596_6a13288d40.trackInfoLoaderFinished(owner);

		owner.trackFile = item.url;

		// Copy the track info, or clear it when there is none
		if (trackInfo != null) {
			// Here the title comes from the result, not from the item, so a null result leaves the
			// title empty as well.
			owner.trackTitle = trackInfo.title;
			owner.trackArtist = trackInfo.artist;
			owner.trackAlbum = trackInfo.album;
		} else {
			owner.trackTitle = "";
			owner.trackArtist = "";
			owner.trackAlbum = "";
		}
		owner.trackComment = "";
		owner.trackType = item.type;
		Audioplayer_1592489596_6a13288d40.updateTrackInfo(owner);
		owner.trackInfoShown = true;

		Audioplayer_1592489596_6a13288d40.resetTrackInfoDialog(owner);

		// Show the dialog
		owner.showDialog(2);
	}
}
