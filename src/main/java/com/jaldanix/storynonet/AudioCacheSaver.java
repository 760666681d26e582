package com.jaldanix.storynonet;

import android.app.IntentService;
import android.app.Service;
import android.content.Intent;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

import java.io.IOException;

/**
 * Writes the cache map registered under FILENAME to the app file of that name, and broadcasts
 * SAVED or ERROR with the name.
 */
public class AudioCacheSaver extends IntentService {
    private static final String EXTRA_FILENAME = "com.jaldanix.storynonet.extra.FILENAME";

    public AudioCacheSaver() {
        super("AudioCacheSaver");
    }

    /** The saver and the updater are started as foreground services: they show the cache's notification. */
    static void startForeground(Service service) {
        // The saver and the updater both use this id, so they share one notification on the
        // audio_cache channel.
        service.startForeground(R.id.audio_download_notification, new NotificationCompat.Builder(service, "audio_cache")
                .setContentTitle(service.getString(R.string.status_downloading))
                .setSmallIcon(android.R.drawable.stat_sys_download).build());
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Goes to the foreground as soon as it is created, before any intent is handled.
        startForeground(this);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        String fileName = intent.getStringExtra(EXTRA_FILENAME);
        // Only a map registered under the name is saved. With none, the result is ERROR and no
        // file is written.
        AudioCacheMap map = AudioCacheService.getCacheMap(fileName);
        String result = "SAVED";
        try {
            if (map == null) throw new IOException("No cache map for " + fileName);
            map.save(this, fileName);
        } catch (IOException e) {
            e.printStackTrace();
            result = "ERROR";
        }
        // Broadcast on success and on failure alike, with the file name it was given.
        LocalBroadcastManager.getInstance(this).sendBroadcast(new Intent("com.jaldanix.storynonet.AudioCacheSaver.broadcast." + result)
                .addCategory(Intent.CATEGORY_DEFAULT).putExtra(EXTRA_FILENAME, fileName));
    }
}
