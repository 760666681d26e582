/*
 * Reads title, artist, album, genre and year from an audio address with MediaMetadataRetriever on
 * its own thread. It then posts one outcome to the main looper: the filled TrackInfo to the
 * callback, or the error runnable if reading throws.
 */
package com.jaldanix.storynonet;

import android.media.MediaMetadataRetriever;
import android.os.Handler;
import android.os.Looper;

import java.io.IOException;
import java.util.HashMap;

/**
 * Reads the tags of an audio address on a worker thread; hands them to the callback on the main
 * thread, or posts the error runnable when they cannot be read.
 */
class TrackInfoLoader extends Thread {
    private final String url;
    private final TrackInfoCallback callback;
    private final Runnable onError;
    private final Handler handler = new Handler(Looper.getMainLooper());

    TrackInfoLoader(String url, TrackInfoCallback callback, Runnable onError) {
        this.url = url;
        this.callback = callback;
        this.onError = onError;
    }

    @Override
    public void run() {
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        try {
            // An address the retriever cannot open throws a RuntimeException here, sending control
            // to the onError post. Tags the file lacks come back as null rather than failing.
            retriever.setDataSource(url, new HashMap<>());
            TrackInfo info = new TrackInfo();
            info.title = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_TITLE);
            info.artist = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ARTIST);
            info.album = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ALBUM);
            info.genre = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_GENRE);
            info.year = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_YEAR);
            handler.post(() -> callback.onTrackInfo(info));
        } catch (RuntimeException e) {
            handler.post(onError);
        } finally {
            try {
                // The retriever is released on both paths. An IOException from release is only
                // printed, and the outcome has already been posted by then.
                retriever.release();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }
}
