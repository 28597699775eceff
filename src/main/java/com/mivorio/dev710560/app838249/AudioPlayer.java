/*
 * Wraps one MediaPlayer and mirrors its lifecycle in a private State that each call updates.
 * Setting a data source gives INITIALIZED and prepareAsync gives PREPARING; the player's callbacks
 * then give PREPARED, PLAYBACK_COMPLETED or ERROR. Playback calls check supports() first and do
 * nothing, or return -1, when the state does not allow them. Each callback updates the state
 * before it is forwarded to the owning AudioService.
 */
package com.mivorio.dev710560.app838249;

import android.content.Context;
import android.content.res.AssetFileDescriptor;
import android.media.AudioAttributes;
import android.media.MediaPlayer;
import android.net.Uri;

import java.io.IOException;

// A MediaPlayer that keeps track of its state, so that callers can ask whether an operation is allowed now
// instead of getting an IllegalStateException.
final class AudioPlayer implements MediaPlayer.OnPreparedListener, MediaPlayer.OnCompletionListener, MediaPlayer.OnErrorListener {
	enum Operation {
		START, PAUSE, SEEK_TO, GET_POSITION, GET_DURATION
	}

	private enum State {
		IDLE, INITIALIZED, PREPARING, PREPARED, STARTED, PAUSED, PLAYBACK_COMPLETED, ERROR, END
	}

	private final MediaPlayer player = new MediaPlayer();
	private final AudioService service;
	private State state = State.IDLE;

	AudioPlayer(AudioService service, AudioAttributes attributes) {
		this.service = service;
		player.setOnPreparedListener(this);
		player.setOnCompletionListener(this);
		player.setOnErrorListener(this);
		player.setAudioAttributes(attributes);
	}

	/**
	 * SEEK_TO, GET_POSITION and GET_DURATION are allowed in the same four states as START, and
	 * PAUSE only once the player has started. IDLE, INITIALIZED, PREPARING, ERROR and END allow no
	 * operation.
	 */
	boolean supports(Operation operation) {
		switch (operation) {
			case START:
				return state == State.PREPARED || state == State.STARTED || state == State.PAUSED || state == State.PLAYBACK_COMPLETED;
			case PAUSE:
				return state == State.STARTED || state == State.PAUSED;
			case SEEK_TO:
			case GET_POSITION:
			case GET_DURATION:
				return state == State.PREPARED || state == State.STARTED || state == State.PAUSED || state == State.PLAYBACK_COMPLETED;
			default:
				return false;
		}
	}

	void setDataSource(AssetFileDescriptor fd) throws IOException {
		player.setDataSource(fd.getFileDescriptor(), fd.getStartOffset(), fd.getLength());
		// The state changes only when setDataSource returns; if it throws, the state stays as it
		// was.
		state = State.INITIALIZED;
	}

	void setDataSource(Context context, Uri uri) throws IOException {
		player.setDataSource(context, uri);
		state = State.INITIALIZED;
	}

	void prepareAsync() {
		player.prepareAsync();
		// Set after the call returns; onPrepared later moves it to PREPARED.
		state = State.PREPARING;
	}

	void start() {
		if (supports(Operation.START)) {
			player.start();
			state = State.STARTED;
		}
	}

	void pause() {
		if (supports(Operation.PAUSE)) {
			player.pause();
			state = State.PAUSED;
		}
	}

	void seekTo(int milliseconds) {
		if (supports(Operation.SEEK_TO)) {
			player.seekTo(milliseconds);
		}
	}

	int getCurrentPosition() {
		// -1 means the player cannot report a position right now, for example while it is
		// preparing.
		return supports(Operation.GET_POSITION) ? player.getCurrentPosition() : -1;
	}

	int getDuration() {
		return supports(Operation.GET_DURATION) ? player.getDuration() : -1;
	}

	boolean isPlaying() {
		return state == State.STARTED && player.isPlaying();
	}

	void setVolume(float volume) {
		if (state != State.ERROR && state != State.END) {
			player.setVolume(volume, volume);
		}
	}

	void release() {
		player.release();
		state = State.END;
	}

	@Override
	public void onPrepared(MediaPlayer mp) {
		state = State.PREPARED;
		service.onPrepared(mp);
	}

	@Override
	public void onCompletion(MediaPlayer mp) {
		// A completion that follows an error leaves the state at ERROR and is not forwarded to the
		// service.
		if (state != State.ERROR) {
			state = State.PLAYBACK_COMPLETED;
			service.onCompletion(mp);
		}
	}

	@Override
	public boolean onError(MediaPlayer mp, int what, int extra) {
		state = State.ERROR;
		// The service's answer goes back to MediaPlayer, where true marks the error as handled.
		return service.onError(mp, what, extra);
	}
}
