/*
 * An AsyncTask that deletes each given path on a worker thread and reports one combined result to
 * its callback from onPostExecute, which runs on the main thread.
 */
package com.pelririx.ostspidermansongs;

import android.os.AsyncTask;

import java.io.File;

/**
 * Deletes files in the background and tells its callback, on the main thread, whether all are gone.
 */
public class DeleteTask extends AsyncTask<String, Void, Boolean> {

    /**
     * Told the outcome of a DeleteTask.
     */
    public interface DeleteCallback {
        void onResult(boolean deleted);
    }

    private final DeleteCallback callback;

    public DeleteTask(DeleteCallback callback) {
        this.callback = callback;
    }

    @Override
    protected Boolean doInBackground(String... paths) {
        boolean deleted = true;
        for (String path : paths) {
            File file = new File(path);
            // A path that is already missing counts as deleted, since delete fails but exists is
            // false; only a file that survives makes the result false.
            if (!file.delete() && file.exists()) {
                deleted = false;
            }
        }
        return deleted;
    }

    @Override
    protected void onPostExecute(Boolean deleted) {
        if (callback != null) {
            callback.onResult(deleted);
        }
    }
}
