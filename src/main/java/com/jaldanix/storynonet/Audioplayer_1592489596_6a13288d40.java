/*
 * Player activity variant that hands its playlist work to
 * Audioplayer_1592489596_6a13288d40_PlaylistManager and builds its own load and track-info
 * callback objects. The base player calls these overrides to get the action prefix, the manager
 * class, load intents, the current playlist and the callbacks. Its presenter and fallback write
 * the track fields below, and updateTrackInfo passes them to setTrackInfo.
 */
package com.jaldanix.storynonet;

import android.content.Intent;

/**
 * The player screen of {@link Audioplayer_1592489596_6a13288d40_PlaylistManager} with its own closures.
 */
public class Audioplayer_1592489596_6a13288d40 extends Audioplayer_1592489595_4dfe9b043b {
    /**
     * The callbacks always fill trackFile from the item's URL and trackType from the item's type,
     * whether or not tag info was found.
     */
    String trackFile;
    String trackTitle;
    String trackArtist;
    String trackAlbum;
    String trackComment;
    String trackType;
    /**
     * This field shares its name with the trackInfoShown() method. The presenter and the fallback
     * set it to true after the fields are pushed.
     */
    boolean trackInfoShown;

    /**
     * Static, so it is chosen by the compile-time argument type. The argument order is title,
     * artist, album, comment, file, type, which differs from the other variants.
     */
    static void updateTrackInfo(Audioplayer_1592489596_6a13288d40 activity) {
        activity.setTrackInfo(activity.trackTitle, activity.trackArtist, activity.trackAlbum, activity.trackComment,
                activity.trackFile, activity.trackType);
    }

    @Override
    String playlistActionPrefix() {
        return Audioplayer_1592489596_6a13288d40_PlaylistManager.getActionPrefix();
    }

    @Override
    Class<?> playlistManagerClass() {
        return Audioplayer_1592489596_6a13288d40_PlaylistManager.class;
    }

    @Override
    Intent createLoadIntent(String filename) {
        return Audioplayer_1592489596_6a13288d40_PlaylistManager.createLoadIntent(this, filename);
    }

    @Override
    Playlist getCurrentPlaylist() {
        return Audioplayer_1592489596_6a13288d40_PlaylistManager.getCurrentPlaylist();
    }

    @Override
    void setCurrentPlaylist(Playlist playlist) {
        Audioplayer_1592489596_6a13288d40_PlaylistManager.setCurrentPlaylist(playlist);
    }

    @Override
    PlaylistLoader.LoadListener newLoadListener(AudioItem item) {
        // Each call wraps the given item, so a load result always reaches trackLoaded with the
        // item it belongs to.
        return new Audioplayer_1592489596_6a13288d40_TrackLoadCallback(this, item);
    }

    @Override
    TrackInfoCallback newTrackInfoCallback(AudioItem item) {
        return new Audioplayer_1592489596_6a13288d40_TrackInfoPresenter(this, item);
    }

    @Override
    Runnable newTrackInfoFallback(AudioItem item) {
        return new Audioplayer_1592489596_6a13288d40_TrackInfoUpdater(this, item);
    }

    @Override
    Runnable newTrackInfoError() {
        return new Audioplayer_1592489596_6a13288d40_TrackInfoErrorNotifier(this);
    }

    @Override
    boolean trackInfoShown() {
        return trackInfoShown;
    }
}
