/*
 * Plays soundboard clips as a bound and started service on top of AudioService, choosing its own
 * intent action names, audio-focus handling and start modes. onStartCommand sends each incoming
 * intent action to the matching playback method. Audio focus is requested as transient with
 * ducking. On Android O and later, one cached AudioFocusRequest is built once and reused for both
 * request and abandon. focusState tracks whether focus is held, so repeated requests or releases
 * do nothing.
 */
package com.mivorio.dev710560.app838249;

import android.app.Service;
import android.content.Intent;
import android.media.AudioFocusRequest;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.Build;
import android.os.IBinder;

public class SoundboardService extends AudioService {
	/**
	 * Cached so that abandoning focus passes the same request object that was used to gain it.
	 */
	protected AudioFocusRequest focusRequest = null;

	public SoundboardService() {
		super();
	}

	@Override
	final int getStartMode() {
		return Service.START_STICKY;
	}

	@Override
	final int getPauseMode() {
		return Service.START_NOT_STICKY;
	}

	@Override
	protected final void onPlaybackStopped() {
	}

	@Override
	protected final void onPlaybackPaused() {
	}

	@Override
	protected final void onPlaybackStarted() {
	}

	@Override
	protected final void onPlaybackReleased() {
	}

	@Override
	protected final void onSourceChanged(String url) {
	}

	@Override
	protected final void onSeekPosition(String url, long position) {

	}

	@Override
	final void playFromIntent(Intent currentIntent) {
		// Replaying a clip while one is already playing first rewinds the player to 0, provided
		// the player supports seeking, before the parent handles the new intent.
		if ((playbackState == PlaybackState.Playing) && (mediaPlayer != null)) {
			if (mediaPlayer.supports(AudioPlayer.Operation.SEEK_TO)) {
				mediaPlayer.seekTo(0);
			}
		}
		super.playFromIntent(currentIntent);
	}

	@Override
	public final String getPlayAction() {
		return "com.mivorio.dev710560.app838249.soundboard.action.PLAY";
	}

	@Override
	public final String getPauseAction() {
		return "com.mivorio.dev710560.app838249.soundboard.action.PAUSE";
	}

	@Override
	public final String getStopAction() {
		return "com.mivorio.dev710560.app838249.soundboard.action.STOP";
	}

	@Override
	public final String getSkipAction() {
		return "com.mivorio.dev710560.app838249.soundboard.action.SKIP";
	}

	@Override
	public final String getRewindAction() {
		return "com.mivorio.dev710560.app838249.soundboard.action.REWIND";
	}

	@Override
	final AudioFocusRequest createFocusRequest() {
		if (focusRequest == null) {
			// Uses transient focus that others may duck under. With setWillPauseWhenDucked the
			// system sends a ducking event here instead of lowering the volume itself, and delayed
			// focus gain is allowed.
			focusRequest = new AudioFocusRequest.Builder(
					AudioManager.AUDIOFOCUS_GAIN_TRANSIENT_MAY_DUCK)
					.setAudioAttributes(getAudioAttributes())
					.setAcceptsDelayedFocusGain(true)
					.setWillPauseWhenDucked(true)
					.setOnAudioFocusChangeListener(focusListener)
					.build();
		}
		return focusRequest;
	}

	@Override
	final void requestFocus() {
		// The AudioFocusRequest API exists only from Android O; older versions request focus by
		// stream type.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
			if (focusState != FocusState.GRANTED && focusListener != null) {
				if (focusListener.request(createFocusRequest())) {
					// Focus is marked GRANTED only when the request succeeds, so a failed request
					// is retried on the next call.
					focusState = FocusState.GRANTED;
				}
			}
		} else {
			if (focusState != FocusState.GRANTED && focusListener != null) {
				if (focusListener.request(AudioManager.STREAM_MUSIC)) {
					focusState = FocusState.GRANTED;
				}
			}
		}
	}

	@Override
	final void releaseFocus() {
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
			if (focusState == FocusState.GRANTED && focusListener != null) {
				// Abandons with the cached request; createFocusRequest returns the existing object
				// rather than building a new one.
				if (focusListener.abandon(createFocusRequest())) {
					focusState = FocusState.NONE;
				}
			}
		} else {
			if (focusState == FocusState.GRANTED && focusListener != null) {
				if (focusListener.abandon()) {
					focusState = FocusState.NONE;
				}
			}
		}
	}

	@Override
	public IBinder onBind(Intent intent) {
		return new ServiceBinder<SoundboardService>(this);
	}

	@Override
	public void onPrepared(MediaPlayer player) {
		setState(PlaybackState.Playing);
		// The notification text is the clip title followed by the localized "playing" label in
		// parentheses.
		updateNotification(getTitle() + " (" + getString(R.string.audio_notification_playing) + ")");
		// Runs after the player is prepared, so the service goes to the foreground only once audio
		// is actually about to play.
		startPlayerInForeground();
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// An audio file is passed to the service through an intent with the
		// action ACTION_PLAY
		if (intent != null) {
			String action = intent.getAction();
			// The constant is on the left of equals, so a null action matches no branch and the
			// intent is ignored.
			if (getPlayAction().equals(action)) {
				playFromIntent(intent);
			} else if (getPauseAction().equals(action)) {
				pausePlayback(true);
			} else if (getSkipAction().equals(action)) {
				skip();
			} else if (getStopAction().equals(action)) {
				stop();
			} else if (getRewindAction().equals(action)) {
				rewind();
			} else if ("com.mivorio.dev710560.app838249.soundboard.action.URL".equals(action)) {
				playUrl(intent);
			} else if ("com.mivorio.dev710560.app838249.soundboard.action.PAUSE_IF_PLAYING".equals(action)) {
				pauseIfPlaying();
			} else if ("com.mivorio.dev710560.app838249.soundboard.action.PLAY_IF_PAUSED".equals(action)) {
				playIfPaused(intent);
			}
		}
		// With this value the system does not recreate the service after killing it unless a new
		// start intent is delivered.
		return Service.START_NOT_STICKY;
	}
}
