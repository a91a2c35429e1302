package com.Daltalin.hatimiraqi2018;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AppOpsManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.AssetFileDescriptor;
import android.database.Cursor;
import android.media.MediaMetadataRetriever;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Environment;
import android.os.Process;
import android.provider.MediaStore;
import android.provider.Settings;
import android.support.v7.app.AlertDialog;
import android.view.View;
import android.widget.SeekBar;
import android.widget.TextView;

import com.sun.net.httpserver.HttpServer;

import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowAppOpsManager;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

/** The sixth playlist screen, opened from the launcher and used as a user would. */
@RunWith(RobolectricTestRunner.class)
public class Audio136653Test {
	private static final String SAVED = "Audio136653_playlist.json";
	private ScreenDriver driver;
	private Audio136653 screen;
	private HttpServer server;

	@Before
	public void setUp() throws Exception {
		driver = new ScreenDriver();
	}

	@After
	public void stopServer() {
		if (server != null) {
			server.stop(0);
		}
	}

	private void open() throws Exception {
		screen = driver.open(Audio136653.class, R.string.Audio136653_activity_title);
	}

	/** Leaves a saved playlist of these tracks (file, title, description, type) for the screen to load. */
	private void savedPlaylist(String... tracks) throws Exception {
		int n = tracks.length / 4;
		String[][] columns = new String[4][n];
		for (int i = 0; i < tracks.length; i++) {
			columns[i % 4][i / 4] = tracks[i];
		}
		Playlist playlist = new Playlist.PlaylistExpander("Audio136653/playlist_597816_605300_136653", null)
				.expand(columns[0], columns[1], columns[2], columns[3]).build();
		new Playlist.PlaylistFile(playlist).write(driver.app, SAVED);
	}

	/** Picks an entry of a row's context menu: group 1 ringtone, 2 notification, 3 alarm, 4 share, 6 track info. */
	private void pick(int group, int row) {
		RoboMenuItem item = new RoboMenuItem(row);
		item.setGroupId(group);
		screen.onContextItemSelected(item);
		driver.settle();
	}

	/** Runs the screen until the track-info dialog shows, and returns its text for a view. */
	private String trackInfo(int row, int textId) throws InterruptedException {
		pick(6, row);
		long end = System.currentTimeMillis() + 10000;
		while (!screen.showingTrackInfo && System.currentTimeMillis() < end) {
			Thread.sleep(5);
			driver.settle();
		}
		return shown(textId);
	}

	private static String shown(int textId) {
		View view = ShadowDialog.getLatestDialog().findViewById(textId);
		return view.getVisibility() == View.VISIBLE ? ((TextView) view).getText().toString() : null;
	}

	private String stream(String page) throws Exception {
		server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		server.createContext("/7.html", exchange -> {
			byte[] body = page.getBytes(StandardCharsets.UTF_8);
			exchange.sendResponseHeaders(200, body.length);
			try (OutputStream out = exchange.getResponseBody()) {
				out.write(body);
			}
		});
		server.start();
		return "http://127.0.0.1:" + server.getAddress().getPort() + "/;stream.mp3";
	}

	@Test
	public void opensFromTheLauncherAndListsItsExpandedPlaylistSavedAndRefreshed() throws Exception {
		open();
		assertEquals(2, driver.rows().getAdapter().getItemCount());
		assertEquals("Tone A", driver.rowTitle(0));
		assertEquals("Tone B", driver.rowTitle(1));
		assertEquals(PlaylistStatus.SAVED, Audio136653_PlaylistManager.readStatus(screen));

		assertTrue(driver.app.deleteFile(SAVED));
		assertTrue(shadowOf(screen).clickMenuItem(R.id.refresh));
		driver.settle();
		assertTrue(driver.app.getFileStreamPath(SAVED).exists());
		assertEquals("Tone B", driver.rowTitle(1));
	}

	@Test
	public void listsItsSavedPlaylist() throws Exception {
		savedPlaylist("tone_b.wav", "Saved B", "", "asset");
		open();
		assertEquals(1, driver.rows().getAdapter().getItemCount());
		assertEquals("Saved B", driver.rowTitle(0));
	}

	@Test
	public void tapOnARowPlaysIt() throws Exception {
		open();
		driver.tapRow(1);
		assertTrue(driver.audio.isPlaying());
		assertEquals("Tone B (Playing)", driver.text(R.id.track_title));
		assertEquals("0:10", driver.text(R.id.time_total));
	}

	@Test
	public void controlsPlayPauseStopPreviousNextAndSeek() throws Exception {
		open();
		driver.tapRow(0);
		driver.click(R.id.next);
		assertEquals("Tone B", driver.audio.getCurrentItem().title);
		driver.click(R.id.prev);
		assertEquals("Tone A", driver.audio.getCurrentItem().title);

		SeekBar seekBar = screen.findViewById(R.id.seekbar);
		shadowOf(seekBar).getOnSeekBarChangeListener().onProgressChanged(seekBar, 5000, true);
		driver.settle();
		assertEquals(5000, driver.audio.getPosition());
		assertEquals("0:05", driver.text(R.id.time_current));

		driver.click(R.id.pause);
		assertTrue(driver.audio.isPaused());
		assertEquals(View.VISIBLE, screen.findViewById(R.id.play).getVisibility());
		driver.click(R.id.play);
		assertTrue(driver.audio.isPlaying());
		assertEquals(View.GONE, screen.findViewById(R.id.play).getVisibility());
		shadowOf(screen).clickMenuItem(R.id.stop);
		driver.settle();
		assertTrue(driver.audio.isStopped());
	}

	@Test
	public void timeBlinksWhilePaused() throws Exception {
		open();
		driver.tapRow(0);
		driver.click(R.id.pause);
		View time = screen.findViewById(R.id.time_current);
		driver.runFor(500);
		assertEquals(View.INVISIBLE, time.getVisibility());
		driver.runFor(500);
		assertEquals(View.VISIBLE, time.getVisibility());
		driver.runFor(500);
		assertEquals(View.INVISIBLE, time.getVisibility());
		driver.click(R.id.play);
		driver.runFor(1000);
		assertEquals(View.VISIBLE, time.getVisibility());
	}

	@Test
	public void shuffleAndRepeatAreRemembered() throws Exception {
		open();
		driver.click(R.id.indicator_shuffle);
		assertEquals("Shuffle is on", ShadowToast.getTextOfLatestToast());
		driver.click(R.id.indicator_repeat);
		assertEquals("Repeating the current track", ShadowToast.getTextOfLatestToast());
		assertEquals(Playlist.RepeatMode.ONE_TRACK, driver.audio.getRepeatMode());

		open();
		assertEquals(Playlist.ShuffleMode.SHUFFLE, driver.audio.getShuffleMode());
		driver.click(R.id.indicator_shuffle);
		assertEquals("Shuffle is off", ShadowToast.getTextOfLatestToast());
		driver.click(R.id.indicator_repeat);
		assertEquals("Repeating all tracks", ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void sharesARowAndTheTrackPlaying() throws Exception {
		open();
		pick(4, 0);
		Intent share = shadowOf(screen).getNextStartedActivity();
		assertEquals(Intent.ACTION_SEND, share.getAction());
		assertEquals("Listening to Tone A", share.getStringExtra(Intent.EXTRA_TEXT));

		driver.tapRow(1);
		shadowOf(screen).clickMenuItem(R.id.share);
		assertEquals("Listening to Tone B", shadowOf(screen).getNextStartedActivity().getStringExtra(Intent.EXTRA_TEXT));
	}

	@Test
	public void trackInfoShowsTitleArtistAlbumYearAndDescription() throws Exception {
		try (AssetFileDescriptor afd = driver.app.getAssets().openFd("Audio136653/tone_a.wav")) {
			DataSource source = DataSource.toDataSource(afd.getFileDescriptor(), afd.getStartOffset(), afd.getLength());
			ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_ARTIST, "Tuner");
			ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_ALBUM, "Tones");
			ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_YEAR, "2018");
		}
		open();
		assertEquals("Tone A", trackInfo(0, R.id.title_text));
		assertEquals("Tuner", shown(R.id.artist_text));
		assertEquals("Tones", shown(R.id.album_text));
		assertEquals("2018", shown(R.id.year_text));
		assertEquals("A 440 Hz tone", shown(R.id.description_text));
		assertNull(shown(R.id.shoutcast_text));
	}

	@Test
	public void trackInfoShowsALiveStreamsStatus() throws Exception {
		savedPlaylist(stream("<html><body>12,1,30,100,25,128,Song</body></html>"), "Radio", "Live", "live");
		open();
		assertEquals("Radio\n\nSong", trackInfo(0, R.id.title_text));
		assertEquals("Online\n12 of 25 listeners\nPeak: 30 listeners\nMax: 100 listeners\n128 kbps",
				shown(R.id.shoutcast_text));
		assertNull(shown(R.id.artist_text));
	}

	@Test
	public void trackInfoOfARemoteFileAndOfAnUnreadableAsset() throws Exception {
		String remote = "http://127.0.0.1:8080/remote.mp3";
		ShadowMediaMetadataRetriever.addMetadata(remote, MediaMetadataRetriever.METADATA_KEY_ARTIST, "Remote Artist");
		savedPlaylist(remote, "Remote", "From afar", "file", "missing.wav", "Missing", "Not shipped", "asset");
		open();
		assertEquals("Remote", trackInfo(0, R.id.title_text));
		assertEquals("Remote Artist", shown(R.id.artist_text));
		assertEquals("From afar", shown(R.id.description_text));
		// Robolectric prepares a managed dialog only when it creates it, so a new screen shows the next one.
		open();
		assertEquals("Missing", trackInfo(1, R.id.title_text));
		assertNull(shown(R.id.artist_text));
		assertEquals("Not shipped", shown(R.id.description_text));
	}

	@Test
	public void aFetchLostWithTheScreenEndsInAnError() throws Exception {
		open();
		RoboMenuItem item = new RoboMenuItem(0);
		item.setGroupId(6);
		screen.onContextItemSelected(item);
		driver.controller.recreate();
		screen = (Audio136653) driver.controller.get();
		// Android shows the waiting dialog again on the new screen; Robolectric leaves that out.
		screen.showDialog(3);
		driver.settle();
		assertEquals("Unable to get track info", ShadowToast.getTextOfLatestToast());
		assertNull(shadowOf(screen).getDialogById(3));
		assertFalse(screen.showingTrackInfo);
	}

	@Test
	public void setsARowAsRingtoneNotificationAndAlarmSound() throws Exception {
		Robolectric.setupContentProvider(SetRingtoneServiceTest.MediaProvider.class, MediaStore.AUTHORITY);
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		shadowOf(driver.app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
		open();
		int[] types = {RingtoneManager.TYPE_RINGTONE, RingtoneManager.TYPE_NOTIFICATION, RingtoneManager.TYPE_ALARM};
		for (int i = 0; i < types.length; i++) {
			pick(1 + i, i % 2);
			assertEquals(i % 2 == 0 ? "Tone A" : "Tone B", soundTitle(types[i]));
		}
	}

	private String soundTitle(int type) {
		Uri sound = RingtoneManager.getActualDefaultRingtoneUri(driver.app, type);
		try (Cursor entry = driver.app.getContentResolver().query(sound, null, null, null, null)) {
			entry.moveToFirst();
			return entry.getString(entry.getColumnIndex(MediaStore.MediaColumns.TITLE));
		}
	}

	@Test
	public void settingASoundAsksForTheSettingsThenTheStoragePermission() throws Exception {
		Robolectric.setupContentProvider(SetRingtoneServiceTest.MediaProvider.class, MediaStore.AUTHORITY);
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		ShadowAppOpsManager appOps = shadowOf((AppOpsManager) driver.app.getSystemService(Context.APP_OPS_SERVICE));
		appOps.setMode(AppOpsManager.OPSTR_WRITE_SETTINGS, Process.myUid(), driver.app.getPackageName(),
				AppOpsManager.MODE_ERRORED);
		open();
		pick(3, 1);
		AlertDialog ask = (AlertDialog) ShadowDialog.getLatestDialog();
		ask.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		driver.settle();
		Intent settings = shadowOf(screen).getNextStartedActivity();
		assertEquals(Settings.ACTION_MANAGE_WRITE_SETTINGS, settings.getAction());

		appOps.setMode(AppOpsManager.OPSTR_WRITE_SETTINGS, Process.myUid(), driver.app.getPackageName(),
				AppOpsManager.MODE_ALLOWED);
		shadowOf(screen).receiveResult(settings, Activity.RESULT_CANCELED, null);
		assertEquals(Manifest.permission.WRITE_EXTERNAL_STORAGE,
				shadowOf(screen).getLastRequestedPermission().requestedPermissions[0]);
		assertNull(RingtoneManager.getActualDefaultRingtoneUri(driver.app, RingtoneManager.TYPE_ALARM));
		shadowOf(driver.app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
		screen.onRequestPermissionsResult(shadowOf(screen).getLastRequestedPermission().requestCode,
				new String[] {Manifest.permission.WRITE_EXTERNAL_STORAGE}, new int[] {PackageManager.PERMISSION_GRANTED});
		driver.settle();
		assertEquals("Tone B", soundTitle(RingtoneManager.TYPE_ALARM));
	}

	@Test
	public void upReturnsToTheLauncher() throws Exception {
		open();
		assertTrue(shadowOf(screen).clickMenuItem(android.R.id.home));
		assertEquals(DashboardMainActivity.class.getName(),
				shadowOf(screen).getNextStartedActivity().getComponent().getClassName());
		assertTrue(screen.isFinishing());
	}
}
