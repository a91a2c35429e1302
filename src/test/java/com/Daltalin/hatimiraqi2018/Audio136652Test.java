/*
 * Robolectric tests that open this playlist screen through a ScreenDriver before each test and use
 * it as a user would, by tapping rows, transport buttons, options and context menus and dialog
 * buttons, and then check the player, toasts and dialog fields. Track info lives in managed dialog
 * 2, which trackInfo shows, field reads and closeInfo dismisses. A test that opens track info
 * twice must call closeInfo in between. makeLive stores a local HTTP server in the shared server
 * field, and stopServer stops it after every test.
 */
package com.Daltalin.hatimiraqi2018;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Dialog;
import android.content.pm.PackageManager;
import android.media.RingtoneManager;
import android.os.Environment;
import android.support.v7.app.AlertDialog;
import android.view.Menu;
import android.view.View;

import com.sun.net.httpserver.HttpServer;

import java.util.Arrays;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class Audio136652Test {
	private ScreenDriver driver;
	private Audio136652 screen;
	/**
	 * Set only by makeLive and left null in every other test, which is why stopServer checks it.
	 */
	private HttpServer server;

	@Before
	public void open() throws Exception {
		driver = new ScreenDriver();
		screen = driver.open(Audio136652.class, R.string.Audio136652_activity_title);
	}

	@After
	public void stopServer() {
		if (server != null) {
			// A delay of zero stops the server at once instead of waiting for open exchanges.
			server.stop(0);
		}
	}

	/** Turns a row into a live stream whose server answers its status page with status and page. */
	private void makeLive(int row, int status, String page) throws Exception {
		server = driver.statusServer(status, page);
		// The test changes the row's item directly, so the next track-info request for that row
		// treats it as a live stream.
		AudioItem item = ((PlaylistAdapter) driver.rows().getAdapter()).getItem(row);
		item.source = AudioItem.Source.LIVE;
		// The URI points at the server's own port on loopback, with the path "/;stream.mp3".
		item.uri = "http://127.0.0.1:" + server.getAddress().getPort() + "/;stream.mp3";
	}

	/** Asks for a row's track info and waits until the fetch has taken down the progress and shown the info. */
	private void trackInfo(int row) throws Exception {
		// The supplier reads screen.showingTrackInfo, and the returned dialog must be showing once
		// the driver finishes waiting.
		assertTrue(driver.trackInfo(row, () -> screen.showingTrackInfo).isShowing());
	}

	/** The shown text of a track-info field, or null where the field is hidden. */
	private String field(int id) {
		// Dialog 2 is the track-info dialog that closeInfo also dismisses.
		return driver.field(shadowOf(screen).getDialogById(2), id);
	}

	/**
	 * Without removeDialog, a second trackInfo in the same test would show the fields of the first
	 * track again.
	 */
	private void closeInfo() {
		((AlertDialog) shadowOf(screen).getDialogById(2)).getButton(Dialog.BUTTON_POSITIVE).performClick();
		// Robolectric prepares a managed dialog only when it creates it; Android prepares it on each showing.
		screen.removeDialog(2);
	}

	@Test
	public void opensFromTheLauncherAndListsItsTracks() {
		// The fixed playlist holds exactly two tracks, in this order.
		assertEquals(2, driver.rows().getAdapter().getItemCount());
		assertEquals("Tone A", driver.rowTitle(0));
		assertEquals("Tone B", driver.rowTitle(1));
	}

	@Test
	public void tapOnARowPlaysIt() {
		driver.tapRow(1);
		assertTrue(driver.audio.isPlaying());
		assertEquals("Tone B", driver.audio.getTrackTitle());
		// The total is shown as minutes and seconds, so a ten-second track reads 0:10.
		assertEquals("0:10", driver.text(R.id.time_total));
	}

	@Test
	public void playPauseStopPreviousNextAndSeek() {
		driver.tapRow(0);
		driver.click(R.id.pause);
		assertTrue(driver.audio.isPaused());
		assertEquals(View.VISIBLE, screen.findViewById(R.id.play).getVisibility());
		driver.click(R.id.play);
		assertTrue(driver.audio.isPlaying());
		// Next from the first track goes to the second, and previous returns to the first.
		driver.click(R.id.next);
		assertEquals("Tone B", driver.audio.getTrackTitle());
		driver.click(R.id.prev);
		assertEquals("Tone A", driver.audio.getTrackTitle());
		// A seek to 4000 ms moves the player and the current-time label to 0:04.
		driver.seek(4000);
		assertEquals(4000, driver.audio.getPosition());
		assertEquals("0:04", driver.text(R.id.time_current));
		// Stop is reached only through the options menu, not a button.
		driver.menu(R.id.stop);
		assertTrue(driver.audio.isStopped());
	}

	@Test
	public void currentTimeBlinksWhilePaused() {
		driver.tapRow(0);
		driver.click(R.id.pause);
		View time = screen.findViewById(R.id.time_current);
		// While paused the label toggles every 500 ms, hidden after the first half second and
		// shown after the second.
		driver.runFor(500);
		assertEquals(View.INVISIBLE, time.getVisibility());
		driver.runFor(500);
		assertEquals(View.VISIBLE, time.getVisibility());
		driver.click(R.id.play);
		// After play resumes, a full second passes and the label stays visible, so the blinking
		// has stopped.
		driver.runFor(1000);
		assertEquals(View.VISIBLE, time.getVisibility());
	}

	@Test
	public void shuffleAndRepeatFromButtonsAndMenuAreRemembered() throws Exception {
		driver.tapRow(0);
		driver.menu(R.id.shuffle_mode_on);
		assertEquals(Playlist.ShuffleMode.SHUFFLE, driver.audio.getShuffleMode());
		// The repeat indicator cycles its mode: the first click repeats one track and the second
		// repeats all tracks.
		driver.click(R.id.indicator_repeat);
		assertEquals("Repeating the current track", ShadowToast.getTextOfLatestToast());
		driver.click(R.id.indicator_repeat);
		assertEquals(Playlist.RepeatMode.ALL_TRACKS, driver.audio.getRepeatMode());

		// A new screen instance is opened, so the checked menu items can only come from modes that
		// were stored.
		screen = driver.open(Audio136652.class, R.string.Audio136652_activity_title);
		Menu options = shadowOf(screen).getOptionsMenu();
		assertTrue(options.findItem(R.id.shuffle_mode_on).isChecked());
		assertTrue(options.findItem(R.id.repeat_mode_all).isChecked());
		// Shuffle was on, so one click turns it off and the playlist goes back to sequential
		// order.
		driver.click(R.id.indicator_shuffle);
		assertEquals("Shuffle is off", ShadowToast.getTextOfLatestToast());
		assertEquals(Playlist.ShuffleMode.SEQUENTIAL, driver.audio.getShuffleMode());
		driver.menu(R.id.repeat_mode_off);
		assertEquals(Playlist.RepeatMode.OFF, driver.audio.getRepeatMode());
	}

	@Test
	public void sharesWhatIsPlayingAndARow() {
		driver.tapRow(0);
		driver.menu(R.id.share);
		assertEquals("Listening to Tone A", driver.sharedText());
		// Sharing from a row's context menu uses that row's title, not the track that is playing.
		driver.select(driver.contextMenu(1), R.string.audio_context_menu_share);
		assertEquals("Listening to Tone B", driver.sharedText());
	}

	@Test
	public void offersNoRefreshForItsFixedPlaylist() {
		assertNotNull(shadowOf(screen).getOptionsMenu().findItem(R.id.share));
		// This screen's playlist is fixed, so it has a share item but no refresh item.
		assertNull(shadowOf(screen).getOptionsMenu().findItem(R.id.refresh));
	}

	@Test
	public void trackInfoShowsFileMetadataAndStreamStatus() throws Exception {
		// Artist, album and year come from the asset's metadata, while the title and the
		// description come from the playlist.
		driver.assetMetadata("Audio136652/tone_a.wav", "The Artist", "The Album", "2018");
		trackInfo(0);
		assertEquals("Tone A", field(R.id.title_text));
		assertEquals("The Artist", field(R.id.artist_text));
		assertEquals("The Album", field(R.id.album_text));
		assertEquals("2018", field(R.id.year_text));
		assertEquals("A 440 Hz tone", field(R.id.description_text));
		// The stream-status field stays hidden for a track that is not live.
		assertNull(field(R.id.shoutcast_text));
		closeInfo();

		// The status body is read as comma-separated values: the assertions below take 12 and 25
		// as current and unique listeners, 1 as online, 30 as peak, 100 as max, 128 as bitrate and
		// the last value as the song.
		makeLive(1, 200, "<html><body>12,1,30,100,25,128,Live Song</body></html>");
		trackInfo(1);
		// For a live track the title is the track title, a blank line, then the song from the
		// status page.
		assertEquals("Tone B\n\nLive Song", field(R.id.title_text));
		assertEquals("Online\n12 of 25 listeners\nPeak: 30 listeners\nMax: 100 listeners\n128 kbps", field(R.id.shoutcast_text));
		assertNull(field(R.id.artist_text));
	}

	@Test
	public void failedFetchesCloseTheProgressAndShowTheTrack() throws Exception {
		// A 404 status page makes the fetch fail, yet the dialog still opens with the track's own
		// title and without stream status.
		makeLive(1, 404, "Not found");
		trackInfo(1);
		assertEquals("Tone B", field(R.id.title_text));
		assertNull(field(R.id.shoutcast_text));
		closeInfo();

		((PlaylistAdapter) driver.rows().getAdapter()).getItem(0).uri = "missing.wav";
		trackInfo(0);
		assertEquals("Tone A", field(R.id.title_text));
		assertEquals("A 440 Hz tone", field(R.id.description_text));
	}

	@Test
	public void setsARowAsRingtoneNotificationAndAlarm() {
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		// With write-settings access refused, choosing a sound first shows a dialog whose positive
		// button leads to granting it.
		driver.allowWriteSettings(false);
		driver.select(driver.contextMenu(1), R.string.audio_context_menu_ringtone);
		driver.dialogButton(Dialog.BUTTON_POSITIVE);
		driver.grantWriteSettings();
		// The storage permission is then requested with request code 1.
		assertEquals(1, shadowOf(screen).getLastRequestedPermission().requestCode);
		shadowOf(driver.app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
		// The grant is delivered by hand with the same request code, and the pending ringtone
		// request continues.
		screen.onRequestPermissionsResult(1, new String[] {Manifest.permission.WRITE_EXTERNAL_STORAGE},
				new int[] {PackageManager.PERMISSION_GRANTED});
		driver.settle();
		// Once both permissions are held, notification and alarm sounds are set without further
		// prompts.
		driver.select(driver.contextMenu(1), R.string.audio_context_menu_notification_sound);
		driver.select(driver.contextMenu(0), R.string.audio_context_menu_alarm_sound);
		// Requests are recorded in order as the track title plus the RingtoneManager type.
		assertEquals(Arrays.asList("Tone B " + RingtoneManager.TYPE_RINGTONE, "Tone B " + RingtoneManager.TYPE_NOTIFICATION,
				"Tone A " + RingtoneManager.TYPE_ALARM), driver.soundRequests("Audio136652"));
	}

	@Test
	public void upReturnsToTheLauncher() {
		driver.menu(android.R.id.home);
		assertEquals(DashboardMainActivity.class.getName(), shadowOf(screen).getNextStartedActivity().getComponent().getClassName());
		// Up starts DashboardMainActivity and also finishes this screen.
		assertTrue(screen.isFinishing());
	}

	@Test
	public void previousOrNextWithoutAPlaylistSaysSo() throws Exception {
		// Storing LOADING as the last playlist status before reopening leaves the screen without a
		// playlist.
		driver.app.getSharedPreferences(Audio136652_PlaylistManager.PLAYLIST_MANAGER_PREFS, 0).edit()
				.putString(Audio136652_PlaylistManager.LAST_STATUS_PREF, PlaylistStatus.LOADING.name()).commit();
		screen = driver.open(Audio136652.class, R.string.Audio136652_activity_title);
		driver.click(R.id.next);
		assertEquals("There is no playlist", ShadowToast.getTextOfLatestToast());
		// Clearing toasts makes sure the second assertion checks a toast raised by prev and not
		// the one raised by next.
		ShadowToast.reset();
		driver.click(R.id.prev);
		assertEquals("There is no playlist", ShadowToast.getTextOfLatestToast());
	}
}
