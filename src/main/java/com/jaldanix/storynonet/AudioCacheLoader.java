package com.jaldanix.storynonet;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Reads the cache map kept in the app file FILENAME and registers it under that name; broadcasts
 * LOADED, FILE_NOT_FOUND or ERROR with the name and the MERGE_AND_DELETE flag it was given.
 */
public class AudioCacheLoader extends IntentService {
    private static final String EXTRA_FILENAME = "com.jaldanix.storynonet.extra.FILENAME";
    private static final String EXTRA_MERGE_AND_DELETE = "com.jaldanix.storynonet.extra.MERGE_AND_DELETE";

    public AudioCacheLoader() {
        super("AudioCacheLoader");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        String fileName = intent.getStringExtra(EXTRA_FILENAME);
        // FileNotFoundException is a subclass of IOException, so it has to be caught first. A
        // missing file is then reported as FILE_NOT_FOUND, apart from a read or parse ERROR.
        String result = "LOADED";
        try {
            AudioCacheService.registerCacheMap(fileName, AudioCacheMap.load(this, fileName));
        } catch (FileNotFoundException e) {
            result = "FILE_NOT_FOUND";
        } catch (IOException e) {
            e.printStackTrace();
            result = "ERROR";
        }
        // The action ends in the result. The MERGE_AND_DELETE flag goes back as it came, or false
        // when the intent had none.
        LocalBroadcastManager.getInstance(this).sendBroadcast(new Intent("com.jaldanix.storynonet.AudioCacheLoader.broadcast." + result)
                .addCategory(Intent.CATEGORY_DEFAULT).putExtra(EXTRA_FILENAME, fileName)
                .putExtra(EXTRA_MERGE_AND_DELETE, intent.getBooleanExtra(EXTRA_MERGE_AND_DELETE, false)));
    }
}
