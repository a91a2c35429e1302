/*
 * Robolectric tests for the Audio136650 screen, whose playlist is expanded and can be refreshed.
 * Each test makes a new ScreenDriver, opens the screen with open(), acts through the driver and
 * checks the player in driver.audio, the views, toasts and dialogs. Any local status server a test
 * starts is kept in server so that stopServer closes it after every test, even a failing one.
 * Track info is read through driver.trackInfo, which waits on the screen's showingTrackInfo flag.
 * Ringtone requests are checked through the intents the screen starts.
 */
package com.Daltalin.hatimiraqi2018;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.media.RingtoneManager;
import android.os.Environment;
import android.view.MenuItem;
import android.view.View;

import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class Audio136650Test {
	private ScreenDriver driver;
	private Audio136650 screen;
	/**
	 * Set only by the live-stream test; stays null otherwise, which stopServer checks.
	 */
	private HttpServer server;

	@Before
	public void startPlayer() throws Exception {
		driver = new ScreenDriver();
	}

	private void open() throws Exception {
		screen = driver.open(Audio136650.class, R.string.Audio136650_activity_title);
	}

	@After
	public void stopServer() {
		if (server != null) {
			// Stops at once with no grace period, so the port is freed before the next test.
			server.stop(0);
		}
	}

	private String toast() {
		return ShadowToast.getTextOfLatestToast();
	}

	@Test
	public void opensFromTheLauncherAndListsItsExpandedPlaylist() throws Exception {
		open();
		// The expanded playlist gives the title "Playlist 3" and two tone rows.
		assertEquals("Playlist 3", screen.getSupportActionBar().getTitle());
		assertEquals(2, driver.rows().getAdapter().getItemCount());
		assertEquals("Tone A", driver.rowTitle(0));
		assertEquals("Tone B", driver.rowTitle(1));
	}

	@Test
	public void tapOnARowPlaysIt() throws Exception {
		open();
		driver.tapRow(1);
		assertTrue(driver.audio.isPlaying());
		assertEquals("Tone B (Playing)", driver.text(R.id.track_title));
		// "0:10" is the total time of a ten-second track, formatted as minutes:seconds.
		assertEquals("0:10", driver.text(R.id.time_total));
	}

	@Test
	public void playPauseStopPreviousNextAndSeeking() throws Exception {
		open();
		driver.tapRow(0);
		driver.click(R.id.pause);
		assertTrue(driver.audio.isPaused());
		driver.click(R.id.play);
		assertTrue(driver.audio.isPlaying());
		driver.click(R.id.next);
		assertEquals("Tone B (Playing)", driver.text(R.id.track_title));
		driver.click(R.id.prev);
		assertEquals("Tone A (Playing)", driver.text(R.id.track_title));

		// 4000 ms seeks 4 seconds in and shows "0:04"; stop then brings the elapsed time back to
		// "0:00".
		driver.seek(4000);
		assertEquals(4000, driver.audio.getPosition());
		assertEquals("0:04", driver.text(R.id.time_current));

		driver.menu(R.id.stop);
		assertTrue(driver.audio.isStopped());
		assertEquals("0:00", driver.text(R.id.time_current));
	}

	@Test
	public void timeBlinksWhilePausedAndNotWhilePlaying() throws Exception {
		open();
		driver.tapRow(0);
		View time = screen.findViewById(R.id.time_current);
		driver.click(R.id.pause);
		// The paused blink has a one-second period: hidden at 500 ms, shown at 1000 ms, hidden
		// again at 1500 ms.
		driver.runFor(500);
		assertEquals(View.INVISIBLE, time.getVisibility());
		driver.runFor(500);
		assertEquals(View.VISIBLE, time.getVisibility());
		driver.runFor(500);
		assertEquals(View.INVISIBLE, time.getVisibility());

		driver.click(R.id.play);
		// Play shows the time at once even from the hidden phase, and it stays shown.
		assertEquals(View.VISIBLE, time.getVisibility());
		driver.runFor(500);
		assertEquals(View.VISIBLE, time.getVisibility());
	}

	@Test
	public void reopenedScreenMarksTheTrackThePlayerMovedOnTo() throws Exception {
		open();
		driver.tapRow(0);
		// The screen is closed but the player keeps going, so the reopened screen must pick up
		// where the player went.
		driver.close();
		// Tone A ends while the screen is closed, and the player goes on to Tone B.
		driver.runFor(ScreenDriver.DURATION + 500);
		assertEquals("Tone B", driver.audio.getCurrentItem().title);

		open();
		// The reopened screen marks the row the player moved to and shows its title with no
		// "(Playing)" suffix.
		assertTrue(driver.rows().findViewHolderForAdapterPosition(1).itemView.isActivated());
		assertEquals("Tone B", driver.text(R.id.track_title));
	}

	@Test
	public void shuffleAndRepeatFromButtonsAndMenuAreRemembered() throws Exception {
		open();
		driver.click(R.id.indicator_shuffle);
		assertEquals("Shuffle is on", toast());
		driver.click(R.id.indicator_shuffle);
		assertEquals("Shuffle is off", toast());
		// The menu turns shuffle back on after the two button presses, so the remembered state is
		// shuffle on and repeat all.
		driver.menu(R.id.shuffle_mode_on);
		driver.click(R.id.indicator_repeat);
		assertEquals("Repeating the current track", toast());
		driver.menu(R.id.repeat_mode_all);
		assertEquals(Playlist.RepeatMode.ALL_TRACKS, driver.audio.getRepeatMode());
		// Takes the first screen through pause, stop and destroy, so the second screen starts from
		// remembered state only.
		driver.controller.pause().stop().destroy();

		open();
		// Each press toggles from the remembered state: shuffle goes from on to off, and repeat
		// goes from all tracks to off.
		driver.click(R.id.indicator_shuffle);
		assertEquals("Shuffle is off", toast());
		driver.click(R.id.indicator_repeat);
		assertEquals("Repeat is off", toast());
	}

	@Test
	public void sharesWhatIsPlayingAndARow() throws Exception {
		open();
		driver.tapRow(0);
		driver.menu(R.id.share);
		assertEquals("Listening to Tone A", driver.sharedText());
		// The menu shares the playing track (row 0), and the context-menu share names the row it
		// was opened on (row 1).
		driver.contextItem(1, R.string.audio_context_menu_share);
		assertEquals("Listening to Tone B", driver.sharedText());
	}

	@Test
	public void refreshExpandsThePlaylistAgainWithASpinnerMeanwhile() throws Exception {
		open();
		MenuItem refresh = shadowOf(screen).getOptionsMenu().findItem(R.id.refresh);
		shadowOf(screen).clickMenuItem(R.id.refresh);
		// Right after refresh is picked the menu item shows an action view as a spinner.
		assertNotNull(refresh.getActionView());
		driver.settle();
		// Once the expansion has settled the spinner is removed, the manager reports SAVED and the
		// rows are listed again.
		assertNull(refresh.getActionView());
		assertEquals(PlaylistStatus.SAVED, Audio136650_PlaylistManager.getStatus(screen));
		assertEquals("Tone B", driver.rowTitle(1));
	}

	@Test
	public void trackInfoOfAnAssetShowsItsMetadata() throws Exception {
		driver.assetMetadata("Audio136650/tone_a.wav", "Tuner", "Tones", "2018");
		open();
		// The driver waits until the screen sets showingTrackInfo, then returns the dialog it
		// showed.
		Dialog info = driver.trackInfo(0, () -> screen.showingTrackInfo);
		assertEquals("Tone A", driver.field(info, R.id.title_text));
		assertEquals("Tuner", driver.field(info, R.id.artist_text));
		assertEquals("Tones", driver.field(info, R.id.album_text));
		assertEquals("2018", driver.field(info, R.id.year_text));
		assertNull(driver.field(info, R.id.shoutcast_text));
		assertEquals("A 440 Hz tone", driver.field(info, R.id.description_text));
	}

	@Test
	public void trackInfoOfALiveStreamShowsItsStatus() throws Exception {
		server = driver.statusServer(200, "<html><body>12,1,30,100,25,128,Song</body></html>");
		// The playlist saved by an earlier session holds a live stream.
		String stream = "http://127.0.0.1:" + server.getAddress().getPort() + "/;stream.mp3";
		// A playlist file written before opening stands for one saved earlier, so the screen lists
		// "Radio" from it.
		Playlist saved = new Playlist.PlaylistExpander("Audio136650/playlist_597816_605300_136650", null)
				.expand(new String[] {stream}, new String[] {"Radio"}, new String[] {"A live stream"}, new String[] {"live"})
				.build();
		new Playlist.PlaylistFile(saved).write(driver.app, "Audio136650_playlist.json");
		open();
		assertEquals("Radio", driver.rowTitle(0));

		Dialog info = driver.trackInfo(0, () -> screen.showingTrackInfo);
		// The song name from the status page follows the title after a blank line; 12 and 25 give
		// "12 of 25 listeners", then peak 30, maximum 100 and 128 kbps.
		assertEquals("Radio\n\nSong", driver.field(info, R.id.title_text));
		assertEquals("Online\n12 of 25 listeners\nPeak: 30 listeners\nMax: 100 listeners\n128 kbps",
				driver.field(info, R.id.shoutcast_text));
		assertNull(driver.field(info, R.id.artist_text));
		assertEquals("A live stream", driver.field(info, R.id.description_text));
	}

	/** The last sound that the screen asked SetRingtoneService to set, as "title type". */
	private String soundRequest() {
		// Checks that the newest started intent goes to SetRingtoneService before the driver reads
		// the title and type it asked for.
		Intent set = driver.started.get(driver.started.size() - 1);
		assertEquals(SetRingtoneService.class.getName(), set.getComponent().getClassName());
		return driver.soundRequest("Audio136650");
	}

	@Test
	public void setsARowAsRingtoneNotificationAndAlarmSound() throws Exception {
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		open();
		// The ringtone asks first to modify system settings, then to write to storage.
		driver.allowWriteSettings(false);
		driver.contextItem(1, R.string.audio_context_menu_ringtone);
		driver.dialogButton(DialogInterface.BUTTON_POSITIVE);
		driver.grantWriteSettings();
		// The screen then asks for storage permission; the test grants it and delivers the result
		// itself with the screen's request code.
		ShadowActivity.PermissionsRequest storage = shadowOf(screen).getLastRequestedPermission();
		assertEquals(Manifest.permission.WRITE_EXTERNAL_STORAGE, storage.requestedPermissions[0]);
		shadowOf(driver.app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
		screen.onRequestPermissionsResult(storage.requestCode, storage.requestedPermissions,
				new int[] {PackageManager.PERMISSION_GRANTED});
		driver.settle();
		// A request reads as the track title, a space and the RingtoneManager type constant.
		assertEquals("Tone B " + RingtoneManager.TYPE_RINGTONE, soundRequest());

		// With both grants in place, later picks go straight to the service with no prompt.
		driver.contextItem(0, R.string.audio_context_menu_notification_sound);
		assertEquals("Tone A " + RingtoneManager.TYPE_NOTIFICATION, soundRequest());
		driver.contextItem(1, R.string.audio_context_menu_alarm_sound);
		assertEquals("Tone B " + RingtoneManager.TYPE_ALARM, soundRequest());
	}

	@Test
	public void upReturnsToTheLauncher() throws Exception {
		open();
		shadowOf(screen).clickMenuItem(android.R.id.home);
		assertEquals(DashboardMainActivity.class.getName(),
				shadowOf(screen).getNextStartedActivity().getComponent().getClassName());
		assertTrue(screen.isFinishing());
	}

	@Test
	public void previousOrNextBeforeThePlaylistIsLoadedGivesNoPlaylist() throws Exception {
		// Opened, and tapped before the playlist manager has answered.
		screen = Robolectric.buildActivity(Audio136650.class).setup().get();
		screen.findViewById(R.id.prev).performClick();
		assertEquals("There is no playlist", toast());
		// Clears the first toast so the second check cannot pass on it.
		ShadowToast.reset();
		screen.findViewById(R.id.next).performClick();
		assertEquals("There is no playlist", toast());
	}
}
