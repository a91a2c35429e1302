/*
 * Robolectric tests for the Audio136646 playlist screen, driven through a ScreenDriver that opens
 * the screen before each test. They cover the list of three tones, the transport buttons, seeking
 * and the blinking time, and shuffle and repeat kept across a restart. They also cover sharing,
 * refresh, Up navigation, and track info for assets and live streams. The last tests set sounds
 * under the write-settings and storage permissions. Live-stream tests reopen the screen on a
 * one-track playlist through openOnLiveStream.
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
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.media.RingtoneManager;
import android.os.Environment;
import android.telephony.TelephonyManager;
import android.view.View;
import android.widget.SeekBar;
import android.widget.TextView;

import com.Daltalin.hatimiraqi2018.AudioService.PlaybackState;
import com.Daltalin.hatimiraqi2018.Playlist.RepeatMode;

import com.android.internal.view.menu.ContextMenuBuilder;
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
public class Audio136646Test {
	/**
	 * screen is reassigned whenever a test reopens the screen, so it always refers to the activity
	 * under test.
	 */
	private ScreenDriver driver;
	private Audio136646 screen;

	@Before
	public void open() throws Exception {
		driver = new ScreenDriver();
		screen = driver.open(Audio136646.class, R.string.Audio136646_activity_title);
	}

	@Test
	public void opensFromTheLauncherAndListsItsExpandedPlaylist() {
		// Playlist loading has reached SAVED before any test body runs, and the three tones are
		// listed in order.
		assertEquals(PlaylistStatus.SAVED, Audio136646_PlaylistManager.readStatus(screen));
		assertEquals(3, driver.rows().getAdapter().getItemCount());
		assertEquals("Tone A", driver.rowTitle(0));
		assertEquals("Tone C", driver.rowTitle(2));
	}

	@Test
	public void tapOnARowPlaysIt() {
		driver.tapRow(1);
		assertTrue(driver.audio.isPlaying());
		assertEquals("Tone B (Playing)", driver.text(R.id.track_title));
		// DURATION is the track's length in milliseconds: formatted it reads 0:10, and the seek
		// bar's maximum equals it.
		assertEquals("0:10", driver.text(R.id.time_total));
		assertEquals(ScreenDriver.DURATION, ((SeekBar) screen.findViewById(R.id.seekbar)).getMax());
		// The tapped row becomes current, so PlaylistAdapter marks it activated.
		assertTrue(driver.rows().findViewHolderForAdapterPosition(1).itemView.isActivated());
	}

	@Test
	public void transportButtonsDriveThePlayer() {
		// With no track chosen yet, play starts the first one.
		driver.click(R.id.play);
		assertEquals("Tone A (Playing)", driver.text(R.id.track_title));
		driver.click(R.id.pause);
		assertEquals(PlaybackState.Paused, driver.audio.getPlaybackState());
		assertEquals(View.VISIBLE, screen.findViewById(R.id.play).getVisibility());
		driver.click(R.id.play);
		assertEquals(PlaybackState.Playing, driver.audio.getPlaybackState());
		// The play button is gone while playing and visible while paused.
		assertEquals(View.GONE, screen.findViewById(R.id.play).getVisibility());
		driver.click(R.id.next);
		assertEquals("Tone B", driver.audio.getCurrentItem().title);
		driver.click(R.id.prev);
		assertEquals("Tone A", driver.audio.getCurrentItem().title);
		// Stop is an options-menu item, not a transport button.
		driver.menu(R.id.stop);
		assertEquals(PlaybackState.Stopped, driver.audio.getPlaybackState());
	}

	@Test
	public void seekBarSeeksAndTheTimeBlinksOnlyWhilePaused() {
		driver.tapRow(0);
		driver.seek(4000);
		assertEquals(4000, driver.audio.getPosition());
		assertEquals("0:04", driver.text(R.id.time_current));

		View time = screen.findViewById(R.id.time_current);
		// While playing, the time stays visible. After pause it is hidden at 500 ms and shown
		// again at 1000 ms, and after resuming it stays visible.
		driver.runFor(1200);
		assertEquals(View.VISIBLE, time.getVisibility());
		driver.click(R.id.pause);
		driver.runFor(500);
		assertEquals(View.INVISIBLE, time.getVisibility());
		driver.runFor(500);
		assertEquals(View.VISIBLE, time.getVisibility());
		driver.click(R.id.play);
		driver.runFor(1500);
		assertEquals(View.VISIBLE, time.getVisibility());
	}

	@Test
	public void shuffleAndRepeatFromButtonsAndMenuAreRemembered() throws Exception {
		driver.click(R.id.indicator_shuffle);
		assertEquals("Shuffle is on", ShadowToast.getTextOfLatestToast());
		driver.click(R.id.indicator_repeat);
		driver.click(R.id.indicator_repeat);
		assertEquals("Repeating all tracks", ShadowToast.getTextOfLatestToast());
		driver.menu(R.id.repeat_mode_single);
		// Playing a track lets the test read the repeat mode from the player, which must match the
		// menu choice.
		driver.tapRow(0);
		assertEquals(RepeatMode.ONE_TRACK, driver.audio.getRepeatMode());

		// The activity is destroyed and a new one opened, so the modes checked below must come
		// back from storage.
		driver.controller.pause().stop().destroy();
		screen = new ScreenDriver().open(Audio136646.class, R.string.Audio136646_activity_title);
		// The menu is fetched once and then invalidated, so its checked items are set from the
		// restored modes before they are read.
		shadowOf(screen).getOptionsMenu();
		screen.invalidateOptionsMenu();
		assertTrue(shadowOf(screen).getOptionsMenu().findItem(R.id.repeat_mode_single).isChecked());
		assertTrue(shadowOf(screen).getOptionsMenu().findItem(R.id.shuffle_mode_on).isChecked());
		driver.menu(R.id.shuffle_mode_off);
		assertTrue(shadowOf(screen).getOptionsMenu().findItem(R.id.shuffle_mode_off).isChecked());
	}

	@Test
	public void sharesWhatIsPlayingAndARow() {
		driver.tapRow(0);
		driver.menu(R.id.share);
		assertEquals("Listening to Tone A", driver.sharedText());
		// The options menu shares the playing track, and a row's context menu shares that row,
		// here Tone C.
		driver.select(driver.contextMenu(2), R.string.audio_context_menu_share);
		assertEquals("Listening to Tone C", driver.sharedText());
	}

	@Test
	public void refreshExpandsThePlaylistAgainWithProgressShown() {
		shadowOf(screen).clickMenuItem(R.id.refresh);
		// While refreshing, the refresh item shows an action view, and once the work settles the
		// view is cleared.
		assertNotNull(shadowOf(screen).getOptionsMenu().findItem(R.id.refresh).getActionView());
		driver.settle();
		assertNull(shadowOf(screen).getOptionsMenu().findItem(R.id.refresh).getActionView());
		assertEquals(PlaylistStatus.SAVED, Audio136646_PlaylistManager.readStatus(screen));
		assertEquals(3, driver.rows().getAdapter().getItemCount());
	}

	@Test
	public void upReturnsToTheLauncher() {
		shadowOf(screen).clickMenuItem(android.R.id.home);
		Intent up = shadowOf(screen).getNextStartedActivity();
		assertEquals(DashboardMainActivity.class.getName(), up.getComponent().getClassName());
		assertTrue(screen.isFinishing());
	}

	/** Reopens the screen on a saved playlist of one live stream at that address. */
	private void openOnLiveStream(String address) throws Exception {
		Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(screen);
		expander.storageKey = "Audio136646/playlist_597816_605300_136646";
		// Builds a one-track playlist from one-element arrays: the address, the title Radio, a
		// description and live.
		Playlist live = expander.expand(new String[] {address}, new String[] {"Radio"},
				new String[] {"A live stream"}, new String[] {"live"}).build();
		screen = driver.reopenOn(live, "Audio136646_playlist.json", Audio136646.class, R.string.Audio136646_activity_title);
		assertEquals("Radio", driver.rowTitle(0));
	}

	private static String field(Dialog dialog, int id) {
		return ((TextView) dialog.findViewById(id)).getText().toString();
	}

	@Test
	public void trackInfoOfAnAssetShowsItsMetadata() throws Exception {
		driver.assetMetadata("Audio136646/tone_a.wav", "Ann", "Tones", "2018");
		Dialog info = driver.trackInfo(0, () -> screen.showingTrackInfo);
		assertEquals("Tone A", field(info, R.id.title_text));
		assertEquals("Ann", field(info, R.id.artist_text));
		assertEquals("Tones", field(info, R.id.album_text));
		assertEquals("2018", field(info, R.id.year_text));
		// The description comes from the playlist row, since TrackInfo holds only artist, album
		// and year.
		assertEquals("A 440 Hz tone", field(info, R.id.description_text));
	}

	@Test
	public void trackInfoOfALiveStreamShowsItsStatus() throws Exception {
		// The page gives current 5, online 1, peak 9, max 50, unique 7 and bitrate 128, and the
		// dialog shows current of unique listeners.
		HttpServer server = driver.statusServer(200, "<html><body>5,1,9,50,7,128,Evening Show</body></html>");
		try {
			openOnLiveStream("http://127.0.0.1:" + server.getAddress().getPort() + "/;stream");
			Dialog info = driver.trackInfo(0, () -> screen.showingTrackInfo);
			assertTrue(field(info, R.id.title_text).endsWith("Evening Show"));
			assertTrue(field(info, R.id.shoutcast_text).contains("5 of 7 listeners"));
			assertTrue(field(info, R.id.shoutcast_text).contains("128 kbps"));
		} finally {
			server.stop(0);
		}
	}

	@Test
	public void aFailedTrackInfoFetchStillClosesTheProgressDialog() throws Exception {
		// A closed port makes the fetch fail, yet the info dialog still opens, with the row's
		// title and no status text.
		openOnLiveStream("http://127.0.0.1:" + ScreenDriver.closedPort() + "/;stream");
		Dialog info = driver.trackInfo(0, () -> screen.showingTrackInfo);
		assertEquals("Radio", field(info, R.id.title_text));
		assertEquals("", field(info, R.id.shoutcast_text));
	}

	@Test
	public void cancellingTrackInfoShowsNothing() throws Exception {
		openOnLiveStream("http://127.0.0.1:9/;stream");
		driver.select(driver.contextMenu(0), R.string.audio_context_menu_track_info);
		Dialog progress = ShadowDialog.getLatestDialog();
		assertTrue(progress.isShowing());
		// Cancelling the progress dialog must drop the task and keep the info dialog hidden, even
		// after two seconds of running.
		progress.cancel();
		driver.runFor(2000);
		assertFalse(screen.showingTrackInfo);
		assertNull(screen.trackInfoTask);
	}

	@Test
	public void noPlaylistYetGivesAnErrorOnNextAndPrevious() {
		Audio136646 fresh = Robolectric.buildActivity(Audio136646.class).setup().get();
		fresh.findViewById(R.id.next).performClick();
		assertEquals("There is no playlist", ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void setsARingtoneThroughWriteSettingsAndStoragePermission() {
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		// Write settings start refused, so choosing the ringtone first shows a dialog whose
		// positive button leads to granting them, and then storage permission is asked for.
		driver.allowWriteSettings(false);
		driver.select(driver.contextMenu(0), R.string.audio_context_menu_ringtone);
		driver.dialogButton(DialogInterface.BUTTON_POSITIVE);
		driver.grantWriteSettings();
		String[] asked = shadowOf(screen).getLastRequestedPermission().requestedPermissions;
		assertEquals(Manifest.permission.WRITE_EXTERNAL_STORAGE, asked[0]);
		// No sound is requested until storage permission is granted.
		assertNull(driver.soundRequest("Audio136646"));
		screen.onRequestPermissionsResult(shadowOf(screen).getLastRequestedPermission().requestCode, asked,
				new int[] {PackageManager.PERMISSION_GRANTED});
		driver.settle();
		assertEquals("Tone A " + RingtoneManager.TYPE_RINGTONE, driver.soundRequest("Audio136646"));
	}

	@Test
	public void refusedPermissionsSetNoSound() {
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		driver.allowWriteSettings(false);
		driver.select(driver.contextMenu(1), R.string.audio_context_menu_alarm_sound);
		// Refusing the write-settings dialog opens no settings screen, and with write settings
		// allowed, a denied storage permission still sets nothing.
		driver.dialogButton(DialogInterface.BUTTON_NEGATIVE);
		assertNull(shadowOf(screen).getNextStartedActivityForResult());

		driver.allowWriteSettings(true);
		driver.select(driver.contextMenu(1), R.string.audio_context_menu_alarm_sound);
		screen.onRequestPermissionsResult(shadowOf(screen).getLastRequestedPermission().requestCode,
				new String[] {Manifest.permission.WRITE_EXTERNAL_STORAGE},
				new int[] {PackageManager.PERMISSION_DENIED});
		driver.settle();
		assertNull(driver.soundRequest("Audio136646"));
	}

	@Test
	public void notificationAndAlarmSoundsWithPermissionAndNoRingtoneWithoutTelephony() {
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		shadowOf(driver.app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
		driver.select(driver.contextMenu(1), R.string.audio_context_menu_notification_sound);
		assertEquals("Tone B " + RingtoneManager.TYPE_NOTIFICATION, driver.soundRequest("Audio136646"));
		driver.select(driver.contextMenu(2), R.string.audio_context_menu_alarm_sound);
		assertEquals("Tone C " + RingtoneManager.TYPE_ALARM, driver.soundRequest("Audio136646"));

		// Once the device reports no phone, row 0's context menu offers no ringtone item.
		shadowOf((TelephonyManager) screen.getSystemService(Context.TELEPHONY_SERVICE))
				.setPhoneType(TelephonyManager.PHONE_TYPE_NONE);
		ContextMenuBuilder menu = driver.contextMenu(0);
		for (int i = 0; i < menu.size(); i++) {
			assertFalse(menu.getItem(i).getTitle().toString().equals(screen.getString(R.string.audio_context_menu_ringtone)));
		}
	}

	@Test
	public void aLiveStreamIsNotSetAsASound() throws Exception {
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		shadowOf(driver.app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
		openOnLiveStream("http://127.0.0.1:9/;stream");
		driver.select(driver.contextMenu(0), R.string.audio_context_menu_ringtone);
		// A live stream gets a toast and no request to set a sound.
		assertEquals("A live stream cannot be set as ringtone", ShadowToast.getTextOfLatestToast());
		assertNull(driver.soundRequest("Audio136646"));
	}
}
