/*
 * Fetches a playlist document on its own thread and parses it as .pls when its trimmed text starts
 * with [playlist], otherwise as .m3u. It then reports once on the main thread. Errors and
 * cancellation are folded into a message and code before a single post, so both listener calls
 * come from one place, onError before onLoaded. cancel() only sets a volatile flag, which the read
 * loop and a final check in run poll.
 */
package com.jaldanix.storynonet;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Reads the .m3u or .pls playlist at an address on a worker thread and answers on the main
 * thread: onError(message, -1) when it cannot be read, -2 when cancelled, -3 when it holds no
 * entry; then always onLoaded with the entries read.
 */
class PlaylistLoader extends Thread {

    interface LoadListener {
        void onLoaded(PlaylistResult result);

        void onError(String message, int code);
    }

    private final Context context;
    private final String url;
    private final LoadListener listener;
    /**
     * Bound to the main looper, so the listener runs on the main thread whichever thread built the
     * loader.
     */
    private final Handler handler = new Handler(Looper.getMainLooper());
    private volatile boolean cancelled;

    PlaylistLoader(Context context, String url, LoadListener listener) {
        this.context = context;
        this.url = url;
        this.listener = listener;
    }

    void cancel() {
        cancelled = true;
    }

    @Override
    public void run() {
        PlaylistResult result = new PlaylistResult();
        String message = null;
        int code = 0;
        try {
            parse(read(), result);
            if (result.urls.isEmpty()) {
                message = context.getString(R.string.playlist_empty, url);
                code = -3;
            }
        } catch (IOException e) {
            message = context.getString(R.string.playlist_unreadable, url);
            code = -1;
        }
        // Checked after parsing, so a cancel at any point sends an empty result and replaces the
        // code with -2. Any message already set is kept, otherwise it stays null.
        if (cancelled) {
            result = new PlaylistResult();
            code = -2;
        }
        // Copied into effectively final locals so the lambda can capture them.
        String error = message;
        int errorCode = code;
        PlaylistResult entries = result;
        handler.post(() -> {
            if (errorCode != 0) listener.onError(error, errorCode);
            listener.onLoaded(entries);
        });
    }

    private String read() throws IOException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        try (InputStream in = new URL(url).openStream()) {
            byte[] buffer = new byte[8192];
            // Stops at the first chunk after a cancel. The partial text is still parsed, then
            // discarded by run.
            for (int n; (n = in.read(buffer)) > 0 && !cancelled; ) bytes.write(buffer, 0, n);
        }
        return bytes.toString("UTF-8");
    }

    /** Adds the entries of an .m3u (with #EXTINF titles) or a .pls playlist, relative addresses resolved. */
    private void parse(String text, PlaylistResult result) throws IOException {
        boolean pls = text.trim().toLowerCase().startsWith("[playlist]");
        Map<String, String> files = new LinkedHashMap<>();
        Map<String, String> titles = new LinkedHashMap<>();
        String title = null;
        for (String line : text.split("\r?\n")) {
            line = line.trim();
            int equals = line.indexOf('=');
            if (pls && equals > 0) {
                String name = line.substring(0, equals).toLowerCase();
                // Keys are the lowercased suffix after file or title. For example, File1=a.mp3 and
                // Title1=Fox both land under key 1, pairing address and title by number, and
                // entries keep the order of their file lines.
                if (name.startsWith("file")) files.put(name.substring(4), line.substring(equals + 1));
                if (name.startsWith("title")) titles.put(name.substring(5), line.substring(equals + 1));
            } else if (line.startsWith("#EXTINF:")) {
                // The text after the first comma waits for the next address line. With no comma,
                // indexOf gives -1, so substring(0) keeps the whole line, prefix included.
                title = line.substring(line.indexOf(',') + 1);
            } else if (!pls && !line.isEmpty() && !line.startsWith("#")) {
                // m3u keys are running indexes 0, 1, 2 and so on, so an #EXTINF title attaches
                // only to the next address and is then cleared.
                String key = String.valueOf(files.size());
                files.put(key, line);
                titles.put(key, title);
                title = null;
            }
        }
        for (Map.Entry<String, String> file : files.entrySet()) {
            // Resolves each entry against the playlist's own address, so song.mp3 in a playlist at
            // /list/a.m3u becomes /list/song.mp3. A malformed address throws
            // MalformedURLException, an IOException, which run reports as unreadable with code -1.
            result.add(new URL(new URL(url), file.getValue()).toString(), titles.get(file.getKey()));
        }
    }
}
