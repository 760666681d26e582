/*
 * A player screen built on Audioplayer_1592489595_4dfe9b043b that ties the inherited behaviour to
 * its own playlist manager. Through static calls on that manager it gets the action prefix, the
 * load intent and the loaded playlist. It also creates the four callback objects, each bound to
 * this activity. Those callbacks fill the info fields and call updateTrackInfo, which hands them
 * to setTrackInfo. They also raise trackInfoDialogVisible, which trackInfoShown reports.
 */
package com.jaldanix.storynonet;

import android.content.Intent;

/**
 * The player screen of {@link Audioplayer_1592489598_1855efad17_PlaylistManager} with its own closures.
 */
public class Audioplayer_1592489598_1855efad17 extends Audioplayer_1592489595_4dfe9b043b {
    /**
     * Path given last to setTrackInfo; the presenter and the fallback set it to the item's url.
     */
    String infoPath;
    /**
     * Set to true by the presenter and the fallback just before showDialog(2); returned by
     * trackInfoShown.
     */
    boolean trackInfoDialogVisible;

    /**
     * Passes six values in the order title, artist, album, genre, comment, path, so callers must
     * fill the fields first.
     */
    static void updateTrackInfo(Audioplayer_1592489598_1855efad17 activity) {
        activity.setTrackInfo(activity.infoTitle, activity.infoArtist, activity.infoAlbum, activity.infoGenre,
                activity.infoComment, activity.infoPath);
    }

    @Override
    String playlistActionPrefix() {
        return Audioplayer_1592489598_1855efad17_PlaylistManager.getActionPrefix();
    }

    @Override
    Class<?> playlistManagerClass() {
        return Audioplayer_1592489598_1855efad17_PlaylistManager.class;
    }

    @Override
    Intent createLoadIntent(String filename) {
        return Audioplayer_1592489598_1855efad17_PlaylistManager.createLoadIntent(this, filename);
    }

    @Override
    Playlist getCurrentPlaylist() {
        // Read and written through the manager's static methods rather than through a field of
        // this activity.
        return Audioplayer_1592489598_1855efad17_PlaylistManager.getLoadedPlaylist();
    }

    @Override
    void setCurrentPlaylist(Playlist playlist) {
        Audioplayer_1592489598_1855efad17_PlaylistManager.setLoadedPlaylist(playlist);
    }

    @Override
    PlaylistLoader.LoadListener newLoadListener(AudioItem item) {
        return new Audioplayer_1592489598_1855efad17_TrackLoadCallback(this, item);
    }

    @Override
    TrackInfoCallback newTrackInfoCallback(AudioItem item) {
        return new Audioplayer_1592489598_1855efad17_TrackInfoPresenter(this, item);
    }

    @Override
    Runnable newTrackInfoFallback(AudioItem item) {
        return new Audioplayer_1592489598_1855efad17_TrackInfoUpdater(this, item);
    }

    @Override
    Runnable newTrackInfoError() {
        return new Audioplayer_1592489598_1855efad17_TrackInfoErrorNotifier(this);
    }

    @Override
    boolean trackInfoShown() {
        return trackInfoDialogVisible;
    }
}
