/*
 * Runs playlist load, expand and save requests one at a time on the IntentService worker thread,
 * chosen by each intent's action. A load reads a stored playlist through a PlaylistStore, accepts
 * it only if it is young enough, and publishes it in the static loadedPlaylist. An expand builds a
 * new playlist from that one plus string-array resources and can then save it, while a save writes
 * loadedPlaylist out. Each step records its PlaylistStatus in a field and in shared preferences,
 * so other components can poll it through readStatus, and reports the outcome as a local
 * broadcast. A cancel intent is caught in onStartCommand on the main thread, where it flags the
 * running store or builder and stops the service.
 */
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

public class Audio370743_PlaylistManager extends IntentService {
	
	/**
	 * Also names the shared-preferences file that holds the status: readStatus and setStatus drop
	 * its trailing dot.
	 */
	public static final String prefix = "com.mivorio.dev710560.app838249.Audio370743.PlaylistManager.";

	// Prefix shared by all intent extras
	private static final String extraPrefix = "com.mivorio.dev710560.app838249.PlaylistManager.";

    /**
     * Static so it outlives each service instance; set after a successful load or expand, and read
     * by expand, save and getLoadedPlaylist.
     */
    private static Playlist loadedPlaylist = null;
	
	/**
	 * Volatile because onStartCommand and onDestroy touch it on the main thread while
	 * onHandleIntent uses it on the worker thread; each load and each save replaces it.
	 */
	private volatile Playlist.PlaylistStore loader = null;
	
	private volatile Playlist.PlaylistBuilder expander = null;
	
	/**
	 * Last value passed to setStatus; the error and not-loaded broadcasts send its name.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	
	/**
	 * Set only by a cancel intent and never cleared, so it holds for the rest of this service
	 * instance's life.
	 */
	private volatile boolean cancelled = false;
	
	private LocalBroadcastManager broadcastManager = null;

	public Audio370743_PlaylistManager() {
		super("Audio370743_PlaylistManager");
	}
	
	/**
	 * Builds an explicit intent that starts a load of mediaFileName; the max age it puts overrides
	 * the one-day default read in onHandleIntent.
	 */
	static Intent createLoadIntent(Context caller, String mediaFileName) {
		Intent intent = new Intent(ACTION_LOAD, 
				null, caller, Audio370743_PlaylistManager.class);
		intent.putExtra(EXTRA_FILENAME, mediaFileName);
		// A max age of 0 disables the staleness check
		intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
		
		return intent;
	}
	
	/**
	 * Reads mediaFileName through a new PlaylistStore and returns a playlist only when the read
	 * succeeded, was not cancelled and is fresh enough. Otherwise it returns null with the status
	 * set to STALE, ERROR_LOADING or NOT_FOUND; a cancelled read returns null without changing the
	 * status, and the caller detects it.
	 */
	private Playlist loadPlaylist(String mediaFileName, long maxAgeMillisecs) {
		Playlist playlist = null;
		loader = new Playlist.PlaylistStore();
    	if (loader != null) {
			try {
				// Taken before the read, so the age is measured from when loading began.
				long now = System.currentTimeMillis();
				loader.load(this, mediaFileName);
				if (!loader.isCancelled() && !loader.hasError()) {
					long age = now - loader.timestamp;
					// Example: a store stamped 2 hours before now, with a max age of one day
					// (86,400,000 ms), gives an age of 7,200,000 and passes. A timestamp later
					// than now gives a negative age and counts as stale unless the max age is 0 or
					// less.
					if (maxAgeMillisecs <= 0 || (age >= 0 && age <= maxAgeMillisecs)) {
						playlist = loader.createPlaylist(this);
						setStatus(PlaylistStatus.FRESH);
                        // The audio service hears of the playlist before onHandleIntent sets
                        // loadedPlaylist and sends the loaded broadcast.
                        AudioService.onPlaylistLoaded(playlist);
					} else {
						setStatus(PlaylistStatus.STALE);
					}
				} else if (loader.hasError()) {
					setStatus(PlaylistStatus.ERROR_LOADING);
				}
			} catch (FileNotFoundException e1) {
				setStatus(PlaylistStatus.NOT_FOUND);
			} catch (IOException e) {
				e.printStackTrace();
    			setStatus(PlaylistStatus.ERROR_LOADING);
			}
    	}
		return playlist;
	}
	
	/**
	 * Returns the status saved by setStatus, or UNKNOWN if none was saved; valueOf throws
	 * IllegalArgumentException if the stored string is not a constant name.
	 */
	static PlaylistStatus readStatus(ContextWrapper caller) {
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		SharedPreferences prefs = caller.getSharedPreferences(
				Audio370743_PlaylistManager.prefix.substring(0, 
						Audio370743_PlaylistManager.prefix.length() - 1),
				MODE_PRIVATE);
		if (prefs != null && prefs.contains("STATUS")) {
			status = PlaylistStatus.valueOf(prefs.getString("STATUS", 
					PlaylistStatus.UNKNOWN.name()));
		}
		return status;
	}
	
	static boolean isExpanding(ContextWrapper caller) {
		return Audio370743_PlaylistManager.readStatus(caller) == PlaylistStatus.EXPANDING;
	}
	
	static boolean isLoadingOrExpanding(ContextWrapper caller) {
		PlaylistStatus status = readStatus(caller);
		return (status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING);
	}

	static boolean isSavingOrExpanding(ContextWrapper caller) {
		PlaylistStatus status = readStatus(caller);
		return (status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING);
	}

	static Playlist getLoadedPlaylist() {
		return loadedPlaylist;
	}
	
	static void setLoadedPlaylist(Playlist playlist) {
		Audio370743_PlaylistManager.loadedPlaylist = playlist;
	}
	
	public static String getPrefix() {
		return prefix;
	}

	public static final String ACTION_LOAD = prefix + "action.LOAD";

	public static final String ACTION_EXPAND = prefix + "action.EXPAND";

	public static final String ACTION_SAVE = prefix + "action.SAVE";

	public static final String ACTION_CANCEL = prefix + "action.CANCEL";

	public static final String BROADCAST_PLAYLIST_LOADED = prefix + "broadcast.PLAYLIST_LOADED";
	
	public static final String BROADCAST_PLAYLIST_NOT_LOADED = prefix + "broadcast.PLAYLIST_NOT_LOADED";
	
	public static final String BROADCAST_PLAYLIST_EXPANDED = prefix + "broadcast.PLAYLIST_EXPANDED";
	
	public static final String BROADCAST_PLAYLIST_SAVED = prefix + "broadcast.PLAYLIST_SAVED";

	public static final String BROADCAST_ERROR = prefix + "broadcast.ERROR";

	public static final String EXTRA_FILENAME = extraPrefix + "extra.FILENAME";
	
	public static final String EXTRA_FILES_RES_ID = extraPrefix + "extra.FILES_RES_ID";
	
	public static final String EXTRA_TITLES_RES_ID = extraPrefix + "extra.TITLES_RES_ID";
	
	public static final String EXTRA_DESCRIPTIONS_RES_ID = extraPrefix + "extra.DESCRIPTIONS_RES_ID";

	public static final String EXTRA_TRACK_TYPES_RES_ID = extraPrefix + "extra.TRACK_TYPES_RES_ID";
	
	public static final String EXTRA_MAX_AGE_MILLISECS = extraPrefix + "extra.MAX_AGE_MILLISECS";
	
	public static final String EXTRA_SAVE_AFTER_EXPANDING = extraPrefix + "extra.SAVE_AFTER_EXPANDING";
	
	public static final String EXTRA_PLAYLIST_ID = extraPrefix + "extra.PLAYLIST_ID";
	
	public static final String EXTRA_STATUS = extraPrefix + "extra.STATUS";
	
	/**
	 * Writes playlist to mediaFileName through a new PlaylistStore, which replaces loader, so a
	 * later cancel or onDestroy acts on the save. A null playlist or a null or empty name gives
	 * ERROR_SAVING before storage is touched. Success sends PLAYLIST_SAVED with the name; an
	 * IOException gives ERROR_SAVING and an error broadcast.
	 */
	private void savePlaylist(Playlist playlist, String mediaFileName) {
		// Save the playlist to a file
		
		if (playlist == null || mediaFileName == null || "".equals(mediaFileName)) {
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(mediaFileName, null);
			return;
		}
		
		setStatus(PlaylistStatus.SAVING);

		loader = new Playlist.PlaylistStore(playlist);
		if (loader != null) {
			try {
				loader.save(this, mediaFileName);
				setStatus(PlaylistStatus.SAVED);
				Intent intent= new Intent();
				intent.setAction(BROADCAST_PLAYLIST_SAVED);
				intent.addCategory(Intent.CATEGORY_DEFAULT);
				intent.putExtra(EXTRA_FILENAME, mediaFileName);
				broadcastManager.sendBroadcast(intent);
			} catch (IOException e) {
				e.printStackTrace();
    			setStatus(PlaylistStatus.ERROR_SAVING);
    			broadcastError(mediaFileName, null);
			}
		}
	}

	/**
	 * Updates both the field and the stored copy; commit writes synchronously, so readStatus from
	 * another component sees the new value once this returns.
	 */
	private void setStatus(PlaylistStatus status) {
		this.status = status;
		SharedPreferences prefs = getSharedPreferences(
				Audio370743_PlaylistManager.prefix.substring(0, 
						Audio370743_PlaylistManager.prefix.length() - 1), 
						Audio370743_PlaylistManager.MODE_PRIVATE);
		if (prefs != null) {
			SharedPreferences.Editor prefsEditor = prefs.edit();
			if (prefsEditor != null) {
				prefsEditor.putString("STATUS", status.name());
				prefsEditor.commit();
			}
		}
	}
	
	/**
	 * Sends the current status as the reason, so setStatus must be called first; a null name or id
	 * is left out of the extras.
	 */
	private void broadcastError(String mediaFileName, String playlistId) {
		Intent intent = new Intent();
		intent.setAction(BROADCAST_ERROR);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(EXTRA_STATUS, status.name());
		if (mediaFileName != null) {
			intent.putExtra(EXTRA_FILENAME, mediaFileName);
		}
		if (playlistId != null) {
			intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		}
		broadcastManager.sendBroadcast(intent);
		return;
	}
	
	@Override
	public void onCreate() {
		super.onCreate();
		
		// Every broadcast helper uses this, and the handlers only run after onCreate.
		broadcastManager = LocalBroadcastManager.getInstance(this);
	}
	
	@Override
	public void onDestroy() {
		// When the service is torn down, an unfinished store or builder is flagged as cancelled,
		// except a store while the status is SAVING.
		if (status != PlaylistStatus.SAVING && loader != null) {
    		if (loader.isPending() || loader.isRunning()) {
    			loader.state = Playlist.PlaylistStore.LoadState.CANCELLED;
    		}
		}
		
		if (expander != null && (expander.isPending() || expander.isRunning())) {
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
                final String mediaFileName = intent.getStringExtra(EXTRA_FILENAME);
                // Defaults to one day
                final long maxAge = intent.getLongExtra(
                		EXTRA_MAX_AGE_MILLISECS, DateUtils.DAY_IN_MILLIS);
                // A missing or empty name fails at once with ERROR_LOADING.
                if (mediaFileName == null || "".equals(mediaFileName)) {
	    			setStatus(PlaylistStatus.ERROR_LOADING);
	    			broadcastError(mediaFileName, null);
                	return;
                }

            	Playlist newPlaylist = loadPlaylist(mediaFileName, maxAge);
            	
            	// Cancellation is checked first, so a cancelled read reports CANCELLED_LOADING
            	// even though loadPlaylist left the status unchanged.
            	if (cancelled || 
	        		(loader != null && loader.isCancelled()) ||
	        		(expander != null && expander.isCancelled())
	        	) {
	        		setStatus(PlaylistStatus.CANCELLED_LOADING);
	    			broadcastError(mediaFileName, null);
	        	} else if (newPlaylist != null) {
                    // Broadcast intent for playlist loaded
            		if (newPlaylist != null) {
						final Intent loadedIntent = new Intent();
						loadedIntent.setAction(BROADCAST_PLAYLIST_LOADED);
						loadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
						// The playlist becomes the static current one before the broadcast, so
						// receivers that call getLoadedPlaylist see it.
						Audio370743_PlaylistManager.loadedPlaylist = newPlaylist;
						loadedIntent.putExtra(EXTRA_FILENAME, mediaFileName);
						loadedIntent.putExtra(EXTRA_PLAYLIST_ID, newPlaylist.id);
						broadcastManager.sendBroadcast(loadedIntent);
            		}
                } else {
					// Unable to load a fresh usable playlist - broadcast intent
					final Intent failIntent = new Intent();
					failIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
					failIntent.addCategory(Intent.CATEGORY_DEFAULT);
					// Tells receivers why nothing was loaded, for example STALE, NOT_FOUND or
					// ERROR_LOADING as set by loadPlaylist.
					failIntent.putExtra(EXTRA_STATUS, status.name());
					failIntent.putExtra(EXTRA_FILENAME, mediaFileName);
					broadcastManager.sendBroadcast(failIntent);
                }
            } else if (ACTION_EXPAND.equals(action)) {
	        	// Expand needs a loaded playlist. It keeps that playlist's id, activity class,
	        	// folder, source, shuffle and repeat mode, and adds the tracks listed by four
	        	// parallel string-array resources.
	        	setStatus(PlaylistStatus.EXPANDING);
	        	Playlist newPlaylist = null;
                final Playlist oldPlaylist = loadedPlaylist; 
                if (oldPlaylist == null) {
	    			setStatus(PlaylistStatus.ERROR_EXPANDING);
	    			broadcastError(null, null);
                	return;
                }
                final String playlistId = oldPlaylist.id;
                // All four ids must name string-array resources; a missing extra reads as 0, which
                // getStringArray cannot resolve.
                final int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                final int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                final int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                final int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                final String mediaFileName = intent.getStringExtra(EXTRA_FILENAME);
                // Saving needs the flag, and an empty name turns it off; a null name passes here
                // and is rejected later by savePlaylist.
                final boolean saveAfterExpanding = !"".equals(mediaFileName) && 
                		intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
                
            	if (cancelled) {
	        		setStatus(PlaylistStatus.CANCELLED_EXPANDING);
	    			broadcastError(null, oldPlaylist.id);
	    			return;
	        	} else if (oldPlaylist != null) {
					Resources rsrc = getResources();
					if (rsrc != null) {
						expander = new Playlist.PlaylistBuilder(oldPlaylist.id, 
								oldPlaylist.activityClassName);
						if (expander != null) {
							final String[] files = rsrc.getStringArray(filesResId);
							final String[] titles = rsrc.getStringArray(titlesResId);
							final String[] descriptions = rsrc.getStringArray(descriptionsResId);
							final String[] trackTypes = rsrc.getStringArray(trackTypesResId);
		                	expander.folder = oldPlaylist.folder;
		                	expander.source = oldPlaylist.source;
		                	expander.shuffleMode = oldPlaylist.shuffleMode;
		                	expander.repeatMode = oldPlaylist.repeatMode;
		                	newPlaylist = expander.addTracks(files, titles, descriptions, trackTypes).build();
						}
					}
        		}
                
				// Checked after build, so a builder cancelled while it ran gives
				// CANCELLED_EXPANDING with the old playlist's id.
				if (expander != null && expander.isCancelled()) {
	        		setStatus(PlaylistStatus.CANCELLED_EXPANDING);
	    			broadcastError(null, playlistId);
					return;
				}
				
                if (newPlaylist != null) {
        			setStatus(PlaylistStatus.EXPANDED);
                	AudioService.onPlaylistExpanded(newPlaylist);
            		if (newPlaylist != null) {
						final Intent expandedIntent = new Intent();
						expandedIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
						expandedIntent.addCategory(Intent.CATEGORY_DEFAULT);
						Audio370743_PlaylistManager.loadedPlaylist = newPlaylist;
						expandedIntent.putExtra(EXTRA_PLAYLIST_ID, newPlaylist.id);
	                	broadcastManager.sendBroadcast(expandedIntent);
            		}
                	// The save runs on the same worker thread, so its status replaces EXPANDED.
                	if (saveAfterExpanding) {
                		savePlaylist(newPlaylist, mediaFileName);
                	}
                } else {
		    		setStatus(PlaylistStatus.ERROR_EXPANDING);
	    			broadcastError(null, playlistId);
				}
            } else if (ACTION_SAVE.equals(action)) {
	        	// Writes whatever loadedPlaylist holds; if nothing has been loaded, savePlaylist
	        	// sets ERROR_SAVING.
	        	setStatus(PlaylistStatus.SAVING);
                final Playlist oldPlaylist = loadedPlaylist; 
                final String mediaFileName = intent.getStringExtra(EXTRA_FILENAME);
				savePlaylist(oldPlaylist, mediaFileName);
            } else if (ACTION_CANCEL.equals(action)) {
	        	// Cancelling is handled in onStartCommand
            }
		}
	}

	/* (non-Javadoc)
	 * @see android.app.Service#onStartCommand(android.content.Intent, int, int)
	 */
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// Runs on the main thread as each intent arrives, before the worker takes it, so a cancel
		// can reach a task that is still running. The worker sees the flags set here through the
		// volatile fields. The cancel intent is still passed on to the queue, and onHandleIntent
		// does nothing with it.
		if (intent != null) {
	        final String action = intent.getAction();
	        if (ACTION_CANCEL.equals(action)) {
	        	// Cancel the active task by destroying the service
	        	cancelled = true;
	        	if (loader != null) {
	        		loader.state = Playlist.PlaylistStore.LoadState.CANCELLED;
	        	}
	        	if (expander != null) {
	        		expander.cancel();
	        	}
	        	// Stopping the service leads to onDestroy, which flags any unfinished store or
	        	// builder again.
	        	stopSelf();
	        }
		}
		
		return super.onStartCommand(intent, flags, startId);
	}
	
}
