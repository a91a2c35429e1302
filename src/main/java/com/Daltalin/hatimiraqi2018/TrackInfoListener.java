/*
 * RemoteInfoTask calls this from onPostExecute.
 */
package com.Daltalin.hatimiraqi2018;

/** Gets a file's metadata on the main thread; null when it could not be read. */
interface TrackInfoListener {
	void onTrackInfo(TrackInfo info);
}
