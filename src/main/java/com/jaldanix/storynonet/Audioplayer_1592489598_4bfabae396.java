/*
 * A player screen built on Audioplayer_1592489595_4dfe9b043b that binds the inherited behaviour to
 * its own playlist manager through static calls. It also supplies the four callback objects, each
 * holding this activity. The load callback stores an error message, and trackLoaded passes that
 * message on with each result. The info callbacks fill the track fields and call updateTrackInfo,
 * then raise trackInfoShown.
 */
package com.jaldanix.storynonet;

import android.content.Intent;

/**
 * The player screen of {@link Audioplayer_1592489598_4bfabae396_PlaylistManager} with its own closures.
 */
public class Audioplayer_1592489598_4bfabae396 extends Audioplayer_1592489595_4dfe9b043b {
    /**
     * Written by the load callback only for error codes -3 and -1; trackLoaded hands it to
     * onTrackLoaded as the third argument.
     */
    String lastError;
    /**
     * The presenter or the fallback fills this and the following five fields before
     * updateTrackInfo passes all six to setTrackInfo.
     */
    String trackTitle;
    String trackArtist;
    String trackAlbum;
    String trackGenre;
    String trackComment;
    String trackUrl;
    /**
     * Set to true by the info callbacks before showDialog(2); the trackInfoShown override returns
     * it.
     */
    boolean trackInfoShown;

    /**
     * The callbacks route a result through here, which adds whatever lastError currently holds.
     */
    static void trackLoaded(Audioplayer_1592489598_4bfabae396 activity, AudioItem item, PlaylistResult result) {
        activity.onTrackLoaded(item, result, activity.lastError);
    }

    static void updateTrackInfo(Audioplayer_1592489598_4bfabae396 activity) {
        activity.setTrackInfo(activity.trackTitle, activity.trackArtist, activity.trackAlbum, activity.trackGenre,
                activity.trackComment, activity.trackUrl);
    }

    @Override
    String playlistActionPrefix() {
        return Audioplayer_1592489598_4bfabae396_PlaylistManager.getActionPrefix();
    }

    @Override
    Class<?> playlistManagerClass() {
        return Audioplayer_1592489598_4bfabae396_PlaylistManager.class;
    }

    @Override
    Intent createLoadIntent(String filename) {
        return Audioplayer_1592489598_4bfabae396_PlaylistManager.createLoadIntent(this, filename);
    }

    @Override
    Playlist getCurrentPlaylist() {
        return Audioplayer_1592489598_4bfabae396_PlaylistManager.getCurrentPlaylist();
    }

    @Override
    void setCurrentPlaylist(Playlist playlist) {
        Audioplayer_1592489598_4bfabae396_PlaylistManager.setCurrentPlaylist(playlist);
    }

    @Override
    PlaylistLoader.LoadListener newLoadListener(AudioItem item) {
        return new Audioplayer_1592489598_4bfabae396_TrackLoadCallback(this, item);
    }

    @Override
    TrackInfoCallback newTrackInfoCallback(AudioItem item) {
        return new Audioplayer_1592489598_4bfabae396_TrackInfoPresenter(this, item);
    }

    @Override
    Runnable newTrackInfoFallback(AudioItem item) {
        return new Audioplayer_1592489598_4bfabae396_TrackInfoUpdater(this, item);
    }

    @Override
    Runnable newTrackInfoError() {
        return new Audioplayer_1592489598_4bfabae396_TrackInfoErrorNotifier(this);
    }

    @Override
    boolean trackInfoShown() {
        return trackInfoShown;
    }
}
