package com.mivorio.dev710560.app838249;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;
import android.text.format.DateUtils;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Handles load, save and expand on the IntentService worker thread, one intent at a time. Results
 * go out as local broadcasts. The status is mirrored to shared preferences so other components can
 * read it through getStatus.
 */
public class Audio370742_PlaylistManager extends IntentService {

	/**
	 * Static, so the playlist outlives any one service instance. Load and expand set it; save and
	 * expand read it.
	 */
	private static Playlist currentPlaylist;
	private LocalBroadcastManager broadcastManager;
	/**
	 * Volatile because the worker thread writes these fields while onStartCommand and onDestroy
	 * read them on the main thread.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	private volatile Playlist.PlaylistStore loader;
	private volatile Playlist.PlaylistBuilder expander;
	private volatile boolean cancelled;
	
	public Audio370742_PlaylistManager() {
		super("Audio370742_PlaylistManager");
	}

	/**
	 * Sets the current playlist.
	 * 
	 * @param playlist The new current playlist.
	 */
	/* package */static void setCurrentPlaylist(Playlist playlist) {
		currentPlaylist = playlist;
	}

	/**
	 * Gets the current playlist, or null if there is no current playlist.
	 * 
	 * @return The current playlist.
	 */
	/* package */static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}

	public static String getPrefix() {
		return PACKAGE_PREFIX;
	}

	private static final String PREF_STATUS = "STATUS";

	/**
	 * Gets the current playlist status.
	 * 
	 * @param context Context to use to retrieve shared preferences.
	 * @return The status.
	 */
	/* package */static PlaylistStatus getStatus(ContextWrapper context) {

		PlaylistStatus status = PlaylistStatus.UNKNOWN;

		SharedPreferences sharedPreferences = context.getSharedPreferences(
				"com.mivorio.dev710560.app838249.Audio370742.PlaylistManager",
				Context.MODE_PRIVATE);
		if (sharedPreferences != null) {
			if (sharedPreferences.contains(PREF_STATUS)) {
				// A stored string that is no PlaylistStatus name makes valueOf throw.
				status = PlaylistStatus.valueOf(sharedPreferences.getString(
						PREF_STATUS, PlaylistStatus.UNKNOWN.name()));
			}
		}

		return status;
	}

	/**
	 * Whether the playlist manager is saving or expanding a playlist.
	 * 
	 * @param context Context to use to retrieve shared preferences.
	 * @return true if a playlist is being saved or expanded.
	 */
	/* package */static boolean isSavingOrExpanding(ContextWrapper context) {
		PlaylistStatus status = getStatus(context);
		return (status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING);
	}

	/**
	 * Whether the playlist manager is loading or expanding a playlist.
	 * 
	 * @param context Context to use to retrieve shared preferences.
	 * @return true if a playlist is being loaded or expanded.
	 */
	/* package */static boolean isLoadingOrExpanding(ContextWrapper context) {
		PlaylistStatus status = getStatus(context);
		return (status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING);
	}

	/**
	 * Whether the playlist manager is expanding a playlist.
	 * 
	 * @param context Context to use to retrieve shared preferences.
	 * @return true if a playlist is being expanded.
	 */
	/* package */static boolean isExpanding(ContextWrapper context) {
		PlaylistStatus status = getStatus(context);
		return (status == PlaylistStatus.EXPANDING);
	}

	/**
	 * Sets the playlist manager status.
	 * 
	 * @param newStatus New playlist status.
	 */
	private void setStatus(PlaylistStatus newStatus) {
		status = newStatus;
		SharedPreferences sharedPreferences = getSharedPreferences(
				"com.mivorio.dev710560.app838249.Audio370742.PlaylistManager",
				Context.MODE_PRIVATE);
		if (sharedPreferences != null) {
			SharedPreferences.Editor editor = sharedPreferences.edit();
			if (editor != null) {
				editor.putString(PREF_STATUS, newStatus.name());
				// commit writes synchronously, so getStatus sees the new value once this returns.
				editor.commit();
			}
		}
	}

	/**
	 * Loads a playlist from a file.
	 * 
	 * @param filename  The filename.
	 * @param maxAgeInMillis The maximum age of the stored playlist, in milliseconds.
	 * @return The new Playlist instance, or null.
	 */
	private Playlist loadPlaylist(String filename, long maxAgeInMillis) {
		Playlist newPlaylist = null;
		this.loader = new Playlist.PlaylistStore();
		if (this.loader != null) {
			// The time is taken before loading, so load time does not count toward the file's age.
			long now = System.currentTimeMillis();
			try {
				this.loader.load(this, filename);
				if (this.loader.hasError())
					this.setStatus(PlaylistStatus.ERROR_LOADING);
				// A cancelled load keeps the LOADING status here. onHandleIntent then sets
				// CANCELLED_LOADING.
				if (this.loader.isCancelled() || this.loader.hasError())
					return null;
				
				long fileAge = now - this.loader.timestamp;
				// A max age of zero or less skips the check. A timestamp in the future counts as
				// stale. Example: with a one-day limit, a file 25 hours old is STALE.
				if (maxAgeInMillis > 0 && (fileAge < 0 || fileAge > maxAgeInMillis))
				{
					this.setStatus(PlaylistStatus.STALE);
					return null;
				}
				newPlaylist = this.loader.createPlaylist(this);
				this.setStatus(PlaylistStatus.FRESH);
				AudioService.onPlaylistLoaded(newPlaylist);
				return newPlaylist;
			} catch (FileNotFoundException e) {
				this.setStatus(PlaylistStatus.NOT_FOUND);
			} catch (IOException e) {
				e.printStackTrace();
				this.setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
		return newPlaylist;
	}

	/**
	 * Constructs an Intent used to load a playlist.
	 * 
	 * @param context  Context to use.
	 * @param filename Filename of the playlist file.
	 * @return Intent to use to start this service.
	 */
	static Intent buildLoadIntent(Context context, String filename) {

		Intent intent = new Intent(
				Audio370742_PlaylistManager.ACTION_LOAD, 
				null, 
				context,
				Audio370742_PlaylistManager.class
				);
		
		intent.putExtra(EXTRA_FILENAME, filename);
		// An age of 0 loads the file however old it is. Without this extra, onHandleIntent would
		// apply its one-day default.
		intent.putExtra(EXTRA_MAX_AGE_MILLISECS, (long)0);
		
		return intent;
	}

	private void savePlaylist(Playlist playlist, String filename) {
		
		// No playlist, or a null or empty filename, falls through to ERROR_SAVING and the error
		// broadcast.
		if (playlist == null || filename == null || "".equals(filename)) {
		} else {
			
			this.setStatus(PlaylistStatus.SAVING);
			this.loader = new Playlist.PlaylistStore(playlist);
			if (this.loader == null) {
				return;
			}
			try {
				this.loader.save(this, filename);

				// Notify other components that the playlist has been saved.
				this.setStatus(PlaylistStatus.SAVED);

				Intent localIntent = new Intent();
				localIntent
						.setAction("com.mivorio.dev710560.app838249.Audio370742.PlaylistManager.broadcast.PLAYLIST_SAVED");
				localIntent.addCategory(Intent.CATEGORY_DEFAULT);
				localIntent.putExtra(EXTRA_FILENAME, filename);

				broadcastManager.sendBroadcast(localIntent);

				return;
			} catch (IOException e) {
				e.printStackTrace();
			}
		}

		// Reached for invalid arguments and after an IOException.
		this.setStatus(PlaylistStatus.ERROR_SAVING);
		broadcastError(filename, null);
	}

	/**
	 * Broadcasts that the playlist failed to load/save/expand.
	 * @param filename Name of the playlist file.
	 * @param playlistId Id of the playlist.
	 */
	private void broadcastError(String filename, String playlistId) {
		
		Intent localIntent = new Intent();
		localIntent
				.setAction("com.mivorio.dev710560.app838249.Audio370742.PlaylistManager.broadcast.ERROR");
		localIntent.addCategory(Intent.CATEGORY_DEFAULT);
		// Carries the status set just before, so receivers can tell which operation failed.
		localIntent.putExtra(EXTRA_STATUS, status.name());
		if (filename != null)
			localIntent.putExtra(EXTRA_FILENAME, filename);
		if (playlistId != null)
			localIntent.putExtra(EXTRA_PLAYLIST_ID, playlistId);

		broadcastManager.sendBroadcast(localIntent);
	}

	@Override
	public void onCreate() {
		super.onCreate();
		broadcastManager = LocalBroadcastManager.getInstance(this);
	}

	@Override
	public void onDestroy() {
		
		// A running save is not cancelled. Only a load or expansion is stopped here.
		if (this.status != PlaylistStatus.SAVING) {
			if (this.loader != null) {
				if (this.loader.isPending() || this.loader.isRunning()) {
					// Cancel the load.
					this.loader.state = Playlist.PlaylistStore.LoadState.CANCELLED;
				}
			}
		}

		if (this.expander != null) {
			if (this.expander.isPending() || this.expander.isRunning()) {
				// Cancel the expansion.
				this.expander.cancel();
			}
		}

		super.onDestroy();
	}

	/**
	 * Handles incoming intents.
	 * 
	 * @param intent Intent to be processed.
	 */
	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent == null)
			return;
		
		final String action = intent.getAction();
		if (ACTION_LOAD.equals(action)) {
			setStatus(PlaylistStatus.LOADING);
			final String filename = intent.getStringExtra(EXTRA_FILENAME);
			// When the extra is missing, playlists older than one day are treated as stale.
			final long maxAgeInMillis = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, DateUtils.DAY_IN_MILLIS);
			if (filename != null && !"".equals(filename)) {
				Playlist playlist = this.loadPlaylist(filename, maxAgeInMillis);
				// Cancellation is checked before the null result, so a cancelled load reports
				// CANCELLED_LOADING rather than not loaded.
				if ( this.cancelled 
				  || (this.loader != null && this.loader.isCancelled())
				  || (this.expander != null && this.expander.isCancelled())
				   ) {
					setStatus(PlaylistStatus.CANCELLED_LOADING);
					broadcastError(filename, null);
					return;
				} else if (playlist == null) {
					Intent localIntent = new Intent();
					localIntent
							.setAction("com.mivorio.dev710560.app838249.Audio370742.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
					localIntent.addCategory(Intent.CATEGORY_DEFAULT);
					// At this point the status is STALE, NOT_FOUND or ERROR_LOADING, as set by
					// loadPlaylist.
					localIntent.putExtra(EXTRA_STATUS, status.name());
					localIntent.putExtra(EXTRA_FILENAME, filename);
					broadcastManager.sendBroadcast(localIntent);
					return;
				}

				if (playlist != null) {
					Intent localIntent = new Intent();
					localIntent
							.setAction("com.mivorio.dev710560.app838249.Audio370742.PlaylistManager.broadcast.PLAYLIST_LOADED");
					localIntent.addCategory(Intent.CATEGORY_DEFAULT);
					// The current playlist is replaced before the broadcast, so receivers calling
					// getCurrentPlaylist get the new one.
					Audio370742_PlaylistManager.setCurrentPlaylist(playlist);
					localIntent.putExtra(EXTRA_FILENAME, filename);
					localIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
					broadcastManager.sendBroadcast(localIntent);
				}
			} else {
				setStatus(PlaylistStatus.ERROR_LOADING);
				broadcastError(filename, null);
			}
		} else if (ACTION_SAVE.equals(action)) {
			setStatus(PlaylistStatus.SAVING);
			String filename = intent.getStringExtra(EXTRA_FILENAME);
			Playlist playlist = Audio370742_PlaylistManager
					.getCurrentPlaylist();
			savePlaylist(playlist, filename);
		} else if (ACTION_EXPAND.equals(action)) {
			Playlist playlist = null;
			setStatus(PlaylistStatus.EXPANDING);

			Playlist original = Audio370742_PlaylistManager
					.getCurrentPlaylist();
			if (original == null) {
				setStatus(PlaylistStatus.ERROR_EXPANDING);
				broadcastError(null, null);
				return;
			}

			String playlistId = original.id;

			// Obtain resource IDs and field values - indicating resources containing playlist items to be
			// used to expand the current playlist.
			int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
			int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
			int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
			int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
			String filename = intent.getStringExtra(EXTRA_FILENAME);
			// A null filename still allows saveAfterExpanding. savePlaylist then reports
			// ERROR_SAVING.
			boolean saveAfterExpanding = !"".equals(filename) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);

			if (this.cancelled) {
				this.setStatus(PlaylistStatus.CANCELLED_EXPANDING);
				this.broadcastError(null, original.id);
				return;
			} else if (original != null) {
				Resources resources = getResources();
				if (resources != null) {
					// The expanded playlist keeps the original id and activity class name.
					this.expander = new Playlist.PlaylistBuilder(original.id, original.activityClassName);
					if (this.expander != null) {

						String[] files = resources.getStringArray(filesResId);
						String[] titles = resources.getStringArray(titlesResId);
						String[] descriptions = resources.getStringArray(descriptionsResId);
						String[] trackTypes = resources.getStringArray(trackTypesResId);

						// Copy various original playlist properties to this
						// expanded playlist.
						expander.folder = original.folder;
						expander.source = original.source;
						expander.shuffleMode = original.shuffleMode;
						expander.repeatMode = original.repeatMode;

						playlist = expander.addTracks(files, titles, descriptions, trackTypes).build();
					}
				}
			}

			if (this.expander != null && this.expander.isCancelled()) {
				setStatus(PlaylistStatus.CANCELLED_EXPANDING);
				broadcastError(null, playlistId);
				return;
			} else if (playlist != null) {

				setStatus(PlaylistStatus.EXPANDED);

				// Inform AudioService of the expanded playlist.
				AudioService.onPlaylistExpanded(playlist);

				if (playlist != null) {

					// Use the new (expanded) playlist
					Intent localIntent = new Intent();
					localIntent
							.setAction("com.mivorio.dev710560.app838249.Audio370742.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
					localIntent.addCategory(Intent.CATEGORY_DEFAULT);
					Audio370742_PlaylistManager.setCurrentPlaylist(playlist);
					localIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
					broadcastManager.sendBroadcast(localIntent);
				}

				// Saving moves the status on from EXPANDED to SAVING, then to SAVED or
				// ERROR_SAVING.
				if (saveAfterExpanding) {
					savePlaylist(playlist, filename);
				}
			} else {
				// Could not generate an expanded playlist.
				this.setStatus(PlaylistStatus.ERROR_EXPANDING);
				this.broadcastError(null, playlistId);
			}
		} else if (ACTION_CANCEL.equals(action)) {
			
		}
	}

    @Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		
		if (intent != null) {
			// Cancel is handled here on the main thread. onHandleIntent would only see it after
			// the running request finished.
			if (ACTION_CANCEL.equals(intent.getAction())) {
				
				cancelled = true;
				if (this.loader != null) {
					this.loader.state = Playlist.PlaylistStore.LoadState.CANCELLED;
				}
				if (this.expander != null) {
					this.expander.cancel();
				}
		
				stopSelf();
			}
		}
		
		// A cancel intent is still queued, and onHandleIntent ignores it.
		return super.onStartCommand(intent, flags, startId);
	}

	/**
	 * Actions use this prefix, but extras use a different one. Do not build extra names from
	 * PACKAGE_PREFIX.
	 */
	public static final String PACKAGE_PREFIX = "com.mivorio.dev710560.app838249.Audio370742.PlaylistManager.";
	public static final String ACTION_CANCEL = PACKAGE_PREFIX + "action.CANCEL";
	public static final String ACTION_LOAD = PACKAGE_PREFIX + "action.LOAD";
	public static final String ACTION_SAVE = PACKAGE_PREFIX + "action.SAVE";
	public static final String ACTION_EXPAND = PACKAGE_PREFIX + "action.EXPAND";
	public static final String EXTRA_FILENAME = "com.mivorio.dev710560.app838249.PlaylistManager.extra.FILENAME";
	public static final String EXTRA_MAX_AGE_MILLISECS = "com.mivorio.dev710560.app838249.PlaylistManager.extra.MAX_AGE_MILLISECS";
	public static final String EXTRA_STATUS = "com.mivorio.dev710560.app838249.PlaylistManager.extra.STATUS";
	public static final String EXTRA_FILES_RES_ID = "com.mivorio.dev710560.app838249.PlaylistManager.extra.FILES_RES_ID";
	public static final String EXTRA_TITLES_RES_ID = "com.mivorio.dev710560.app838249.PlaylistManager.extra.TITLES_RES_ID";
	public static final String EXTRA_DESCRIPTIONS_RES_ID = "com.mivorio.dev710560.app838249.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
	public static final String EXTRA_TRACK_TYPES_RES_ID = "com.mivorio.dev710560.app838249.PlaylistManager.extra.TRACK_TYPES_RES_ID";
	public static final String EXTRA_PLAYLIST_ID = "com.mivorio.dev710560.app838249.PlaylistManager.extra.PLAYLIST_ID";
	public static final String EXTRA_SAVE_AFTER_EXPANDING = "com.mivorio.dev710560.app838249.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
}
