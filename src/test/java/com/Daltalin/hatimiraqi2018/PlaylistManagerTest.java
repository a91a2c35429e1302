/*
 * Exercises the playlist manager IntentServices. Each action intent is built by hand and passed to
 * onStartCommand, the service's own worker looper is idled, and the broadcasts the job sent are
 * read back. Most tests use Audio136646_PlaylistManager directly. The loops reach the other
 * screens' managers by reflection, because their static accessors for the current playlist and
 * status carry different names, listed in MANAGERS. After each job the stored status is read back,
 * and the test checks that no loading, saving or expanding flag is left set. Two tests serve, or
 * fail to reach, an m3u over local HTTP to cover expansion from an address.
 */
package com.Daltalin.hatimiraqi2018;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.IntentService;
import android.content.Intent;
import android.content.res.Resources;
import android.os.Looper;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.util.ReflectionHelpers;

import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.lang.reflect.Method;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/** The playlist managers' jobs, run through their own intents and broadcasts. */
@RunWith(RobolectricTestRunner.class)
public class PlaylistManagerTest {
	/**
	 * Every manager's extras share this prefix; only the actions carry the screen name.
	 */
	static final String EXTRA = "com.Daltalin.hatimiraqi2018.PlaylistManager.extra.";
	static final String PKG = "com.Daltalin.hatimiraqi2018";
	final Application app = RuntimeEnvironment.getApplication();
	/**
	 * The default manager, created once per test instance; a CANCEL sent to it leaves it stopped
	 * for the rest of that test.
	 */
	final Audio136646_PlaylistManager manager = Robolectric.buildService(Audio136646_PlaylistManager.class).create().get();
	/**
	 * Incremented on each run so every onStartCommand gets a fresh start id, as startService would
	 * give.
	 */
	int startId;

	/**
	 * Starts a job on a manager as startService does and waits for its worker thread. Returns the
	 * broadcasts it sent, each as its action's last word plus ":" and the STATUS extra if any.
	 */
	List<String> run(IntentService service, String screen, String job, Object... extras) {
		Intent intent = new Intent(PKG + "." + screen + ".PlaylistManager.action." + job);
		// extras alternate between key and value, so an odd count would index past the end; each
		// value is put with the overload matching its boxed type, and anything else is cast to
		// String.
		for (int i = 0; i < extras.length; i += 2) {
			String key = EXTRA + extras[i];
			Object value = extras[i + 1];
			if (value instanceof Integer) intent.putExtra(key, (Integer) value);
			else if (value instanceof Long) intent.putExtra(key, (Long) value);
			else if (value instanceof Boolean) intent.putExtra(key, (Boolean) value);
			else intent.putExtra(key, (String) value);
		}
		// The broadcast list is never cleared, so its size before the job marks where this job's
		// broadcasts begin.
		int before = shadowOf(app).getBroadcastIntents().size();
		service.onStartCommand(intent, 0, ++startId);
		// IntentService handles intents on its own looper, read reflectively from mServiceLooper;
		// idling that looper runs the job to completion on the test thread.
		shadowOf((Looper) ReflectionHelpers.getField(service, "mServiceLooper")).idle();
		List<String> sent = new ArrayList<>();
		// Kept in last so a test can check extras of these same broadcasts beyond the summary
		// strings.
		last = shadowOf(app).getBroadcastIntents().subList(before, shadowOf(app).getBroadcastIntents().size());
		for (Intent broadcast : last) {
			String status = broadcast.getStringExtra(EXTRA + "STATUS");
			// For example, an action ending in ".PLAYLIST_NOT_LOADED" with STATUS NOT_FOUND gives
			// "PLAYLIST_NOT_LOADED:NOT_FOUND".
			sent.add(broadcast.getAction().substring(broadcast.getAction().lastIndexOf('.') + 1)
					+ (status != null ? ":" + status : ""));
		}
		return sent;
	}

	/**
	 * Broadcasts of the most recent run, in the order they were sent.
	 */
	List<Intent> last;

	List<String> run(String job, Object... extras) {
		return run(manager, "Audio136646", job, extras);
	}

	/**
	 * Builds the four resource-id extras for a screen: FILES_RES_ID points at screen_track_files,
	 * and TRACK_TYPES_RES_ID at screen_track_types once TRACK_ is dropped; further key-value pairs
	 * follow.
	 */
	Object[] arrays(String screen, Object... more) {
		List<Object> extras = new ArrayList<>();
		for (String array : new String[] { "FILES", "TITLES", "DESCRIPTIONS", "TRACK_TYPES" }) {
			String name = screen + "_track_" + array.replace("TRACK_", "").toLowerCase();
			extras.add(array + "_RES_ID");
			extras.add(app.getResources().getIdentifier(name, "array", PKG));
		}
		extras.addAll(Arrays.asList(more));
		return extras.toArray();
	}

	static String tracks(Playlist playlist) {
		// One line per playlist (id, folder, then uri=title/source for each track), so whole
		// playlists can be compared as strings.
		StringBuilder text = new StringBuilder(playlist.id + " in " + playlist.folder + ":");
		for (int i = 0; i < playlist.size(); i++) {
			AudioItem item = playlist.getItem(i);
			text.append(" ").append(item.uri).append("=").append(item.title).append("/").append(item.source);
		}
		return text.toString();
	}

	/**
	 * Builds a screen's playlist straight from its resource arrays, without going through any
	 * manager.
	 */
	Playlist shipped(String screen) {
		Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(app);
		expander.storageKey = screen + "/playlist";
		return expander.withResources(app, app.getResources().getIdentifier(screen + "_track_files", "array", PKG),
				app.getResources().getIdentifier(screen + "_track_titles", "array", PKG),
				app.getResources().getIdentifier(screen + "_track_descriptions", "array", PKG),
				app.getResources().getIdentifier(screen + "_track_types", "array", PKG)).build();
	}

	/** Status checks after a job: the stored status, and that no job is left loading or saving. */
	void assertIdle(PlaylistStatus status) {
		assertEquals(status, Audio136646_PlaylistManager.readStatus(app));
		assertFalse(Audio136646_PlaylistManager.isLoading(app));
		assertFalse(Audio136646_PlaylistManager.isSaving(app));
		assertFalse(Audio136646_PlaylistManager.isExpanding(app));
	}

	/** Each manager's screen number and its names for the current playlist's getter and setter and the status. */
	static final String[][] MANAGERS = { { "46", "getCurrentPlaylist", "setCurrentPlaylist", "readStatus" },
			{ "48", "getCurrentPlaylist", "setCurrentPlaylist", "readStatus" },
			{ "50", "getPlaylist", "setPlaylist", "getStatus" },
			{ "51", "getPlaylist", "setPlaylist", "readStatus" },
			{ "52", "getCurrentPlaylist", "setCurrentPlaylist", "readStatus" },
			{ "53", "getCurrentPlaylist", "setCurrentPlaylist", "readStatus" } };

	/** A manager's static member under the name it has there, made callable. */
	static Method member(Class<?> type, String name, Class<?>... parameters) throws NoSuchMethodException {
		// getDeclaredMethod finds only methods the manager class itself declares, not inherited
		// ones; setAccessible lets non-public ones be invoked.
		Method method = type.getDeclaredMethod(name, parameters);
		method.setAccessible(true);
		return method;
	}

	@Test
	public void eachManagerExpandsSavesAndLoadsItsScreensTracks() throws Exception {
		for (String[] m : MANAGERS) {
			String screen = "Audio1366" + m[0];
			// The manager class is found by name from the screen number; 46, for example, gives
			// Audio136646_PlaylistManager.
			Class<?> type = Class.forName(PKG + "." + screen + "_PlaylistManager");
			IntentService service = (IntentService) Robolectric.buildService(type.asSubclass(IntentService.class)).create().get();
			Method get = member(type, m[1]);
			Method set = member(type, m[2], Playlist.class);
			Method status = member(type, m[3], android.content.ContextWrapper.class);

			// The screen's expandable path: a base playlist with the key only, then EXPAND.
			Playlist.PlaylistExpander base = new Playlist.PlaylistExpander(app);
			// A base playlist with only a storage key; the test expects EXPAND to fill in its
			// tracks and to report the key as the broadcast's PLAYLIST_ID.
			base.storageKey = screen + "/playlist_597816_605300_1366" + m[0];
			set.invoke(null, base.build());
			assertEquals(Arrays.asList("PLAYLIST_EXPANDED", "PLAYLIST_SAVED"),
					run(service, screen, "EXPAND", arrays(screen, "FILENAME", m[0] + ".json", "SAVE_AFTER_EXPANDING", true)));
			assertEquals(base.storageKey, last.get(0).getStringExtra(EXTRA + "PLAYLIST_ID"));
			assertEquals(PlaylistStatus.SAVED, status.invoke(null, app));
			Playlist expanded = (Playlist) get.invoke(null);
			// Screen 46's arrays yield three tones and the others two.
			String expected = base.storageKey + " in " + screen + ": tone_a.wav=Tone A/ASSET tone_b.wav=Tone B/ASSET"
					+ (m[0].equals("46") ? " tone_c.wav=Tone C/ASSET" : "");
			assertEquals(expected, tracks(expanded));
			for (int i = 0; i < expanded.size(); i++) {
				// Left open: closing an asset descriptor needs java.io opened to Robolectric.
				assertEquals(4044, app.getAssets().openFd(expanded.folder + "/" + expanded.getUri(i)).getLength());
			}
			// Only screens 46, 50 and 53 count as expandable from their type and file arrays,
			// although all six expand here.
			assertEquals(m[0].equals("46") || m[0].equals("50") || m[0].equals("53"), Playlist.isExpandable(app,
					app.getResources().getIdentifier(screen + "_track_types", "array", PKG),
					app.getResources().getIdentifier(screen + "_track_files", "array", PKG)));

			// Clearing the current playlist first shows that LOAD rebuilt it from the file saved
			// above.
			set.invoke(null, (Object) null);
			assertEquals(Arrays.asList("PLAYLIST_LOADED"), run(service, screen, "LOAD", "FILENAME", m[0] + ".json"));
			assertEquals(m[0] + ".json", last.get(0).getStringExtra(EXTRA + "FILENAME"));
			// A file just loaded reports FRESH, not SAVED.
			assertEquals(PlaylistStatus.FRESH, status.invoke(null, app));
			assertEquals(expected, tracks((Playlist) get.invoke(null)));
		}
	}

	@Test
	public void loadOfAMissingOrOldFileIsNotLoaded() throws Exception {
		// The status rides along in the broadcast and is also stored, where assertIdle reads it.
		assertEquals(Arrays.asList("PLAYLIST_NOT_LOADED:NOT_FOUND"), run("LOAD", "FILENAME", "none.json"));
		assertIdle(PlaylistStatus.NOT_FOUND);

		Playlist playlist = shipped("Audio136648");
		Audio136646_PlaylistManager.setCurrentPlaylist(playlist);
		assertEquals(Arrays.asList("PLAYLIST_SAVED"), run("SAVE", "FILENAME", "old.json"));
		assertEquals("old.json", last.get(0).getStringExtra(EXTRA + "FILENAME"));
		assertIdle(PlaylistStatus.SAVED);

		// Saved two days ago: past the default age of one day.
		File file = app.getFileStreamPath("old.json");
		JSONObject json = new JSONObject(new String(Files.readAllBytes(file.toPath()), "UTF-8"));
		// 86400000 ms is one day; moving the saved field two days back makes the next load with
		// the default age refuse the file.
		json.put("saved", System.currentTimeMillis() - 2 * 86400000L);
		Files.write(file.toPath(), json.toString().getBytes("UTF-8"));
		assertEquals(Arrays.asList("PLAYLIST_NOT_LOADED:STALE"), run("LOAD", "FILENAME", "old.json"));
		assertIdle(PlaylistStatus.STALE);
		// A refused load leaves the same current playlist object in place.
		assertSame(playlist, Audio136646_PlaylistManager.getCurrentPlaylist());

		// A max age of 0 turns the age check off.
		assertEquals(Arrays.asList("PLAYLIST_LOADED"), run("LOAD", "FILENAME", "old.json", "MAX_AGE_MILLISECS", 0L));
		assertIdle(PlaylistStatus.FRESH);
		// Compared by summary, because loading builds new objects.
		assertEquals(tracks(playlist), tracks(Audio136646_PlaylistManager.getCurrentPlaylist()));
	}

	@Test
	public void aMissingFilenameOrPlaylistGivesAnError() {
		// LOAD with no FILENAME extra at all.
		assertEquals(Arrays.asList("ERROR:ERROR_LOADING"), run("LOAD"));
		assertIdle(PlaylistStatus.ERROR_LOADING);

		Audio136646_PlaylistManager.setCurrentPlaylist(shipped("Audio136646"));
		// An empty filename fails the save, and the broadcast still echoes it back.
		assertEquals(Arrays.asList("ERROR:ERROR_SAVING"), run("SAVE", "FILENAME", ""));
		assertEquals("", last.get(0).getStringExtra(EXTRA + "FILENAME"));
		assertIdle(PlaylistStatus.ERROR_SAVING);

		// Saving after expanding with no filename: the expansion stands, the save fails.
		assertEquals(Arrays.asList("PLAYLIST_EXPANDED", "ERROR:ERROR_SAVING"),
				run("EXPAND", arrays("Audio136646", "SAVE_AFTER_EXPANDING", true)));
		assertIdle(PlaylistStatus.ERROR_SAVING);

		// EXPAND takes the current playlist as its base; with none set it ends in ERROR_EXPANDING.
		Audio136646_PlaylistManager.setCurrentPlaylist(null);
		assertEquals(Arrays.asList("ERROR:ERROR_EXPANDING"), run("EXPAND", arrays("Audio136646")));
		assertIdle(PlaylistStatus.ERROR_EXPANDING);
	}

	@Test
	public void cancelStopsTheManagerAndCancelsItsLaterJobs() {
		Playlist playlist = shipped("Audio136646");
		Audio136646_PlaylistManager.setCurrentPlaylist(playlist);
		assertEquals(Arrays.asList("PLAYLIST_SAVED"), run("SAVE", "FILENAME", "p.json"));

		// CANCEL sends no broadcast but stops the service itself; the next job on it is expected
		// to be reported as cancelled rather than run.
		assertEquals(Arrays.asList(), run("CANCEL"));
		assertTrue(shadowOf(manager).isStoppedBySelf());
		assertEquals(Arrays.asList("ERROR:CANCELLED_LOADING"), run("LOAD", "FILENAME", "p.json"));
		assertIdle(PlaylistStatus.CANCELLED_LOADING);
		assertSame(playlist, Audio136646_PlaylistManager.getCurrentPlaylist());
	}

	@Test
	public void anExpandAfterACancelIsReportedOnceAsCancelledByEachManager() throws Exception {
		for (String[] m : MANAGERS) {
			String screen = "Audio1366" + m[0];
			Class<?> type = Class.forName(PKG + "." + screen + "_PlaylistManager");
			IntentService service = (IntentService) Robolectric.buildService(type.asSubclass(IntentService.class)).create().get();
			Method status = member(type, m[3], android.content.ContextWrapper.class);
			member(type, m[2], Playlist.class).invoke(null, shipped(screen));

			assertEquals(Arrays.asList(), run(service, screen, "CANCEL"));
			// The screen name is the assertion message, so a failure shows which manager broke the
			// rule.
			assertEquals(screen, Arrays.asList("ERROR:CANCELLED_EXPANDING"), run(service, screen, "EXPAND", arrays(screen)));
			assertEquals(screen, PlaylistStatus.CANCELLED_EXPANDING, status.invoke(null, app));
		}
	}

	/** Expands Audio136646 on a manager whose arrays hold one track: an m3u at this address. */
	private List<String> expandM3uAt(String address) {
		// A Resources subclass over the shipped assets: the files array becomes the one address
		// and the types array m3u, while titles and descriptions stay as shipped.
		Resources shipped = app.getResources();
		Resources resources = new Resources(shipped.getAssets(), shipped.getDisplayMetrics(), shipped.getConfiguration()) {
			@Override
			public String[] getStringArray(int id) {
				String name = shipped.getResourceEntryName(id);
				return name.endsWith("_files") ? new String[] { address }
						: name.endsWith("_types") ? new String[] { "m3u" } : shipped.getStringArray(id);
			}
		};
		// An anonymous manager whose getResources returns that subclass; ServiceController
		// attaches and creates it as buildService would.
		Audio136646_PlaylistManager onAddress = ServiceController.of(new Audio136646_PlaylistManager() {
			@Override
			public Resources getResources() {
				return resources;
			}
		}, null).create().get();
		// The shipped playlist is the base that EXPAND fills with the m3u's entries.
		Audio136646_PlaylistManager.setCurrentPlaylist(shipped("Audio136646"));
		return run(onAddress, "Audio136646", "EXPAND", arrays("Audio136646"));
	}

	@Test
	public void anM3uAtAnAddressExpandsIntoItsEntries() throws Exception {
		// Serves that path with status 200 and two entries: one with duration -1 and an address,
		// one with a title and an asset file name.
		HttpServer server = ScreenDriver.serve("/tones.m3u", 200,
				"#EXTM3U\n#EXTINF:-1,Radio\nhttp://127.0.0.1/live\n#EXTINF:1,Tone B\ntone_b.wav\n");
		try {
			assertEquals(Arrays.asList("PLAYLIST_EXPANDED"),
					expandM3uAt("http://127.0.0.1:" + server.getAddress().getPort() + "/tones.m3u"));
		} finally {
			// Stopped in finally so the server goes away even when the assertion fails.
			server.stop(0);
		}
		assertIdle(PlaylistStatus.EXPANDED);
		// The -1 entry becomes a LIVE source titled Radio, and the bare file name an ASSET under
		// the screen's folder.
		assertEquals("Audio136646/playlist in Audio136646: http://127.0.0.1/live=Radio/LIVE tone_b.wav=Tone B/ASSET",
				tracks(Audio136646_PlaylistManager.getCurrentPlaylist()));
	}

	@Test
	public void anM3uAddressThatCannotBeReadEndsInErrorExpanding() throws Exception {
		assertEquals(Arrays.asList("ERROR:ERROR_EXPANDING"),
				expandM3uAt("http://127.0.0.1:" + ScreenDriver.closedPort() + "/tones.m3u"));
		assertIdle(PlaylistStatus.ERROR_EXPANDING);
	}
}
