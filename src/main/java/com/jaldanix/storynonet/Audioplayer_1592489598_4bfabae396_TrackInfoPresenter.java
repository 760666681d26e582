/*
 * Takes fetched track info for one item. It removes dialog 3, calls trackInfoLoaderFinished, fills
 * the track fields, pushes them with updateTrackInfo, raises trackInfoShown, resets the dialog and
 * shows dialog 2.
 */
package com.jaldanix.storynonet;

final class Audioplayer_1592489598_4bfabae396_TrackInfoPresenter implements TrackInfoCallback {

	final Audioplayer_1592489598_4bfabae396 activity;

	final AudioItem item;

	Audioplayer_1592489598_4bfabae396_TrackInfoPresenter(Audioplayer_1592489598_4bfabae396 activity, AudioItem item) {
		this.activity = activity;
		this.item = item;
	}

	@Override
	public final void onTrackInfo(TrackInfo trackinfo) {
		activity.removeDialog(3);
		Audioplayer_1592489598_4bfabae396.trackInfoLoaderFinished(activity);
		activity.trackTitle = item.title;
		// With a null result, artist, album and genre become empty strings, while the title and
		// url still come from the item.
		if (trackinfo != null) {
			activity.trackArtist = trackinfo.artist;
			activity.trackAlbum = trackinfo.album;
			activity.trackGenre = trackinfo.genre;
		} else {
			activity.trackArtist = "";
			activity.trackAlbum = "";
			activity.trackGenre = "";
		}
		activity.trackComment = "";
		activity.trackUrl = item.url;
		Audioplayer_1592489598_4bfabae396.updateTrackInfo(activity);
		activity.trackInfoShown = true;
		Audioplayer_1592489598_4bfabae396.resetTrackInfoDialog(activity);
		activity.showDialog(2);
	}
}
