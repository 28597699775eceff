/*
 * Runs the playback engine as both a started and a bound service. Commands arrive as intent
 * actions in onStartCommand or as direct calls through the binder. Each command creates or reuses
 * an AudioPlayer and changes playbackState through setState, which mirrors the state into the
 * current Playlist and broadcasts it; the ongoing notification and audio focus are kept in step. A
 * playlist owned by another screen is loaded asynchronously: playFromIntent records the wanted id
 * and track and fires the load intent, and playlistLoaded resumes the request on the main thread
 * once onPlaylistLoaded posts it. The static instance gives the loaders' threads a way to reach
 * the live service.
 */
package com.mivorio.dev710560.app838249;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.AssetFileDescriptor;
import android.media.AudioAttributes;
import android.media.AudioFocusRequest;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import java.io.IOException;

// Plays the current track of a screen's playlist, moves through the playlist by its shuffle and repeat modes, and
// tells the screens (through LocalBroadcastManager) what it is doing.
public class AudioService extends Service implements MediaPlayer.OnPreparedListener, MediaPlayer.OnCompletionListener,
		MediaPlayer.OnErrorListener {
	public enum PlaybackState {
		Stopped, Preparing, Playing, Paused
	}

	enum FocusState {
		NONE, GRANTED
	}

	// Requests and gives up audio focus, and pauses, ducks or resumes playback as focus comes and goes.
	static final class AudioFocusHelper implements AudioManager.OnAudioFocusChangeListener {
		private final AudioService service;
		private final AudioManager audioManager;
		/**
		 * Set only on a transient loss while playing, so neither a permanent loss nor a loss while
		 * paused restarts playback on the next gain.
		 */
		private boolean resumeOnGain = false;

		AudioFocusHelper(AudioService service) {
			this.service = service;
			audioManager = (AudioManager) service.getSystemService(Context.AUDIO_SERVICE);
		}

		boolean request(AudioFocusRequest request) {
			return audioManager.requestAudioFocus(request) == AudioManager.AUDIOFOCUS_REQUEST_GRANTED;
		}

		boolean request(int streamType) {
			return audioManager.requestAudioFocus(this, streamType, AudioManager.AUDIOFOCUS_GAIN) == AudioManager.AUDIOFOCUS_REQUEST_GRANTED;
		}

		boolean abandon(AudioFocusRequest request) {
			return audioManager.abandonAudioFocusRequest(request) == AudioManager.AUDIOFOCUS_REQUEST_GRANTED;
		}

		boolean abandon() {
			return audioManager.abandonAudioFocus(this) == AudioManager.AUDIOFOCUS_REQUEST_GRANTED;
		}

		@Override
		public void onAudioFocusChange(int focusChange) {
			if (focusChange == AudioManager.AUDIOFOCUS_LOSS || focusChange == AudioManager.AUDIOFOCUS_LOSS_TRANSIENT) {
				// Example: a transient loss while Playing sets the flag and pauses, and the later
				// gain resumes. A transient loss while Paused clears the flag.
				resumeOnGain = focusChange == AudioManager.AUDIOFOCUS_LOSS_TRANSIENT && service.playbackState == PlaybackState.Playing;
				service.focusState = FocusState.NONE;
				service.pauseIfPlaying();
			} else if (focusChange == AudioManager.AUDIOFOCUS_LOSS_TRANSIENT_CAN_DUCK) {
				// Ducking lowers the volume to 20% without changing the playback state; the next
				// gain restores full volume.
				if (service.mediaPlayer != null) {
					service.mediaPlayer.setVolume(0.2f);
				}
			} else if (focusChange == AudioManager.AUDIOFOCUS_GAIN) {
				service.focusState = FocusState.GRANTED;
				if (service.mediaPlayer != null) {
					service.mediaPlayer.setVolume(1.0f);
				}
				// Resumes only if the service is still Paused, so a stop made during the loss is
				// not undone.
				if (resumeOnGain && service.playbackState == PlaybackState.Paused) {
					service.resume();
				}
				resumeOnGain = false;
			}
		}
	}

	// Gives up waiting for a playlist when its manager reports an error.
	final class PlaylistManagerReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			// Reports only while a load is still awaited. The receiver unregisters itself either
			// way, since it serves a single load.
			if (pendingPlaylistId != null) {
				pendingPlaylistId = null;
				sendError(getString(R.string.error_loading_playlist));
			}
			unregisterManagerReceiver();
		}
	}

	private static final String ACTION_PREFIX = "com.mivorio.dev710560.app838249.audio.action.";
	private static final String BROADCAST_PREFIX = "com.mivorio.dev710560.app838249.broadcast.";
	private static final String EXTRA_PREFIX = "com.mivorio.dev710560.app838249.extra.";
	private static final String CHANNEL_ID = "audio_playback";

	/**
	 * The one live service. It is set in onCreate and cleared in onDestroy only if it still points
	 * to this instance, so a newer instance is not wiped. It is volatile because onPlaylistLoaded
	 * reads it from worker threads.
	 */
	private static volatile AudioService instance = null;

	/**
	 * Mirrored into playlist.playbackState. Change it through setState so that the screens hear of
	 * the change.
	 */
	PlaybackState playbackState = PlaybackState.Stopped;
	AudioPlayer mediaPlayer = null;
	AudioFocusHelper focusListener = null;
	FocusState focusState = FocusState.NONE;
	/**
	 * Sent back in every STATE_CHANGED broadcast; set from the START and PLAY intents.
	 */
	int playerType = 0;

	private Playlist playlist = null;
	private AudioItem currentItem = null;
	/**
	 * When true, a START command resumes a paused track.
	 */
	private boolean resumeOnStart = false;
	/**
	 * A seek asked for while the player could not seek. onPrepared applies it if it is above 0 and
	 * then resets it to -1.
	 */
	private int pendingSeek = -1;
	/**
	 * The id and track index of a playlist that another screen's manager is loading; null when no
	 * load is awaited.
	 */
	private String pendingPlaylistId = null;
	private int pendingTrackIndex = -1;
	private PlaylistManagerReceiver managerReceiver = null;
	private AudioFocusRequest audioFocusRequest = null;
	private Notification notification = null;
	private LocalBroadcastManager broadcastManager = null;
	private NotificationManager notificationManager = null;
	/**
	 * A main-looper handler, so that work posted from worker threads, such as playlistLoaded, runs
	 * on the thread that owns the player and the state.
	 */
	private Handler handler = null;

	public AudioService() {
	}

	@Override
	public void onCreate() {
		super.onCreate();
		broadcastManager = LocalBroadcastManager.getInstance(this);
		notificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
		handler = new Handler(Looper.getMainLooper());
		focusListener = new AudioFocusHelper(this);
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
			notificationManager.createNotificationChannel(new NotificationChannel(CHANNEL_ID,
					getString(R.string.audio_manager_notification_channel), NotificationManager.IMPORTANCE_LOW));
		}
		// Set last, so onPlaylistLoaded cannot post to a service whose handler has not yet been
		// built.
		instance = this;
	}

	@Override
	public void onDestroy() {
		if (instance == this) {
			instance = null;
		}
		// Drops any posted playlistLoaded or NowPlayingTextRunnable calls so that none of them
		// runs on a destroyed service.
		handler.removeCallbacksAndMessages(null);
		unregisterManagerReceiver();
		releasePlayer();
		releaseFocus();
		super.onDestroy();
	}

	@Override
	public IBinder onBind(Intent intent) {
		return new ServiceBinder<AudioService>(this);
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		if (intent != null) {
			String action = intent.getAction();
			// The five main actions are compared through their overridable getters, so a
			// subclass's own actions are handled.
			if (getPlayAction().equals(action)) {
				playFromIntent(intent);
			} else if (getPauseAction().equals(action)) {
				pausePlayback(false);
			} else if (getSkipAction().equals(action)) {
				skip();
			} else if (getStopAction().equals(action)) {
				stop();
			} else if (getRewindAction().equals(action)) {
				rewind();
			} else if ((ACTION_PREFIX + "START").equals(action)) {
				playerType = intent.getIntExtra(EXTRA_PREFIX + "PLAYER_TYPE", 0);
				// START resumes a paused track only after setResumeOnStart(true), and it never
				// starts a stopped one.
				if (resumeOnStart && playbackState == PlaybackState.Paused) {
					resume();
				}
			} else if ((ACTION_PREFIX + "URL").equals(action)) {
				playUrl(intent);
			} else if ((ACTION_PREFIX + "PAUSE_IF_PLAYING").equals(action)) {
				pauseIfPlaying();
			} else if ((ACTION_PREFIX + "PLAY_IF_PAUSED").equals(action)) {
				playIfPaused(intent);
			}
		}
		// Sticky only while playing or preparing. A service killed then is recreated with a null
		// intent, which the check above skips.
		return (playbackState == PlaybackState.Playing || playbackState == PlaybackState.Preparing) ? getStartMode() : getPauseMode();
	}

	// What onStartCommand returns while playing, and while paused or stopped.
	int getStartMode() {
		return START_STICKY;
	}

	int getPauseMode() {
		return START_NOT_STICKY;
	}

	/**
	 * Hooks for subclasses, called after the matching change; they are empty here.
	 */
	protected void onPlaybackStopped() {
	}

	protected void onPlaybackPaused() {
	}

	protected void onPlaybackStarted() {
	}

	protected void onPlaybackReleased() {
	}

	protected void onSourceChanged(String url) {
	}

	protected void onSeekPosition(String url, long position) {
	}

	/**
	 * Its hash code is also the notification id, so a subclass that changes the action also
	 * changes the id.
	 */
	public String getPlayAction() {
		return ACTION_PREFIX + "PLAY";
	}

	public String getPauseAction() {
		return ACTION_PREFIX + "PAUSE";
	}

	public String getStopAction() {
		return ACTION_PREFIX + "STOP";
	}

	public String getSkipAction() {
		return ACTION_PREFIX + "SKIP";
	}

	public String getRewindAction() {
		return ACTION_PREFIX + "REWIND";
	}

	// Called by the playlist managers' worker threads.
	static void onPlaylistLoaded(final Playlist loaded) {
		// Reads instance once so that a concurrent onDestroy cannot null it between the check and
		// the post. The work itself then runs on the main thread.
		final AudioService service = instance;
		if (service != null && loaded != null) {
			service.handler.post(() -> service.playlistLoaded(loaded));
		}
	}

	// The screen that asked for the expansion hands the expanded playlist over itself (setPlaylist).
	static void onPlaylistExpanded(Playlist expanded) {
	}

	/**
	 * A playlist whose id is awaited replaces the current one and plays the saved track. Any other
	 * loaded playlist is kept only when no playlist is set yet.
	 */
	private void playlistLoaded(Playlist loaded) {
		if (pendingPlaylistId != null && pendingPlaylistId.equals(loaded.id)) {
			pendingPlaylistId = null;
			unregisterManagerReceiver();
			setPlaylist(loaded);
			playTrack(pendingTrackIndex);
		} else if (playlist == null) {
			setPlaylist(loaded);
		}
	}

	Playlist getPlaylist() {
		return playlist;
	}

	// Another playlist stops playback; the same one (by id) takes over the current state.
	void setPlaylist(Playlist newPlaylist) {
		// Example: setting a playlist that isSamePlaylist rejects while Paused halts the current
		// track, while one it accepts leaves the track paused.
		if (playlist != null && !playlist.isSamePlaylist(newPlaylist) && playbackState != PlaybackState.Stopped) {
			halt();
		}
		playlist = newPlaylist;
		if (playlist != null) {
			// The new playlist starts with the service's current state, because setState updates
			// only the playlist that is set at the moment it runs.
			playlist.playbackState = playbackState;
		}
	}

	void setResumeOnStart(boolean resumeOnStart) {
		this.resumeOnStart = resumeOnStart;
	}

	PlaybackState getPlaybackState() {
		return playbackState;
	}

	AudioItem getCurrentItem() {
		return currentItem != null ? currentItem : AudioItem.empty();
	}

	boolean hasCurrentTrack() {
		return playbackState == PlaybackState.Playing || playbackState == PlaybackState.Paused;
	}

	boolean isStopped() {
		return playbackState == PlaybackState.Stopped;
	}

	boolean isPlaying() {
		AudioPlayer player = mediaPlayer;
		return player != null && player.isPlaying();
	}

	boolean isPaused() {
		return playbackState == PlaybackState.Paused;
	}

	boolean isStreaming() {
		AudioItem item = currentItem;
		return item != null && item.isDownloadable();
	}

	int getCurrentPosition() {
		AudioPlayer player = mediaPlayer;
		return player != null ? player.getCurrentPosition() : -1;
	}

	int getDuration() {
		AudioPlayer player = mediaPlayer;
		// Gives a duration only while Playing or Paused; while Preparing or Stopped it returns -1.
		return player != null && hasCurrentTrack() ? player.getDuration() : -1;
	}

	Playlist.RepeatMode getRepeatMode() {
		return playlist != null ? playlist.repeatMode : Playlist.RepeatMode.OFF;
	}

	Playlist.ShuffleMode getShuffleMode() {
		return playlist != null ? playlist.shuffleMode : Playlist.ShuffleMode.SEQUENTIAL;
	}

	void setRepeatMode(Playlist.RepeatMode repeatMode) {
		if (playlist != null) {
			playlist.repeatMode = repeatMode;
		}
	}

	// The current track's title (or uri), with its description.
	String getNowPlayingText() {
		AudioItem item = currentItem;
		if (item == null) {
			return getString(R.string.no_track);
		}
		String text = item.title.isEmpty() ? item.uri : item.title;
		return item.description.isEmpty() ? text : text + " (" + item.description + ")";
	}

	String getTitle() {
		AudioItem item = currentItem;
		if (item != null && !item.title.isEmpty()) {
			return item.title;
		}
		return item != null && !item.uri.isEmpty() ? item.uri : getString(R.string.no_track);
	}

	void seekTo(int milliseconds) {
		// When the player cannot seek yet, or no track is playing or paused, the position is kept
		// in pendingSeek for onPrepared.
		if (mediaPlayer != null && mediaPlayer.supports(AudioPlayer.Operation.SEEK_TO) && hasCurrentTrack()) {
			mediaPlayer.seekTo(milliseconds);
			onSeekPosition(currentItem.uri, milliseconds);
			Intent intent = broadcast("POSITION_CHANGED");
			intent.putExtra(EXTRA_PREFIX + "SEEK_POSITION", milliseconds);
			broadcastManager.sendBroadcast(intent);
		} else {
			pendingSeek = milliseconds;
		}
	}

	void playFromIntent(Intent intent) {
		// Keeps the previous player type when the intent carries none.
		playerType = intent.getIntExtra(EXTRA_PREFIX + "PLAYER_TYPE", playerType);
		int trackIndex = intent.getIntExtra(EXTRA_PREFIX + "TRACK_INDEX", -1);
		String playlistId = intent.getStringExtra(EXTRA_PREFIX + "PLAYLIST_ID");
		// With no id, or with the id of the playlist already set, playback starts from the current
		// playlist straight away.
		if (playlistId != null && (playlist == null || !playlistId.equals(playlist.id))) {
			// Another screen's playlist: have its manager load it, then play the track (playlistLoaded).
			pendingPlaylistId = playlistId;
			pendingTrackIndex = trackIndex;
			String managerPrefix = intent.getStringExtra(EXTRA_PREFIX + "PLAYLIST_MANAGER_PREFIX");
			if (managerPrefix != null) {
				// Any earlier receiver is removed first, so the service listens for the errors of
				// only one load.
				unregisterManagerReceiver();
				managerReceiver = new PlaylistManagerReceiver();
				IntentFilter filter = new IntentFilter(managerPrefix + "broadcast.ERROR");
				filter.addCategory(Intent.CATEGORY_DEFAULT);
				broadcastManager.registerReceiver(managerReceiver, filter);
			}
			PendingIntent loadIntent = intent.getParcelableExtra(EXTRA_PREFIX + "PLAYLIST_LOAD_INTENT");
			if (loadIntent != null) {
				try {
					loadIntent.send();
				} catch (PendingIntent.CanceledException e) {
					// The load intent was cancelled, so no load is awaited any more.
					pendingPlaylistId = null;
					sendError(getString(R.string.error_loading_playlist));
				}
			}
			// Without a load intent, the request waits for a playlistLoaded call with this id or
			// for the manager's ERROR broadcast.
			return;
		}
		playTrack(trackIndex);
	}

	// Plays the playlist's track at trackIndex (-1: the current one, else the first in play order).
	private void playTrack(int trackIndex) {
		if (playlist == null) {
			sendError(getString(R.string.error_no_playlist));
			return;
		}
		// An index that isValidIndex rejects, such as -1, keeps the current track; when no track
		// is current, next(MANUAL) picks one.
		if (playlist.isValidIndex(trackIndex)) {
			playlist.setCurrentIndex(trackIndex);
		} else if (playlist.getCurrentIndex() == -1) {
			playlist.next(Playlist.AdvanceReason.MANUAL);
		}
		AudioItem item = playlist.getCurrentItem();
		if (item == null) {
			sendError(getString(R.string.no_track));
			return;
		}
		requestFocus();
		// The same track while Paused resumes in place, and the same track while Playing or
		// Preparing is left alone. A different track, or any track while Stopped, is prepared from
		// the start.
		boolean sameTrack = AudioItem.isSameTrack(item, currentItem);
		if (sameTrack && playbackState == PlaybackState.Paused) {
			resume();
		} else if (!sameTrack || playbackState == PlaybackState.Stopped) {
			prepareItem(item, false);
		}
	}

	void playUrl(Intent intent) {
		Uri uri = intent.getData();
		if (uri == null) {
			sendError(getString(R.string.no_track));
			return;
		}
		if (playlist != null) {
			// The url is not a playlist track, so the playlist's current index is cleared.
			playlist.setCurrentIndex(-1);
		}
		requestFocus();
		prepareItem(new AudioItem(uri.toString(), intent.getStringExtra(EXTRA_PREFIX + "TITLE"),
				intent.getStringExtra(EXTRA_PREFIX + "DESCRIPTION"), AudioItem.TrackType.AUDIO_URL, "", "", ""), false);
	}

	// Playing: pause. Preparing: stay paused once prepared. Stopped (unless ignoreIfStopped): load the
	// current track paused.
	void pausePlayback(boolean ignoreIfStopped) {
		if (playbackState == PlaybackState.Playing) {
			if (mediaPlayer != null) {
				mediaPlayer.pause();
			}
			setState(PlaybackState.Paused);
			updateNotification(getTitle() + " (" + getString(R.string.audio_notification_paused) + ")");
			// stopForeground(false) lets the service leave the foreground while the paused
			// notification stays on screen.
			stopForeground(false);
			// Focus is given up on pause and asked for again by resume.
			releaseFocus();
			onPlaybackPaused();
		} else if (playbackState == PlaybackState.Preparing) {
			// No player call is made here; onPrepared sees Paused and does not start the player.
			setState(PlaybackState.Paused);
		} else if (playbackState == PlaybackState.Stopped && !ignoreIfStopped && playlist != null && playlist.getCurrentItem() != null) {
			// Prepares the playlist's current track without starting it, so it is ready to resume.
			prepareItem(playlist.getCurrentItem(), true);
		}
	}

	void pauseIfPlaying() {
		if (playbackState == PlaybackState.Playing || playbackState == PlaybackState.Preparing) {
			pausePlayback(true);
		}
	}

	void playIfPaused(Intent intent) {
		AudioItem item = intent.getParcelableExtra(EXTRA_PREFIX + "AUDIO_ITEM");
		// isSameTrack is false for a null item, so an intent without AUDIO_ITEM resumes nothing.
		if (playbackState == PlaybackState.Paused && AudioItem.isSameTrack(currentItem, item)) {
			resume();
		}
	}

	private void resume() {
		// Without a player there is nothing to resume, and the state stays as it was.
		if (mediaPlayer == null) {
			return;
		}
		requestFocus();
		if (mediaPlayer.supports(AudioPlayer.Operation.START)) {
			setState(PlaybackState.Playing);
			updateNotification(getTitle() + " (" + getString(R.string.audio_notification_playing) + ")");
			startPlayerInForeground();
		} else {
			// still preparing: onPrepared starts it
			setState(PlaybackState.Preparing);
		}
	}

	void skip() {
		if (playlist == null) {
			sendError(getString(R.string.error_no_playlist));
			return;
		}
		playlist.next(Playlist.AdvanceReason.MANUAL);
		changeTrack();
	}

	// Restarts the track if it has played a while (or is live), else goes back to the previous one.
	void rewind() {
		// Example: at 3000 ms the track restarts. At 2000 ms on a non-live track, rewind moves to
		// the previous track instead. A paused track that restarts also resumes playback.
		if (currentItem != null && hasCurrentTrack() && (getCurrentPosition() > 2500 || currentItem.trackType.isLiveStream())) {
			seekTo(0);
			if (playbackState == PlaybackState.Paused) {
				resume();
			}
			return;
		}
		if (playlist == null) {
			sendError(getString(R.string.error_no_playlist));
			return;
		}
		playlist.previous();
		changeTrack();
	}

	// After skip or rewind: a playing or paused service switches to the playlist's new current track.
	private void changeTrack() {
		AudioItem item = playlist.getCurrentItem();
		// While Stopped, the service only moves the selection and tells the screens; nothing is
		// prepared until play.
		if (item != null && playbackState != PlaybackState.Stopped) {
			// A paused service stays paused on the new track.
			prepareItem(item, playbackState == PlaybackState.Paused);
		} else {
			broadcastManager.sendBroadcast(broadcast("TRACK_CHANGED"));
		}
	}

	void stop() {
		halt();
		onPlaybackStopped();
		// Unlike halt, stop also ends the service and sends an empty now-playing text.
		stopSelf();
		sendNowPlayingText();
	}

	// Stops playback; the service stays.
	private void halt() {
		// currentItem is cleared below, so a later play of the same track prepares it again.
		setState(PlaybackState.Stopped);
		releasePlayer();
		currentItem = null;
		releaseFocus();
		stopForeground(true);
		// The notification is cancelled explicitly because stopForeground(true) removes it only
		// while the service is in the foreground, and a paused service has already left it.
		notificationManager.cancel(getNotificationId());
	}

	private void prepareItem(AudioItem item, boolean paused) {
		// Each item gets a new AudioPlayer, and the old one is released first, so at most one
		// player exists at a time.
		releasePlayer();
		currentItem = item;
		mediaPlayer = new AudioPlayer(this, getAudioAttributes());
		try {
			if (item.isAsset()) {
				// Asset uris are relative to the playlist's folder when it has one: folder
				// "tracks" with uri "a.mp3" opens "tracks/a.mp3".
				String folder = playlist != null && playlist.folder != null ? playlist.folder : "";
				AssetFileDescriptor fd = getAssets().openFd(folder.isEmpty() ? item.uri : folder + "/" + item.uri);
				try {
					mediaPlayer.setDataSource(fd);
				} finally {
					// MediaPlayer lets the caller close the descriptor once setDataSource returns,
					// and the finally block closes it on failure too.
					fd.close();
				}
			} else {
				mediaPlayer.setDataSource(this, Uri.parse(item.uri));
			}
		} catch (IOException e) {
			// A source that cannot be opened or read stops playback and reports an error.
			halt();
			sendError(getString(R.string.error_playing_track));
			return;
		}
		onSourceChanged(item.uri);
		// A paused item is prepared but not started: onPrepared sees Paused and only updates the
		// notification.
		setState(paused ? PlaybackState.Paused : PlaybackState.Preparing);
		updateNotification(getTitle() + " (" + getString(R.string.audio_notification_preparing) + ")");
		broadcastManager.sendBroadcast(broadcast("TRACK_CHANGED"));
		// The result arrives through AudioPlayer at onPrepared or onError.
		mediaPlayer.prepareAsync();
	}

	private void releasePlayer() {
		if (mediaPlayer != null) {
			mediaPlayer.release();
			mediaPlayer = null;
			onPlaybackReleased();
		}
	}

	@Override
	public void onPrepared(MediaPlayer player) {
		// A seek saved while preparing is applied now, then dropped whether or not it was used.
		if (pendingSeek > 0 && mediaPlayer != null) {
			mediaPlayer.seekTo(pendingSeek);
		}
		pendingSeek = -1;
		if (playbackState == PlaybackState.Paused) {
			updateNotification(getTitle() + " (" + getString(R.string.audio_notification_paused) + ")");
		} else {
			setState(PlaybackState.Playing);
			updateNotification(getTitle() + " (" + getString(R.string.audio_notification_playing) + ")");
			// Playing or Preparing becomes Playing here, and the player starts in the foreground.
			startPlayerInForeground();
		}
		if (currentItem != null) {
			// Posted rather than sent now; the uri lets sendNowPlayingTextIfCurrent skip a track
			// that has changed in the meantime.
			handler.post(new NowPlayingTextRunnable(this, currentItem.uri));
		}
	}

	// The end of a track: on to the next by the playlist's modes, or stop.
	@Override
	public void onCompletion(MediaPlayer player) {
		// When next returns false, the service stops and ends itself.
		if (playlist != null && playlist.next(Playlist.AdvanceReason.TRACK_COMPLETED)) {
			prepareItem(playlist.getCurrentItem(), false);
		} else {
			stop();
		}
	}

	@Override
	public boolean onError(MediaPlayer player, int what, int extra) {
		halt();
		sendError(getString(R.string.error_playing_track));
		// true tells MediaPlayer the error is handled, so it does not also call onCompletion.
		return true;
	}

	// Run by NowPlayingTextRunnable once a track is prepared: tells the screens what is playing, if it still is.
	void sendNowPlayingTextIfCurrent(String url) {
		if (currentItem != null && currentItem.uri.equals(url)) {
			sendNowPlayingText();
		}
	}

	void setState(PlaybackState state) {
		playbackState = state;
		if (playlist != null) {
			// Keeps the playlist's copy of the state in step with the service's.
			playlist.playbackState = state;
		}
		Intent intent = broadcast("STATE_CHANGED");
		intent.putExtra(EXTRA_PREFIX + "STATE", state.name());
		intent.putExtra(EXTRA_PREFIX + "PLAYER_TYPE", playerType);
		broadcastManager.sendBroadcast(intent);
	}

	void updateNotification(String text) {
		Notification.Builder builder = Build.VERSION.SDK_INT >= Build.VERSION_CODES.O
				? new Notification.Builder(this, CHANNEL_ID) : new Notification.Builder(this);
		builder.setContentTitle(getString(R.string.app_name))
				.setContentText(text)
				.setSmallIcon(android.R.drawable.ic_media_play)
				.setOngoing(true);
		// Tapping the notification opens the playlist's screen, found by class name. A name that
		// does not load leaves the notification without a tap action.
		if (playlist != null && playlist.activityClassName != null) {
			try {
				Intent intent = new Intent(this, Class.forName(playlist.activityClassName));
				// CLEAR_TOP together with SINGLE_TOP brings an existing instance of that screen
				// forward instead of stacking a new one.
				intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
				builder.setContentIntent(PendingIntent.getActivity(this, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT));
			} catch (ClassNotFoundException e) {
				// no screen to open
			}
		}
		notification = builder.build();
		// Posts under the same id every time, so the single notification is updated in place.
		notificationManager.notify(getNotificationId(), notification);
	}

	// Goes foreground with the notification and starts the prepared player.
	void startPlayerInForeground() {
		// Starts the player only when the state says Playing and the player is not already
		// playing, so a second call does not run start or onPlaybackStarted again.
		if (mediaPlayer != null && playbackState == PlaybackState.Playing && !mediaPlayer.isPlaying()) {
			mediaPlayer.start();
			onPlaybackStarted();
		}
		if (notification != null) {
			// resume and onPrepared both build the notification just before calling here. Without
			// a notification the service does not go foreground.
			startForeground(getNotificationId(), notification);
		}
	}

	private int getNotificationId() {
		return getPlayAction().hashCode();
	}

	AudioAttributes getAudioAttributes() {
		return new AudioAttributes.Builder()
				.setUsage(AudioAttributes.USAGE_MEDIA)
				.setContentType(AudioAttributes.CONTENT_TYPE_MUSIC)
				.build();
	}

	AudioFocusRequest createFocusRequest() {
		// Built once and reused, so that abandon gets the same request that was used to ask for
		// focus.
		if (audioFocusRequest == null) {
			audioFocusRequest = new AudioFocusRequest.Builder(AudioManager.AUDIOFOCUS_GAIN)
					.setAudioAttributes(getAudioAttributes())
					.setOnAudioFocusChangeListener(focusListener)
					.build();
		}
		return audioFocusRequest;
	}

	void requestFocus() {
		// Asks only when focus is not already held. A refused request leaves focusState at NONE,
		// and the callers go on to play anyway.
		if (focusState != FocusState.GRANTED && focusListener != null) {
			boolean granted = Build.VERSION.SDK_INT >= Build.VERSION_CODES.O
					? focusListener.request(createFocusRequest()) : focusListener.request(AudioManager.STREAM_MUSIC);
			if (granted) {
				focusState = FocusState.GRANTED;
			}
		}
	}

	void releaseFocus() {
		if (focusState == FocusState.GRANTED && focusListener != null) {
			boolean abandoned = Build.VERSION.SDK_INT >= Build.VERSION_CODES.O
					? focusListener.abandon(createFocusRequest()) : focusListener.abandon();
			if (abandoned) {
				focusState = FocusState.NONE;
			}
		}
	}

	private void unregisterManagerReceiver() {
		if (managerReceiver != null) {
			broadcastManager.unregisterReceiver(managerReceiver);
			managerReceiver = null;
		}
	}

	private void sendNowPlayingText() {
		Intent intent = broadcast("NOW_PLAYING_TEXT_CHANGED");
		// A stopped service sends an empty text.
		intent.putExtra(EXTRA_PREFIX + "NOW_PLAYING_TEXT", currentItem != null ? getNowPlayingText() : "");
		broadcastManager.sendBroadcast(intent);
	}

	private void sendError(String message) {
		Intent intent = broadcast("ERROR");
		intent.putExtra(EXTRA_PREFIX + "ERROR_MESSAGE", message);
		broadcastManager.sendBroadcast(intent);
	}

	private Intent broadcast(String name) {
		Intent intent = new Intent(BROADCAST_PREFIX + name);
		// CATEGORY_DEFAULT is added to every broadcast, so a receiver's filter must list it to
		// match.
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		return intent;
	}
}
