/*
 * Runs playlist jobs one intent at a time on the IntentService worker thread. LOAD reads a saved
 * playlist, EXPAND builds a new one from four string-array resources, SAVE writes the current one,
 * and CANCEL stops work in progress. The active playlist lives in the static currentPlaylist,
 * which outlasts service instances. Every step goes through setStatus, which keeps a volatile copy
 * for broadcasts and a committed copy in shared preferences for the static readStatus helpers.
 * Results go out as local broadcasts, and loaded or expanded playlists are also handed to
 * AudioService.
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

public class Audio370752_PlaylistManager extends IntentService {

	/**
	 * Shared by all service instances through setCurrentPlaylist and getCurrentPlaylist; EXPAND
	 * reads it as its source, and a successful LOAD or EXPAND replaces it.
	 */
	private static Playlist currentPlaylist;
	/**
	 * Last value passed to setStatus; error and not-loaded broadcasts report it in EXTRA_STATUS.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	/**
	 * Volatile because onStartCommand and onDestroy run on the main thread and cancel whatever
	 * loader or builder the worker thread last stored in these two fields.
	 */
	private volatile Playlist.PlaylistStore playlistLoader;
	private volatile Playlist.PlaylistBuilder playlistExpander;
	private LocalBroadcastManager broadcastManager;
	private volatile boolean cancelled;

	public Audio370752_PlaylistManager() {
		super("Audio370752_PlaylistManager");
	}

	static void setCurrentPlaylist(Playlist playlist) {
		Audio370752_PlaylistManager.currentPlaylist = playlist;
	}
	
	@Override
	public void onCreate() {
		super.onCreate();

		broadcastManager = LocalBroadcastManager.getInstance(this);
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent == null)
			return;

		final String action = intent.getAction();
		if (ACTION_EXPAND.equals(action)) {
			setStatus(PlaylistStatus.EXPANDING);

			final Playlist playlist = Audio370752_PlaylistManager.currentPlaylist;
			if(playlist != null) {
				final String playlistId = playlist.id;
				final int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
				final int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
				final int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
				final int typesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
				final String filename = intent.getStringExtra(EXTRA_FILENAME);
				// An empty filename forces saveAfter off whatever the extra says; a null filename
				// does not, and savePlaylist then ends in ERROR_SAVING.
				final boolean saveAfter = "".equals(filename) ? false : intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);

				Playlist expandedPlaylist = null;
				// A cancel that arrived before expansion starts ends the job here, with the source
				// playlist id in the error broadcast.
				if(cancelled) {
					setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					broadcastError(null, playlist.id);
					return;
				} else if(playlist != null) {
					final Resources res = this.getResources();
					if(res != null) {
						// Stored in the field before building so a CANCEL or onDestroy on the main
						// thread can cancel it during addTracks.
						playlistExpander = new Playlist.PlaylistBuilder(playlist.id, playlist.activityClassName);
						if(playlistExpander != null) {
							String[] filenames = res.getStringArray(filesResId);
							String[] titles = res.getStringArray(titlesResId);
							String[] descriptions = res.getStringArray(descriptionsResId);
							String[] types = res.getStringArray(typesResId);

							// Only the tracks come from the resources; folder, source, shuffle and
							// repeat modes are carried over from the source playlist.
							playlistExpander.folder = playlist.folder;
							playlistExpander.source = playlist.source;
							playlistExpander.shuffleMode = playlist.shuffleMode;
							playlistExpander.repeatMode = playlist.repeatMode;
							expandedPlaylist = playlistExpander.addTracks(filenames, titles, descriptions, types).build();
						}
					}
				}

				// Cancellation is checked after building and wins over a result, so a playlist
				// finished just as it was cancelled is dropped rather than passed to AudioService.
				if(playlistExpander != null && playlistExpander.isCancelled()) {
					setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					broadcastError(null, playlistId);
				} else if(expandedPlaylist != null) {
					setStatus(PlaylistStatus.EXPANDED);

					// Pass the expanded playlist on to AudioService
					AudioService.onPlaylistExpanded(expandedPlaylist);

					if(expandedPlaylist != null) {
						// Let interested parties know
						Intent broadcastIntent = new Intent();
						broadcastIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
						broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
						// Replaced before sending so receivers that call getCurrentPlaylist get
						// the expanded playlist.
						Audio370752_PlaylistManager.currentPlaylist = expandedPlaylist;
						broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, expandedPlaylist.id);
						broadcastManager.sendBroadcast(broadcastIntent);
					}

					// Saving runs after the broadcast, so status moves on from EXPANDED to SAVING
					// and then SAVED or ERROR_SAVING.
					if(saveAfter) {
						savePlaylist(expandedPlaylist, filename);
					}
				} else {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, playlistId);
				}
			} else {
				setStatus(PlaylistStatus.ERROR_EXPANDING);
				broadcastError(null, null);
			}
		} else if (ACTION_SAVE.equals(action)) {
			setStatus(PlaylistStatus.SAVING);

			// Saves whatever currentPlaylist holds now; a null playlist or a null or empty
			// filename ends in ERROR_SAVING.
			final Playlist playlist = Audio370752_PlaylistManager.currentPlaylist;
			final String filename = intent.getStringExtra(EXTRA_FILENAME);
			savePlaylist(playlist, filename);
		} else if (ACTION_CANCEL.equals(action)) {
			// Cancelling is handled in onStartCommand
		} else if (ACTION_LOAD.equals(action)) {
			setStatus(PlaylistStatus.LOADING);

             final String filename = intent.getStringExtra(EXTRA_FILENAME);
             // Max age defaults to one day when the extra is absent; createLoadIntent always
             // passes 0, which turns the age check off.
             final long maxAgeMillisecs = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, DateUtils.DAY_IN_MILLIS);

             if(filename == null || "".equals(filename)) {
     			setStatus(PlaylistStatus.ERROR_LOADING);
     			broadcastError(filename, null);
             } else {
				Playlist playlist = loadPlaylist(filename, maxAgeMillisecs);
	
				
					// Any cancel, including one on a builder left from an earlier EXPAND,
					// overrides the load result, even when loadPlaylist has already handed the
					// playlist to AudioService.
					if (cancelled
							|| (playlistLoader != null && playlistLoader
									.isCancelled())
							|| (playlistExpander != null && playlistExpander
									.isCancelled())) {
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(filename, null);
					} else if(playlist != null) {
						// If we got an existing playlist, let interested parties know
						if(playlist != null) {
							Intent broadcastIntent = new Intent();
							broadcastIntent.setAction(BROADCAST_PLAYLIST_LOADED);
							broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
							Audio370752_PlaylistManager.currentPlaylist = playlist;
							broadcastIntent.putExtra(EXTRA_FILENAME, filename);
							broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
							broadcastManager.sendBroadcast(broadcastIntent);
						}
					} else {
	                    // If we don't have an existing playlist, or it's too old, let interested
	                    // parties know
						Intent broadcastIntent = new Intent();
						// EXTRA_STATUS carries the status loadPlaylist left, such as STALE or
						// NOT_FOUND, so receivers can tell why nothing was loaded.
						broadcastIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
						broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
						broadcastIntent.putExtra(EXTRA_STATUS, status.name());
						broadcastIntent.putExtra(EXTRA_FILENAME, filename);
						broadcastManager.sendBroadcast(broadcastIntent);
					}
             }
        }
	}

	/**
	 * Returns the playlist only when the store reads the file without error or cancel and its
	 * timestamp is within maxAgeMillisecs; otherwise returns null with status STALE, NOT_FOUND or
	 * ERROR_LOADING, or with LOADING left in place when the store was cancelled.
	 */
	private Playlist loadPlaylist(String filename, long maxAgeMillisecs) {
        Playlist playlist = null;
        
        playlistLoader = new Playlist.PlaylistStore();
        if(playlistLoader != null) {
            try {
    			final long nowMillisecs = System.currentTimeMillis();
    			playlistLoader.load(this, filename);
    			if (!playlistLoader.isCancelled() && !playlistLoader.hasError()) {
						final long ageMillisecs = nowMillisecs
								- playlistLoader.timestamp;
                    // A max age of 0 or less disables the check. With the one-day default of
                    // 86,400,000 ms, a file stamped 90,000,000 ms before now is STALE, and so is
                    // one stamped in the future, whose age is negative.
                    if(maxAgeMillisecs > 0 && (ageMillisecs < 0 || ageMillisecs > maxAgeMillisecs)) {
                        setStatus(PlaylistStatus.STALE);
                    } else {
                        playlist = playlistLoader.createPlaylist(this);
                        setStatus(PlaylistStatus.FRESH);
                        
                        // Pass the loaded playlist on to AudioService
                        AudioService.onPlaylistLoaded(playlist);
                    }
                } else if (playlistLoader.hasError()) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                }
            } catch (FileNotFoundException e) {
                // Caught before IOException, its superclass, so a missing file gives NOT_FOUND
                // rather than ERROR_LOADING.
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException e) {
    			e.printStackTrace();
    			setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }
        
        return playlist;
	}
	
	/**
	 * Reads the status persisted in shared preferences, so it works from any component, even when
	 * no service instance is running.
	 */
	static boolean isLoadingOrExpanding(ContextWrapper ctx) {
		final PlaylistStatus status = readStatus(ctx);
		return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
	}
	
	static boolean isSavingOrExpanding(ContextWrapper ctx) {
		final PlaylistStatus status = readStatus(ctx);
		return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
	}
	
	/**
	 * Returns UNKNOWN when nothing is stored yet. The stored text must be an enum constant name,
	 * as setStatus writes; any other text makes valueOf throw IllegalArgumentException.
	 */
	static PlaylistStatus readStatus(ContextWrapper ctx) {
		PlaylistStatus status = PlaylistStatus.UNKNOWN;

		final SharedPreferences prefs = ctx.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
		if(prefs != null && prefs.contains(KEY_STATUS)) {
			status = PlaylistStatus.valueOf(prefs.getString(KEY_STATUS, PlaylistStatus.UNKNOWN.name()));
		}

		return status;
	}

	/**
	 * commit writes to storage before returning, so the status is persisted before the next step
	 * of the job runs.
	 */
	private void setStatus(PlaylistStatus status) {
		this.status = status;

        final SharedPreferences prefs = getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        if(prefs != null) {
    		final SharedPreferences.Editor ed = prefs.edit();
    		if(ed != null) {
    			ed.putString(KEY_STATUS, status.name());
    			ed.commit();
    		}
        }
	}

	/**
	 * Writes the playlist through a new PlaylistStore and broadcasts PLAYLIST_SAVED on success; a
	 * null playlist, a null or empty filename, or an IOException ends in ERROR_SAVING and an error
	 * broadcast with the filename.
	 */
	private void savePlaylist(Playlist playlist, String filename) {
		if(playlist != null && filename != null && !"".equals(filename)) {
			setStatus(PlaylistStatus.SAVING);

			// Replacing playlistLoader means a later CANCEL marks this save store as cancelled,
			// while onDestroy spares it when status is SAVING.
			playlistLoader = new Playlist.PlaylistStore(playlist);
			if(playlistLoader == null)
				return;

    		try {
    			playlistLoader.save(this, filename);
    			setStatus(PlaylistStatus.SAVED);

    			Intent broadcastIntent = new Intent();
    			broadcastIntent.setAction(BROADCAST_PLAYLIST_SAVED);
    			broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
    			broadcastIntent.putExtra(EXTRA_FILENAME, filename);
    			broadcastManager.sendBroadcast(broadcastIntent);
    			return;
    		} catch (IOException e) {
    			// Fall through: the error is broadcast below
    			e.printStackTrace();
    		}
		}

		setStatus(PlaylistStatus.ERROR_SAVING);
		broadcastError(filename, null);
	}

	/**
	 * Every error broadcast carries the current status; the filename and playlist id extras are
	 * added only when non-null.
	 */
	private void broadcastError(String filename, String playlistId) {
		Intent broadcastIntent = new Intent();
		broadcastIntent.setAction(BROADCAST_ERROR);
		broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
		broadcastIntent.putExtra(EXTRA_STATUS, status.name());
		if(filename != null) {
			broadcastIntent.putExtra(EXTRA_FILENAME, filename);
		}
		if(playlistId != null) {
			broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		}
		broadcastManager.sendBroadcast(broadcastIntent);
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		if(intent != null && ACTION_CANCEL.equals(intent.getAction())) {
			cancelled = true;
			if(playlistLoader != null) {
				playlistLoader.state = Playlist.PlaylistStore.LoadState.CANCELLED;
			}
			if(playlistExpander != null) {
				playlistExpander.cancel();
			}
			stopSelf();
		}

		return super.onStartCommand(intent, flags, startId);
	}

	public static String getActionPrefix() {
		return "com.mivorio.dev710560.app838249.Audio370752.PlaylistManager.";
	}

	@Override
	public void onDestroy() {
		// A store still reading is cancelled on destroy, but not while status is SAVING, so an
		// unfinished save is not marked cancelled.
		if(status != PlaylistStatus.SAVING && playlistLoader != null && (playlistLoader.isPending() || playlistLoader.isRunning())) {
			playlistLoader.state = Playlist.PlaylistStore.LoadState.CANCELLED;
		}
	
		if(playlistExpander != null && (playlistExpander.isPending() || playlistExpander.isRunning())) {
			playlistExpander.cancel();
		}
	
		super.onDestroy();
	}

	private static final String ACTION_LOAD = "com.mivorio.dev710560.app838249.Audio370752.PlaylistManager.action.LOAD";
	private static final String ACTION_EXPAND = "com.mivorio.dev710560.app838249.Audio370752.PlaylistManager.action.EXPAND";
	private static final String ACTION_SAVE = "com.mivorio.dev710560.app838249.Audio370752.PlaylistManager.action.SAVE";
	private static final String ACTION_CANCEL = "com.mivorio.dev710560.app838249.Audio370752.PlaylistManager.action.CANCEL";

	private static final String EXTRA_FILENAME = "com.mivorio.dev710560.app838249.PlaylistManager.extra.FILENAME";
	private static final String EXTRA_FILES_RES_ID = "com.mivorio.dev710560.app838249.PlaylistManager.extra.FILES_RES_ID";
	private static final String EXTRA_TITLES_RES_ID = "com.mivorio.dev710560.app838249.PlaylistManager.extra.TITLES_RES_ID";
	private static final String EXTRA_DESCRIPTIONS_RES_ID = "com.mivorio.dev710560.app838249.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
	private static final String EXTRA_TRACK_TYPES_RES_ID = "com.mivorio.dev710560.app838249.PlaylistManager.extra.TRACK_TYPES_RES_ID";
	private static final String EXTRA_SAVE_AFTER_EXPANDING = "com.mivorio.dev710560.app838249.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
	private static final String EXTRA_PLAYLIST_ID = "com.mivorio.dev710560.app838249.PlaylistManager.extra.PLAYLIST_ID";
	private static final String EXTRA_STATUS = "com.mivorio.dev710560.app838249.PlaylistManager.extra.STATUS";
	private static final String EXTRA_MAX_AGE_MILLISECS = "com.mivorio.dev710560.app838249.PlaylistManager.extra.MAX_AGE_MILLISECS";

	private static final String PREFS_NAME = "com.mivorio.dev710560.app838249.Audio370752.PlaylistManager";
	private static final String KEY_STATUS = "STATUS";

	/**
	 * Max age 0 makes loadPlaylist skip its age check, so a load started this way never ends
	 * STALE.
	 */
	static Intent createLoadIntent(Context ctx, String filename) {
		final Intent intent = new Intent(ACTION_LOAD, null, ctx, Audio370752_PlaylistManager.class);
		intent.putExtra(EXTRA_FILENAME, filename);
		intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
		return intent;
	}

	static final String BROADCAST_PLAYLIST_LOADED = "com.mivorio.dev710560.app838249.Audio370752.PlaylistManager.broadcast.PLAYLIST_LOADED";
	static final String BROADCAST_PLAYLIST_NOT_LOADED = "com.mivorio.dev710560.app838249.Audio370752.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
	static final String BROADCAST_PLAYLIST_SAVED = "com.mivorio.dev710560.app838249.Audio370752.PlaylistManager.broadcast.PLAYLIST_SAVED";
	static final String BROADCAST_PLAYLIST_EXPANDED = "com.mivorio.dev710560.app838249.Audio370752.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
	static final String BROADCAST_ERROR = "com.mivorio.dev710560.app838249.Audio370752.PlaylistManager.broadcast.ERROR";

	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}

	static boolean isExpanding(ContextWrapper ctx) {
		return readStatus(ctx) == PlaylistStatus.EXPANDING;
	}
}
