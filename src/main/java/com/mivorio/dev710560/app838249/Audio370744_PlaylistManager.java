/*
 * Runs playlist load, expand and save requests one at a time on the IntentService worker thread.
 * It reports each outcome through LocalBroadcastManager intents and through a PlaylistStatus kept
 * in private SharedPreferences. A LOAD reads a file through Playlist.PlaylistStore, checks its age
 * and keeps the result in the static loadedPlaylist. An EXPAND builds a new playlist from that one
 * plus string-array resources and may then save it, while a SAVE writes whatever loadedPlaylist
 * holds, so both need an earlier LOAD or EXPAND in the same process. CANCEL is acted on in
 * onStartCommand on the main thread, by flagging the current store and builder while the worker
 * thread is busy.
 */
package com.mivorio.dev710560.app838249;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Audio370744_PlaylistManager extends IntentService {
	private static final String PREFERENCES_NAME = "com.mivorio.dev710560.app838249.Audio370744.PlaylistManager";
	public static final String PREFERENCES_PREFIX = PREFERENCES_NAME + ".";
	private static final String PREFERENCES_STATUS = "STATUS";

	/**
	 * Static so it outlives each service instance: the IntentService stops when its queue is
	 * empty, yet a later EXPAND or SAVE still finds the playlist set here.
	 */
	private static Playlist loadedPlaylist = null;

	public static final String INTENT_ACTION_LOAD = "com.mivorio.dev710560.app838249.Audio370744.PlaylistManager.action.LOAD";
	public static final String INTENT_ACTION_SAVE = "com.mivorio.dev710560.app838249.Audio370744.PlaylistManager.action.SAVE";
	public static final String INTENT_ACTION_EXPAND = "com.mivorio.dev710560.app838249.Audio370744.PlaylistManager.action.EXPAND";
	public static final String INTENT_ACTION_CANCEL = "com.mivorio.dev710560.app838249.Audio370744.PlaylistManager.action.CANCEL";

	public static final String INTENT_EXTRA_FILENAME = "com.mivorio.dev710560.app838249.PlaylistManager.extra.FILENAME";
	public static final String INTENT_EXTRA_PLAYLIST_ID = "com.mivorio.dev710560.app838249.PlaylistManager.extra.PLAYLIST_ID";
	public static final String INTENT_EXTRA_STATUS = "com.mivorio.dev710560.app838249.PlaylistManager.extra.STATUS";
	public static final String INTENT_EXTRA_MAX_AGE_MILLISECS = "com.mivorio.dev710560.app838249.PlaylistManager.extra.MAX_AGE_MILLISECS";
	public static final String INTENT_EXTRA_FILES_RES_ID = "com.mivorio.dev710560.app838249.PlaylistManager.extra.FILES_RES_ID";
	public static final String INTENT_EXTRA_TITLES_RES_ID = "com.mivorio.dev710560.app838249.PlaylistManager.extra.TITLES_RES_ID";
	public static final String INTENT_EXTRA_DESCRIPTIONS_RES_ID = "com.mivorio.dev710560.app838249.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
	public static final String INTENT_EXTRA_TRACK_TYPES_RES_ID = "com.mivorio.dev710560.app838249.PlaylistManager.extra.TRACK_TYPES_RES_ID";
	public static final String INTENT_EXTRA_SAVE_AFTER_EXPANDING = "com.mivorio.dev710560.app838249.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
	public static final String INTENT_BROADCAST_PLAYLIST_NOT_LOADED = "com.mivorio.dev710560.app838249.Audio370744.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
	public static final String INTENT_BROADCAST_PLAYLIST_LOADED = "com.mivorio.dev710560.app838249.Audio370744.PlaylistManager.broadcast.PLAYLIST_LOADED";
	public static final String INTENT_BROADCAST_PLAYLIST_EXPANDED = "com.mivorio.dev710560.app838249.Audio370744.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
	public static final String INTENT_BROADCAST_PLAYLIST_SAVED = "com.mivorio.dev710560.app838249.Audio370744.PlaylistManager.broadcast.PLAYLIST_SAVED";
	public static final String INTENT_BROADCAST_ERROR = "com.mivorio.dev710560.app838249.Audio370744.PlaylistManager.broadcast.ERROR";

	/**
	 * Volatile because onStartCommand and onDestroy on the main thread read and cancel these while
	 * onHandleIntent replaces them on the worker thread.
	 */
	private volatile Playlist.PlaylistStore loader;
	private volatile Playlist.PlaylistBuilder expander;
	/**
	 * Set to true by a CANCEL intent and never reset, so it stays true for the rest of this
	 * service instance.
	 */
	private volatile boolean cancelled;

	/**
	 * In-memory copy of the last status passed to setStatus; broadcastError and the not-loaded
	 * broadcast put its name into their intents.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

	private LocalBroadcastManager broadcastManager;

	/**
	 * Builds a LOAD intent with a maximum age of 0, which loadPlaylist treats as no age limit; a
	 * LOAD intent without that extra gets one day from onHandleIntent instead.
	 */
	static Intent createLoadIntent(final Context context, final String fileName) {
		final Intent intent = new Intent(INTENT_ACTION_LOAD, null,
				context, Audio370744_PlaylistManager.class);
		intent.putExtra(INTENT_EXTRA_FILENAME, fileName);
		intent.putExtra(INTENT_EXTRA_MAX_AGE_MILLISECS, 0L);

		return intent;
	}

	/**
	 * Load a playlist.
	 *
	 * @param filename The filename of the playlist file to load
	 * @param maxAgeInMillisecs The maximum age in milliseconds of the file to load or 0 to ignore age
	 * @return The new playlist object. null if no playlist could be loaded.
	 */
	private Playlist loadPlaylist(String filename, final long maxAgeInMillisecs) {
		Playlist playlist = null;

		loader = new Playlist.PlaylistStore();

		if (loader != null) {
			try {
				// The clock is read before loading, so the time the load takes is not counted in
				// the file's age.
				final long now = System.currentTimeMillis();

				loader.load(this, filename);
				if (loader.hasError()) {
					setStatus(PlaylistStatus.ERROR_LOADING);
				}
				// A cancelled load returns null without setting a status; onHandleIntent then sees
				// the cancellation and records CANCELLED_LOADING.
				if (loader.isCancelled() || loader.hasError()) {
					return null;
				}
				final long age = now - loader.timestamp;

				// With a one-day limit of 86400000 ms, a file stamped 90000000 ms ago gives age
				// 90000000 and is STALE. A timestamp later than now gives a negative age and is
				// also STALE. A limit of 0 or less skips this check.
				if (maxAgeInMillisecs > 0 && (age < 0 || age > maxAgeInMillisecs)) {
					setStatus(PlaylistStatus.STALE);
					return null;
				}

				playlist = loader.createPlaylist(this);

				setStatus(PlaylistStatus.FRESH);

				// AudioService is told about the new playlist before onHandleIntent broadcasts
				// PLAYLIST_LOADED.
				AudioService.onPlaylistLoaded(playlist);
			}
			catch (final FileNotFoundException e) {
				// A missing file leaves playlist null, so onHandleIntent broadcasts
				// PLAYLIST_NOT_LOADED carrying NOT_FOUND.
				setStatus(PlaylistStatus.NOT_FOUND);
			}
			catch (final IOException e) {
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}

		return playlist;
	}

	/**
	 * Get the playlist status.
	 *
	 * @param contextWrapper The context wrapper
	 * @return playlist status
	 */
	static PlaylistStatus readStatus(
			final ContextWrapper contextWrapper) {
		// Default to unknown.
		PlaylistStatus status = PlaylistStatus.UNKNOWN;

		// Read status from SharedPreferences.
		final SharedPreferences preferences = contextWrapper.getSharedPreferences(
				PREFERENCES_NAME, Context.MODE_PRIVATE);
		if (preferences != null) {
			if (preferences.contains(PREFERENCES_STATUS)) {
				// valueOf throws IllegalArgumentException if the stored text is not a
				// PlaylistStatus constant name; in this class only setStatus writes this key, and
				// it stores name() values.
				status = PlaylistStatus.valueOf(preferences.getString(PREFERENCES_STATUS,
						PlaylistStatus.UNKNOWN.name()));
			}
		}

		return status;
	}

	public static String getActionPrefix() {
		return PREFERENCES_PREFIX;
	}

	static void setLoadedPlaylist(final Playlist playlist) {
		loadedPlaylist = playlist;
	}

	/**
	 * Save a playlist.
	 *
	 * @param playlist playlist to save.
	 * @param filename name of file to save to, not path.
	 */
	private void savePlaylist(final Playlist playlist, final String filename) {
		// A missing playlist or a null or empty filename fails at once with ERROR_SAVING and an
		// error broadcast, before any file is touched.
		if (playlist == null || filename == null || "".equals(filename)) {
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);

			return;
		}

		setStatus(PlaylistStatus.SAVING);

		// Keeping the store in the field lets onDestroy see it, but onDestroy does not cancel it
		// while status is SAVING.
		loader = new Playlist.PlaylistStore(playlist);

		if (loader != null) {
			try {
				loader.save(this, filename);

				setStatus(PlaylistStatus.SAVED);

				final Intent localIntent = new Intent();
				localIntent.setAction(INTENT_BROADCAST_PLAYLIST_SAVED);
				localIntent.addCategory(Intent.CATEGORY_DEFAULT);
				localIntent.putExtra(INTENT_EXTRA_FILENAME, filename);

				broadcastManager.sendBroadcast(localIntent);
			}
			catch (final IOException e) {
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_SAVING);
				broadcastError(filename, null);
			}
		}
	}

	/**
	 * Updates the volatile field and SharedPreferences together; commit writes synchronously, so
	 * readStatus sees the new value once this returns.
	 */
	private void setStatus(final PlaylistStatus status) {
		this.status = status;

		final SharedPreferences preferences = getSharedPreferences(PREFERENCES_NAME, Context.MODE_PRIVATE);
		if (preferences != null) {
			final SharedPreferences.Editor editor = preferences.edit();
			if (editor != null) {
				editor.putString(PREFERENCES_STATUS, status.name());
				editor.commit();
			}
		}
	}

	/**
	 * The broadcast carries the current status name, so callers call setStatus first to report the
	 * right failure; filename and playlist id are added only when non-null.
	 */
	private void broadcastError(final String fileName, final String playlistId) {
		final Intent localIntent = new Intent();
		localIntent.setAction(INTENT_BROADCAST_ERROR);
		localIntent.addCategory(Intent.CATEGORY_DEFAULT);
		localIntent.putExtra(INTENT_EXTRA_STATUS, status.name());
		if (fileName != null) {
			localIntent.putExtra(INTENT_EXTRA_FILENAME, fileName);
		}
		if (playlistId != null) {
			localIntent.putExtra(INTENT_EXTRA_PLAYLIST_ID, playlistId);
		}

		broadcastManager.sendBroadcast(localIntent);
	}

	static Playlist getLoadedPlaylist() {
		return loadedPlaylist;
	}

	/**
	 * Check if a playlist is expanding.
	 *
	 * @return true if the playlist is expanding
	 */
	static boolean isExpanding(final ContextWrapper contextWrapper)
	{
		// Reads the persisted status rather than a field, so these checks work from any component
		// without a running service instance.
		final PlaylistStatus status = Audio370744_PlaylistManager.readStatus(contextWrapper);

		return status == PlaylistStatus.EXPANDING;
	}

	/**
	 * Check if a playlist is loading or expanding.
	 *
	 * @return true if the playlist is loading or expanding
	 */
	static boolean isLoadingOrExpanding(final ContextWrapper contextWrapper)
	{
		final PlaylistStatus status = Audio370744_PlaylistManager.readStatus(contextWrapper);

		// LOADING is set before the filename check in onHandleIntent, so this is true for the
		// whole of a load request.
		return status == PlaylistStatus.LOADING
				|| status == PlaylistStatus.EXPANDING;
	}

	/**
	 * Check if a playlist is saving or expanding.
	 *
	 * @return true if the playlist is saving or expanding.
	 */
	static boolean isSavingOrExpanding(final ContextWrapper contextWrapper)
	{
		final PlaylistStatus status = Audio370744_PlaylistManager.readStatus(contextWrapper);

		return status == PlaylistStatus.SAVING
				|| status == PlaylistStatus.EXPANDING;
	}

	public Audio370744_PlaylistManager() {
		// IntentService uses this name for its worker thread.
		super(Audio370744_PlaylistManager.class.getSimpleName());
	}

	@Override
	public void onCreate() {
		super.onCreate();

		// onCreate runs before any onHandleIntent, so every broadcast sent while handling intents
		// has a manager.
		broadcastManager = LocalBroadcastManager.getInstance(this);
	}

	@Override
	public int onStartCommand(final Intent intent, final int flags, final int startId) {
		// CANCEL is handled here on the main thread because onHandleIntent takes intents one by
		// one and would reach it only after the current job ends.
		if (intent != null && INTENT_ACTION_CANCEL.equals(intent.getAction()) ) {
			cancelled = true;

			if (loader != null) {
				loader.state = Playlist.PlaylistStore.LoadState.CANCELLED;
			}
			if (expander != null) {
				expander.cancel();
			}

			stopSelf();
		}

		// The CANCEL intent is still queued, so onHandleIntent later receives it and does nothing.
		return super.onStartCommand(intent, flags, startId);
	}

	@Override
	public void onDestroy() {
		// A save in progress is left to finish; otherwise a store that is pending or running is
		// marked cancelled.
		if (status != PlaylistStatus.SAVING && loader != null) {
			// Cancel loader if it is still loading or expanding.
			if (loader.isPending() || loader.isRunning()) {
				loader.state = Playlist.PlaylistStore.LoadState.CANCELLED;
			}
		}

		if (expander != null) {
			// Cancel expander if it is still expanding or loading.
			if (expander.isPending() || expander.isRunning()) {
				expander.cancel();
			}
		}

		super.onDestroy();
	}

	@Override
	protected void onHandleIntent(final Intent intent) {
		if (intent != null) {
			final String action = intent.getAction();
			if (INTENT_ACTION_LOAD.equals(action)) {
				// LOADING is persisted first, so isLoadingOrExpanding reports true while the rest
				// of this branch runs.
				setStatus(PlaylistStatus.LOADING);

				final String filename = intent.getStringExtra(INTENT_EXTRA_FILENAME);
				final long maxAge = intent.getLongExtra(INTENT_EXTRA_MAX_AGE_MILLISECS,
						android.text.format.DateUtils.DAY_IN_MILLIS);

				if (filename == null || "".equals(filename)) {
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);

					return;
				}

				final Playlist playlist = loadPlaylist(filename, maxAge);
				// Cancellation is checked after loading and takes precedence over the result, so a
				// playlist loaded just before CANCEL is neither kept as loadedPlaylist nor
				// broadcast as loaded.
				if (cancelled ||
						(loader != null && loader.isCancelled()) ||
						(expander != null && expander.isCancelled())) {
					setStatus(PlaylistStatus.CANCELLED_LOADING);
					broadcastError(filename, null);

					return;
				}

				if (playlist != null) {
					if (playlist != null) {
						final Intent localIntent = new Intent();
						localIntent.setAction(INTENT_BROADCAST_PLAYLIST_LOADED);
						localIntent.addCategory(Intent.CATEGORY_DEFAULT);

						// Keep the loaded playlist for a later expand or save.
						setLoadedPlaylist(playlist);

						localIntent.putExtra(INTENT_EXTRA_FILENAME, filename);
						localIntent.putExtra(INTENT_EXTRA_PLAYLIST_ID, playlist.id);

						broadcastManager.sendBroadcast(localIntent);
					}
				}
				else {
					// The status sent here is whatever loadPlaylist set, such as NOT_FOUND or
					// STALE, so receivers can tell why nothing was loaded.
					final Intent localIntent = new Intent();
					localIntent.setAction(INTENT_BROADCAST_PLAYLIST_NOT_LOADED);
					localIntent.addCategory(Intent.CATEGORY_DEFAULT);
					localIntent.putExtra(INTENT_EXTRA_STATUS, status.name());
					localIntent.putExtra(INTENT_EXTRA_FILENAME, filename);

					broadcastManager.sendBroadcast(localIntent);
				}
			}
			else if (INTENT_ACTION_EXPAND.equals(action)) {
				setStatus(PlaylistStatus.EXPANDING);

				// EXPAND works from the playlist left by an earlier LOAD or EXPAND; without one it
				// fails with ERROR_EXPANDING and sends no filename or id.
				final Playlist loadedPlaylist = Audio370744_PlaylistManager.getLoadedPlaylist();
				if (loadedPlaylist == null) {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);

					return;
				}
				final String playlistId = loadedPlaylist.id;

				// Each extra is a string-array resource id; the four arrays are read and passed
				// together to addTracks.
				final int filesResId = intent.getIntExtra(INTENT_EXTRA_FILES_RES_ID, 0);
				final int titlesResId = intent.getIntExtra(INTENT_EXTRA_TITLES_RES_ID, 0);
				final int descriptionsResId= intent.getIntExtra(INTENT_EXTRA_DESCRIPTIONS_RES_ID, 0);
				final int trackTypesResId= intent.getIntExtra(INTENT_EXTRA_TRACK_TYPES_RES_ID, 0);
				final String filename = intent.getStringExtra(INTENT_EXTRA_FILENAME);
				// Saving needs the flag and a filename other than the empty string; a null
				// filename still passes this test, and savePlaylist then rejects it with
				// ERROR_SAVING.
				final boolean saveAfterExpanding = ! "".equals(filename)
						&& intent.getBooleanExtra(INTENT_EXTRA_SAVE_AFTER_EXPANDING, false);

				Playlist expandedPlaylist = null;
				if (cancelled) {
					setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					broadcastError(null, loadedPlaylist.id);
					return;
				}
				else if (loadedPlaylist != null){
					final Resources res = getResources();
					if (res != null){
						// The builder is keyed by the loaded playlist's id and activity class
						// name, and the next lines copy its folder, source, shuffle mode and
						// repeat mode.
						expander = new Playlist.PlaylistBuilder(loadedPlaylist.id, loadedPlaylist.activityClassName);

						if (expander != null) {
							final String[] files = res.getStringArray(filesResId);
							final String[] titles = res.getStringArray(titlesResId);
							final String[] descriptions = res.getStringArray(descriptionsResId);
							final String[] trackTypes = res.getStringArray(trackTypesResId);

							expander.folder = loadedPlaylist.folder;
							expander.source = loadedPlaylist.source;
							expander.shuffleMode = loadedPlaylist.shuffleMode;
							expander.repeatMode = loadedPlaylist.repeatMode;

							expandedPlaylist = expander.addTracks(files, titles, descriptions, trackTypes)
									.build();
						}
					}
				}

				// A CANCEL that arrives while tracks are added or the playlist is built is
				// reported as CANCELLED_EXPANDING, and any playlist that was built is dropped.
				if (expander != null && expander.isCancelled()) {
					setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					broadcastError(null, playlistId);

					return;
				}

				if (expandedPlaylist != null) {
					setStatus(PlaylistStatus.EXPANDED);

					// AudioService receives the expanded playlist before the broadcast and before
					// any save.
					AudioService.onPlaylistExpanded(expandedPlaylist);

					if (expandedPlaylist != null) {
						final Intent localIntent = new Intent();
						localIntent.setAction(INTENT_BROADCAST_PLAYLIST_EXPANDED);
						localIntent.addCategory(Intent.CATEGORY_DEFAULT);

						// Keep the expanded playlist for a later save.
						setLoadedPlaylist(expandedPlaylist);

						localIntent.putExtra(INTENT_EXTRA_PLAYLIST_ID, expandedPlaylist.id);

						broadcastManager.sendBroadcast(localIntent);
					}

					// The save goes through savePlaylist, so SAVED or ERROR_SAVING follows
					// EXPANDED, and a PLAYLIST_SAVED or error broadcast follows PLAYLIST_EXPANDED.
					if (saveAfterExpanding) {
						savePlaylist(expandedPlaylist, filename);
					}
				}
				else {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null,playlistId);
				}
			}
			else if (INTENT_ACTION_SAVE.equals(action)) {
				// The playlist saved is whatever the last LOAD or EXPAND stored.
				setStatus(PlaylistStatus.SAVING);

				final Playlist playlist = Audio370744_PlaylistManager.getLoadedPlaylist();
				final String filename = intent.getStringExtra(INTENT_EXTRA_FILENAME);
				savePlaylist(playlist,filename);
			}
			else if (INTENT_ACTION_CANCEL.equals(action)) {
				// Cancelling is handled in onStartCommand.
			}
		}
	}
}
