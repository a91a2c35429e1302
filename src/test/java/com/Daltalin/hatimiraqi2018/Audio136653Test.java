package com.Daltalin.hatimiraqi2018;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AppOpsManager;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.AssetFileDescriptor;
import android.media.MediaMetadataRetriever;
import android.media.RingtoneManager;
import android.os.Environment;
import android.os.Process;
import android.provider.Settings;
import android.support.v7.app.AlertDialog;
import android.view.View;
import android.widget.SeekBar;
import android.widget.TextView;

import com.Daltalin.hatimiraqi2018.AudioService.PlaybackState;
import com.Daltalin.hatimiraqi2018.Playlist.RepeatMode;
import com.Daltalin.hatimiraqi2018.Playlist.ShuffleMode;

import com.sun.net.httpserver.HttpServer;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

import java.net.InetSocketAddress;

/** The sixth playlist screen, opened from the launcher and used as a user would. */
@RunWith(RobolectricTestRunner.class)
public class Audio136653Test {
	private ScreenDriver driver;
	private Audio136653 screen;

	@Before
	public void open() throws Exception {
		driver = new ScreenDriver();
		screen = driver.open(Audio136653.class, R.string.Audio136653_activity_title);
	}

	/** Reopens the screen on a saved playlist of these tracks, each as file, title, description, type. */
	private void openOnSavedPlaylist(String... tracks) throws Exception {
		String[][] columns = new String[4][tracks.length / 4];
		for (int i = 0; i < tracks.length; i++) {
			columns[i % 4][i / 4] = tracks[i];
		}
		Playlist saved = new Playlist.PlaylistExpander("Audio136653/playlist_597816_605300_136653", null)
				.expand(columns[0], columns[1], columns[2], columns[3]).build();
		driver.controller.pause().stop().destroy();
		driver.settle();
		new Playlist.PlaylistFile(saved).write(screen, "Audio136653_playlist.json");
		screen = driver.open(Audio136653.class, R.string.Audio136653_activity_title);
	}

	/** Asks for a row's track info and waits for the info dialog, once the progress dialog is gone. */
	private Dialog trackInfo(int position) throws Exception {
		driver.select(driver.contextMenu(position), R.string.audio_context_menu_track_info);
		driver.await(() -> screen.showingTrackInfo);
		assertNull(shadowOf(screen).getDialogById(3));
		return shadowOf(screen).getDialogById(2);
	}

	/** A field of the info dialog, or null where its row is hidden. */
	private static String field(Dialog dialog, int id) {
		TextView text = dialog.findViewById(id);
		return text.getVisibility() == View.VISIBLE ? text.getText().toString() : null;
	}

	@Test
	public void opensFromTheLauncherAndListsItsExpandedPlaylistAndRefreshesIt() {
		assertEquals(PlaylistStatus.SAVED, Audio136653_PlaylistManager.readStatus(screen));
		assertEquals(2, driver.rows().getAdapter().getItemCount());
		assertEquals("Tone A", driver.rowTitle(0));
		assertEquals("Tone B", driver.rowTitle(1));

		assertTrue(screen.deleteFile("Audio136653_playlist.json"));
		shadowOf(screen).clickMenuItem(R.id.refresh);
		assertNotNull(shadowOf(screen).getOptionsMenu().findItem(R.id.refresh).getActionView());
		driver.settle();
		assertNull(shadowOf(screen).getOptionsMenu().findItem(R.id.refresh).getActionView());
		assertTrue(screen.getFileStreamPath("Audio136653_playlist.json").exists());
		assertEquals("Tone B", driver.rowTitle(1));
	}

	@Test
	public void listsItsSavedPlaylist() throws Exception {
		openOnSavedPlaylist("tone_b.wav", "Saved tone", "", "asset");
		assertEquals(1, driver.rows().getAdapter().getItemCount());
		assertEquals("Saved tone", driver.rowTitle(0));
	}

	@Test
	public void tapOnARowPlaysIt() {
		driver.tapRow(1);
		assertTrue(driver.audio.isPlaying());
		assertEquals("Tone B (Playing)", driver.text(R.id.track_title));
		assertEquals("0:10", driver.text(R.id.time_total));
	}

	@Test
	public void transportButtonsAndSeekBarDriveThePlayer() {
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
		assertEquals(PlaybackState.Paused, driver.audio.getPlaybackState());
		assertEquals(View.VISIBLE, screen.findViewById(R.id.play).getVisibility());
		driver.click(R.id.play);
		assertEquals(PlaybackState.Playing, driver.audio.getPlaybackState());
		assertEquals(View.GONE, screen.findViewById(R.id.play).getVisibility());
		driver.menu(R.id.stop);
		assertEquals(PlaybackState.Stopped, driver.audio.getPlaybackState());
	}

	@Test
	public void theTimeBlinksOnlyWhilePaused() {
		driver.tapRow(0);
		View time = screen.findViewById(R.id.time_current);
		driver.click(R.id.pause);
		driver.runFor(500);
		assertEquals(View.INVISIBLE, time.getVisibility());
		driver.runFor(500);
		assertEquals(View.VISIBLE, time.getVisibility());
		driver.runFor(500);
		assertEquals(View.INVISIBLE, time.getVisibility());
		driver.click(R.id.play);
		driver.runFor(1500);
		assertEquals(View.VISIBLE, time.getVisibility());
	}

	@Test
	public void shuffleAndRepeatAreRemembered() throws Exception {
		driver.click(R.id.indicator_shuffle);
		assertEquals("Shuffle is on", ShadowToast.getTextOfLatestToast());
		driver.click(R.id.indicator_repeat);
		assertEquals("Repeating the current track", ShadowToast.getTextOfLatestToast());

		openOnSavedPlaylist("tone_a.wav", "Tone A", "", "asset");
		assertEquals(ShuffleMode.SHUFFLE, driver.audio.getShuffleMode());
		assertEquals(RepeatMode.ONE_TRACK, driver.audio.getRepeatMode());
		screen.invalidateOptionsMenu();
		assertTrue(shadowOf(screen).getOptionsMenu().findItem(R.id.shuffle_mode_on).isChecked());
		assertTrue(shadowOf(screen).getOptionsMenu().findItem(R.id.repeat_mode_single).isChecked());
		driver.click(R.id.indicator_repeat);
		assertEquals("Repeating all tracks", ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void sharesWhatIsPlayingAndARow() {
		driver.tapRow(1);
		driver.menu(R.id.share);
		assertEquals("Listening to Tone B", driver.sharedText());
		driver.select(driver.contextMenu(0), R.string.audio_context_menu_share);
		assertEquals("Listening to Tone A", driver.sharedText());
	}

	@Test
	public void trackInfoOfAnAssetShowsTitleArtistAlbumYearAndDescription() throws Exception {
		try (AssetFileDescriptor afd = screen.getAssets().openFd("Audio136653/tone_a.wav")) {
			DataSource source = DataSource.toDataSource(afd.getFileDescriptor(), afd.getStartOffset(), afd.getLength());
			ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_ARTIST, "Ann");
			ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_ALBUM, "Tones");
			ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_YEAR, "2018");
		}
		Dialog info = trackInfo(0);
		assertEquals("Tone A", field(info, R.id.title_text));
		assertEquals("Ann", field(info, R.id.artist_text));
		assertEquals("Tones", field(info, R.id.album_text));
		assertEquals("2018", field(info, R.id.year_text));
		assertEquals("A 440 Hz tone", field(info, R.id.description_text));
		assertNull(field(info, R.id.shoutcast_text));
	}

	@Test
	public void trackInfoOfALiveStreamShowsItsStatus() throws Exception {
		HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		server.createContext("/7.html", exchange -> {
			byte[] page = "<html><body>12,1,30,100,25,128,Song</body></html>".getBytes("UTF-8");
			exchange.sendResponseHeaders(200, page.length);
			exchange.getResponseBody().write(page);
			exchange.close();
		});
		server.start();
		try {
			openOnSavedPlaylist("http://127.0.0.1:" + server.getAddress().getPort() + "/;stream", "Radio", "Live", "live");
			Dialog info = trackInfo(0);
			assertEquals("Radio\n\nSong", field(info, R.id.title_text));
			assertEquals("Online\n12 of 25 listeners\nPeak: 30 listeners\nMax: 100 listeners\n128 kbps",
					field(info, R.id.shoutcast_text));
			assertNull(field(info, R.id.artist_text));
		} finally {
			server.stop(0);
		}
	}

	@Test
	public void trackInfoOfARemoteFileAndOfAnAssetThatCannotBeRead() throws Exception {
		String remote = "http://127.0.0.1:8080/remote.mp3";
		ShadowMediaMetadataRetriever.addMetadata(remote, MediaMetadataRetriever.METADATA_KEY_ARTIST, "Bob");
		openOnSavedPlaylist(remote, "Remote", "From afar", "file", "missing.wav", "Missing", "Not shipped", "asset");
		Dialog info = trackInfo(0);
		assertEquals("Remote", field(info, R.id.title_text));
		assertEquals("Bob", field(info, R.id.artist_text));
		assertNull(field(info, R.id.album_text));
		assertEquals("From afar", field(info, R.id.description_text));

		// Robolectric prepares a managed dialog only when it creates it: a new screen shows the next one.
		openOnSavedPlaylist(remote, "Remote", "From afar", "file", "missing.wav", "Missing", "Not shipped", "asset");
		info = trackInfo(1);
		assertEquals("Missing", field(info, R.id.title_text));
		assertNull(field(info, R.id.artist_text));
		assertEquals("Not shipped", field(info, R.id.description_text));
	}

	@Test
	public void aFetchLostWithTheScreenEndsInAnError() {
		// Track info, the first entry, chosen without letting the fetch finish.
		screen.onContextItemSelected(driver.contextMenu(0).getItem(0));
		driver.controller.recreate();
		screen = (Audio136653) driver.controller.get();
		// Android shows the progress dialog again on the new screen; Robolectric leaves that out.
		screen.showDialog(3);
		driver.settle();
		assertEquals("Unable to get track info", ShadowToast.getTextOfLatestToast());
		assertNull(shadowOf(screen).getDialogById(3));
		assertNull(shadowOf(screen).getDialogById(2));
	}

	private void allowWriteSettings(boolean allowed) {
		AppOpsManager ops = (AppOpsManager) screen.getSystemService(Context.APP_OPS_SERVICE);
		shadowOf(ops).setMode(AppOpsManager.OP_WRITE_SETTINGS, Process.myUid(),
				screen.getPackageName(), allowed ? AppOpsManager.MODE_ALLOWED : AppOpsManager.MODE_ERRORED);
	}

	/** The last sound request that the screen handed to SetRingtoneService, as "title type", or null. */
	private String soundRequest() {
		String request = null;
		for (Intent started : driver.started) {
			if (started.getComponent().getClassName().equals(SetRingtoneService.class.getName())) {
				assertEquals("Audio136653", started.getStringExtra(ScreenDriver.P + "SetRingtoneService.AUDIO_FOLDER"));
				AudioItem item = started.getParcelableExtra(ScreenDriver.P + "SetRingtoneService.AUDIO_ITEM");
				request = item.title + " " + started.getIntExtra(ScreenDriver.P + "SetRingtoneService.RINGTONE_TYPE", -1);
			}
		}
		return request;
	}

	@Test
	public void setsARowAsRingtoneNotificationAndAlarmSound() {
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		shadowOf(driver.app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
		driver.select(driver.contextMenu(0), R.string.audio_context_menu_ringtone);
		assertEquals("Tone A " + RingtoneManager.TYPE_RINGTONE, soundRequest());
		driver.select(driver.contextMenu(1), R.string.audio_context_menu_notification_sound);
		assertEquals("Tone B " + RingtoneManager.TYPE_NOTIFICATION, soundRequest());
		driver.select(driver.contextMenu(0), R.string.audio_context_menu_alarm_sound);
		assertEquals("Tone A " + RingtoneManager.TYPE_ALARM, soundRequest());
	}

	@Test
	public void aSoundWaitsForTheSettingsAndStoragePermissions() {
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		allowWriteSettings(false);
		driver.select(driver.contextMenu(1), R.string.audio_context_menu_alarm_sound);
		((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		driver.settle();
		Intent settings = shadowOf(screen).getNextStartedActivityForResult().intent;
		assertEquals(Settings.ACTION_MANAGE_WRITE_SETTINGS, settings.getAction());

		allowWriteSettings(true);
		shadowOf(screen).receiveResult(settings, Activity.RESULT_OK, null);
		String[] asked = shadowOf(screen).getLastRequestedPermission().requestedPermissions;
		assertEquals(Manifest.permission.WRITE_EXTERNAL_STORAGE, asked[0]);
		assertNull(soundRequest());
		screen.onRequestPermissionsResult(shadowOf(screen).getLastRequestedPermission().requestCode, asked,
				new int[] {PackageManager.PERMISSION_GRANTED});
		driver.settle();
		assertEquals("Tone B " + RingtoneManager.TYPE_ALARM, soundRequest());
	}

	@Test
	public void upReturnsToTheLauncher() {
		shadowOf(screen).clickMenuItem(android.R.id.home);
		Intent up = shadowOf(screen).getNextStartedActivity();
		assertEquals(DashboardMainActivity.class.getName(), up.getComponent().getClassName());
		assertTrue(screen.isFinishing());
	}
}
