/*
 * Works as an IntentService: download requests queue up and run one after another on a worker
 * thread. Cancels are recorded at once on the main thread in onStartCommand. Each request is
 * checked against those cancel times and streamed into a .part file, which is renamed onto TO_PATH
 * only when complete. Every outcome is a local broadcast that copies all the request's extras, so
 * receivers can tell requests apart.
 */
package com.jaldanix.storynonet;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Downloads the address in FROM_URI to the file TO_PATH over HTTP, one request at a time, and
 * broadcasts DOWNLOADING, PROGRESS, then DOWNLOADED, CANCELLED or ERROR with the request's extras.
 * CANCEL stops the download of its FROM_URI asked for before its TIMESTAMP; no partial file stays.
 */
public class FileDownloader extends IntentService {
    static final String ACTION_CANCEL = "com.jaldanix.storynonet.FileDownloader.action.CANCEL";
    private static final String BROADCAST = "com.jaldanix.storynonet.FileDownloader.broadcast.";
    private static final String EXTRA = "com.jaldanix.storynonet.extra.";
    /**
     * Minimum gap between PROGRESS broadcasts, so at most about two are sent per second.
     */
    private static final long PROGRESS_INTERVAL_MILLIS = 500;

    /** When each address was last cancelled. */
    private final Map<String, Long> cancelTimes = new ConcurrentHashMap<>();
    private LocalBroadcastManager broadcastManager;

    public FileDownloader() {
        super("FileDownloader");
    }

    @Override
    public void onCreate() {
        super.onCreate();
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Recorded here rather than in onHandleIntent, because the worker thread may be busy with
        // the very download being cancelled. A cancel without TIMESTAMP uses the current time.
        if (intent != null && ACTION_CANCEL.equals(intent.getAction())) {
            cancelTimes.put(intent.getStringExtra(EXTRA + "FROM_URI"),
                    intent.getLongExtra(EXTRA + "TIMESTAMP", System.currentTimeMillis()));
        }
        return super.onStartCommand(intent, flags, startId);
    }

    /**
     * Cancelled when the address's last cancel time is at or after the request's TIMESTAMP. For
     * example, request 1000 and cancel 1500 stop it, but a new request at 2000 runs. A request
     * with no TIMESTAMP counts as 0, so any cancel for its address stops it.
     */
    private boolean isCancelled(Intent request) {
        Long cancelled = cancelTimes.get(request.getStringExtra(EXTRA + "FROM_URI"));
        return cancelled != null && cancelled >= request.getLongExtra(EXTRA + "TIMESTAMP", 0);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        // Cancel intents also reach this queue; their work was already done in onStartCommand.
        if (intent == null || ACTION_CANCEL.equals(intent.getAction())) return;
        String toPath = intent.getStringExtra(EXTRA + "TO_PATH");
        File target = new File(toPath);
        // Bytes go to a .part file first, so TO_PATH only ever appears whole.
        File part = new File(toPath + ".part");
        if (isCancelled(intent)) {
            broadcast("CANCELLED", intent);
            return;
        }
        // An existing target counts as done unless OVERWRITE is set, and no connection is opened.
        if (target.exists() && !intent.getBooleanExtra(EXTRA + "OVERWRITE", false)) {
            broadcast("DOWNLOADED", intent);
            return;
        }
        broadcast("DOWNLOADING", intent);
        HttpURLConnection connection = null;
        try {
            connection = (HttpURLConnection) new URL(intent.getStringExtra(EXTRA + "FROM_URI")).openConnection();
            String accept = intent.getStringExtra(EXTRA + "ACCEPT_HEADER");
            if (accept != null) connection.setRequestProperty("Accept", accept);
            int code = connection.getResponseCode();
            // Any status but 200 is an error; for example, a 404 gives "HTTP 404 Not Found".
            if (code != HttpURLConnection.HTTP_OK) {
                error(intent, "HTTP " + code + " " + connection.getResponseMessage());
                return;
            }
            String type = connection.getContentType();
            List<String> unacceptable = intent.getStringArrayListExtra(EXTRA + "UNACCEPTABLE_MIME_TYPES");
            if (type != null && unacceptable != null) {
                for (String mimeType : unacceptable) {
                    // This is a prefix match, so an entry of text/html also rejects text/html;
                    // charset=utf-8.
                    if (type.startsWith(mimeType)) {
                        error(intent, "Unacceptable content type " + type);
                        return;
                    }
                }
            }
            // This is -1 when the server sends no length, and PROGRESS then carries TOTAL_BYTES of
            // -1.
            long total = connection.getContentLengthLong();
            long loaded = 0;
            long lastProgress = System.currentTimeMillis();
            // try-with-resources closes both streams before the cancel check and the rename below.
            try (InputStream in = connection.getInputStream(); OutputStream out = new FileOutputStream(part)) {
                byte[] buffer = new byte[8192];
                // The read comes before the cancel check, so a chunk read just as a cancel lands
                // is not written; read returns -1 at end of stream.
                for (int n; (n = in.read(buffer)) > 0 && !isCancelled(intent); ) {
                    out.write(buffer, 0, n);
                    loaded += n;
                    if (System.currentTimeMillis() - lastProgress >= PROGRESS_INTERVAL_MILLIS) {
                        lastProgress = System.currentTimeMillis();
                        broadcastManager.sendBroadcast(broadcastIntent("PROGRESS", intent)
                                .putExtra(EXTRA + "PROGRESS_BYTES", loaded).putExtra(EXTRA + "TOTAL_BYTES", total));
                    }
                }
            }
            // Checked again because the loop also ends on a cancel; the partial file is deleted.
            if (isCancelled(intent)) {
                part.delete();
                broadcast("CANCELLED", intent);
            } else if (part.renameTo(target)) {
                broadcast("DOWNLOADED", intent);
            } else {
                // Thrown into the catch below, so a failed rename is cleaned up and reported like
                // any I/O error.
                throw new IOException("Unable to write " + toPath);
            }
        } catch (IOException e) {
            // Also reached for a malformed address, since MalformedURLException is an IOException.
            part.delete();
            error(intent, e.toString());
        } finally {
            if (connection != null) connection.disconnect();
        }
    }

    private Intent broadcastIntent(String broadcast, Intent request) {
        // CATEGORY_DEFAULT is added, so a receiver's filter must list that category to match.
        // putExtras carries FROM_URI, TO_PATH, TIMESTAMP and the request's other extras.
        return new Intent(BROADCAST + broadcast).addCategory(Intent.CATEGORY_DEFAULT).putExtras(request);
    }

    private void broadcast(String broadcast, Intent request) {
        broadcastManager.sendBroadcast(broadcastIntent(broadcast, request));
    }

    private void error(Intent request, String message) {
        broadcastManager.sendBroadcast(broadcastIntent("ERROR", request).putExtra(EXTRA + "ERROR_MESSAGE", message));
    }
}
