/*
 * Robolectric tests for this screen, which lists a playlist stored in the file
 * Audio136653_playlist.json and can rebuild that file through refresh. Each test opens the screen
 * through a ScreenDriver. openOnSavedPlaylist builds a Playlist from flat groups of four strings
 * and reopens the screen on it. Tests then drive rows, buttons, menus and dialogs and check the
 * player, toasts and dialog fields. Managed dialog 2 holds track info and dialog 3 holds its
 * progress. Because this class has no teardown, any HTTP server a test starts is stopped in that
 * test's own finally block.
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
import android.media.MediaMetadataRetriever;
import android.media.RingtoneManager;
import android.os.Environment;
import android.view.View;

import com.Daltalin.hatimiraqi2018.AudioService.PlaybackState;
import com.Daltalin.hatimiraqi2018.Playlist.RepeatMode;
import com.Daltalin.hatimiraqi2018.Playlist.ShuffleMode;

import com.sun.net.httpserver.HttpServer;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowToast;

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
		// The varargs are read in groups of four, so there are tracks.length / 4 rows; a length
		// that is not a multiple of four overflows a column and throws
		// ArrayIndexOutOfBoundsException.
		String[][] columns = new String[4][tracks.length / 4];
		for (int i = 0; i < tracks.length; i++) {
			// Column i % 4 is the field and i / 4 is the track; with eight arguments, argument 4
			// ("missing.wav") lands in columns[0][1], the second track's file.
			columns[i % 4][i / 4] = tracks[i];
		}
		// expand takes the file, title, description and type columns in that order, and build
		// returns the Playlist.
		Playlist saved = new Playlist.PlaylistExpander("Audio136653/playlist_597816_605300_136653", null)
				.expand(columns[0], columns[1], columns[2], columns[3]).build();
		// The playlist is stored under the same file name that the refresh test deletes and
		// expects to be rebuilt.
		screen = driver.reopenOn(saved, "Audio136653_playlist.json", Audio136653.class, R.string.Audio136653_activity_title);
	}

	@Test
	public void opensFromTheLauncherAndListsItsExpandedPlaylistAndRefreshesIt() {
		// Opening from the launcher already leaves a saved playlist.
		assertEquals(PlaylistStatus.SAVED, Audio136653_PlaylistManager.readStatus(screen));
		assertEquals(2, driver.rows().getAdapter().getItemCount());
		assertEquals("Tone A", driver.rowTitle(0));
		assertEquals("Tone B", driver.rowTitle(1));

		// With the file gone, refresh is the only thing that can bring it back.
		assertTrue(screen.deleteFile("Audio136653_playlist.json"));
		shadowOf(screen).clickMenuItem(R.id.refresh);
		// While the refresh runs, its menu item shows an action view. After driver.settle the view
		// is cleared and the file exists again.
		assertNotNull(shadowOf(screen).getOptionsMenu().findItem(R.id.refresh).getActionView());
		driver.settle();
		assertNull(shadowOf(screen).getOptionsMenu().findItem(R.id.refresh).getActionView());
		assertTrue(screen.getFileStreamPath("Audio136653_playlist.json").exists());
		assertEquals("Tone B", driver.rowTitle(1));
	}

	@Test
	public void listsItsSavedPlaylist() throws Exception {
		// A single asset track with an empty description replaces the two default rows.
		openOnSavedPlaylist("tone_b.wav", "Saved tone", "", "asset");
		assertEquals(1, driver.rows().getAdapter().getItemCount());
		assertEquals("Saved tone", driver.rowTitle(0));
	}

	@Test
	public void tapOnARowPlaysIt() {
		driver.tapRow(1);
		assertTrue(driver.audio.isPlaying());
		// The title label marks the current track with "(Playing)".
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
		driver.seek(5000);
		assertEquals(5000, driver.audio.getPosition());
		assertEquals("0:05", driver.text(R.id.time_current));

		driver.click(R.id.pause);
		assertEquals(PlaybackState.Paused, driver.audio.getPlaybackState());
		assertEquals(View.VISIBLE, screen.findViewById(R.id.play).getVisibility());
		driver.click(R.id.play);
		assertEquals(PlaybackState.Playing, driver.audio.getPlaybackState());
		// The play button is shown while paused and gone while playing.
		assertEquals(View.GONE, screen.findViewById(R.id.play).getVisibility());
		driver.menu(R.id.stop);
		assertEquals(PlaybackState.Stopped, driver.audio.getPlaybackState());
	}

	@Test
	public void theTimeBlinksOnlyWhilePaused() {
		driver.tapRow(0);
		View time = screen.findViewById(R.id.time_current);
		driver.click(R.id.pause);
		// The label keeps toggling every 500 ms for as long as playback is paused: hidden, shown,
		// then hidden again.
		driver.runFor(500);
		assertEquals(View.INVISIBLE, time.getVisibility());
		driver.runFor(500);
		assertEquals(View.VISIBLE, time.getVisibility());
		driver.runFor(500);
		assertEquals(View.INVISIBLE, time.getVisibility());
		driver.click(R.id.play);
		// After play, the label is visible even 1.5 s later.
		driver.runFor(1500);
		assertEquals(View.VISIBLE, time.getVisibility());
	}

	@Test
	public void shuffleAndRepeatAreRemembered() throws Exception {
		// The indicators start from shuffle off and repeat off, so one click on each turns shuffle
		// on and repeats the current track.
		driver.click(R.id.indicator_shuffle);
		assertEquals("Shuffle is on", ShadowToast.getTextOfLatestToast());
		driver.click(R.id.indicator_repeat);
		assertEquals("Repeating the current track", ShadowToast.getTextOfLatestToast());

		// Reopening on a saved playlist creates a new screen, yet the player keeps both modes.
		openOnSavedPlaylist("tone_a.wav", "Tone A", "", "asset");
		assertEquals(ShuffleMode.SHUFFLE, driver.audio.getShuffleMode());
		assertEquals(RepeatMode.ONE_TRACK, driver.audio.getRepeatMode());
		// The menu is rebuilt before its check marks are read.
		screen.invalidateOptionsMenu();
		assertTrue(shadowOf(screen).getOptionsMenu().findItem(R.id.shuffle_mode_on).isChecked());
		assertTrue(shadowOf(screen).getOptionsMenu().findItem(R.id.repeat_mode_single).isChecked());
		// The next repeat click moves from one track to all tracks.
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
		driver.assetMetadata("Audio136653/tone_a.wav", "Ann", "Tones", "2018");
		// Here trackInfo returns the dialog, and fields are read from that dialog.
		Dialog info = driver.trackInfo(0, () -> screen.showingTrackInfo);
		assertEquals("Tone A", driver.field(info, R.id.title_text));
		assertEquals("Ann", driver.field(info, R.id.artist_text));
		assertEquals("Tones", driver.field(info, R.id.album_text));
		assertEquals("2018", driver.field(info, R.id.year_text));
		assertEquals("A 440 Hz tone", driver.field(info, R.id.description_text));
		assertNull(driver.field(info, R.id.shoutcast_text));
	}

	@Test
	public void trackInfoOfALiveStreamShowsItsStatus() throws Exception {
		// The server is stopped in finally because this class has no teardown of its own.
		HttpServer server = driver.statusServer(200, "<html><body>12,1,30,100,25,128,Song</body></html>");
		try {
			// The track's type is live, its URI points at the status server's port and its
			// description is "Live".
			openOnSavedPlaylist("http://127.0.0.1:" + server.getAddress().getPort() + "/;stream", "Radio", "Live", "live");
			Dialog info = driver.trackInfo(0, () -> screen.showingTrackInfo);
			// The song from the status page follows the track title after a blank line, as on the
			// other screen.
			assertEquals("Radio\n\nSong", driver.field(info, R.id.title_text));
			assertEquals("Online\n12 of 25 listeners\nPeak: 30 listeners\nMax: 100 listeners\n128 kbps",
					driver.field(info, R.id.shoutcast_text));
			assertNull(driver.field(info, R.id.artist_text));
		} finally {
			server.stop(0);
		}
	}

	@Test
	public void trackInfoOfARemoteFileAndOfAnAssetThatCannotBeRead() throws Exception {
		String remote = "http://127.0.0.1:8080/remote.mp3";
		// The artist for this remote file comes only from metadata registered for its URL, and no
		// album is registered, which is why album stays hidden.
		ShadowMediaMetadataRetriever.addMetadata(remote, MediaMetadataRetriever.METADATA_KEY_ARTIST, "Bob");
		// Two tracks: a remote file and an asset that does not exist.
		openOnSavedPlaylist(remote, "Remote", "From afar", "file", "missing.wav", "Missing", "Not shipped", "asset");
		Dialog info = driver.trackInfo(0, () -> screen.showingTrackInfo);
		assertEquals("Remote", driver.field(info, R.id.title_text));
		assertEquals("Bob", driver.field(info, R.id.artist_text));
		assertNull(driver.field(info, R.id.album_text));
		assertEquals("From afar", driver.field(info, R.id.description_text));

		// Robolectric prepares a managed dialog only when it creates it: a new screen shows the next one.
		openOnSavedPlaylist(remote, "Remote", "From afar", "file", "missing.wav", "Missing", "Not shipped", "asset");
		info = driver.trackInfo(1, () -> screen.showingTrackInfo);
		assertEquals("Missing", driver.field(info, R.id.title_text));
		// The missing asset yields no metadata, so artist is hidden while the playlist description
		// remains.
		assertNull(driver.field(info, R.id.artist_text));
		assertEquals("Not shipped", driver.field(info, R.id.description_text));
	}

	@Test
	public void aFetchLostWithTheScreenEndsInAnError() {
		// Track info, the first entry, chosen without letting the fetch finish.
		screen.onContextItemSelected(driver.contextMenu(0).getItem(0));
		// Recreating the screen while the fetch is still pending drops the screen that asked for
		// it.
		driver.controller.recreate();
		screen = (Audio136653) driver.controller.get();
		// Android shows the progress dialog again on the new screen; Robolectric leaves that out.
		screen.showDialog(3);
		driver.settle();
		// The fetch ends with an error toast, and neither the progress dialog nor the track-info
		// dialog is left behind.
		assertEquals("Unable to get track info", ShadowToast.getTextOfLatestToast());
		assertNull(shadowOf(screen).getDialogById(3));
		assertNull(shadowOf(screen).getDialogById(2));
	}

	@Test
	public void setsARowAsRingtoneNotificationAndAlarmSound() {
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		// With storage granted up front, each sound selection is carried out at once and can be
		// checked right after it.
		shadowOf(driver.app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
		driver.select(driver.contextMenu(0), R.string.audio_context_menu_ringtone);
		// soundRequest reports the latest request as the track title plus the RingtoneManager
		// type.
		assertEquals("Tone A " + RingtoneManager.TYPE_RINGTONE, driver.soundRequest("Audio136653"));
		driver.select(driver.contextMenu(1), R.string.audio_context_menu_notification_sound);
		assertEquals("Tone B " + RingtoneManager.TYPE_NOTIFICATION, driver.soundRequest("Audio136653"));
		driver.select(driver.contextMenu(0), R.string.audio_context_menu_alarm_sound);
		assertEquals("Tone A " + RingtoneManager.TYPE_ALARM, driver.soundRequest("Audio136653"));
	}

	@Test
	public void aSoundWaitsForTheSettingsAndStoragePermissions() {
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		// Write-settings access is refused first, so the alarm choice goes through the settings
		// dialog before storage is asked for.
		driver.allowWriteSettings(false);
		driver.select(driver.contextMenu(1), R.string.audio_context_menu_alarm_sound);
		driver.dialogButton(DialogInterface.BUTTON_POSITIVE);
		driver.grantWriteSettings();
		// The storage permission is read from the recorded request instead of being assumed.
		String[] asked = shadowOf(screen).getLastRequestedPermission().requestedPermissions;
		assertEquals(Manifest.permission.WRITE_EXTERNAL_STORAGE, asked[0]);
		// No sound is requested until the storage permission result arrives.
		assertNull(driver.soundRequest("Audio136653"));
		// The result is delivered with the code the screen actually used, and the alarm sound for
		// the second track then goes ahead.
		screen.onRequestPermissionsResult(shadowOf(screen).getLastRequestedPermission().requestCode, asked,
				new int[] {PackageManager.PERMISSION_GRANTED});
		driver.settle();
		assertEquals("Tone B " + RingtoneManager.TYPE_ALARM, driver.soundRequest("Audio136653"));
	}

	@Test
	public void upReturnsToTheLauncher() {
		shadowOf(screen).clickMenuItem(android.R.id.home);
		Intent up = shadowOf(screen).getNextStartedActivity();
		assertEquals(DashboardMainActivity.class.getName(), up.getComponent().getClassName());
		assertTrue(screen.isFinishing());
	}
}
