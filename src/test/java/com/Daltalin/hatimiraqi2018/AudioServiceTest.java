/*
 * Drives the playback service through Robolectric as the screens would. setUp builds the shipped
 * three-track playlist, gives each asset track a fake duration in ShadowMediaPlayer, binds a
 * service and hands it the playlist. Tests send action intents straight to onStartCommand and
 * advance the main looper with run, so that preparation, playback time and completion happen. They
 * read the broadcasts back through log or states, which also clear them, so each assertion sees
 * only what happened since the previous read. The soundboard subclass is bound the same way and
 * checked with its own action names.
 */
package com.Daltalin.hatimiraqi2018;

import static java.util.Arrays.asList;
import static java.util.Collections.emptyList;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.content.Context;
import android.content.Intent;
import android.content.res.AssetFileDescriptor;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Looper;

import com.Daltalin.hatimiraqi2018.Playlist.RepeatMode;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowMediaPlayer.MediaInfo;
import org.robolectric.shadows.util.DataSource;

import java.io.IOException;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

/** The playback service driven as the screens drive it: bound, started by intents, heard by its broadcasts. */
@RunWith(RobolectricTestRunner.class)
public class AudioServiceTest {
	/**
	 * Prefix shared by every action, extra and broadcast name; log strips it, with the broadcast
	 * segment, so lines read as bare action names.
	 */
	private static final String P = "com.Daltalin.hatimiraqi2018.";
	private final Application app = RuntimeEnvironment.getApplication();
	/**
	 * One media info per shipped track, kept so that a test can schedule an error on a track after
	 * setUp has registered it.
	 */
	private final MediaInfo[] media = new MediaInfo[3];
	private Playlist playlist;
	private AudioService service;

	@Before
	public void setUp() throws IOException {
		// Robolectric keys media info by a file descriptor's identity; key it by offset instead.
		DataSource.setFileDescriptorTransform((fd, offset) -> "asset@" + offset);
		// storageKey is set before build so the built playlist carries it; the four arrays give
		// each track its file, title, description and type.
		Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(app);
		expander.storageKey = "Audio136646/playlist";
		playlist = expander.withResources(app, R.array.Audio136646_track_files, R.array.Audio136646_track_titles,
				R.array.Audio136646_track_descriptions, R.array.Audio136646_track_types).build();
		for (int i = 0; i < media.length; i++) {
			// Durations grow by a second per track (10000, 11000 and 12000 ms), so tracks can be
			// told apart by getDuration and by how far run must advance to reach each end.
			media[i] = new MediaInfo(10000 + 1000 * i, 0);
			// Registered under the key asset builds from the track's offset, which the transform
			// above keeps stable across separate opens of the same asset.
			ShadowMediaPlayer.addMediaInfo(asset(i), media[i]);
		}
		service = bind(AudioService.class);
		service.setPlaylist(playlist);
	}

	/**
	 * Opens the playlist's file for the index from the Audio136646 assets folder and turns its
	 * descriptor, offset and length into a DataSource; only the offset-based key outlives the
	 * closed descriptor.
	 */
	private DataSource asset(int index) throws IOException {
		try (AssetFileDescriptor afd = app.getAssets().openFd("Audio136646/" + playlist.getUri(index))) {
			return DataSource.toDataSource(afd.getFileDescriptor(), afd.getStartOffset(), afd.getLength());
		}
	}

	/**
	 * Creates the service with a START intent carrying player type 0, calls onBind directly and
	 * takes the instance from the binder's reference, so the test holds the same object a screen
	 * would bind to.
	 */
	private <T extends AudioService> T bind(Class<T> type) {
		Intent intent = new Intent(P + "audio.action.START", null, app, type).putExtra(P + "extra.PLAYER_TYPE", 0);
		ServiceBinder<?> binder = (ServiceBinder<?>) Robolectric.buildService(type, intent).create().get().onBind(intent);
		return type.cast(binder.serviceRef.get());
	}

	/**
	 * Delivers an action synchronously, as startService would; the track index extra is added only
	 * when given, so pause, stop, skip and rewind go out without one.
	 */
	private void send(AudioService target, String action, Integer index) {
		Intent intent = new Intent(action, null, app, target.getClass());
		if (index != null) {
			intent.putExtra(P + "extra.TRACK_INDEX", index);
		}
		target.onStartCommand(intent, 0, 1);
	}

	/**
	 * Starts the track, lets preparation finish with a zero-length idle, then discards the start
	 * broadcasts so the test sees only what follows.
	 */
	private void play(int index) {
		send(service, service.getPlayAction(), index);
		run(0);
		log();
	}

	/**
	 * Moves Robolectric's clock on and runs whatever falls due on the main looper; this is how
	 * playback time, completion and scheduled errors reach the service.
	 */
	private static void run(long millis) {
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
	}

	/** The broadcasts since the last call, as "ACTION extra". */
	private List<String> log() {
		List<String> out = new ArrayList<>();
		for (Intent intent : shadowOf(app).getBroadcastIntents()) {
			// Every broadcast must carry the default category, whatever its action.
			assertTrue(intent.hasCategory(Intent.CATEGORY_DEFAULT));
			// For example, a STATE_CHANGED broadcast whose STATE extra is Playing becomes
			// "STATE_CHANGED Playing"; extras are appended in this fixed key order, so a line
			// never depends on how the sender ordered them.
			StringBuilder line = new StringBuilder(intent.getAction().replace(P + "broadcast.", ""));
			for (String key : new String[] {"STATE", "SEEK_POSITION", "NOW_PLAYING_TEXT", "ERROR_MESSAGE"}) {
				if (intent.hasExtra(P + "extra." + key)) {
					line.append(' ').append(intent.getExtras().get(P + "extra." + key));
				}
			}
			out.add(line.toString());
		}
		// Clearing makes log consume what it reads, so a second call in a row returns an empty
		// list.
		shadowOf(app).clearBroadcastIntents();
		return out;
	}

	private List<String> states() {
		List<String> out = new ArrayList<>();
		for (String line : log()) {
			if (line.startsWith("STATE_CHANGED ")) {
				// 14 is the length of "STATE_CHANGED ", so only the state value remains; other
				// broadcasts are dropped but still cleared.
				out.add(line.substring(14));
			}
		}
		return out;
	}

	private String notificationText(AudioService target) {
		// Text of the last notification given to startForeground, which the tests expect as the
		// title plus the state in parentheses.
		return shadowOf(target).getLastForegroundNotification().extras.getString(Notification.EXTRA_TEXT);
	}

	private int focusHint() {
		// Duration hint of the latest audio focus request; the player asks for AUDIOFOCUS_GAIN and
		// the soundboard for a different hint.
		return shadowOf((AudioManager) app.getSystemService(Context.AUDIO_SERVICE)).getLastAudioFocusRequest().durationHint;
	}

	@Test
	public void playsTheAssetAtTheIndexWithItsTitleInTheNotification() {
		send(service, service.getPlayAction(), 1);
		// Before the looper runs, only the track change and Preparing have been sent; Playing
		// arrives once run lets the prepared callback through.
		assertEquals(asList("TRACK_CHANGED", "STATE_CHANGED Preparing"), log());
		assertEquals("Tone B", service.getTrackTitle());
		run(0);
		assertEquals(asList("STATE_CHANGED Playing", "NOW_PLAYING_TEXT_CHANGED Tone B (Playing)"), log());
		assertEquals("Tone B (Playing)", notificationText(service));
		// 11000 is the duration registered for index 1 in setUp.
		assertEquals(11000, service.getDuration());
		assertEquals(playlist.getItem(1), service.getCurrentItem());
		assertEquals(AudioManager.AUDIOFOCUS_GAIN, focusHint());
		// Position follows the shadow clock, so 1500 ms of idling gives 1500.
		run(1500);
		assertEquals(1500, service.getPosition());
		assertTrue(service.isPlaying() && service.hasTrack() && !service.isStreaming());
	}

	@Test
	public void pausesAndResumes() {
		play(0);
		run(1000);
		// Pause acts at once, with no looper run, so its broadcasts are already there.
		send(service, service.getPauseAction(), null);
		assertEquals(asList("STATE_CHANGED Paused", "NOW_PLAYING_TEXT_CHANGED Tone A (Paused)"), log());
		assertEquals("Tone A (Paused)", notificationText(service));
		run(1000);
		// The position stays at 1000 while paused, although the clock moved another second.
		assertEquals(1000, service.getPosition());
		send(service, service.getPlayAction(), 0);
		assertEquals(asList("STATE_CHANGED Playing", "NOW_PLAYING_TEXT_CHANGED Tone A (Playing)"), log());
		run(500);
		// Playback resumes from 1000, so 500 ms more gives 1500.
		assertEquals(1500, service.getPosition());
		// playing the track that plays already lets it go on
		send(service, service.getPlayAction(), 0);
		assertEquals(emptyList(), log());
	}

	@Test
	public void skipsToTheNextAndRewindsToThePrevious() {
		play(0);
		send(service, service.getSkipAction(), null);
		run(0);
		assertEquals(asList("TRACK_CHANGED", "STATE_CHANGED Preparing", "STATE_CHANGED Playing",
				"NOW_PLAYING_TEXT_CHANGED Tone B (Playing)"), log());
		assertEquals(1, playlist.getCurrentIndex());
		send(service, service.getRewindAction(), null);
		run(0);
		assertEquals(playlist.getItem(0), service.getCurrentItem());
		assertEquals(asList("Preparing", "Playing"), states());
		// nothing before the first track while repeat is off
		send(service, service.getRewindAction(), null);
		assertEquals(emptyList(), log());
	}

	@Test
	public void endOfTrackFollowsTheRepeatMode() {
		play(0);
		// Track 0 lasts 10000 ms, so this run reaches its end; with repeat off the service moves
		// on to index 1 and starts it.
		run(10000);
		assertEquals(asList("Preparing", "Playing"), states());
		assertEquals("Tone B", service.getTrackTitle());
		service.setRepeatMode(RepeatMode.ONE_TRACK);
		// Track 1 lasts 11000 ms; under ONE_TRACK it restarts, so the title stays Tone B while a
		// fresh Preparing and Playing are sent.
		run(11000);
		assertEquals(asList("Preparing", "Playing"), states());
		assertEquals("Tone B", service.getTrackTitle());
		service.setRepeatMode(RepeatMode.ALL_TRACKS);
		play(2);
		// Index 2 is the last track and lasts 12000 ms; ALL_TRACKS wraps playback to index 0.
		run(12000);
		assertEquals(asList("Preparing", "Playing"), states());
		assertEquals("Tone A", service.getTrackTitle());
		service.setRepeatMode(RepeatMode.OFF);
		play(2);
		run(12000);
		assertEquals(asList("STATE_CHANGED Stopped", "NOW_PLAYING_TEXT_CHANGED "), log());
		assertTrue(shadowOf(service).isForegroundStopped());
	}

	@Test
	public void seeksAndReportsThePosition() {
		play(2);
		// A seek reports its position at once, and the 1000 ms run then adds to it: 5000 + 1000 =
		// 6000.
		service.seekTo(5000);
		assertEquals(asList("POSITION_CHANGED 5000"), log());
		run(1000);
		assertEquals(6000, service.getPosition());
	}

	@Test
	public void stops() {
		play(0);
		send(service, service.getStopAction(), null);
		assertEquals(asList("STATE_CHANGED Stopped", "NOW_PLAYING_TEXT_CHANGED "), log());
		assertTrue(service.isStopped() && !service.hasTrack() && shadowOf(service).isForegroundStopped());
		assertEquals(-1, service.getPosition());
	}

	@Test
	public void aTrackThatCannotBePlayedGivesAnError() throws IOException {
		// Makes the player fail on asset 0's data source, so preparation ends in Stopped and an
		// ERROR broadcast naming the track's title.
		ShadowMediaPlayer.addException(asset(0), new IOException("unreadable"));
		send(service, service.getPlayAction(), 0);
		assertEquals(asList("TRACK_CHANGED", "STATE_CHANGED Preparing", "STATE_CHANGED Stopped",
				"NOW_PLAYING_TEXT_CHANGED ", "ERROR Unable to play Tone A"), log());
		// one that fails while it plays
		media[1].scheduleErrorAtOffset(500, MediaPlayer.MEDIA_ERROR_UNKNOWN, 0);
		play(1);
		run(500);
		assertEquals(asList("STATE_CHANGED Stopped", "NOW_PLAYING_TEXT_CHANGED ", "ERROR Unable to play Tone B"), log());
	}

	@Test
	public void soundboardActions() {
		// A second, separate service instance; it is given the same playlist object, so its skip
		// and rewind move the shared current index.
		SoundboardService board = bind(SoundboardService.class);
		board.setPlaylist(playlist);
		String action = P + "soundboard.action.";
		send(board, action + "PLAY", 0);
		run(0);
		assertEquals("Tone A (Playing)", notificationText(board));
		assertEquals(3, focusHint());
		// it sounds although its onPrepared does not call the base class
		run(2000);
		assertEquals(2000, board.getPosition());
		assertEquals(asList("Preparing", "Playing"), states());
		send(board, action + "PLAY", 0);
		run(0);
		// Playing the current sound again restarts it from 0, where the player service lets the
		// track go on.
		assertEquals(0, board.getPosition());
		send(board, action + "PAUSE", null);
		send(board, action + "PAUSE", null);
		send(board, action + "PAUSE_IF_PLAYING", null);
		send(board, action + "PAUSE_IF_PLAYING", null);
		send(board, action + "PLAY_IF_PAUSED", null);
		send(board, action + "PLAY_IF_PAUSED", null);
		// Six sends give four states: PAUSE toggles, so the second one resumes, while each
		// conditional action acts only the first time.
		assertEquals(asList("Paused", "Playing", "Paused", "Playing"), states());
		send(board, action + "SKIP", null);
		run(0);
		assertEquals("Tone B", board.getTrackTitle());
		send(board, action + "REWIND", null);
		run(0);
		assertEquals("Tone A", board.getTrackTitle());
		// a sound ends playback even when its playlist repeats
		playlist.repeatMode = RepeatMode.ALL_TRACKS;
		// Drops the skip and rewind broadcasts so that only the end-of-sound state is checked.
		log();
		run(10000);
		assertEquals(asList("Stopped"), states());
		String url = "http://127.0.0.1/clip.mp3";
		ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(url), new MediaInfo(3000, 0));
		// The URL action carries the address as the intent's data, not as a track index, so it
		// bypasses send.
		board.onStartCommand(new Intent(action + "URL", Uri.parse(url), app, SoundboardService.class), 0, 1);
		run(0);
		assertTrue(board.isPlaying() && board.isStreaming());
		// The address itself is reported as the title of a URL sound.
		assertEquals(url, board.getTrackTitle());
		send(board, action + "STOP", null);
		assertEquals(asList("Preparing", "Playing", "Stopped"), states());
	}
}
