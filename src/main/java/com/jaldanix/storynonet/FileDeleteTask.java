package com.jaldanix.storynonet;

import android.os.AsyncTask;

import java.io.File;

/**
 * Deletes a file on a worker thread and tells the callback, on the main thread, whether it went.
 */
class FileDeleteTask extends AsyncTask<String, Void, Boolean> {

    interface DeleteCallback {
        void onComplete(boolean success);
    }

    private final DeleteCallback callback;

    FileDeleteTask(DeleteCallback callback) {
        this.callback = callback;
    }

    @Override
    protected Boolean doInBackground(String... paths) {
        // Only the first path is deleted; a call with no paths throws
        // ArrayIndexOutOfBoundsException.
        return new File(paths[0]).delete();
    }

    @Override
    protected void onPostExecute(Boolean success) {
        // Runs on the main thread, so the callback may touch views.
        callback.onComplete(success);
    }
}
