/*
 * A soundboard variant of AudioService that turns each incoming intent action into one playback
 * operation. It plays on the ring stream and asks for transient, duckable audio focus. When a
 * sound is prepared, it marks the state as Playing and updates the notification text. It leaves
 * the per-track and pause, stop, skip and rewind hooks empty.
 */
package com.Daltalin.hatimiraqi2018;

import android.app.Service;
import android.content.Intent;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.IBinder;

public class SoundboardService extends AudioService {
	@Override
	public IBinder onBind(Intent intent) {
		// Bound clients get a binder typed to this service, so they can call it directly.
		return new ServiceBinder<SoundboardService>(this);
	}
	
	@Override
	public final String getPlayAction() { return "com.Daltalin.hatimiraqi2018.soundboard.action.PLAY"; }
	
	@Override
	public final String getPauseAction() { return "com.Daltalin.hatimiraqi2018.soundboard.action.PAUSE"; }
	
	@Override
	public final String getStopAction() { return "com.Daltalin.hatimiraqi2018.soundboard.action.STOP"; }
	
	@Override
	public final String getSkipAction() { return "com.Daltalin.hatimiraqi2018.soundboard.action.SKIP"; }
	
	@Override
	public final String getRewindAction() { return "com.Daltalin.hatimiraqi2018.soundboard.action.REWIND"; }
	
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// A null intent or an unmatched action does nothing. Each action string is compared
		// against at most one branch, in order.
		if (intent != null) {
			String action = intent.getAction();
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
			else if ("com.Daltalin.hatimiraqi2018.soundboard.action.URL".equals(action)) {
				playUrl(intent);
			}
			else if ("com.Daltalin.hatimiraqi2018.soundboard.action.PAUSE_IF_PLAYING".equals(action))
				pauseIfPlaying();
			else if ("com.Daltalin.hatimiraqi2018.soundboard.action.PLAY_IF_PAUSED".equals(action))
				playIfPaused(intent);
		}
		// With START_NOT_STICKY, the system does not recreate the service after killing it, so no
		// null intent has to be replayed.
		return Service.START_NOT_STICKY;
	}
	
	/**
	 * These hooks are left empty, so this service reacts to track and state changes only through
	 * onPrepared.
	 */
	@Override
	protected final void onTrackChanged(String name) {
	}
	
	@Override
	protected final void onTrackProgress(String trackId, long ms) {
	}

	@Override
	protected final void onPlaybackPaused() { }

	@Override
	protected final void onPlaybackStopped() { }

	@Override
	protected final void onPlaybackSkipped() { }

	@Override
	protected final void onPlaybackRewound() { }

	@Override
	public void onPrepared(MediaPlayer mp) {
		setPlaybackState(PlaybackState.Playing);
		
		// Gives the track title followed by the playing string in parentheses, for example "Bell
		// (…)".
		String msg = getTrackTitle() + " (" + getString(R.string.audio_notification_playing) + ")";
		setNotificationText(msg);
		
		updateNotification();
	}

	@Override
	final void requestPlaybackFocus() {
		// It asks only when focus is not already held and a helper exists. If the request is
		// refused, focusState stays as it was and playback is not blocked here.
		if (focusState != AudioService.AudioFocus.Focused && focusHelper != null) {
			if (!focusHelper.requestFocus(AudioManager.AUDIOFOCUS_GAIN_TRANSIENT_MAY_DUCK))
				return;
			focusState = AudioService.AudioFocus.Focused;
		}
	}

	@Override
	final int getPlaybackMode() { return 1; }
	
	/**
	 * Playing on the ring stream makes the volume follow the ringer volume.
	 */
	@Override
	final int getStreamType() { return AudioManager.STREAM_RING; }
	
	@Override
	final void replayFromStart(Intent startIntent) {
		// restart the current sound from the beginning when it is already playing
		if (playbackState == PlaybackState.Playing && player != null)
		{
			// If a sound is playing and the player can seek, it jumps back to 0 before the
			// superclass replays it. Otherwise it hands off to the superclass unchanged.
			if (player.supports(AudioPlayer.Capabilities.SEEK_TO))
				player.seekTo(0);
		}
		super.replayFromStart(startIntent);
	}
}
