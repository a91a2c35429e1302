/*
 * Wraps the AudioManager focus request and release for AudioService, and on each focus change
 * writes the service's focusState directly and then sets the player's volume from it, skipping the
 * volume step while the service has no player.
 */
package com.Daltalin.hatimiraqi2018;

import android.content.Context;
import android.media.AudioManager;

/**
 * Asks the system for audio focus on behalf of AudioService and applies focus changes to it: a
 * loss pauses playback, a loss that allows ducking lowers the volume, a gain restores it.
 */
class AudioFocusHelper implements AudioManager.OnAudioFocusChangeListener {
	private final AudioService service;
	private final AudioManager audioManager;

	AudioFocusHelper(AudioService service) {
		this.service = service;
		audioManager = (AudioManager) service.getSystemService(Context.AUDIO_SERVICE);
	}

	boolean requestFocus(int durationHint) {
		// The request uses the service's stream type and counts as success only when focus is
		// granted immediately.
		return audioManager.requestAudioFocus(this, service.getStreamType(), durationHint)
				== AudioManager.AUDIOFOCUS_REQUEST_GRANTED;
	}

	void abandonFocus() {
		audioManager.abandonAudioFocus(this);
	}

	@Override
	public void onAudioFocusChange(int focusChange) {
		if (focusChange == AudioManager.AUDIOFOCUS_GAIN) {
			service.focusState = AudioService.AudioFocus.Focused;
		} else if (focusChange == AudioManager.AUDIOFOCUS_LOSS_TRANSIENT_CAN_DUCK) {
			service.focusState = AudioService.AudioFocus.NoFocusCanDuck;
		} else {
			// Every change other than a gain or a duckable loss, such as a permanent or transient
			// loss, counts as no focus and pauses playback.
			service.focusState = AudioService.AudioFocus.NoFocusNoDuck;
			service.pauseIfPlaying();
		}
		if (service.player != null) {
			// The volume is derived from the state just set: 0.1 while ducking and 1 in every
			// other case, including after a loss that paused playback.
			service.player.setVolume(service.focusState == AudioService.AudioFocus.NoFocusCanDuck ? 0.1f : 1f);
		}
	}
}
