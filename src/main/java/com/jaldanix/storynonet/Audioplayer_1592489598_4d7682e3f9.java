/*
 * A player screen built on Audioplayer_1592489595_4dfe9b043b that uses its own playlist manager
 * for the action prefix, load intent and current playlist. It also creates the four callback
 * objects bound to this activity. Its info call differs from the other players': it passes no
 * genre, but does pass a location and a description. The load callback's message travels to
 * onTrackLoaded through trackLoaded.
 */
package com.jaldanix.storynonet;

import android.content.Intent;

/**
 * The player screen of {@link Audioplayer_1592489598_4d7682e3f9_PlaylistManager} with its own closures.
 */
public class Audioplayer_1592489598_4d7682e3f9 extends Audioplayer_1592489595_4dfe9b043b {
    /**
     * Set by the load callback only for codes -3 and -1; passed as the third argument of
     * onTrackLoaded.
     */
    String lastLoadMessage;
    /**
     * The item's url, set by both info callbacks.
     */
    String infoLocation;
    /**
     * The item's description, passed last to setTrackInfo.
     */
    String infoDescription;
    /**
     * Raised by the info callbacks before showDialog(2); the trackInfoShown override returns it.
     */
    boolean infoAvailable;

    static void trackLoaded(Audioplayer_1592489598_4d7682e3f9 activity, AudioItem item, PlaylistResult result) {
        activity.onTrackLoaded(item, result, activity.lastLoadMessage);
    }

    /**
     * Argument order is title, artist, album, comment, location, description, so the fifth and
     * sixth slots differ from the other players' genre and path.
     */
    static void updateTrackInfo(Audioplayer_1592489598_4d7682e3f9 activity) {
        activity.setTrackInfo(activity.infoTitle, activity.infoArtist, activity.infoAlbum, activity.infoComment,
                activity.infoLocation, activity.infoDescription);
    }

    @Override
    String playlistActionPrefix() {
        return Audioplayer_1592489598_4d7682e3f9_PlaylistManager.getActionPrefix();
    }

    @Override
    Class<?> playlistManagerClass() {
        return Audioplayer_1592489598_4d7682e3f9_PlaylistManager.class;
    }

    @Override
    Intent createLoadIntent(String filename) {
        return Audioplayer_1592489598_4d7682e3f9_PlaylistManager.createLoadIntent(this, filename);
    }

    @Override
    Playlist getCurrentPlaylist() {
        return Audioplayer_1592489598_4d7682e3f9_PlaylistManager.getCurrentPlaylist();
    }

    @Override
    void setCurrentPlaylist(Playlist playlist) {
        Audioplayer_1592489598_4d7682e3f9_PlaylistManager.setCurrentPlaylist(playlist);
    }

    @Override
    PlaylistLoader.LoadListener newLoadListener(AudioItem item) {
        return new Audioplayer_1592489598_4d7682e3f9_TrackLoadCallback(this, item);
    }

    @Override
    TrackInfoCallback newTrackInfoCallback(AudioItem item) {
        return new Audioplayer_1592489598_4d7682e3f9_TrackInfoPresenter(this, item);
    }

    @Override
    Runnable newTrackInfoFallback(AudioItem item) {
        return new Audioplayer_1592489598_4d7682e3f9_TrackInfoUpdater(this, item);
    }

    @Override
    Runnable newTrackInfoError() {
        return new Audioplayer_1592489598_4d7682e3f9_TrackInfoErrorNotifier(this);
    }

    @Override
    boolean trackInfoShown() {
        return infoAvailable;
    }
}
