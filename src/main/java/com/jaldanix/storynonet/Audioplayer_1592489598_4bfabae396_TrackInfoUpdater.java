/*
 * Shows the info dialog from the item alone: title and url come from the item, and artist, album,
 * genre and comment are blank.
 */
package com.jaldanix.storynonet;

final class Audioplayer_1592489598_4bfabae396_TrackInfoUpdater implements Runnable {

	final Audioplayer_1592489598_4bfabae396 activity;

	final AudioItem item;

	Audioplayer_1592489598_4bfabae396_TrackInfoUpdater(Audioplayer_1592489598_4bfabae396 activity, AudioItem item) {
		this.activity = activity;
		this.item = item;
	}

	@Override
	public final void run() {
		activity.removeDialog(3);
		Audioplayer_1592489598_4bfabae396.trackInfoLoaderFinished(activity);
		// Reset runs before the fields are written here, but after updateTrackInfo in the
		// presenter.
		Audioplayer_1592489598_4bfabae396.resetTrackInfoDialog(activity);
		activity.trackTitle = item.title;
		activity.trackArtist = "";
		activity.trackAlbum = "";
		activity.trackGenre = "";
		activity.trackComment = "";
		activity.trackUrl = item.url;
		Audioplayer_1592489598_4bfabae396.updateTrackInfo(activity);
		activity.trackInfoShown = true;
		activity.showDialog(2);
	}
}
