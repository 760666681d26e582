package com.jaldanix.storynonet;

import android.app.Service;

/**
 * Plays audio in the foreground, with a notification that names the playlist and the track.
 */
public abstract class AudioService extends Service {
    /** The header of the playlist last loaded or expanded; its title heads the notification. */
    static volatile Playlist playlist;

    /** Called by a playlist manager when it has loaded a playlist from its file. */
    static void onPlaylistLoaded(Playlist loaded) {
        playlist = loaded;
    }

    /** Called by a playlist manager when it has expanded a playlist. */
    static void onPlaylistExpanded(Playlist expanded) {
        playlist = expanded;
    }
}
