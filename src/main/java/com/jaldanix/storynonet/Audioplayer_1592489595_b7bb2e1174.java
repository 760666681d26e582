/*
 * Player activity variant that plugs its own playlist manager and callback classes into the shared
 * base player. Each override either forwards to a static method of
 * Audioplayer_1592489595_b7bb2e1174_PlaylistManager or wraps this activity in a new callback
 * object. The base code drives loading and track-info display, and this class supplies the pieces.
 * Track details live in its own fields; its presenter and fallback write them, and updateTrackInfo
 * pushes them to the screen.
 */
package com.jaldanix.storynonet;

import android.content.Intent;

/**
 * The player screen of {@link Audioplayer_1592489595_b7bb2e1174_PlaylistManager} with its own closures.
 */
public class Audioplayer_1592489595_b7bb2e1174 extends Audioplayer_1592489595_4dfe9b043b {
    String trackTitle;
    String trackAuthor;
    String trackAlbum;
    String trackDetails;
    String trackComment;
    String trackPath;
    /**
     * The presenter and the fallback set this to true after filling the track fields, and
     * trackInfoShown reports it.
     */
    boolean hasTrackInfo;

    /**
     * Being static, this method is chosen by the compile-time type of its argument, not by
     * overriding. It passes title, author, album, details, comment and path to setTrackInfo in
     * that order.
     */
    static void updateTrackInfo(Audioplayer_1592489595_b7bb2e1174 activity) {
        activity.setTrackInfo(activity.trackTitle, activity.trackAuthor, activity.trackAlbum, activity.trackDetails,
                activity.trackComment, activity.trackPath);
    }

    @Override
    String playlistActionPrefix() {
        return Audioplayer_1592489595_b7bb2e1174_PlaylistManager.getPrefix();
    }

    @Override
    Class<?> playlistManagerClass() {
        return Audioplayer_1592489595_b7bb2e1174_PlaylistManager.class;
    }

    @Override
    Intent createLoadIntent(String filename) {
        return Audioplayer_1592489595_b7bb2e1174_PlaylistManager.buildLoadIntent(this, filename);
    }

    @Override
    Playlist getCurrentPlaylist() {
        return Audioplayer_1592489595_b7bb2e1174_PlaylistManager.getCurrentPlaylist();
    }

    @Override
    void setCurrentPlaylist(Playlist playlist) {
        Audioplayer_1592489595_b7bb2e1174_PlaylistManager.setCurrentPlaylist(playlist);
    }

    @Override
    PlaylistLoader.LoadListener newLoadListener(AudioItem item) {
        // A new listener is made per item, so each load result is matched to the item that was
        // requested.
        return new Audioplayer_1592489595_b7bb2e1174_TrackLoadCallback(this, item);
    }

    @Override
    TrackInfoCallback newTrackInfoCallback(AudioItem item) {
        return new Audioplayer_1592489595_b7bb2e1174_TrackInfoPresenter(this, item);
    }

    @Override
    Runnable newTrackInfoFallback(AudioItem item) {
        return new Audioplayer_1592489595_b7bb2e1174_TrackInfoUpdater(this, item);
    }

    @Override
    Runnable newTrackInfoError() {
        return new Audioplayer_1592489595_b7bb2e1174_TrackInfoErrorNotifier(this);
    }

    /**
     * Reports this class's own hasTrackInfo flag, which only its presenter and fallback set to
     * true.
     */
    @Override
    boolean trackInfoShown() {
        return hasTrackInfo;
    }
}
