/*
 * Robolectric tests that drive the Audio136648 playlist screen through a ScreenDriver built fresh
 * for each test. open() starts the screen and stores it in screen, and each test then taps rows,
 * buttons, menus and context menus through the driver. The checks read the player state in
 * driver.audio, the visible texts, toasts, shared text and the latest dialog. Some tests call
 * open() a second time to see what a new screen shows of state the player or preferences kept. The
 * track-info tests call driver.await until the info dialog is showing before they read it.
 */
package com.Daltalin.hatimiraqi2018;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Dialog;
import android.content.DialogInterface;
import android.database.Cursor;
import android.media.RingtoneManager;
import android.os.Environment;
import android.provider.MediaStore;
import android.support.v7.app.AlertDialog;
import android.view.Menu;
import android.view.View;

import com.sun.net.httpserver.HttpServer;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class Audio136648Test {
	/**
	 * Playlist key given to PlaylistExpander in the live-stream test, so the hand-built playlist
	 * is treated as this screen's own when the screen opens.
	 */
	private static final String KEY = "Audio136648/playlist_597816_605300_136648";
	private ScreenDriver driver;
	private Audio136648 screen;

	@Before
	public void setUp() throws Exception {
		// A new driver per test keeps player state, toasts and dialogs from one test apart from
		// the next.
		driver = new ScreenDriver();
	}

	private void open() throws Exception {
		// Reassigns screen on every call, so menu() and the other helpers always act on the most
		// recently opened screen.
		screen = driver.open(Audio136648.class, R.string.Audio136648_activity_title);
	}

	private Menu menu() {
		// Reads the options menu from the Robolectric shadow of the current screen, so it reflects
		// whatever that screen inflated on opening.
		return shadowOf(screen).getOptionsMenu();
	}

	private String dialogText(int id) {
		// Reads a view of the latest dialog; the tests take null to mean a field the dialog leaves
		// empty, as with shoutcast_text for an asset.
		return driver.field(ShadowDialog.getLatestDialog(), id);
	}

	private static boolean infoShown() {
		Dialog dialog = ShadowDialog.getLatestDialog();
		// Only a showing AlertDialog counts, so an older or dismissed dialog does not end the wait
		// early.
		return dialog instanceof AlertDialog && dialog.isShowing();
	}

	@Test
	public void opensFromTheLauncherAndListsItsTracks() throws Exception {
		open();
		assertEquals("Playlist 2", screen.getSupportActionBar().getTitle());
		// The screen's title and its two rows come from the playlist the screen loads on opening.
		assertEquals(2, driver.rows().getAdapter().getItemCount());
		assertEquals("Tone A", driver.rowTitle(0));
		assertEquals("Tone B", driver.rowTitle(1));
	}

	@Test
	public void tapOnARowPlaysIt() throws Exception {
		open();
		driver.tapRow(1);
		assertTrue(driver.audio.isPlaying());
		// The total time is formatted as minutes:seconds, so "0:10" is a ten-second track.
		assertEquals("Tone B (Playing)", driver.text(R.id.track_title));
		assertEquals("0:10", driver.text(R.id.time_total));
		assertEquals(View.VISIBLE, screen.findViewById(R.id.pause).getVisibility());
	}

	@Test
	public void transportButtonsAndSeekBarDriveThePlayer() throws Exception {
		open();
		driver.tapRow(0);
		// Next from Tone A lands on Tone B and prev returns to Tone A, and the title follows each
		// change.
		driver.click(R.id.next);
		assertEquals("Tone B (Playing)", driver.text(R.id.track_title));
		driver.click(R.id.prev);
		assertEquals("Tone A (Playing)", driver.text(R.id.track_title));
		driver.click(R.id.pause);
		assertTrue(driver.audio.isPaused());
		assertEquals(View.VISIBLE, screen.findViewById(R.id.play).getVisibility());
		driver.click(R.id.play);
		assertTrue(driver.audio.isPlaying());

		// Seeking is in milliseconds: 4000 ms is 4 seconds, shown as "0:04".
		driver.seek(4000);
		assertEquals(4000, driver.audio.getPosition());
		assertEquals("0:04", driver.text(R.id.time_current));

		driver.menu(R.id.stop);
		assertTrue(driver.audio.isStopped());
		// Stop resets the elapsed time to "0:00" as well as stopping the player.
		assertEquals("0:00", driver.text(R.id.time_current));
	}

	@Test
	public void timeBlinksWhilePausedNotWhilePlaying() throws Exception {
		open();
		driver.tapRow(0);
		View time = screen.findViewById(R.id.time_current);
		driver.click(R.id.pause);
		// Pausing starts a blink in 500 ms steps: hidden after the first step, shown again after
		// the second.
		driver.runFor(500);
		assertEquals(View.INVISIBLE, time.getVisibility());
		driver.runFor(500);
		assertEquals(View.VISIBLE, time.getVisibility());
		// Another half second passes before play, so the loop checks that play shows the time at
		// once wherever the blink stood, and that it stays shown.
		driver.runFor(500);
		driver.click(R.id.play);
		for (int i = 0; i < 3; i++) {
			assertEquals(View.VISIBLE, time.getVisibility());
			driver.runFor(500);
		}
	}

	@Test
	public void shuffleAndRepeatFromButtonsAndMenuAreRemembered() throws Exception {
		open();
		driver.click(R.id.indicator_shuffle);
		assertEquals("Shuffle is on", ShadowToast.getTextOfLatestToast());
		assertEquals(Playlist.ShuffleMode.SHUFFLE, driver.audio.getPlaylist().shuffleMode);
		driver.click(R.id.indicator_repeat);
		// The first repeat-button press moves to repeating the current track; the menu then
		// switches to all tracks.
		assertEquals("Repeating the current track", ShadowToast.getTextOfLatestToast());
		driver.menu(R.id.repeat_mode_all);
		assertEquals(Playlist.RepeatMode.ALL_TRACKS, driver.audio.getRepeatMode());

		// The first screen is not closed; the second one must read the shuffle and repeat choices
		// from the kept state to check its menu items.
		open();
		assertTrue(menu().findItem(R.id.shuffle_mode_on).isChecked());
		assertTrue(menu().findItem(R.id.repeat_mode_all).isChecked());
		driver.menu(R.id.shuffle_mode_off);
		assertEquals(Playlist.ShuffleMode.SEQUENTIAL, driver.audio.getPlaylist().shuffleMode);
	}

	@Test
	public void sharesWhatIsPlayingAndARow() throws Exception {
		open();
		driver.tapRow(1);
		// The menu share uses the playing track (row 1), while the context-menu share uses the row
		// it was opened on (row 0).
		driver.menu(R.id.share);
		assertEquals("Listening to Tone B", driver.sharedText());
		driver.contextItem(0, R.string.audio_context_menu_share);
		assertEquals("Listening to Tone A", driver.sharedText());
	}

	@Test
	public void refreshIsOfferedOnlyForAnExpandablePlaylist() throws Exception {
		open();
		assertNotNull(menu().findItem(R.id.stop));
		// Stop is present, but refresh must be left out, since this playlist is not expandable.
		assertNull(menu().findItem(R.id.refresh));
	}

	@Test
	public void trackInfoShowsAnAssetsMetadataAndSharingThenNamesIt() throws Exception {
		// Metadata is registered before opening, so the info dialog can read artist, album and
		// year from the asset, while the description comes from the playlist.
		driver.assetMetadata("Audio136648/tone_a.wav", "The Tones", "Test Signals", "2018");
		open();
		driver.contextItem(0, R.string.audio_context_menu_track_info);
		driver.await(Audio136648Test::infoShown);
		assertEquals("Tone A", dialogText(R.id.title_text));
		assertEquals("The Tones", dialogText(R.id.artist_text));
		assertEquals("Test Signals", dialogText(R.id.album_text));
		assertEquals("2018", dialogText(R.id.year_text));
		assertEquals("A 440 Hz tone", dialogText(R.id.description_text));
		assertNull(dialogText(R.id.shoutcast_text));

		driver.contextItem(0, R.string.audio_context_menu_share);
		// Once track info has loaded the metadata, sharing that row appends artist, album and year
		// in brackets.
		assertEquals("Listening to Tone A (The Tones, Test Signals, 2018)", driver.sharedText());
	}

	@Test
	public void trackInfoShowsALiveStreamsStatusAndAMissingFileStillOpens() throws Exception {
		HttpServer server = driver.statusServer(200, "<html><body>12,1,30,100,25,128,Song</body></html>");
		try {
			// The service already plays this screen's playlist, with a live stream in it.
			String stream = "http://127.0.0.1:" + server.getAddress().getPort() + "/;stream.mp3";
			// Two tracks go to the player before the screen opens: a live stream served by the
			// local status server and an asset that does not exist.
			driver.audio.setPlaylist(new Playlist.PlaylistExpander(KEY, "").expand(
					new String[] {stream, "missing.wav"}, new String[] {"Radio", "Missing"},
					new String[] {"A live stream", "Not shipped"}, new String[] {"live", "asset"}).build());
			open();
			driver.contextItem(0, R.string.audio_context_menu_track_info);
			driver.await(Audio136648Test::infoShown);
		} finally {
			// Stopping the server in finally frees its port even if the wait fails; the assertions
			// after it only read the dialog already filled.
			server.stop(0);
		}
		// The expected texts are joined with the platform line separator.
		String eol = System.getProperty("line.separator");
		// The page's fields map onto the expected text: 12 and 25 give "12 of 25 listeners", 30
		// the peak, 100 the maximum, 128 the bitrate, and "Song" follows the title after a blank
		// line.
		assertEquals("Radio" + eol + eol + "Song", dialogText(R.id.title_text));
		assertEquals(String.join(eol, "Online", "12 of 25 listeners", "Peak: 30 listeners", "Max: 100 listeners",
				"128 kbps"), dialogText(R.id.shoutcast_text));

		// Robolectric prepares a managed dialog only when it creates it, so a new screen shows the next one.
		open();
		// For the missing file the dialog still opens with the playlist's title and description,
		// and no artist.
		driver.contextItem(1, R.string.audio_context_menu_track_info);
		driver.await(Audio136648Test::infoShown);
		assertEquals("Missing", dialogText(R.id.title_text));
		assertNull(dialogText(R.id.artist_text));
		assertEquals("Not shipped", dialogText(R.id.description_text));
	}

	@Test
	public void setsARowAsRingtoneNotificationAndAlarmSound() throws Exception {
		// A fake MediaStore provider, mounted storage and granted storage permission let the sound
		// be written and then looked up.
		Robolectric.setupContentProvider(SetRingtoneServiceTest.MediaProvider.class, MediaStore.AUTHORITY);
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		shadowOf(driver.app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
		driver.allowWriteSettings(false);
		open();
		// Without write-settings access the screen asks for it first.
		driver.contextItem(1, R.string.audio_context_menu_ringtone);
		// Confirms the write-settings prompt; after access is granted, settle lets the pending
		// ringtone request finish.
		driver.dialogButton(DialogInterface.BUTTON_POSITIVE);
		driver.grantWriteSettings();
		driver.settle();
		driver.contextItem(0, R.string.audio_context_menu_notification_sound);
		driver.contextItem(1, R.string.audio_context_menu_alarm_sound);

		// Expected title for each sound type, matching the rows picked above: row 1, row 0, row 1.
		String[] titles = {"Tone B", "Tone A", "Tone B"};
		int[] types = {RingtoneManager.TYPE_RINGTONE, RingtoneManager.TYPE_NOTIFICATION, RingtoneManager.TYPE_ALARM};
		for (int i = 0; i < types.length; i++) {
			// Each default sound URI must resolve to a media row whose title names the chosen
			// track; try-with-resources closes each cursor.
			try (Cursor sound = driver.app.getContentResolver().query(
					RingtoneManager.getActualDefaultRingtoneUri(driver.app, types[i]), null, null, null, null)) {
				assertTrue(sound.moveToFirst());
				assertEquals(titles[i], sound.getString(sound.getColumnIndex(MediaStore.MediaColumns.TITLE)));
			}
		}
	}

	@Test
	public void upReturnsToTheLauncher() throws Exception {
		open();
		// Up must start the launcher activity and finish this screen.
		shadowOf(screen).clickMenuItem(android.R.id.home);
		assertEquals(DashboardMainActivity.class.getName(),
				shadowOf(screen).getNextStartedActivity().getComponent().getClassName());
		assertTrue(screen.isFinishing());
	}

	@Test
	public void previousOrNextWithNoPlaylistSaysSo() throws Exception {
		// The playlist manager is still loading, so the screen has no playlist yet.
		driver.app.getSharedPreferences(ScreenDriver.P + "Audio136648.PlaylistManager", 0).edit()
				.putString("STATUS", PlaylistStatus.LOADING.name()).commit();
		open();
		driver.click(R.id.prev);
		// With the status LOADING the screen holds no playlist, so prev and next only toast and
		// never start playback.
		assertEquals("There is no playlist", ShadowToast.getTextOfLatestToast());
		// Clears the first toast so the next assertion cannot pass on the stale one.
		ShadowToast.reset();
		driver.click(R.id.next);
		assertEquals("There is no playlist", ShadowToast.getTextOfLatestToast());
		assertFalse(driver.audio.isPlaying());
	}
}
