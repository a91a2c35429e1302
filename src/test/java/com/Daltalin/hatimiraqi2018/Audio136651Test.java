/*
 * Robolectric tests for the Audio136651 screen, driven through a ScreenDriver made fresh for each
 * test. open() starts the screen; loadTracks replaces its playlist the way the playlist manager
 * does, by writing the playlist file and starting the manager's LOAD action, then settling.
 * stream() starts a local status server whose page and status code the test chooses, and keeps it
 * in server so that stopServer closes it. trackInfo drops the screen's managed dialog and clears
 * showingTrackInfo before each pick, so a test can open track info several times on one screen.
 * Checks cover playback, blinking time, shuffle and repeat memory, sharing, track-info failures,
 * sound setting and up navigation.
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
import android.support.v7.widget.Toolbar;
import android.view.MenuItem;
import android.view.View;

import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class Audio136651Test {
	private ScreenDriver driver;
	private Audio136651 screen;
	private HttpServer server;

	@Before
	public void startDriver() throws Exception {
		driver = new ScreenDriver();
	}

	@After
	public void stopServer() {
		if (server != null) {
			server.stop(0);
		}
	}

	private void open() throws Exception {
		screen = driver.open(Audio136651.class, R.string.Audio136651_activity_title);
	}

	/** A stream whose server answers its status page with status and page. */
	private String stream(int status, String page) throws Exception {
		// Kept in the field so that stopServer closes it after the test; the URL points at the
		// local server's port.
		server = driver.statusServer(status, page);
		// The "/;stream.mp3" path on the local port is the stream address the screen gets its
		// status page for.
		return "http://127.0.0.1:" + server.getAddress().getPort() + "/;stream.mp3";
	}

	/** Hands the open screen these tracks as its playlist manager does: saved, then loaded. */
	private void loadTracks(String[] files, String[] titles, String[] types) throws Exception {
		Playlist.PlaylistExpander tracks = new Playlist.PlaylistExpander("Audio136651/playlist_597816_605300_136651", null);
		// Only one description is passed, "About it", whatever the number of files.
		tracks.expand(files, titles, new String[] {"About it"}, types);
		// The file must be written before LOAD starts, since the manager reads the file named in
		// the extra.
		new Playlist.PlaylistFile(tracks.build()).write(driver.app, "Audio136651_playlist.json");
		driver.app.startService(new Intent(ScreenDriver.P + "Audio136651.PlaylistManager.action.LOAD", null, driver.app,
				Audio136651_PlaylistManager.class).putExtra(ScreenDriver.P + "PlaylistManager.extra.FILENAME",
				"Audio136651_playlist.json"));
		// Settling lets the manager finish and the screen receive the new playlist before the test
		// goes on.
		driver.settle();
	}

	private MenuItem menuItem(int id) {
		// Reads the item from the toolbar's own menu, which is where this screen keeps its
		// options.
		return ((Toolbar) screen.findViewById(R.id.toolbar)).getMenu().findItem(id);
	}

	/** Picks Track info on a row and waits for the info dialog. */
	private Dialog trackInfo(int row) throws Exception {
		// Robolectric prepares a managed dialog only when it creates it, Android on every show.
		screen.removeDialog(2);
		// Clearing the flag makes the wait end on this dialog being shown, not on the one from an
		// earlier pick.
		screen.showingTrackInfo = false;
		return driver.trackInfo(row, () -> screen.showingTrackInfo);
	}

	@Test
	public void opensFromTheLauncherAndListsItsTracks() throws Exception {
		open();
		// The title "Playlist 4" and the two tone rows come from the screen's own playlist.
		assertEquals("Playlist 4", screen.getSupportActionBar().getTitle());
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
		assertEquals("0:10", driver.text(R.id.time_total));
	}

	@Test
	public void playerButtonsSeekBarAndStopControlPlayback() throws Exception {
		open();
		driver.tapRow(0);
		driver.click(R.id.pause);
		assertTrue(driver.audio.isPaused());
		// While paused the play button is visible; once playing it is GONE, so only one of play
		// and pause is offered.
		assertEquals(View.VISIBLE, screen.findViewById(R.id.play).getVisibility());
		driver.click(R.id.play);
		assertTrue(driver.audio.isPlaying());
		assertEquals(View.GONE, screen.findViewById(R.id.play).getVisibility());
		driver.click(R.id.next);
		assertEquals("Tone B", driver.audio.getCurrentItem().title);
		driver.click(R.id.prev);
		assertEquals("Tone A", driver.audio.getCurrentItem().title);

		// 5000 ms seeks five seconds in and shows "0:05"; stop resets the elapsed time to "0:00".
		driver.seek(5000);
		assertEquals(5000, driver.audio.getPosition());
		assertEquals("0:05", driver.text(R.id.time_current));

		driver.menu(R.id.stop);
		assertTrue(driver.audio.isStopped());
		assertEquals("0:00", driver.text(R.id.time_current));
	}

	@Test
	public void elapsedTimeBlinksWhilePaused() throws Exception {
		open();
		driver.tapRow(0);
		driver.click(R.id.pause);
		View time = screen.findViewById(R.id.time_current);
		// After pausing, the time hides at 500 ms and shows again at 1000 ms.
		driver.runFor(500);
		assertEquals(View.INVISIBLE, time.getVisibility());
		driver.runFor(500);
		assertEquals(View.VISIBLE, time.getVisibility());
		driver.runFor(500);
		driver.click(R.id.play);
		// Play shows the time straight away, and it stays shown for the next second.
		assertEquals(View.VISIBLE, time.getVisibility());
		driver.runFor(1000);
		assertEquals(View.VISIBLE, time.getVisibility());
	}

	@Test
	public void shuffleAndRepeatFromButtonsAndMenuAreRemembered() throws Exception {
		open();
		driver.click(R.id.indicator_shuffle);
		assertEquals("Shuffle is on", ShadowToast.getTextOfLatestToast());
		assertEquals(Playlist.ShuffleMode.SHUFFLE, driver.audio.getShuffleMode());
		driver.click(R.id.indicator_repeat);
		assertEquals("Repeating the current track", ShadowToast.getTextOfLatestToast());
		assertEquals(Playlist.RepeatMode.ONE_TRACK, driver.audio.getRepeatMode());
		driver.menu(R.id.repeat_mode_all);
		assertEquals(Playlist.RepeatMode.ALL_TRACKS, driver.audio.getRepeatMode());

		// Closing before reopening means the menu checks can only come from remembered state.
		driver.close();
		open();
		assertTrue(menuItem(R.id.shuffle_mode_on).isChecked());
		assertTrue(menuItem(R.id.repeat_mode_all).isChecked());
		driver.menu(R.id.shuffle_mode_off);
		assertEquals(Playlist.ShuffleMode.SEQUENTIAL, driver.audio.getShuffleMode());
		driver.click(R.id.indicator_repeat);
		// The repeat button steps on from all tracks, so this press turns repeat off.
		assertEquals("Repeat is off", ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void sharesWhatIsPlayingOrARow() throws Exception {
		open();
		driver.menu(R.id.share);
		// With nothing played yet, the share text falls back to "Audio Playlists".
		assertEquals("Listening to Audio Playlists", driver.sharedText());
		driver.tapRow(1);
		driver.menu(R.id.share);
		assertEquals("Listening to Tone B", driver.sharedText());
		driver.select(driver.contextMenu(0), R.string.audio_context_menu_share);
		assertEquals("Listening to Tone A", driver.sharedText());
	}

	@Test
	public void refreshIsOfferedOnlyForAnExpandablePlaylist() throws Exception {
		open();
		// No refresh item for a playlist that cannot be expanded, while share is still offered.
		assertNull(menuItem(R.id.refresh));
		assertNotNull(menuItem(R.id.share));
	}

	@Test
	public void trackInfoShowsTitleArtistAlbumYearAndDescription() throws Exception {
		open();
		// Registering after opening still works, because the metadata is read only when track info
		// is picked.
		driver.assetMetadata("Audio136651/tone_b.wav", "The Artist", "The Album", "2018");
		Dialog info = trackInfo(1);
		assertEquals("Tone B", driver.field(info, R.id.title_text));
		assertEquals("The Artist", driver.field(info, R.id.artist_text));
		assertEquals("The Album", driver.field(info, R.id.album_text));
		assertEquals("2018", driver.field(info, R.id.year_text));
		// The description comes from the playlist, not from the asset's metadata.
		assertEquals("A 554 Hz tone", driver.field(info, R.id.description_text));
		assertNull(driver.field(info, R.id.shoutcast_text));
	}

	@Test
	public void trackInfoOfALiveStreamShowsItsStatus() throws Exception {
		String live = stream(200, "<html><body>12,1,30,100,25,128,Song Title</body></html>");
		open();
		// Replaces the tones with the live stream, which the local server answers with status 200.
		loadTracks(new String[] {live}, new String[] {"Radio"}, new String[] {"live"});
		Dialog info = trackInfo(0);
		// The song name follows the title after a blank line; 12 and 25 give "12 of 25 listeners",
		// then peak 30, maximum 100 and 128 kbps.
		assertEquals("Radio\n\nSong Title", driver.field(info, R.id.title_text));
		assertEquals("Online\n12 of 25 listeners\nPeak: 30 listeners\nMax: 100 listeners\n128 kbps",
				driver.field(info, R.id.shoutcast_text));
		assertEquals("About it", driver.field(info, R.id.description_text));
	}

	@Test
	public void failedTrackInfoFetchesStillShowTheTrack() throws Exception {
		// The server answers 404, so the live row has no status to show.
		String live = stream(404, "Not found");
		open();
		loadTracks(new String[] {live, "tone_a.wav", "missing.wav"}, new String[] {"Radio", "Tone A", "Gone"},
				new String[] {"live", "asset", "asset"});
		// The metadata retriever is made to throw for Tone A, so its info lookup fails while the
		// file itself exists.
		ShadowMediaMetadataRetriever.addException(driver.assetSource("Audio136651/tone_a.wav"),
				new IllegalArgumentException());
		Dialog info = trackInfo(0);
		// On the 404 the dialog keeps the playlist's title and description and leaves the status
		// field empty.
		assertEquals("Radio", driver.field(info, R.id.title_text));
		assertNull(driver.field(info, R.id.shoutcast_text));
		assertEquals("About it", driver.field(info, R.id.description_text));

		info = trackInfo(1);
		assertEquals("Tone A", driver.field(info, R.id.title_text));
		// A failed metadata read keeps the title and puts "No track info found" in the
		// description.
		assertEquals("No track info found", driver.field(info, R.id.description_text));

		info = trackInfo(2);
		assertEquals("This track has no title", driver.field(info, R.id.title_text));
		assertEquals("Exception opening asset: missing.wav", driver.field(info, R.id.description_text));
		assertEquals("IO Exception", ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void setsARowAsRingtoneNotificationAndAlarmSound() throws Exception {
		open();
		// Write-settings access is denied first, so the ringtone pick prompts; the test confirms,
		// grants it, then delivers the storage permission result itself.
		driver.allowWriteSettings(false);
		driver.select(driver.contextMenu(1), R.string.audio_context_menu_ringtone);
		driver.dialogButton(DialogInterface.BUTTON_POSITIVE);
		driver.grantWriteSettings();
		screen.onRequestPermissionsResult(shadowOf(screen).getLastRequestedPermission().requestCode,
				new String[] {Manifest.permission.WRITE_EXTERNAL_STORAGE}, new int[] {PackageManager.PERMISSION_GRANTED});
		driver.settle();
		// Storage is not mounted yet, so the request ends in this toast instead of reaching
		// SetRingtoneService.
		assertEquals("No storage to save the ringtone on", ShadowToast.getTextOfLatestToast());

		// With storage mounted and permission granted, each pick goes straight to the service as
		// "title type".
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		shadowOf(driver.app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
		driver.select(driver.contextMenu(1), R.string.audio_context_menu_ringtone);
		assertEquals("Tone B " + RingtoneManager.TYPE_RINGTONE, driver.soundRequest("Audio136651"));
		driver.select(driver.contextMenu(0), R.string.audio_context_menu_notification_sound);
		assertEquals("Tone A " + RingtoneManager.TYPE_NOTIFICATION, driver.soundRequest("Audio136651"));
		driver.select(driver.contextMenu(1), R.string.audio_context_menu_alarm_sound);
		assertEquals("Tone B " + RingtoneManager.TYPE_ALARM, driver.soundRequest("Audio136651"));
	}

	@Test
	public void upReturnsToTheLauncher() throws Exception {
		open();
		// Up must start the launcher activity and finish this screen.
		driver.menu(android.R.id.home);
		assertEquals(DashboardMainActivity.class.getName(),
				shadowOf(screen).getNextStartedActivity().getComponent().getClassName());
		assertTrue(screen.isFinishing());
	}

	@Test
	public void previousOrNextBeforeThePlaylistArrivedSaysThereIsNone() throws Exception {
		// The manager is still loading, so the screen waits for the playlist it will send.
		driver.app.getSharedPreferences(ScreenDriver.P + "Audio136651.PlaylistManager", 0).edit()
				.putString("STATUS", PlaylistStatus.LOADING.name()).commit();
		open();
		// While the manager is loading the list has no adapter, so the screen has no playlist yet.
		assertNull(driver.rows().getAdapter());
		driver.click(R.id.next);
		assertEquals("There is no playlist", ShadowToast.getTextOfLatestToast());
		// Clears the first toast so the prev check cannot pass on the next toast.
		ShadowToast.reset();
		driver.click(R.id.prev);
		assertEquals("There is no playlist", ShadowToast.getTextOfLatestToast());
	}
}
