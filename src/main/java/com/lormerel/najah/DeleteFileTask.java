package com.lormerel.najah;

import android.os.AsyncTask;

import java.io.File;

/**
 * Deletes a file off the main thread, then hands the result to its callback on the main thread.
 */
public class DeleteFileTask extends AsyncTask<String, Void, Boolean> {

    /**
     * Hears the result of a deletion.
     */
    public interface DeleteCallback {

        /**
         * @param deleted Whether the file was deleted
         */
        void onResult(final boolean deleted);
    }

    private final DeleteCallback callback;

    public DeleteFileTask(final DeleteCallback callback) {
        this.callback = callback;
    }

    @Override
    protected Boolean doInBackground(final String... paths) {
        // Only the first path is used. File.delete gives false for a missing file or a non-empty
        // folder.
        return new File(paths[0]).delete();
    }

    @Override
    protected void onPostExecute(final Boolean deleted) {
        // This runs on the main thread, and the callback must not be null.
        callback.onResult(deleted);
    }
}
