/*
 * Robolectric tests for AudioCacheService, driven through the intents it accepts. A receiver
 * registered in setUp records every broadcast the service sends, and any service the cache service
 * starts is run on the spot. A loopback HttpServer answers .html paths with an HTML page and every
 * other path with the current audio bytes. Paths under /slow send their first bytes and then block
 * on the release latch. await ties these together: it idles the main looper, runs the started
 * services and scans the recorded broadcasts. tearDown opens the latch before stopping the server
 * so that no handler is left waiting.
 */
package com.Daltalin.hatimiraqi2018;

import static com.Daltalin.hatimiraqi2018.AudioCacheService.*;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;

import com.Daltalin.hatimiraqi2018.CacheItem.CacheState;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

/** The audio cache service driven through its intents, with the services it starts run as Android would. */
@RunWith(RobolectricTestRunner.class)
public class AudioCacheServiceTest {

	private HttpServer server;
	/**
	 * Volatile because the server's handler thread reads these bytes while a test may replace
	 * them.
	 */
	private volatile byte[] audio = "ID3 first audio bytes".getBytes();
	/**
	 * Holds a /slow response open until a test or tearDown counts it down, and for at most 5 s.
	 */
	private final CountDownLatch release = new CountDownLatch(1);
	/**
	 * Broadcasts are kept in arrival order, and both actions() and the index used by the first
	 * test depend on that order.
	 */
	private final List<Intent> broadcasts = new ArrayList<>();
	/**
	 * Keyed by class name, so later intents for a class reach the instance that was already
	 * created.
	 */
	private final Map<String, ServiceController<?>> running = new HashMap<>();
	private Application app;
	private ServiceController<AudioCacheService> cacheService;
	/**
	 * Incremented before every startCommand, so each command gets a new start id.
	 */
	private int startId;

	@Before
	public void setUp() throws Exception {
		// Port 0 lets the system choose a free port, and url reads the actual port back from the
		// server.
		server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		server.createContext("/", exchange -> {
			String path = exchange.getRequestURI().getPath();
			boolean html = path.endsWith(".html");
			exchange.getResponseHeaders().set("Content-Type", html ? "text/html; charset=utf-8" : "audio/mpeg");
			byte[] body = html ? "<html></html>".getBytes() : audio;
			// A length of 0 makes HttpServer send a chunked body with no declared size, so a /slow
			// download cannot tell when it ends.
			exchange.sendResponseHeaders(200, path.startsWith("/slow") ? 0 : body.length);
			try (OutputStream out = exchange.getResponseBody()) {
				out.write(body);
				if (path.startsWith("/slow")) {
					// The flush pushes the first bytes to the client before blocking, so the
					// download is under way while the handler waits.
					out.flush();
					release.await(5, TimeUnit.SECONDS);
					out.write(new byte[64 * 1024]);
				}
			} catch (InterruptedException e) {
				// The interrupt flag is restored so the server thread still sees the interruption.
				Thread.currentThread().interrupt();
			}
		});
		server.start();

		app = RuntimeEnvironment.getApplication();
		IntentFilter filter = new IntentFilter();
		// Every broadcast action is registered, so the order that actions() reports is complete.
		for (String action : new String[] { BROADCAST_DOWNLOADING, BROADCAST_DOWNLOADED, BROADCAST_ALREADY_IN_CACHE,
				BROADCAST_CANCELLED, BROADCAST_ERROR, BROADCAST_STATUS_CHANGE, BROADCAST_DELETED, BROADCAST_LOADED,
				BROADCAST_SAVED })
			filter.addAction(action);
		app.registerReceiver(new BroadcastReceiver() {
			@Override
			public void onReceive(Context context, Intent intent) {
				broadcasts.add(intent);
			}
		}, filter);
		// The service is only created; each command is then sent with send or withIntent.
		cacheService = Robolectric.buildService(AudioCacheService.class).create();
	}

	@After
	public void tearDown() {
		release.countDown();
		server.stop(0);
	}

	private String url(String name) {
		return "http://127.0.0.1:" + server.getAddress().getPort() + "/" + name;
	}

	private void send(ServiceController<AudioCacheService> service, String action, String extra, String value) {
		// Each command carries a single string extra and the next start id.
		service.withIntent(new Intent(action).putExtra(extra, value)).startCommand(0, ++startId);
	}

	/** Starts the services the cache service asked for (one instance per class while it runs). */
	@SuppressWarnings("unchecked")
	private void runStartedServices() throws Exception {
		Intent started;
		// getNextStartedService removes each intent from the queue, and the loop also picks up
		// services started while earlier ones run.
		while ((started = shadowOf(app).getNextStartedService()) != null) {
			String name = started.getComponent().getClassName();
			ServiceController<?> service = running.get(name);
			if (service == null) {
				// Built by reflection from the intent's class name and created once.
				service = Robolectric.buildService((Class<? extends Service>) Class.forName(name)).create();
				running.put(name, service);
			}
			service.withIntent(started).startCommand(0, ++startId);
		}
	}

	/** Delivers broadcasts until one with the action arrives, in at most 10 s. */
	private Intent await(String action) throws Exception {
		// Polls every 5 ms for up to 10 s. Each pass scans the whole list, so an older matching
		// broadcast would return at once, which is why tests clear the list between steps.
		for (long end = System.currentTimeMillis() + 10000; System.currentTimeMillis() < end; Thread.sleep(5)) {
			shadowOf(Looper.getMainLooper()).idle();
			runStartedServices();
			for (Intent intent : broadcasts)
				if (action.equals(intent.getAction()))
					return intent;
		}
		// The failure message lists every action recorded so far.
		throw new AssertionError("no broadcast " + action + " in " + actions());
	}

	private List<String> actions() {
		List<String> actions = new ArrayList<>();
		for (Intent intent : broadcasts)
			actions.add(intent.getAction().substring(intent.getAction().lastIndexOf('.') + 1)
					+ (intent.hasExtra(EXTRA_STATUS) ? ":" + intent.getStringExtra(EXTRA_STATUS) : ""));
		return actions;
	}

	private String download(String url) throws Exception {
		send(cacheService, ACTION_DOWNLOAD, EXTRA_FROM_URI, url);
		return await(BROADCAST_DOWNLOADED).getStringExtra(EXTRA_TO_PATH);
	}

	@Test
	public void downloadFetchesTheFileIntoTheCache() throws Exception {
		String url = url("talk.mp3");
		String path = download(url);

		System.out.println("DOWNLOAD " + url + " -> " + actions() + ", file " + path);
		// The full order of a fresh download: queued, downloading, then downloaded, with a status
		// change before each of the last two steps.
		assertEquals(List.of("STATUS_CHANGE:QUEUED", "STATUS_CHANGE:DOWNLOADING", "DOWNLOADING",
				"STATUS_CHANGE:DOWNLOADED", "DOWNLOADED"), actions());
		// Index 2 is the DOWNLOADING broadcast, which carries the source URL.
		assertEquals(url, broadcasts.get(2).getStringExtra(EXTRA_FROM_URI));
		assertEquals(cacheService.get().getFilePath(url), path);
		assertTrue(path.startsWith(cacheService.get().getCachePath()));
		assertArrayEquals(audio, Files.readAllBytes(new File(path).toPath()));
		// A finished download is marked to be kept.
		assertTrue(cacheService.get().getItem(url).keep);
	}

	@Test
	public void downloadOfACachedUrlIsAlreadyInCacheUnlessOverwritten() throws Exception {
		String url = url("talk.mp3");
		String path = download(url);
		broadcasts.clear();

		send(cacheService, ACTION_DOWNLOAD, EXTRA_FROM_URI, url);
		Intent already = await(BROADCAST_ALREADY_IN_CACHE);
		System.out.println("DOWNLOAD again -> " + actions());
		assertEquals(path, already.getStringExtra(EXTRA_TO_PATH));
		assertEquals(CacheState.READY, cacheService.get().getState(url));
		// A URL that is already cached starts no further service.
		assertNull(shadowOf(app).getNextStartedService());

		audio = "ID3 second audio bytes".getBytes();
		broadcasts.clear();
		// EXTRA_OVERWRITE forces the download even though the URL is cached. The new bytes land at
		// the same path.
		cacheService.withIntent(new Intent(ACTION_DOWNLOAD).putExtra(EXTRA_FROM_URI, url).putExtra(EXTRA_OVERWRITE, true))
				.startCommand(0, ++startId);
		await(BROADCAST_DOWNLOADED);
		assertArrayEquals(audio, Files.readAllBytes(new File(path).toPath()));
	}

	@Test
	public void anHtmlAnswerIsAnErrorAndLeavesNoFile() throws Exception {
		String url = url("login.html");
		send(cacheService, ACTION_DOWNLOAD, EXTRA_FROM_URI, url);
		Intent error = await(BROADCAST_ERROR);

		System.out.println("DOWNLOAD " + url + " -> " + actions() + ": " + error.getStringExtra(EXTRA_ERROR_MESSAGE));
		assertEquals(url, error.getStringExtra(EXTRA_FILE));
		// The error names the URL, and its message includes the content type that was refused.
		assertTrue(error.getStringExtra(EXTRA_ERROR_MESSAGE).contains("text/html"));
		assertEquals(CacheState.ERROR, cacheService.get().getState(url));
		assertFalse(new File(cacheService.get().getFilePath(url)).exists());
		// The download fails before it reports progress and leaves no file behind.
		assertFalse(actions().contains("DOWNLOADING"));
	}

	@Test
	public void cancelStopsARunningDownloadAndRemovesItsFile() throws Exception {
		String url = url("slow.mp3");
		send(cacheService, ACTION_DOWNLOAD, EXTRA_FROM_URI, url);
		// DOWNLOADING arrives because the slow handler flushed its first bytes before blocking.
		String path = await(BROADCAST_DOWNLOADING).getStringExtra(EXTRA_TO_PATH);

		cacheService.get().cancelDownload(url);
		// Any service start the cancel asked for is run before the server is released.
		runStartedServices();
		// Releasing the latch lets the blocked response finish instead of holding the transfer for
		// the full 5 s.
		release.countDown();
		// The state is polled until it reads CANCELLED, giving up after 10 s.
		for (long end = System.currentTimeMillis() + 10000; cacheService.get().getState(url) != CacheState.CANCELLED
				&& System.currentTimeMillis() < end; Thread.sleep(5))
			shadowOf(Looper.getMainLooper()).idle();

		System.out.println("cancel while downloading -> " + actions());
		assertEquals(CacheState.CANCELLED, cacheService.get().getState(url));
		assertFalse(new File(path).exists());
		assertFalse(actions().contains("DOWNLOADED"));
	}

	@Test
	public void deleteRemovesTheCachedFile() throws Exception {
		String url = url("talk.mp3");
		String path = download(url);
		broadcasts.clear();

		send(cacheService, ACTION_DELETE, EXTRA_FROM_URI, url);
		Intent deleted = await(BROADCAST_DELETED);

		System.out.println("DELETE " + url + " -> " + actions());
		assertEquals(path, deleted.getStringExtra(EXTRA_TO_PATH));
		assertFalse(new File(path).exists());
		// Deleting removes the file and the keep mark but leaves the item in the READY state.
		assertFalse(cacheService.get().getItem(url).keep);
		assertEquals(CacheState.READY, cacheService.get().getState(url));
	}

	@Test
	public void aSavedCacheLoadsIntoANewServiceInstance() throws Exception {
		String url = url("talk.mp3");
		String path = download(url);
		// A second URL gets progress and a paused state without being downloaded, to check that
		// both survive the save.
		cacheService.get().setProgress(url("other.mp3"), 42, CacheState.PAUSED);

		send(cacheService, ACTION_SAVE_CACHE, EXTRA_FILENAME, "playlist.dat");
		assertEquals("playlist.dat", await(BROADCAST_SAVED).getStringExtra(EXTRA_FILENAME));
		assertTrue(app.getFileStreamPath("playlist.dat").exists());

		ServiceController<AudioCacheService> second = Robolectric.buildService(AudioCacheService.class).create();
		// A new instance starts without the downloaded URL, so whatever it knows afterwards must
		// come from the loaded file.
		assertFalse(second.get().contains(url));
		send(second, ACTION_LOAD_CACHE, EXTRA_FILENAME, "playlist.dat");
		assertNotNull(await(BROADCAST_LOADED));

		System.out.println("SAVE_CACHE, then LOAD_CACHE in a new instance -> " + actions());
		AudioCacheService loaded = second.get();
		assertTrue(loaded.isCached(url));
		assertEquals(path, loaded.getFilePath(url));
		assertEquals(CacheState.DOWNLOADED, loaded.getState(url));
		assertTrue(loaded.getItem(url).keep);
		// The paused item is restored with its state and its progress of 42.
		assertEquals(CacheState.PAUSED, loaded.getState(url("other.mp3")));
		assertEquals(42, loaded.getItem(url("other.mp3")).progress);
	}
}
