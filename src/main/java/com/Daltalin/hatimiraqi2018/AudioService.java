/*
 * Plays audio for the screens from a shared Playlist or from a single address. Each track goes
 * through startTrack, which releases the old AudioPlayer, sets Preparing and loads a new player.
 * AudioPlayer starts the track once it is prepared and calls onPrepared, which sets Playing and
 * raises the foreground notification. The end of a track advances the playlist through
 * onCompletion, while player errors and load failures end in fail and halt. Every state change is
 * copied into the playlist and broadcast, so screens can follow along without calling back in.
 */
package com.Daltalin.hatimiraqi2018;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.Service;
import android.content.Intent;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.Build;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;

import com.Daltalin.hatimiraqi2018.Playlist.AdvanceReason;
import com.Daltalin.hatimiraqi2018.Playlist.RepeatMode;
import com.Daltalin.hatimiraqi2018.Playlist.ShuffleMode;

/**
 * Plays a playlist's tracks for the screens, which bind it and drive it by start intents whose
 * actions come from the get...Action getters. It reports what happens by broadcast (category
 * DEFAULT) and keeps a foreground notification with the now-playing text while a track is loaded.
 */
public class AudioService extends Service implements MediaPlayer.OnPreparedListener,
		MediaPlayer.OnCompletionListener, MediaPlayer.OnErrorListener {
	public enum PlaybackState { Preparing, Stopped, Playing, Paused }

	enum AudioFocus { NoFocusNoDuck, NoFocusCanDuck, Focused }

	/**
	 * Prefix of every action, extra and broadcast name; receivers must use the same full strings.
	 */
	private static final String PACKAGE = "com.Daltalin.hatimiraqi2018.";
	private static final String EXTRA_TRACK_INDEX = PACKAGE + "extra.TRACK_INDEX";
	private static final String EXTRA_PLAYER_TYPE = PACKAGE + "extra.PLAYER_TYPE";
	private static final String CHANNEL_ID = "playback";
	/**
	 * One id for every startForeground call, so each update replaces the notification instead of
	 * adding another.
	 */
	private static final int NOTIFICATION_ID = 1;

	/** The track that setAutoPlay(true) starts. */
	int startIndex;
	PlaybackState playbackState = PlaybackState.Stopped;
	/**
	 * Null whenever no track is loaded. halt and startTrack release it before doing anything else.
	 */
	AudioPlayer player;
	AudioFocusHelper focusHelper;
	/**
	 * Only Focused and NoFocusNoDuck are ever assigned here: a granted request sets the first and
	 * halt sets the second.
	 */
	AudioFocus focusState = AudioFocus.NoFocusNoDuck;

	private Playlist playlist;
	private AudioItem currentItem;
	private String trackUri;
	private String trackTitle = "";
	private boolean streaming;
	private String notificationText = "";
	/**
	 * Kept from the last intent that carried EXTRA_PLAYER_TYPE and sent with every STATE_CHANGED
	 * broadcast; it is 0 until then.
	 */
	private int playerType;

	@Override
	public void onCreate() {
		super.onCreate();
		focusHelper = new AudioFocusHelper(this);
	}

	@Override
	public IBinder onBind(Intent intent) {
		playerType = intent.getIntExtra(EXTRA_PLAYER_TYPE, playerType);
		return new ServiceBinder<AudioService>(this);
	}

	public String getPlayAction() { return PACKAGE + "audio.action.PLAY"; }

	public String getPauseAction() { return PACKAGE + "audio.action.PAUSE"; }

	public String getStopAction() { return PACKAGE + "audio.action.STOP"; }

	public String getSkipAction() { return PACKAGE + "audio.action.SKIP"; }

	public String getRewindAction() { return PACKAGE + "audio.action.REWIND"; }

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		if (intent != null) {
			playerType = intent.getIntExtra(EXTRA_PLAYER_TYPE, playerType);
			String action = intent.getAction();
			// An action that matches none of the getters is ignored.
			if (getPlayAction().equals(action))
				replayFromStart(intent);
			else if (getPauseAction().equals(action))
				pausePlayback(true);
			else if (getSkipAction().equals(action))
				skipTrack();
			else if (getStopAction().equals(action))
				stopPlayback();
			else if (getRewindAction().equals(action))
				rewindTrack();
		}
		// The system is not asked to recreate the service after killing it, so no redelivered or
		// null intent arrives.
		return Service.START_NOT_STICKY;
	}

	@Override
	public void onDestroy() {
		releasePlayer();
		focusHelper.abandonFocus();
		super.onDestroy();
	}

	/**
	 * Plays the playlist's track at EXTRA_TRACK_INDEX (its current track when the intent names
	 * none, and startIndex when neither is a track). The track already loaded goes on, and resumes
	 * when paused; any other is loaded.
	 */
	void replayFromStart(Intent startIntent) {
		if (playlist == null) {
			return;
		}
		// Example: with no extra and no current track (-1) and startIndex 2, track 2 plays. An
		// extra of 7 on a five-track list also falls back to startIndex.
		int index = startIntent.getIntExtra(EXTRA_TRACK_INDEX, playlist.getCurrentIndex());
		if (!playlist.isValidIndex(index)) {
			// No track chosen yet: the screens set startIndex before they ask to play.
			index = startIndex;
		}
		// startIndex itself may be out of range, for example on an empty playlist, and then
		// nothing plays.
		if (!playlist.isValidIndex(index)) {
			return;
		}
		// When isSameTrack matches and the state is Preparing or Playing, nothing happens, so a
		// repeated play request does not restart the track.
		if (playbackState != PlaybackState.Stopped && AudioItem.isSameTrack(currentItem, playlist.getItem(index))) {
			if (playbackState == PlaybackState.Paused) {
				resumePlayback();
			}
			return;
		}
		// playCurrentTrack reads the playlist's current item, so the index must be set first.
		playlist.setCurrentIndex(index);
		playCurrentTrack();
	}

	/** Pauses a playing track; with toggle, resumes a paused one. */
	void pausePlayback(boolean toggle) {
		if (playbackState == PlaybackState.Playing) {
			player.pause();
			// This branch is reached only while Playing, which is set after the player was
			// prepared, so player is not null here.
			announce(PlaybackState.Paused, R.string.audio_notification_paused);
			onPlaybackPaused();
		} else if (toggle && playbackState == PlaybackState.Paused) {
			resumePlayback();
		}
	}

	void pauseIfPlaying() {
		pausePlayback(false);
	}

	/** Resumes a paused track, and does nothing in any other state. */
	void playIfPaused(Intent startIntent) {
		// The intent is not read; only the Paused state matters.
		if (playbackState == PlaybackState.Paused) {
			resumePlayback();
		}
	}

	/** The next track by the playlist's shuffle and repeat modes; none after the last with repeat off. */
	void skipTrack() {
		// advance moves the current index itself. The hook runs once loading has begun, before the
		// new track is prepared.
		if (playlist != null && playlist.advance(AdvanceReason.MANUAL)) {
			playCurrentTrack();
			onPlaybackSkipped();
		}
	}

	void rewindTrack() {
		if (playlist != null && playlist.previous()) {
			playCurrentTrack();
			onPlaybackRewound();
		}
	}

	void stopPlayback() {
		halt();
		onPlaybackStopped();
	}

	/** Plays the address in the intent's data, outside the playlist. */
	void playUrl(Intent intent) {
		// A null data string is ignored without any broadcast.
		String uri = intent.getDataString();
		if (uri != null) {
			// With no item the track counts as streaming and currentItem becomes null, so
			// onCompletion stops playback at its end instead of advancing. The playlist's current
			// index is not touched.
			startTrack(null, uri, uri);
		}
	}

	void seekTo(int position) {
		// A request made before preparation, or on a stream that reports no duration, is dropped
		// with no broadcast.
		if (player != null && player.supports(AudioPlayer.Capabilities.SEEK_TO)) {
			player.seekTo(position);
			onTrackProgress(trackUri, position);
			Intent intent = new Intent(PACKAGE + "broadcast.POSITION_CHANGED");
			intent.putExtra(PACKAGE + "extra.SEEK_POSITION", position);
			broadcast(intent);
		}
	}

	/** Hooks for subclasses, called after each event. */
	protected void onTrackChanged(String name) {
	}

	protected void onTrackProgress(String trackId, long ms) {
	}

	protected void onPlaybackPaused() {
	}

	protected void onPlaybackStopped() {
	}

	protected void onPlaybackSkipped() {
	}

	protected void onPlaybackRewound() {
	}

	/** Called once the player has started the prepared track. */
	@Override
	public void onPrepared(MediaPlayer mp) {
		// The player has already started, so the state goes straight from Preparing to Playing.
		announce(PlaybackState.Playing, R.string.audio_notification_playing);
	}

	/** At the end of a track the playlist advances by its repeat and shuffle modes, or playback stops. */
	@Override
	public void onCompletion(MediaPlayer mp) {
		// Trace with three tracks, current track 2 and repeat OFF: advance returns false and
		// playback stops. With ONE_TRACK it returns true with the same index, and the track is
		// loaded again from the start.
		if (getPlaybackMode() == 0 && currentItem != null && playlist != null
				&& playlist.advance(AdvanceReason.TRACK_COMPLETED)) {
			playCurrentTrack();
		} else {
			stopPlayback();
		}
	}

	@Override
	public boolean onError(MediaPlayer mp, int what, int extra) {
		fail();
		// Returning true marks the error as handled, so MediaPlayer does not also call
		// onCompletion.
		return true;
	}

	void setPlaybackState(PlaybackState state) {
		playbackState = state;
		if (playlist != null) {
			playlist.playbackState = state;
		}
		Intent intent = new Intent(PACKAGE + "broadcast.STATE_CHANGED");
		intent.putExtra(PACKAGE + "extra.STATE", state.name());
		intent.putExtra(EXTRA_PLAYER_TYPE, playerType);
		// Sent on every call, even when the state is unchanged.
		broadcast(intent);
	}

	String getTrackTitle() {
		return trackTitle;
	}

	void setNotificationText(String text) {
		notificationText = text;
		Intent intent = new Intent(PACKAGE + "broadcast.NOW_PLAYING_TEXT_CHANGED");
		intent.putExtra(PACKAGE + "extra.NOW_PLAYING_TEXT", text);
		broadcast(intent);
	}

	void updateNotification() {
		// Android O and later need the channel before the notification is posted. Creating it
		// again with the same id leaves the existing channel in place.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
			((NotificationManager) getSystemService(NOTIFICATION_SERVICE)).createNotificationChannel(
					new NotificationChannel(CHANNEL_ID, getString(R.string.app_name),
							NotificationManager.IMPORTANCE_LOW));
		}
		// Each call puts the service in the foreground again with the new text under the same id.
		// halt's stopForeground removes it.
		startForeground(NOTIFICATION_ID, new NotificationCompat.Builder(this, CHANNEL_ID)
				.setSmallIcon(R.drawable.ic_stat_audio)
				.setContentTitle(getString(R.string.app_name))
				.setContentText(notificationText)
				.setOngoing(true)
				.build());
	}

	void requestPlaybackFocus() {
		if (focusState != AudioFocus.Focused && focusHelper != null) {
			// A refused request leaves focusState unchanged, and callers go on to play all the
			// same.
			if (!focusHelper.requestFocus(AudioManager.AUDIOFOCUS_GAIN))
				return;
			focusState = AudioFocus.Focused;
		}
	}

	/** 0 plays on through the playlist at the end of a track; any other mode stops there. */
	int getPlaybackMode() { return 0; }

	int getStreamType() { return AudioManager.STREAM_MUSIC; }

	/** Playing the handed-over playlist from startIndex; false leaves it as it is. */
	void setAutoPlay(boolean autoPlay) {
		if (autoPlay && playlist != null) {
			// An out-of-range startIndex clears the current index, so getCurrentItem is null and
			// nothing plays.
			playlist.setCurrentIndex(startIndex);
			playCurrentTrack();
		}
	}

	Playlist getPlaylist() {
		return playlist;
	}

	void setPlaylist(Playlist playlist) {
		this.playlist = playlist;
	}

	AudioItem getCurrentItem() {
		return currentItem;
	}

	PlaybackState getPlaybackState() {
		return playbackState;
	}

	boolean isPlaying() {
		return playbackState == PlaybackState.Playing;
	}

	boolean isPaused() {
		return playbackState == PlaybackState.Paused;
	}

	boolean isStopped() {
		return playbackState == PlaybackState.Stopped;
	}

	/** True when the track plays from its address rather than from an asset. */
	boolean isStreaming() {
		return streaming;
	}

	/** True once the loaded track is prepared. */
	boolean hasTrack() {
		return player != null && player.isPrepared();
	}

	/** In ms, -1 when unknown. */
	int getPosition() {
		return player != null ? player.getPosition() : -1;
	}

	int getDuration() {
		return player != null ? player.getDuration() : -1;
	}

	RepeatMode getRepeatMode() {
		return playlist != null ? playlist.repeatMode : RepeatMode.OFF;
	}

	void setRepeatMode(RepeatMode repeatMode) {
		if (playlist != null) {
			playlist.repeatMode = repeatMode;
		}
	}

	ShuffleMode getShuffleMode() {
		return playlist != null ? playlist.shuffleMode : ShuffleMode.SEQUENTIAL;
	}

	private void playCurrentTrack() {
		AudioItem item = playlist.getCurrentItem();
		if (item != null) {
			startTrack(item, item.uri, item.title);
		}
	}

	/** Loads a track (an asset through its file descriptor, anything else by its address). */
	private void startTrack(AudioItem item, String uri, String title) {
		// The old player is released first so its callbacks cannot reach the service for the new
		// track.
		releasePlayer();
		currentItem = item;
		trackUri = uri;
		trackTitle = title;
		// Only a playlist item that reports itself an asset is read from the assets. URL tracks
		// and every other source are loaded by address.
		streaming = item == null || !item.isAsset();
		onTrackChanged(title);
		broadcast(new Intent(PACKAGE + "broadcast.TRACK_CHANGED"));
		requestPlaybackFocus();
		player = new AudioPlayer(this);
		// Preparing is broadcast before loading starts, so a failing load is seen as Preparing and
		// then Stopped.
		setPlaybackState(PlaybackState.Preparing);
		try {
			if (streaming) {
				player.load(uri);
			} else {
				String folder = playlist.folder;
				// Example: folder Audio136646 and uri a.mp3 open the asset Audio136646/a.mp3. A
				// null or empty folder opens the uri as it is.
				player.load(getAssets().openFd(folder != null && !"".equals(folder) ? folder + "/" + uri : uri));
			}
		} catch (Exception e) {
			// IOException, or the IllegalArgument/IllegalState/Security exceptions of setDataSource
			fail();
		}
	}

	private void resumePlayback() {
		requestPlaybackFocus();
		player.start();
		announce(PlaybackState.Playing, R.string.audio_notification_playing);
	}

	/** Sets the state, and the now-playing text "title (state)" in the notification. */
	private void announce(PlaybackState state, int stateText) {
		setPlaybackState(state);
		setNotificationText(getTrackTitle() + " (" + getString(stateText) + ")");
		updateNotification();
	}

	/** The track cannot be played: Stopped, then ERROR with the message. */
	private void fail() {
		// halt leaves trackTitle as it is, so the error text below still names the failed track.
		halt();
		Intent intent = new Intent(PACKAGE + "broadcast.ERROR");
		intent.putExtra(PACKAGE + "extra.ERROR_MESSAGE", getString(R.string.audio_error_playing, trackTitle));
		broadcast(intent);
	}

	private void halt() {
		releasePlayer();
		focusHelper.abandonFocus();
		focusState = AudioFocus.NoFocusNoDuck;
		// Removes the notification as well as the foreground status.
		stopForeground(true);
		setPlaybackState(PlaybackState.Stopped);
		setNotificationText("");
	}

	private void releasePlayer() {
		if (player != null) {
			player.release();
			player = null;
		}
	}

	private void broadcast(Intent intent) {
		// A receiver's filter must list category DEFAULT to match these broadcasts.
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		sendBroadcast(intent);
	}
}
