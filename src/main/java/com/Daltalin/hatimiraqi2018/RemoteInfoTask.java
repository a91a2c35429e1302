/*
 * Runs TrackInfo.read on a background thread against the first URI given to execute. The result,
 * possibly null, goes to the listener on the main thread.
 */
package com.Daltalin.hatimiraqi2018;

import android.os.AsyncTask;

import java.util.HashMap;

/** Reads a remote file's artist, album and year from its address; the listener gets null when it cannot. */
final class RemoteInfoTask extends AsyncTask<String, Void, TrackInfo> implements CancellableTask {
	private final TrackInfoListener listener;

	RemoteInfoTask(TrackInfoListener listener) {
		this.listener = listener;
	}

	@Override
	protected TrackInfo doInBackground(String... uris) {
		// Only uris[0] is read, and an empty header map selects the setDataSource overload for
		// remote addresses.
		return TrackInfo.read(retriever -> retriever.setDataSource(uris[0], new HashMap<String, String>()));
	}

	@Override
	protected void onPostExecute(TrackInfo info) {
		listener.onTrackInfo(info);
	}
}
