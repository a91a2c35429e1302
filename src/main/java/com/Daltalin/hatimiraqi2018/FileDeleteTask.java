/*
 * Runs File.delete on a background thread and hands the result to a callback on the UI thread.
 */
package com.Daltalin.hatimiraqi2018;

import android.os.AsyncTask;

import java.io.File;

/**
 * Deletes a file off the UI thread and tells the callback on the UI thread whether it was deleted.
 */
public class FileDeleteTask extends AsyncTask<String, Void, Boolean> {

    public interface DeleteCallback {
        void onDeleteResult(boolean result);
    }

    private final DeleteCallback callback;

    public FileDeleteTask(DeleteCallback callback) {
        this.callback = callback;
    }

    @Override
    protected Boolean doInBackground(String... paths) {
        // Only the first path is used. false covers a missing file as well as a failed delete.
        return new File(paths[0]).delete();
    }

    @Override
    protected void onPostExecute(Boolean result) {
        callback.onDeleteResult(result);
    }
}
