/*
 * Player activity variant that hands its playlist work to
 * Audioplayer_1592489597_4078e5f902_PlaylistManager, reading and writing the playlist through
 * getLoadedPlaylist and setLoadedPlaylist. It also builds its own load and track-info callbacks.
 * Its static trackLoaded forwards a load result to onTrackLoaded, and its updateTrackInfo sends
 * six info values to setTrackInfo.
 */
package com.jaldanix.storynonet;

import android.content.Intent;

/**
 * The player screen of {@link Audioplayer_1592489597_4078e5f902_PlaylistManager} with its own closures.
 */
public class Audioplayer_1592489597_4078e5f902 extends Audioplayer_1592489595_4dfe9b043b {
    String loadErrorMessage;
    String infoYear;
    String infoDescription;
    boolean infoAvailable;

    /**
     * Static, so it is chosen by the compile-time argument type. The third argument is this
     * class's own loadErrorMessage field, not the inherited lastErrorMessage.
     */
    static void trackLoaded(Audioplayer_1592489597_4078e5f902 activity, AudioItem item, PlaylistResult result) {
        activity.onTrackLoaded(item, result, activity.loadErrorMessage);
    }

    /**
     * The fourth and sixth arguments come from infoYear and infoDescription, which this class
     * declares. The other four are inherited info fields.
     */
    static void updateTrackInfo(Audioplayer_1592489597_4078e5f902 activity) {
        activity.setTrackInfo(activity.infoTitle, activity.infoArtist, activity.infoAlbum, activity.infoYear,
                activity.infoComment, activity.infoDescription);
    }

    @Override
    String playlistActionPrefix() {
        return Audioplayer_1592489597_4078e5f902_PlaylistManager.getActionPrefix();
    }

    @Override
    Class<?> playlistManagerClass() {
        return Audioplayer_1592489597_4078e5f902_PlaylistManager.class;
    }

    @Override
    Intent createLoadIntent(String filename) {
        return Audioplayer_1592489597_4078e5f902_PlaylistManager.createLoadIntent(this, filename);
    }

    @Override
    Playlist getCurrentPlaylist() {
        return Audioplayer_1592489597_4078e5f902_PlaylistManager.getLoadedPlaylist();
    }

    @Override
    void setCurrentPlaylist(Playlist playlist) {
        Audioplayer_1592489597_4078e5f902_PlaylistManager.setLoadedPlaylist(playlist);
    }

    @Override
    PlaylistLoader.LoadListener newLoadListener(AudioItem item) {
        // The callback classes here are named without the activity-name prefix that the other
        // variants use.
        return new TrackLoadCallback(this, item);
    }

    @Override
    TrackInfoCallback newTrackInfoCallback(AudioItem item) {
        return new TrackInfoPresenter(this, item);
    }

    @Override
    Runnable newTrackInfoFallback(AudioItem item) {
        return new TrackInfoUpdater(this, item);
    }

    @Override
    Runnable newTrackInfoError() {
        return new TrackInfoErrorNotifier(this);
    }

    @Override
    boolean trackInfoShown() {
        // Reports infoAvailable, this class's own flag, not the inherited trackInfoRequested.
        return infoAvailable;
    }
}
