/*
 * Connects the shared player screen to its own playlist manager. Every hook returns that manager's
 * action prefix, class, load intent and current playlist, so its broadcasts and playlist state
 * stay apart from the other screens'. Track loading, track info and the dialog flag stay as the
 * base class defines them.
 */
package com.jaldanix.storynonet;

import android.content.Intent;

/**
 * The player screen of {@link Audioplayer_1592489594_501b8804ff_PlaylistManager}.
 */
public class Audioplayer_1592489594_501b8804ff extends Audioplayer_1592489595_4dfe9b043b {
    @Override
    String playlistActionPrefix() {
        return Audioplayer_1592489594_501b8804ff_PlaylistManager.getActionPrefix();
    }

    @Override
    Class<?> playlistManagerClass() {
        return Audioplayer_1592489594_501b8804ff_PlaylistManager.class;
    }

    @Override
    Intent createLoadIntent(String filename) {
        return Audioplayer_1592489594_501b8804ff_PlaylistManager.createLoadIntent(this, filename);
    }

    @Override
    Playlist getCurrentPlaylist() {
        return Audioplayer_1592489594_501b8804ff_PlaylistManager.getCurrentPlaylist();
    }

    @Override
    void setCurrentPlaylist(Playlist playlist) {
        Audioplayer_1592489594_501b8804ff_PlaylistManager.setCurrentPlaylist(playlist);
    }
}
