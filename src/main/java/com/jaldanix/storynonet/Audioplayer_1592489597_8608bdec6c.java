/*
 * Player activity variant that hands its playlist work to
 * Audioplayer_1592489597_8608bdec6c_PlaylistManager and builds its own load and track-info
 * callback objects for the base player to use. Its static trackLoaded forwards a load result to
 * onTrackLoaded. Its updateTrackInfo sends title, artist, album, genre, comment and description to
 * setTrackInfo.
 */
package com.jaldanix.storynonet;

import android.content.Intent;

/**
 * The player screen of {@link Audioplayer_1592489597_8608bdec6c_PlaylistManager} with its own closures.
 */
public class Audioplayer_1592489597_8608bdec6c extends Audioplayer_1592489595_4dfe9b043b {
    String loadErrorMessage;
    String infoDescription;
    boolean infoRequested;

    /**
     * Static, so it is chosen by the compile-time argument type. The error text passed on is this
     * class's loadErrorMessage field, not the inherited lastErrorMessage.
     */
    static void trackLoaded(Audioplayer_1592489597_8608bdec6c activity, AudioItem item, PlaylistResult result) {
        activity.onTrackLoaded(item, result, activity.loadErrorMessage);
    }

    /**
     * Unlike the 4078e5f902 variant, the fourth argument is the inherited infoGenre. Only the
     * sixth, infoDescription, is declared in this class.
     */
    static void updateTrackInfo(Audioplayer_1592489597_8608bdec6c activity) {
        activity.setTrackInfo(activity.infoTitle, activity.infoArtist, activity.infoAlbum, activity.infoGenre,
                activity.infoComment, activity.infoDescription);
    }

    @Override
    String playlistActionPrefix() {
        return Audioplayer_1592489597_8608bdec6c_PlaylistManager.getActionPrefix();
    }

    @Override
    Class<?> playlistManagerClass() {
        return Audioplayer_1592489597_8608bdec6c_PlaylistManager.class;
    }

    @Override
    Intent createLoadIntent(String filename) {
        return Audioplayer_1592489597_8608bdec6c_PlaylistManager.createLoadIntent(this, filename);
    }

    @Override
    Playlist getCurrentPlaylist() {
        return Audioplayer_1592489597_8608bdec6c_PlaylistManager.getCurrentPlaylist();
    }

    @Override
    void setCurrentPlaylist(Playlist playlist) {
        Audioplayer_1592489597_8608bdec6c_PlaylistManager.setCurrentPlaylist(playlist);
    }

    @Override
    PlaylistLoader.LoadListener newLoadListener(AudioItem item) {
        // A fresh listener per item keeps each load result paired with the item that started it.
        return new Audioplayer_1592489597_8608bdec6c_TrackLoadCallback(this, item);
    }

    @Override
    TrackInfoCallback newTrackInfoCallback(AudioItem item) {
        return new Audioplayer_1592489597_8608bdec6c_TrackInfoPresenter(this, item);
    }

    @Override
    Runnable newTrackInfoFallback(AudioItem item) {
        return new Audioplayer_1592489597_8608bdec6c_TrackInfoUpdater(this, item);
    }

    @Override
    Runnable newTrackInfoError() {
        return new Audioplayer_1592489597_8608bdec6c_TrackInfoErrorNotifier(this);
    }

    /**
     * Reports infoRequested, this class's own flag, not the inherited trackInfoRequested.
     */
    @Override
    boolean trackInfoShown() {
        return infoRequested;
    }
}
