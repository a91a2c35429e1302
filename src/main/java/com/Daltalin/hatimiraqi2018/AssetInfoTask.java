/*
 * Reads an asset's tags in the background and hands the TrackInfo, or null, to the listener on the
 * UI thread.
 */
package com.Daltalin.hatimiraqi2018;

import android.content.res.AssetFileDescriptor;
import android.os.AsyncTask;

/** Reads an asset file's artist, album and year; the listener gets null when it cannot. */
final class AssetInfoTask extends AsyncTask<AssetFileDescriptor, Void, TrackInfo> implements CancellableTask {
	private final TrackInfoListener listener;

	AssetInfoTask(TrackInfoListener listener) {
		this.listener = listener;
	}

	@Override
	protected TrackInfo doInBackground(AssetFileDescriptor... files) {
		AssetFileDescriptor file = files[0];
		// Offset and length are passed because the asset is a segment inside the app's package
		// file, not a whole file.
		return TrackInfo.read(retriever -> retriever.setDataSource(file.getFileDescriptor(), file.getStartOffset(), file.getLength()));
	}

	@Override
	protected void onPostExecute(TrackInfo info) {
		listener.onTrackInfo(info);
	}
}
