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
 * Handles LOAD, SAVE and EXPAND intents one at a time on the IntentService worker thread, while
 * CANCEL is intercepted in onStartCommand. Each step's status is persisted in shared preferences
 * so the static queries below can read it from any context.
 */
public class Audio370750_PlaylistManager extends IntentService {
	
	private static final String ACTION_LOAD = "com.mivorio.dev710560.app838249.Audio370750.PlaylistManager.action.LOAD";
    private static final String ACTION_SAVE = "com.mivorio.dev710560.app838249.Audio370750.PlaylistManager.action.SAVE";
    private static final String ACTION_EXPAND = "com.mivorio.dev710560.app838249.Audio370750.PlaylistManager.action.EXPAND";
    private static final String ACTION_CANCEL = "com.mivorio.dev710560.app838249.Audio370750.PlaylistManager.action.CANCEL";
	
	private static final String BROADCAST_PLAYLIST_LOADED = "com.mivorio.dev710560.app838249.Audio370750.PlaylistManager.broadcast.PLAYLIST_LOADED";
	private static final String BROADCAST_PLAYLIST_NOT_LOADED = "com.mivorio.dev710560.app838249.Audio370750.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
	private static final String BROADCAST_PLAYLIST_EXPANDED = "com.mivorio.dev710560.app838249.Audio370750.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
	private static final String BROADCAST_PLAYLIST_SAVED = "com.mivorio.dev710560.app838249.Audio370750.PlaylistManager.broadcast.PLAYLIST_SAVED";
	private static final String BROADCAST_ERROR = "com.mivorio.dev710560.app838249.Audio370750.PlaylistManager.broadcast.ERROR";

    private static final String EXTRA_FILENAME = "com.mivorio.dev710560.app838249.PlaylistManager.extra.FILENAME";
    private static final String EXTRA_PLAYLIST_ID = "com.mivorio.dev710560.app838249.PlaylistManager.extra.PLAYLIST_ID";
    private static final String EXTRA_FILES_RES_ID = "com.mivorio.dev710560.app838249.PlaylistManager.extra.FILES_RES_ID";
    private static final String EXTRA_TITLES_RES_ID = "com.mivorio.dev710560.app838249.PlaylistManager.extra.TITLES_RES_ID";
    private static final String EXTRA_DESCRIPTIONS_RES_ID = "com.mivorio.dev710560.app838249.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    private static final String EXTRA_TRACK_TYPES_RES_ID = "com.mivorio.dev710560.app838249.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    private static final String EXTRA_SAVE_AFTER_EXPANDING = "com.mivorio.dev710560.app838249.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
    private static final String EXTRA_MAX_AGE_MILLISECS = "com.mivorio.dev710560.app838249.PlaylistManager.extra.MAX_AGE_MILLISECS";
    private static final String EXTRA_STATUS = "com.mivorio.dev710560.app838249.PlaylistManager.extra.STATUS";
    
    private static final String PREFERENCES_NAME = "com.mivorio.dev710560.app838249.Audio370750.PlaylistManager";
    private static final String PREFERENCES_STATUS_KEY = "STATUS";
    
    /**
     * Volatile because onStartCommand writes these on the main thread while onHandleIntent reads
     * them on the worker thread.
     */
    private volatile boolean cancelled = false;
    private volatile Playlist.PlaylistStore loader;
    private volatile Playlist.PlaylistBuilder expander;
    private LocalBroadcastManager broadcastManager;
    /**
     * Static, so the playlist outlives a single run of this service and is shared with the static
     * accessors.
     */
    private static Playlist currentPlaylist;
    
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	
	public Audio370750_PlaylistManager() {
		super("Audio370750_PlaylistManager");
	}
	
	/**
	 * Creates an intent to load a stored Playlist.
	 * 
	 * @param context   	    The context to associate this intent with.
	 * @param filename		    The filename to use for loading this playlist.
	 * @return  An intent that can be passed to, e.g., Context.startService()
	 */
    static Intent createLoadIntent(Context context, String filename) {
        Intent intent = new Intent(ACTION_LOAD, null, context, Audio370750_PlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME, filename);
        // Zero disables the age check in loadPlaylist. It overrides the one-day default that
        // onHandleIntent applies when this extra is absent.
        intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
        return intent;
    }
    
	/**
	 * Load playlist from within this Service.
	 * 
	 * @param filename			The filename previously used for saving this playlist.
	 * @param maxAgeMilliSecs	If the playlist exists, but is older than this value,
	 * 							 then it is considered 'stale' and is not loaded.
	 * 							 A zero or -ve value means age is ignored.
	 * @return	The loaded playlist, or null if an error occurred (e.g. a stale playlist was detected).
	 */
    private Playlist loadPlaylist(String filename, long maxAgeMilliSecs) {
    	Playlist loadedPlaylist = null;
    	loader = new Playlist.PlaylistStore();
    	if (loader != null) {
    		try {
    			// Taken before load() so the time spent reading the file does not count toward the
    			// playlist's age.
    			long nowMilliSecs = System.currentTimeMillis();
    			loader.load(this, filename);
    			if (!(loader.isCancelled() || loader.hasError())) {
    				long ageMilliSecs = nowMilliSecs - loader.timestamp;
    				// A timestamp in the future gives a negative age, which counts as stale unless
    				// the check is disabled. Example: with maxAge 86,400,000 ms (one day), a
    				// playlist saved 90,000,000 ms ago is stale.
    				if ((maxAgeMilliSecs <= 0) || ((ageMilliSecs >= 0) && (ageMilliSecs <= maxAgeMilliSecs))) {
        				loadedPlaylist = loader.createPlaylist(this);
    					setStatus(PlaylistStatus.FRESH);
    					
    					// Push the loaded playlist to AudioService.
    					AudioService.onPlaylistLoaded(loadedPlaylist);
    					
    				} else {
    					setStatus(PlaylistStatus.STALE);
    				}
    			} else if (loader.hasError()) {
    				setStatus(PlaylistStatus.ERROR_LOADING);
    			}
    		} catch (FileNotFoundException e) {
    			setStatus(PlaylistStatus.NOT_FOUND);
    		} catch (IOException e) {
    			e.printStackTrace();
    			setStatus(PlaylistStatus.ERROR_LOADING);
    		}
    	}
    	return loadedPlaylist;
    }
    
    /**
     * Query whether Playlist saving or expanding is currently in progress.
     *
     * @return  True if the Playlist is in active use.
     */
    static boolean isBusy(ContextWrapper context) {
    	// Reads the persisted value, so it reflects the last status written even when the service
    	// is not running.
    	PlaylistStatus status = getStatus(context);
    	return ((status == PlaylistStatus.SAVING) ||
    			(status == PlaylistStatus.EXPANDING));
    }

    /**
     * Query whether Playlist expanding is currently in progress.
     * If expanding has been cancelled, then this method will return false even though
     * the Service itself may still be running (e.g. waiting for a Thread to stop).
     *
     * @return  True if expanding is in progress.
     */
    static boolean isExpanding(ContextWrapper context) {
    	PlaylistStatus status = getStatus(context);
    	return (status == PlaylistStatus.EXPANDING);
    }
    
    /**
     * Query whether Playlist loading or expanding is currently in progress.
     * If loading has been cancelled, then this method will return false even though
     * the Service itself may still be running (e.g. waiting for a Thread to stop).
     *
     * @return  True if loading is in progress.
     */
    static boolean isLoadingOrExpanding(ContextWrapper context) {
    	PlaylistStatus status = getStatus(context);
    	return ((status == PlaylistStatus.LOADING) ||
    			(status == PlaylistStatus.EXPANDING));
    }

    
    /**
     * Get the persisted status of the last operation.
     */
    static PlaylistStatus getStatus(ContextWrapper context) {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
    	SharedPreferences prefs = context.getSharedPreferences(PREFERENCES_NAME, Context.MODE_PRIVATE);
        if (prefs != null && prefs.contains(PREFERENCES_STATUS_KEY)) {
            // valueOf throws IllegalArgumentException for a stored name that is not a current
            // constant, so renaming a PlaylistStatus constant breaks reading values stored
            // earlier.
            status = PlaylistStatus.valueOf(prefs.getString(PREFERENCES_STATUS_KEY, PlaylistStatus.UNKNOWN.name()));
        }
        return status;
    }
    
    /**
     * PlaylistManager action prefix used for intents handled by PlaylistManager.
     *
     * @return Intent action prefix.
     */
    public static String getActionPrefix() {
        // Matches the start of the ACTION_ and BROADCAST_ strings above. The EXTRA_ keys do not
        // share this prefix.
        return PREFERENCES_NAME + ".";
    }

    /**
     * Call this method when a playlist is loaded. A reference to it can then be retrieved later via
     * {@link #getCurrentPlaylist()}.
     *
     * @param playlist the current playlist
     */
    static void setCurrentPlaylist(Playlist playlist) {
        currentPlaylist = playlist;
    }
    
    /**
     * Save the supplied playlist.
     * 
     * @param playlist		The playlist to save.
     * @param filename		The filename to use for storing this playlist.
     */
    private void savePlaylist(Playlist playlist, String filename) {
    	// Starts true so that a null playlist, or a null or empty filename, falls through to the
    	// error path below.
    	boolean broadcastError = true;
    	if (playlist != null && filename != null && !"".equals(filename)) {
    		broadcastError = false;
			setStatus(PlaylistStatus.SAVING);
			loader = new Playlist.PlaylistStore(playlist);
			if (loader == null) {
				return;
			}
			try {
				loader.save(this, filename);
				setStatus(PlaylistStatus.SAVED);

				Intent broadcastIntent = new Intent();
				broadcastIntent.setAction(BROADCAST_PLAYLIST_SAVED);
				broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
				broadcastIntent.putExtra(EXTRA_FILENAME, filename);
				broadcastManager.sendBroadcast(broadcastIntent);

			} catch (IOException e) {
				e.printStackTrace();
				broadcastError = true;
			}
    	}
		if (broadcastError) {
			setStatus(PlaylistStatus.ERROR_SAVING);
			// The filename may be null here, in which case broadcastError leaves out the filename
			// extra.
			broadcastError(filename, null);
		}
    }

    /**
     * Set (and persist) the status of the given operation.
     */
    private void setStatus(final PlaylistStatus status) {
        this.status = status;
        // The field is set first so broadcastError can report it. commit() writes to disk before
        // returning, so the value is kept even if the process ends right after.
        SharedPreferences prefs = getSharedPreferences(PREFERENCES_NAME, Context.MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString(PREFERENCES_STATUS_KEY, status.name());
                editor.commit();
            }
        }
    }

    /**
     * Broadcast an error together with the current status.
     *
     * @param filename The filename used when loading, saving or expanding a playlist.
     * Can be null.
     * @param playlistId The id of the playlist that caused the error.
     * Can be null.
     */
    private void broadcastError(String filename, String playlistId) {
        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction(BROADCAST_ERROR);
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        // Sends the field's current value, so callers must call setStatus before this method.
        broadcastIntent.putExtra(EXTRA_STATUS, status.name());
        if (filename != null) {
            broadcastIntent.putExtra(EXTRA_FILENAME, filename);
        }
        if (playlistId != null) {
            broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        }
        broadcastManager.sendBroadcast(broadcastIntent);
    }
	/**
     * Get the most recently loaded playlist.
     *
     * @return The most recently loaded playlist. This method can return null.
     */
    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }
	
	/* (non-Javadoc)
	 * @see android.app.Service#onCreate()
	 */
	@Override
	public void onCreate() {
		super.onCreate();
		broadcastManager = LocalBroadcastManager.getInstance(Audio370750_PlaylistManager.this);
	}

	/* (non-Javadoc)
	 * @see android.app.Service#onDestroy()
	 */
	@Override
	public void onDestroy() {
		// A store that is saving is not marked cancelled here, so a save in progress is left to
		// finish.
		if ((status != PlaylistStatus.SAVING) && (loader != null) &&
				(loader.isRunning() || loader.isPending())) {
			loader.state = Playlist.PlaylistStore.LoadState.CANCELLED;
		}
		if ((expander != null) &&
				(expander.isRunning() || expander.isPending())) {
			expander.cancel();
		}
		super.onDestroy();
	}

	/* (non-Javadoc)
	 * @see android.app.IntentService#onHandleIntent(android.content.Intent)
	 */
	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent != null) {
			final String action = intent.getAction();
			if (ACTION_LOAD.equals(action)) {
				setStatus(PlaylistStatus.LOADING);
				boolean broadcastNotLoaded = false;
				final String filename = intent.getStringExtra(EXTRA_FILENAME);
				// Defaults to one day.
				final long maxAgeMilliSecs = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, DateUtils.DAY_IN_MILLIS);
				Playlist playlist = null;
				if (filename != null && !"".equals(filename)) {
					playlist = loadPlaylist(filename, maxAgeMilliSecs);
					// Checked after loading because a CANCEL can arrive on the main thread while
					// load() runs.
					if (cancelled
							|| ((loader != null) && loader.isCancelled())
							|| ((expander != null) && expander.isCancelled())) {
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(filename, null);
						return;
					}
					else {
						// A null result covers STALE, NOT_FOUND and ERROR_LOADING. The NOT_LOADED
						// broadcast carries the status so receivers can tell these apart.
						broadcastNotLoaded = (playlist == null);
					}
				} else {
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
					return;
				}

				if (!broadcastNotLoaded) {
					if (playlist != null) {
						Intent broadcastIntent = new Intent();
						broadcastIntent.setAction(BROADCAST_PLAYLIST_LOADED);
						broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
						// Stored before sending so that a receiver calling getCurrentPlaylist sees
						// the new playlist.
						currentPlaylist = playlist;
						broadcastIntent.putExtra(EXTRA_FILENAME, filename);
						broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
						broadcastManager.sendBroadcast(broadcastIntent);
					}
				} else {
					Intent broadcastIntent = new Intent();
					broadcastIntent.setAction(Audio370750_PlaylistManager.BROADCAST_PLAYLIST_NOT_LOADED);
					broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
	                broadcastIntent.putExtra(EXTRA_STATUS, status.name());
					broadcastIntent.putExtra(EXTRA_FILENAME, filename);
					broadcastManager.sendBroadcast(broadcastIntent);
				}

			} else if (ACTION_SAVE.equals(action)) {
				setStatus(PlaylistStatus.SAVING);
				final String filename = intent.getStringExtra(EXTRA_FILENAME);
				// currentPlaylist may be null, which savePlaylist reports as ERROR_SAVING.
				savePlaylist(currentPlaylist, filename);

			} else if (ACTION_EXPAND.equals(action)) {
				setStatus(PlaylistStatus.EXPANDING);
				
				// Retrieve the actual playlist that will be expanded.
				Playlist playlistToExpand = currentPlaylist;
				if (playlistToExpand == null) {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
					return;
				}

				// The id is passed back to listeners so that they know which
				// playlist to refer to in their callback events.
				String playlistId = playlistToExpand.id;
				// Retrieve the various resource ids from the supplied Intent.
				final int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
				final int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
				final int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
				final int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
				
				// Retrieve the filename that the playlist will be saved to and whether it should be saved or not.
				final String filename = intent.getStringExtra(EXTRA_FILENAME);
				// A null filename passes this test; savePlaylist then rejects it and reports
				// ERROR_SAVING.
				final boolean saveAfterExpanding = !"".equals(filename)
						&& intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);

				Playlist expandedPlaylist = null;
				// Catches a CANCEL that arrived before expansion started. cancelled is never
				// reset, so once it is set, every later LOAD or EXPAND handled by this service
				// instance ends as cancelled.
				if (this.cancelled) {
					setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					broadcastError(null, playlistId);
					return;
				} else if (playlistToExpand != null) {
					// Proceed with expanding the playlist.
					Resources resources = getResources();
					if (resources != null) {
						expander = new Playlist.PlaylistBuilder(playlistToExpand.id, playlistToExpand.activityClassName);
						if (expander != null) {
							// Each id must name a string array. 0, the default for a missing
							// extra, is not a valid resource id, and getStringArray throws
							// Resources.NotFoundException for it.
							String[] trackFileArrays = resources.getStringArray(filesResId);
							String[] titleArrays = resources.getStringArray(titlesResId);
							String[] descriptionArrays = resources.getStringArray(descriptionsResId);
							String[] trackTypesArrays = resources.getStringArray(trackTypesResId);
							
							// Carries the original settings over so the expanded playlist keeps
							// them.
							expander.folder = playlistToExpand.folder;
							expander.source = playlistToExpand.source;
							expander.shuffleMode = playlistToExpand.shuffleMode;
							expander.repeatMode = playlistToExpand.repeatMode;
							
							// This is a potentially long-running operation.
							// It can also get cancelled by synchronous methods, e.g. onDestroy().
							expandedPlaylist = expander.addTracks(trackFileArrays, titleArrays, descriptionArrays, trackTypesArrays).build();
						}
					}
				}

				boolean broadcastNotModified = false;
				// Catches a cancel delivered while addTracks was running.
				if ((expander != null) && expander.isCancelled()) {
					broadcastNotModified = true;
					setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					broadcastError(null, playlistId);
					return;
				} else {
					broadcastNotModified = (expandedPlaylist == null);
				}
	
				if (!broadcastNotModified) {

					// Successfully expanded.
					setStatus(PlaylistStatus.EXPANDED);
					
					// Notify AudioService of the expanded playlist.
					AudioService.onPlaylistExpanded(expandedPlaylist);
					
					Intent broadcastIntent = new Intent();
					broadcastIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
					broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
					if (expandedPlaylist != null) {
						// Stored before the broadcast so that receivers calling getCurrentPlaylist
						// see the expanded playlist.
						currentPlaylist = expandedPlaylist;
						broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, expandedPlaylist.id);
						broadcastManager.sendBroadcast(broadcastIntent);
					}
					
					if (saveAfterExpanding) {
						// Saving moves the status on from EXPANDED to SAVING, and then to SAVED or
						// ERROR_SAVING.
						savePlaylist(expandedPlaylist, filename);
					}
				} else {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, playlistId);
				}
				
			} else if (ACTION_CANCEL.equals(action)) {
				// No need to do anything here, as #onStartCommand(...) is handling
				// the setting of 'cancelled' to true.
				
			}
		}
	}

	/* (non-Javadoc)
	 * @see android.app.Service#onStartCommand(android.content.Intent, int, int)
	 */
	@Override
    public int onStartCommand(Intent intent, int flags, int startId) {
		// Handle cancel requests separately to avoid wanting
		// to block long-running tasks which are happening in
		// onHandleIntent(...).
		if (intent != null) {
			final String action = intent.getAction();
			if (ACTION_CANCEL.equals(action))
			{
				// This runs on the main thread, so it reaches a load or expansion already running
				// on the worker thread. The CANCEL intent is still queued by super and handled
				// there as a no-op.
				cancelled = true;
				if (loader != null) {
					loader.state = Playlist.PlaylistStore.LoadState.CANCELLED;
				}
				if (expander != null) {
					expander.cancel();
				}
				stopSelf();
			}
		}
		return super.onStartCommand(intent, flags, startId);
    }
	

}
