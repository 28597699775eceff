/*
 * Runs playlist load, expand and save requests one at a time on the IntentService worker thread,
 * and announces each outcome as a local broadcast named by getActionPrefix() plus a notification
 * suffix. Every step records its PlaylistStatus both in a field and in SharedPreferences, so the
 * static helpers such as readStatus and isLoadingOrExpanding can query progress from other
 * components. A loaded or expanded playlist goes into the static currentPlaylist, which expand and
 * save then read, so an expand needs a successful load or setCurrentPlaylist first. Cancel
 * requests are caught in onStartCommand on the main thread, while the worker may still be busy.
 */
package com.mivorio.dev710560.app838249;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;

import com.mivorio.dev710560.app838249.Playlist.PlaylistBuilder;
import com.mivorio.dev710560.app838249.Playlist.PlaylistStore;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Fields that both threads touch are volatile: onStartCommand and onDestroy run on the main
 * thread, and onHandleIntent runs on the worker.
 */
public class Audio370746_PlaylistManager extends IntentService {

	// Managed playlists
	private static Playlist currentPlaylist = null;

	// Actions and extras

	private static final String ACTION_LOAD = "com.mivorio.dev710560.app838249.Audio370746.PlaylistManager.action.LOAD";
	private static final String ACTION_EXPAND = "com.mivorio.dev710560.app838249.Audio370746.PlaylistManager.action.EXPAND";
	private static final String ACTION_SAVE = "com.mivorio.dev710560.app838249.Audio370746.PlaylistManager.action.SAVE";
	private static final String ACTION_CANCEL = "com.mivorio.dev710560.app838249.Audio370746.PlaylistManager.action.CANCEL";

	/**
	 * FILENAME, STATUS and PLAYLIST_ID are also put on outgoing broadcasts, so receivers read
	 * results with these same keys.
	 */
	private static final String EXTRA_FILENAME = "com.mivorio.dev710560.app838249.PlaylistManager.extra.FILENAME";
	private static final String EXTRA_MAX_AGE_MILLISECS = "com.mivorio.dev710560.app838249.PlaylistManager.extra.MAX_AGE_MILLISECS";
	private static final String EXTRA_STATUS = "com.mivorio.dev710560.app838249.PlaylistManager.extra.STATUS";
	private static final String EXTRA_PLAYLIST_ID = "com.mivorio.dev710560.app838249.PlaylistManager.extra.PLAYLIST_ID";
	private static final String EXTRA_FILES_RES_ID = "com.mivorio.dev710560.app838249.PlaylistManager.extra.FILES_RES_ID";
	private static final String EXTRA_TITLES_RES_ID = "com.mivorio.dev710560.app838249.PlaylistManager.extra.TITLES_RES_ID";
	private static final String EXTRA_DESCRIPTIONS_RES_ID = "com.mivorio.dev710560.app838249.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
	private static final String EXTRA_TRACK_TYPES_RES_ID = "com.mivorio.dev710560.app838249.PlaylistManager.extra.TRACK_TYPES_RES_ID";
	private static final String EXTRA_SAVE_AFTER_EXPANDING = "com.mivorio.dev710560.app838249.PlaylistManager.extra.SAVE_AFTER_EXPANDING";

	// Task status notifications

	private static final String NOTIFICATION_PLAYLIST_LOADED = "broadcast.PLAYLIST_LOADED";
	/**
	 * Each value is only a suffix; getActionPrefix() is prepended when a broadcast is sent and
	 * when a receiver builds its filter.
	 */
	private static final String NOTIFICATION_PLAYLIST_NOT_LOADED = "broadcast.PLAYLIST_NOT_LOADED";
	private static final String NOTIFICATION_PLAYLIST_EXPANDED = "broadcast.PLAYLIST_EXPANDED";
	private static final String NOTIFICATION_PLAYLIST_SAVED = "broadcast.PLAYLIST_SAVED";
	private static final String NOTIFICATION_PLAYLIST_ERROR = "broadcast.ERROR";

	/**
	 * Returns the prefix for all PlaylistManager broadcast notifications.
	 * The process using the PlaylistManager should use this prefix to set up
	 * the Intents for any broadcasts it wants to receive like so:
	 * <code>
	 * String notificationType = PlaylistManager.getActionPrefix() +
	 *     PlaylistManager.NOTIFICATION_?????
	 *     // The broadcast notification e.g. (broadcast.PLAYLIST_LOADED)
	 * <br>
	 * Intent intent = new Intent(notificationType);
	 * </code>
	 * @return the action prefix for all broadcasts
	 */
	public static String getActionPrefix() {
		return "com.mivorio.dev710560.app838249.Audio370746.PlaylistManager.";
	}

	// State for this service

	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	/**
	 * A new store is created for every load and save, and the main thread reads it to mark
	 * cancellation.
	 */
	private volatile PlaylistStore loader;
	private volatile PlaylistBuilder expander;
	/**
	 * Set only by a cancel in onStartCommand and never cleared here, so later LOAD and EXPAND
	 * intents on the same instance report cancellation.
	 */
	private volatile boolean cancelled;

	// Broadcasting for interested clients

	private LocalBroadcastManager broadcastManager;

	public Audio370746_PlaylistManager() {
		// The name passed to the superclass names the worker thread.
		super("Audio370746_PlaylistManager");
	}

	/**
	 * Creates an Intent that makes this service load a playlist. If the
	 * service is already performing a task this action will be queued.
	 *
	 * @param context
	 * 		the context to use
	 * @param filename
	 * 		the filename of the playlist to load
	 * @return the load Intent
	 *
	 * @see IntentService
	 */
	/* package */ static Intent createLoadIntent(Context context, String filename) {
		Intent i = new Intent(ACTION_LOAD, null, context,
				Audio370746_PlaylistManager.class);
		// loadPlaylist tests staleness only when maxAgeMillis is above zero, so 0 forces a load;
		// without this extra, onHandleIntent uses one day (24*60*60*1000 = 86,400,000 ms).
		i.putExtra(EXTRA_FILENAME, filename);
		// Set it so that it's ALWAYS loaded ...
		i.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
		return i;
	}

	/**
	 * Returns null on a missing file, an I/O error, a loader error, a cancelled loader or a stale
	 * file, and sets the status for each case except cancellation, which leaves LOADING in place.
	 * On success it sets FRESH and passes the playlist to AudioService.
	 */
	private Playlist loadPlaylist(String filename, long maxAgeMillis) {
		Playlist playlist = null;
		try {
			loader = new PlaylistStore();
			if (loader == null)
				return playlist;

			// The time is taken before the load, so age counts from when the load started.
			long now = System.currentTimeMillis();
			loader.load(this, filename);
			if (loader.hasError())
				setStatus(PlaylistStatus.ERROR_LOADING);
			if (loader.isCancelled() || loader.hasError())
				return playlist;

			long age = (now - loader.timestamp);
			// With maxAgeMillis 86,400,000 and a timestamp 90,000,000 ms before now, age exceeds
			// the limit and the result is STALE; a negative age, meaning a timestamp in the
			// future, is also treated as stale.
			if (maxAgeMillis > 0 && (age < 0 || age > maxAgeMillis)) {
				setStatus(PlaylistStatus.STALE);
				return null; // Playlist is older than the maximum age
			}

			playlist = loader.createPlaylist(this);

			// Mark the playlist as fresh and tell the audio service about it
			setStatus(PlaylistStatus.FRESH);
			AudioService.onPlaylistLoaded(playlist);
		} catch (FileNotFoundException e) {
			// This catch must come before the IOException catch because FileNotFoundException is a
			// subclass and would otherwise be handled as a general load error.
			setStatus(PlaylistStatus.NOT_FOUND);
		} catch (IOException e) {
			e.printStackTrace();
			setStatus(PlaylistStatus.ERROR_LOADING);
		}
		return playlist;
	}

	/* package */
	static PlaylistStatus readStatus(ContextWrapper context) {
		// Reads the preference file and key that setStatus writes, and returns UNKNOWN when the
		// key has never been written.
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		SharedPreferences sp;

		sp = context.getSharedPreferences("com.mivorio.dev710560.app838249.Audio370746.PlaylistManager",
				Context.MODE_PRIVATE);
		if (sp != null && sp.contains("STATUS"))
			status = PlaylistStatus.valueOf(
					sp.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
		return status;
	}

	/* package */ static Playlist getCurrentPlaylist() {
		// The field is static, so the playlist outlives this service instance for as long as the
		// process lives.
		return currentPlaylist;
	}

	/* package */ static boolean isLoadingOrExpanding(ContextWrapper context) {
		// Status comes from preferences, not from the instance field, so callers can check it
		// without a reference to the running service.
		PlaylistStatus status = readStatus(context);
		return (status == PlaylistStatus.LOADING ||
				status == PlaylistStatus.EXPANDING);
	}

	/* package */ static boolean isExpanding(ContextWrapper context) {
		PlaylistStatus status = readStatus(context);
		return (status == PlaylistStatus.EXPANDING);
	}

	/* package */ static boolean isSavingOrExpanding(ContextWrapper context) {
		PlaylistStatus status = readStatus(context);
		return (status == PlaylistStatus.SAVING ||
				status == PlaylistStatus.EXPANDING);
	}

	/* package */ static void setCurrentPlaylist(Playlist playlist) {
		currentPlaylist = playlist;
	}

	private void savePlaylist(Playlist playlist, String filename) {
		// An invalid request still sends an error broadcast carrying the filename, which may be
		// null or empty.
		if (playlist == null || filename == null || "".equals(filename)) {
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
			return;
		}

		setStatus(PlaylistStatus.SAVING);
		loader = new PlaylistStore(playlist);
		if (loader == null)
			return;

		try {
			loader.save(this, filename);
			// SAVED is stored before the broadcast goes out, so a receiver that calls readStatus
			// sees the final state.
			setStatus(PlaylistStatus.SAVED);

			// Broadcast the news to anyone interested
			Intent i = new Intent();
			i.setAction(getActionPrefix() + NOTIFICATION_PLAYLIST_SAVED);
			i.addCategory(Intent.CATEGORY_DEFAULT);
			i.putExtra(EXTRA_FILENAME, filename);
			broadcastManager.sendBroadcast(i);
		} catch (IOException e) {
			e.printStackTrace();
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
		}
	}

	/**
	 * commit() writes synchronously, so once setStatus returns, readStatus on any thread sees the
	 * new value.
	 */
	private void setStatus(PlaylistStatus status) {
		this.status = status;
		SharedPreferences sp;

		sp = getSharedPreferences("com.mivorio.dev710560.app838249.Audio370746.PlaylistManager",
				Context.MODE_PRIVATE);
		if (sp != null) {
			SharedPreferences.Editor ed = sp.edit();
			if (ed != null) {
				ed.putString("STATUS", status.name());
				ed.commit();
			}
		}
	}

	@Override
	public void onCreate() {
		super.onCreate();
		// Every broadcast path uses this manager, and onCreate runs before any intent is handled.
		broadcastManager = LocalBroadcastManager.getInstance(this);
	}

	@Override
	public void onDestroy() {
		// A loader that is currently saving is not marked cancelled; a pending or running load is.
		if (status != PlaylistStatus.SAVING && loader != null &&
			(loader.isPending() || loader.isRunning())) {
			// OK to cancel
			loader.state = PlaylistStore.LoadState.CANCELLED;
		}

		if (expander != null) {
			if (expander.isRunning() || expander.isPending()) {
				expander.cancel();
			}
		}

		super.onDestroy();
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent == null)
			return;

		Playlist playlist = null;
		Intent broadcast;
		String playlistId;
		int filesRes, titlesRes, typesRes, descRes;

		final String action = intent.getAction();
		if (ACTION_LOAD.equals(action)) {
			// LOADING is stored first, so isLoadingOrExpanding reports true for the whole load,
			// including the validation failure just below.
			setStatus(PlaylistStatus.LOADING);
			final String filename = intent.getStringExtra(EXTRA_FILENAME);
			final long maxAgeMillis = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 24 * 60 * 60 * 1000L);
			if (filename == null || "".equals(filename)) {
				setStatus(PlaylistStatus.ERROR_LOADING);
				broadcastError(filename, null);
				return;
			}
			playlist = loadPlaylist(filename, maxAgeMillis);
			// After the load, any cancel made from the main thread counts, including one that
			// marked an expander left over from an earlier expand.
			if (cancelled ||
					(loader != null && loader.isCancelled()) ||
					(expander != null && expander.isCancelled())) {
				setStatus(PlaylistStatus.CANCELLED_LOADING);
				broadcastError(filename, null);
				return;
			}

			// currentPlaylist is replaced before the broadcast, so a receiver that calls
			// getCurrentPlaylist gets the new playlist.
			if (playlist != null) {
				if (playlist != null) {
					// Broadcast the news that a playlist has been loaded
					broadcast = new Intent();
					broadcast.setAction(getActionPrefix() + NOTIFICATION_PLAYLIST_LOADED);
					broadcast.addCategory(Intent.CATEGORY_DEFAULT);
					setCurrentPlaylist(playlist);
					broadcast.putExtra(EXTRA_FILENAME, filename);
					broadcast.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
					broadcastManager.sendBroadcast(broadcast);
				}
			} else {
				// Broadcast the news
				broadcast = new Intent();
				broadcast.setAction(getActionPrefix() + NOTIFICATION_PLAYLIST_NOT_LOADED);
				broadcast.addCategory(Intent.CATEGORY_DEFAULT);
				broadcast.putExtra(EXTRA_STATUS, status.name());
				broadcast.putExtra(EXTRA_FILENAME, filename);
				broadcastManager.sendBroadcast(broadcast);
			}
		} else if (ACTION_EXPAND.equals(action)) {
			// Expanding starts from currentPlaylist and fails at once if nothing has been loaded.
			setStatus(PlaylistStatus.EXPANDING);
			Playlist current = getCurrentPlaylist();
			if (current != null) {
				playlistId = current.id;
			} else {
				setStatus(PlaylistStatus.ERROR_EXPANDING);
				broadcastError(null, null);
				return;
			}
			// The four resource ids name parallel string arrays for file names, titles,
			// descriptions and track types, and each defaults to 0 when its extra is missing.
			filesRes = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
			titlesRes = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
			descRes = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
			typesRes = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
			String filename = intent.getStringExtra(EXTRA_FILENAME);
			// A null filename passes the empty check, so the flag alone decides, and savePlaylist
			// then rejects the null name with ERROR_SAVING.
			final boolean save = (!"".equals(filename) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false));
			if (cancelled) {
				setStatus(PlaylistStatus.CANCELLED_EXPANDING);
				broadcastError(null, current.id);
				playlist = null;
				return;
			} else if (current != null) {
				Resources r = getResources();
				if (r != null) {
					// The builder copies id, activity class, folder, source, shuffle and repeat
					// settings from the current playlist, so only the track list changes.
					expander = new PlaylistBuilder(current.id, current.activityClassName);
					if (expander != null) {
						String[] fileNames = r.getStringArray(filesRes);
						String[] titles = r.getStringArray(titlesRes);
						String[] descriptions = r.getStringArray(descRes);
						String[] trackTypes = r.getStringArray(typesRes);
						expander.folder = current.folder;
						expander.source = current.source;
						expander.shuffleMode = current.shuffleMode;
						expander.repeatMode = current.repeatMode;
						playlist = expander.addTracks(
								fileNames, titles, descriptions,
								trackTypes)
							.build();
					} else {
						playlist = null;
					}
				} else {
					playlist = null;
				}
			} else {
				playlist = null;
			}
			// A cancel that reaches the builder while it runs is caught here, after the build
			// returns.
			if (expander != null && expander.isCancelled()) {
				setStatus(PlaylistStatus.CANCELLED_EXPANDING);
				broadcastError(null, playlistId);
				return;
			}
			if (playlist != null) {
				// AudioService is told before the broadcast, and the optional save runs last, so
				// its SAVED broadcast follows the EXPANDED one.
				setStatus(PlaylistStatus.EXPANDED);
				AudioService.onPlaylistExpanded(playlist);
				if (playlist != null) {
					// Broadcast the news that a playlist has been expanded
					broadcast = new Intent();
					broadcast.setAction(getActionPrefix() + NOTIFICATION_PLAYLIST_EXPANDED);
					broadcast.addCategory(Intent.CATEGORY_DEFAULT);
					setCurrentPlaylist(playlist);
					broadcast.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
					broadcastManager.sendBroadcast(broadcast);
				}
				if (save)
					savePlaylist(playlist, filename);
			} else {
				setStatus(PlaylistStatus.ERROR_EXPANDING);
				broadcastError(null, playlistId);
			}
		} else if (ACTION_SAVE.equals(action)) {
			// Save writes whatever currentPlaylist holds; with none, savePlaylist reports
			// ERROR_SAVING.
			setStatus(PlaylistStatus.SAVING);
			playlist = getCurrentPlaylist();
			String filename = intent.getStringExtra(EXTRA_FILENAME);
			savePlaylist(playlist, filename);
		} else if (ACTION_CANCEL.equals(action)) {
			// Cancelling is handled in onStartCommand
			;
		}
	}

	/**
	 * Always carries the current status name; filename and playlist id are added only when they
	 * are non-null.
	 */
	private void broadcastError(String filename, String playlistId) {
		Intent broadcast = new Intent();
		broadcast.setAction(getActionPrefix() + NOTIFICATION_PLAYLIST_ERROR);
		broadcast.addCategory(Intent.CATEGORY_DEFAULT);
		broadcast.putExtra(EXTRA_STATUS, status.name());
		if (filename != null)
			broadcast.putExtra(EXTRA_FILENAME, filename);
		if (playlistId != null)
			broadcast.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		broadcastManager.sendBroadcast(broadcast);
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		if (intent != null) {
			final String action = intent.getAction();
			if (ACTION_CANCEL.equals(action)) {
				cancelled = true;

				// Notify any fetch in progress
				if (loader != null)
					loader.state = PlaylistStore.LoadState.CANCELLED;

				// Cancel playlist processing
				if (expander != null)
					expander.cancel();

				// Kill the service
				stopSelf();
			}
		}

		return super.onStartCommand(intent, flags, startId);
	}

}
