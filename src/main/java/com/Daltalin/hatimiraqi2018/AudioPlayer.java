/*
 * Wraps one MediaPlayer for a single track on behalf of AudioService. load sets the source and
 * prepares it asynchronously, and onPrepared starts playback before passing the event on to the
 * service. Completion and error callbacks go straight to the service, which builds a new instance
 * for every track and releases the old one.
 */
package com.Daltalin.hatimiraqi2018;

import android.content.res.AssetFileDescriptor;
import android.media.MediaPlayer;

import java.io.IOException;

/**
 * The media player behind AudioService: one MediaPlayer for one track. It starts the track as soon
 * as it is prepared and only then calls the service's onPrepared, so a service whose onPrepared
 * does not call its base class still plays.
 */
class AudioPlayer implements MediaPlayer.OnPreparedListener {
	enum Capabilities { SEEK_TO }

	private final MediaPlayer mediaPlayer = new MediaPlayer();
	private final AudioService service;
	/**
	 * Set only in onPrepared and never cleared. Position, duration and seeking stay unavailable
	 * until then.
	 */
	private boolean prepared;

	AudioPlayer(AudioService service) {
		this.service = service;
		// MediaPlayer accepts the stream type only before it is prepared, so it is set here ahead
		// of any load.
		mediaPlayer.setAudioStreamType(service.getStreamType());
		mediaPlayer.setOnPreparedListener(this);
		mediaPlayer.setOnCompletionListener(service);
		mediaPlayer.setOnErrorListener(service);
	}

	void load(AssetFileDescriptor afd) throws IOException {
		try {
			mediaPlayer.setDataSource(afd.getFileDescriptor(), afd.getStartOffset(), afd.getLength());
		} finally {
			// The descriptor may be closed once setDataSource returns. The finally closes it even
			// when that call throws.
			afd.close();
		}
		mediaPlayer.prepareAsync();
	}

	void load(String uri) throws IOException {
		mediaPlayer.setDataSource(uri);
		mediaPlayer.prepareAsync();
	}

	@Override
	public void onPrepared(MediaPlayer mp) {
		prepared = true;
		mp.start();
		service.onPrepared(mp);
	}

	boolean isPrepared() {
		return prepared;
	}

	/** A live stream reports no duration, so it cannot seek. */
	boolean supports(Capabilities capability) {
		return capability == Capabilities.SEEK_TO && prepared && mediaPlayer.getDuration() > 0;
	}

	void start() {
		mediaPlayer.start();
	}

	void pause() {
		mediaPlayer.pause();
	}

	void seekTo(int position) {
		mediaPlayer.seekTo(position);
	}

	void setVolume(float volume) {
		mediaPlayer.setVolume(volume, volume);
	}

	/** -1 until the track is prepared. */
	int getPosition() {
		return prepared ? mediaPlayer.getCurrentPosition() : -1;
	}

	int getDuration() {
		return prepared ? mediaPlayer.getDuration() : -1;
	}

	void release() {
		mediaPlayer.release();
	}
}
