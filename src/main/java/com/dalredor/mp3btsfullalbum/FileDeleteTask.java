/*
 * doInBackground runs on a worker thread, and the combined result reaches the callback from
 * onPostExecute on the main thread.
 */
package com.dalredor.mp3btsfullalbum;

import android.os.AsyncTask;

import java.io.File;

// Deletes the files at the given paths off the main thread and tells whether all are gone
public class FileDeleteTask extends AsyncTask<String, Void, Boolean> {

    public interface DeleteCallback {
        void onResult(boolean result);
    }

    private final DeleteCallback callback;

    public FileDeleteTask(DeleteCallback callback) {
        this.callback = callback;
    }

    @Override
    protected Boolean doInBackground(String... paths) {
        boolean deleted = true;
        for (String path : paths) {
            File file = new File(path);
            // A path with no file counts as deleted; &= keeps the loop going after a failure, so
            // one failed delete makes the result false but the remaining paths are still tried.
            deleted &= !file.exists() || file.delete();
        }
        return deleted;
    }

    @Override
    protected void onPostExecute(Boolean result) {
        callback.onResult(result);
    }
}
