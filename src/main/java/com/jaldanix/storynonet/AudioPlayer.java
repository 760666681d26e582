package com.jaldanix.storynonet;

import android.media.MediaPlayer;

import java.io.IOException;

/**
 * A MediaPlayer that remembers its source and tells which commands that source supports.
 */
class AudioPlayer extends MediaPlayer {
    enum Command { SEEK_TO }

    /** The address last given to {@link #setDataSource(String)}. */
    String source;

    @Override
    public void setDataSource(String path) throws IOException {
        // Cleared first, so that if the call throws, source names no address that failed to be
        // set.
        source = null;
        super.setDataSource(path);
        source = path;
    }

    /** Seeking needs a source with a length. */
    boolean supports(Command command) {
        // A source of unknown length, such as a live stream, gives no positive duration and so
        // cannot seek.
        return command == Command.SEEK_TO && getDuration() > 0;
    }
}
