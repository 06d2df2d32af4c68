/*
 * Deletes the given paths on the background thread and, after all are tried, hands one combined
 * result to the listener on the main thread.
 */
package com.galdaza.slowremix.dj;

import android.os.AsyncTask;

import java.io.File;

/**
 * Deletes files off the main thread and reports on the main thread whether all of them are gone.
 */
final class FileDeleteTask extends AsyncTask<String, Void, Boolean> {

    interface DeleteResultListener {
        void onResult(boolean result);
    }

    private final DeleteResultListener listener;

    FileDeleteTask(DeleteResultListener listener) {
        this.listener = listener;
    }

    @Override
    protected Boolean doInBackground(String... paths) {
        // One failure makes the whole result false, but the remaining paths are still tried; with
        // no paths the result is true.
        boolean result = true;

        for (String path : paths) {
            final File file = new File(path);

            // A file that is already gone counts as deleted.
            if (!file.delete() && file.exists()) {
                result = false;
            }
        }

        return result;
    }

    @Override
    protected void onPostExecute(Boolean result) {
        // The listener is called without a null check, so one must be given.
        listener.onResult(result);
    }
}
