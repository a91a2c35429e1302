/*
 * Runs the background tasks that fetch a stream's status page and a file's artist, album and year,
 * and checks what each reports to its listener. A local HTTP server answers the status page, while
 * ShadowMediaMetadataRetriever answers the metadata reads. finish idles the main looper until a
 * task is done, so each callback runs and is recorded in order. The tests cover a parsed page,
 * each kind of failure, and cancellation.
 */
package com.Daltalin.hatimiraqi2018;

import static android.media.MediaMetadataRetriever.METADATA_KEY_ALBUM;
import static android.media.MediaMetadataRetriever.METADATA_KEY_ARTIST;
import static android.media.MediaMetadataRetriever.METADATA_KEY_YEAR;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.robolectric.Shadows.shadowOf;

import android.content.res.AssetFileDescriptor;
import android.os.AsyncTask;
import android.os.Looper;
import android.os.ParcelFileDescriptor;

import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.util.DataSource;

@RunWith(RobolectricTestRunner.class)
public class TrackInfoTasksTest {

	/** Records each call back, as made on the main thread. */
	static final class Listener implements StreamMetadataTask.LoadListener, TrackInfoListener {
		/**
		 * Synchronized because a callback made off the main thread would add from a worker thread.
		 */
		final List<Object> calls = Collections.synchronizedList(new ArrayList<>());

		private void add(Object call) {
			// A callback off the main thread is recorded as a marker string, so any check on its
			// real value fails.
			calls.add(Looper.getMainLooper().isCurrentThread() ? call : "off the main thread");
		}

		@Override
		public void onLoaded(TrackResult result) {
			add(result);
		}

		@Override
		public void onError(String html, int code) {
			// Recorded as "code html", so a 404 with body Not found reads "-3 Not found".
			add(code + " " + html);
		}

		@Override
		public void onTrackInfo(TrackInfo info) {
			add(info == null ? null : new String[] {info.artist, info.album, info.year});
		}
	}

	private HttpServer server;
	/**
	 * Volatile because the server's handler thread reads these while the test thread changes them
	 * between runs.
	 */
	private volatile int status = 200;
	private volatile String page;

	/** A stream address whose server answers /7.html with status and page. */
	private String streamServer() throws Exception {
		server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		server.createContext("/7.html", exchange -> {
			byte[] body = page.getBytes(StandardCharsets.UTF_8);
			exchange.sendResponseHeaders(status, body.length);
			try (OutputStream out = exchange.getResponseBody()) {
				out.write(body);
			}
		});
		server.start();
		// The task is expected to reach /7.html from this stream address, the only path the server
		// answers.
		return "http://127.0.0.1:" + server.getAddress().getPort() + "/;stream.mp3";
	}

	@After
	public void stopServer() {
		if (server != null) {
			server.stop(0);
		}
	}

	/** Runs the main looper until the task has finished, at most 10 seconds. */
	private static void finish(AsyncTask<?, ?, ?> task) throws InterruptedException {
		long end = System.currentTimeMillis() + 10000;
		while (task.getStatus() != AsyncTask.Status.FINISHED && System.currentTimeMillis() < end) {
			Thread.sleep(5);
			// onPostExecute and the change to FINISHED happen on the main looper, so the task
			// finishes only while it is idled.
			shadowOf(Looper.getMainLooper()).idle();
		}
		assertEquals(AsyncTask.Status.FINISHED, task.getStatus());
	}

	@Test
	public void statusPageGivesItsNumbersAndSongTitle() throws Exception {
		page = "<html><body>12,1,30,100,25,128,Tom &amp; Jerry - Live, Again</body></html>";
		Listener listener = new Listener();
		StreamMetadataTask task = new StreamMetadataTask(listener);
		task.execute(streamServer());
		finish(task);

		assertEquals(1, listener.calls.size());
		TrackResult result = (TrackResult) listener.calls.get(0);
		// The first six comma-separated numbers fill the fields in order: current, online, peak,
		// max, total, bitrate.
		assertEquals(12, result.currentListeners);
		assertEquals(1, result.online);
		assertEquals(30, result.peakListeners);
		assertEquals(100, result.maxListeners);
		assertEquals(25, result.totalListeners);
		assertEquals(128, result.bitrate);
		// The text after the sixth comma is the title, keeping its own comma, with &amp; decoded
		// to &.
		assertEquals("Tom & Jerry - Live, Again", result.getNowPlaying());
	}

	@Test
	public void badPageHttpErrorAndUnreachableServerGiveErrorThenEmptyResult() throws Exception {
		String stream = streamServer();
		page = "<html><body>Welcome</body></html>";
		String notStatus = page;
		Listener listener = new Listener();
		StreamMetadataTask task = new StreamMetadataTask(listener);
		task.execute(stream);
		finish(task);

		page = "Not found";
		// Set after the first task finished, so only the second and third runs see 404.
		status = 404;
		task = new StreamMetadataTask(listener);
		task.execute(stream);
		finish(task);

		task = new StreamMetadataTask(listener);
		task.execute("http://127.0.0.1:" + ScreenDriver.closedPort() + "/");
		finish(task);

		// Each of the three runs makes two calls, an error and then the shared empty result,
		// giving calls in the order error, empty, error, empty, error, empty.
		assertEquals(6, listener.calls.size());
		assertEquals("-1 " + notStatus, listener.calls.get(0));
		assertEquals("-3 Not found", listener.calls.get(2));
		// An unreachable server gives code -2 with no page.
		assertEquals("-2 null", listener.calls.get(4));
		for (int i = 1; i < 6; i += 2) {
			assertSame(TrackResult.empty(), listener.calls.get(i));
		}
	}

	@Test
	public void assetAndRemoteFilesGiveArtistAlbumAndYear() throws Exception {
		File file = File.createTempFile("track", ".mp3");
		try (FileOutputStream out = new FileOutputStream(file)) {
			out.write(new byte[64]);
		}
		AssetFileDescriptor asset = new AssetFileDescriptor(
				ParcelFileDescriptor.open(file, ParcelFileDescriptor.MODE_READ_ONLY), 16, 32);
		DataSource assetSource = DataSource.toDataSource(asset.getFileDescriptor(), 16, 32);
		ShadowMediaMetadataRetriever.addMetadata(assetSource, METADATA_KEY_ARTIST, "Asset Artist");
		ShadowMediaMetadataRetriever.addMetadata(assetSource, METADATA_KEY_ALBUM, "Asset Album");
		ShadowMediaMetadataRetriever.addMetadata(assetSource, METADATA_KEY_YEAR, "1999");
		// Nothing listens on port 8080; the shadow answers from what is registered for this
		// address.
		String remote = "http://127.0.0.1:8080/remote.mp3";
		ShadowMediaMetadataRetriever.addMetadata(remote, METADATA_KEY_ARTIST, "Remote Artist");
		ShadowMediaMetadataRetriever.addMetadata(remote, METADATA_KEY_ALBUM, "Remote Album");
		ShadowMediaMetadataRetriever.addMetadata(remote, METADATA_KEY_YEAR, "2018");
		String unreadable = "http://127.0.0.1:8080/broken.mp3";
		// Reading this address throws, and the listener must get null rather than an error.
		ShadowMediaMetadataRetriever.addException(DataSource.toDataSource(unreadable), new IllegalArgumentException());

		Listener listener = new Listener();
		AssetInfoTask assetTask = new AssetInfoTask(listener);
		assetTask.execute(asset);
		finish(assetTask);
		RemoteInfoTask remoteTask = new RemoteInfoTask(listener);
		remoteTask.execute(remote);
		finish(remoteTask);
		remoteTask = new RemoteInfoTask(listener);
		remoteTask.execute(unreadable);
		finish(remoteTask);

		assertEquals(3, listener.calls.size());
		assertArrayEquals(new String[] {"Asset Artist", "Asset Album", "1999"}, (String[]) listener.calls.get(0));
		assertArrayEquals(new String[] {"Remote Artist", "Remote Album", "2018"}, (String[]) listener.calls.get(1));
		assertNull(listener.calls.get(2));
		file.delete();
	}

	@Test
	public void cancelledTasksCallNothingBack() throws Exception {
		page = "<html><body>12,1,30,100,25,128,Song</body></html>";
		String remote = "http://127.0.0.1:8080/remote.mp3";
		ShadowMediaMetadataRetriever.addMetadata(remote, METADATA_KEY_ARTIST, "Remote Artist");
		Listener listener = new Listener();
		StreamMetadataTask streamTask = new StreamMetadataTask(listener);
		RemoteInfoTask remoteTask = new RemoteInfoTask(listener);
		CancellableTask[] tasks = {streamTask, remoteTask};
		streamTask.execute(streamServer());
		remoteTask.execute(remote);
		for (CancellableTask task : tasks) {
			// Cancelled right after execute and before the main looper runs, so neither result
			// reaches the listener.
			task.cancel(true);
		}
		finish(streamTask);
		finish(remoteTask);
		assertEquals(0, listener.calls.size());
	}
}
