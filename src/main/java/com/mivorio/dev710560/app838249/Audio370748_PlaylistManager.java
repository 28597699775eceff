/*
 * Runs playlist load, expand and save requests one at a time on the IntentService worker thread,
 * and reports each outcome as a local broadcast. Each step records a PlaylistStatus in the status
 * field and under the "STATUS" key of a private SharedPreferences file, so the static readStatus
 * helpers can check progress from any component. A successful load or expand replaces the static
 * currentPlaylist, which EXPAND and SAVE work on, so one of those or setCurrentPlaylist has to
 * come first. CANCEL is handled in onStartCommand on the main thread, which marks the running
 * store or builder as cancelled while the worker is still busy.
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

/**
 * An {@link IntentService} subclass for handling asynchronous playlist preparation
 * in a service on a separate handler thread.
 */
public class Audio370748_PlaylistManager extends IntentService {
	/**
	 * Static, so it outlives each service instance; LOAD and EXPAND replace it only on success.
	 */
	private static Playlist currentPlaylist = null;
	/**
	 * Volatile because the worker thread assigns store and builder, while onStartCommand and
	 * onDestroy read them on the main thread to cancel work in progress.
	 */
	private volatile Playlist.PlaylistStore store = null;
	private volatile Playlist.PlaylistBuilder builder = null;
	/**
	 * Holds the last value passed to setStatus; broadcastError and the PLAYLIST_NOT_LOADED
	 * broadcast send its name.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

	/**
	 * Set only by CANCEL in onStartCommand, and nothing here clears it; it is checked after a load
	 * and before an expand.
	 */
	private volatile boolean cancelled = false;
	/**
	 * Assigned in onCreate, which runs before any intent is handled, so every send in this class
	 * finds it set.
	 */
	private LocalBroadcastManager broadcaster = null;

	public Audio370748_PlaylistManager() {
		super("Audio370748_PlaylistManager");
	}

	/**
	 * Builds an intent that loads the given playlist file; a max age of 0
	 * accepts the stored playlist however old it is.
	 */
	static Intent createLoadIntent(Context context, String filename) {
		// Passing 0L explicitly overrides the one-day default that onHandleIntent uses when the
		// max-age extra is absent.
		Intent intent = new Intent("com.mivorio.dev710560.app838249.Audio370748.PlaylistManager.action.LOAD", null,
				context, Audio370748_PlaylistManager.class);
		intent.putExtra("com.mivorio.dev710560.app838249.PlaylistManager.extra.FILENAME", filename);
		intent.putExtra("com.mivorio.dev710560.app838249.PlaylistManager.extra.MAX_AGE_MILLISECS", 0L);
		return intent;
	}

	/**
	 * Returns null for a stale, cancelled, failed or missing file, with the status saying which,
	 * except a cancelled load, which leaves the status at LOADING. Example: with maxAgeMillis
	 * 86,400,000 and a store timestamp 90,000,000 ms before now, the age exceeds the limit, so the
	 * status becomes STALE and the result is null. A timestamp in the future gives a negative age,
	 * which also counts as stale.
	 */
	private Playlist loadPlaylist(String filename, long maxAgeMillis) {
		Playlist playlist = null;
		// Stored in the field so that a CANCEL arriving during load() can mark this store as
		// cancelled.
		store = new Playlist.PlaylistStore();
		if (store != null) {
			try {
				// Captured before load(), so the time spent reading the file does not add to the
				// age.
				long now = System.currentTimeMillis();
				store.load(this, filename);
				if (!store.isCancelled() && !store.hasError()) {
					long playlistAge = (now - store.timestamp);
					if (maxAgeMillis > 0 && (playlistAge < 0 || playlistAge > maxAgeMillis)) {
						setStatus(PlaylistStatus.STALE);
					} else {
						playlist = store.createPlaylist(this);
						setStatus(PlaylistStatus.FRESH);
						// AudioService is told about the new playlist before onHandleIntent
						// broadcasts it or replaces currentPlaylist.
						AudioService.onPlaylistLoaded(playlist);
					}
				} else if (store.hasError()) {
					setStatus(PlaylistStatus.ERROR_LOADING);
				}
			} catch (FileNotFoundException e) {
				setStatus(PlaylistStatus.NOT_FOUND);
			} catch (IOException e) {
				playlist = null;
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
		return playlist;
	}

	/**
	 * Reads the persisted value each time and returns UNKNOWN when nothing has been stored;
	 * valueOf throws unless the stored string names a constant, and setStatus writes only name()
	 * values.
	 */
	static PlaylistStatus readStatus(ContextWrapper contextWrapper) {
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		SharedPreferences prefs = contextWrapper.getSharedPreferences("com.mivorio.dev710560.app838249.Audio370748.PlaylistManager", MODE_PRIVATE);
		if (prefs != null) {
			if (prefs.contains("STATUS")) {
				status = PlaylistStatus.valueOf(prefs.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
			}
		}
		return status;
	}

	static boolean isExpanding(ContextWrapper contextWrapper) {
		return (readStatus(contextWrapper) == PlaylistStatus.EXPANDING);
	}

	/**
	 * EXPANDING counts as busy for both the load and the save check.
	 */
	static boolean isLoadingOrExpanding(ContextWrapper contextWrapper) {
		PlaylistStatus status = readStatus(contextWrapper);
		return ((status == PlaylistStatus.LOADING) || (status == PlaylistStatus.EXPANDING));
	}

	static boolean isSavingOrExpanding(ContextWrapper contextWrapper) {
		PlaylistStatus status = readStatus(contextWrapper);
		return ((status == PlaylistStatus.SAVING) || (status == PlaylistStatus.EXPANDING));
	}

	/**
	 * Prefix shared by the action and broadcast names below; the extra keys use a different
	 * prefix.
	 */
	public static String getActionPrefix() {
		return "com.mivorio.dev710560.app838249.Audio370748.PlaylistManager.";
	}

	/**
	 * Lets a caller supply the playlist that EXPAND and SAVE use without running LOAD.
	 */
	static void setCurrentPlaylist(Playlist playlist) {
		currentPlaylist = playlist;
	}

	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}

	/**
	 * A null playlist, or a null or empty filename, skips straight to ERROR_SAVING, as does an
	 * IOException from save; only a completed save broadcasts PLAYLIST_SAVED.
	 */
	private void savePlaylist(Playlist playlist, final String filename) {
		if ((playlist != null) && (filename != null) && !("").equals(filename)) {
			setStatus(PlaylistStatus.SAVING);
			// Replaces the field so onDestroy sees this store; because status is SAVING, onDestroy
			// leaves it running instead of cancelling it.
			store = new Playlist.PlaylistStore(playlist);
			if (store == null) {
				return;
			}
			try {
				store.save(this, filename);
				setStatus(PlaylistStatus.SAVED);
				Intent intent = new Intent();
				intent.setAction("com.mivorio.dev710560.app838249.Audio370748.PlaylistManager.broadcast.PLAYLIST_SAVED");
				intent.addCategory(Intent.CATEGORY_DEFAULT);
				intent.putExtra("com.mivorio.dev710560.app838249.PlaylistManager.extra.FILENAME", filename);
				broadcaster.sendBroadcast(intent);
				// Returns here so a successful save does not fall through to the error status
				// below.
				return;
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
		setStatus(PlaylistStatus.ERROR_SAVING);
		broadcastError(filename, null);
	}

	/**
	 * commit() writes synchronously on the calling thread, so a readStatus call made after this
	 * returns sees the new value.
	 */
	private void setStatus(PlaylistStatus newStatus) {
		status = newStatus;
		SharedPreferences prefs = getSharedPreferences("com.mivorio.dev710560.app838249.Audio370748.PlaylistManager", MODE_PRIVATE);
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString("STATUS", newStatus.name());
				editor.commit();
			}
		}
	}

	/**
	 * The STATUS extra carries the current status, which tells receivers which failure happened;
	 * the filename and id extras are added only when they are non-null.
	 */
	private void broadcastError(final String filename, final String playlistId) {
		Intent intent = new Intent();
		intent.setAction("com.mivorio.dev710560.app838249.Audio370748.PlaylistManager.broadcast.ERROR");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra("com.mivorio.dev710560.app838249.PlaylistManager.extra.STATUS", status.name());
		if (filename != null) {
			intent.putExtra("com.mivorio.dev710560.app838249.PlaylistManager.extra.FILENAME", filename);
		}
		if (playlistId != null) {
			intent.putExtra("com.mivorio.dev710560.app838249.PlaylistManager.extra.PLAYLIST_ID", playlistId);
		}
		broadcaster.sendBroadcast(intent);
	}

	@Override
	public void onCreate() {
		super.onCreate();
		broadcaster = LocalBroadcastManager.getInstance(this);
	}

	@Override
	public void onDestroy() {
		// A save in progress is not marked cancelled; only a pending or running load is.
		if ((status != PlaylistStatus.SAVING) && (store != null) && (store.isPending() || store.isRunning())) {
			store.state = Playlist.PlaylistStore.LoadState.CANCELLED;
		}

		if ((builder != null) && (builder.isPending() || builder.isRunning())) {
			builder.cancel();
		}

		super.onDestroy();
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		// Runs on the worker thread; a second intent waits until this one returns.
		if (intent != null) {
			final String action = intent.getAction();
			if ("com.mivorio.dev710560.app838249.Audio370748.PlaylistManager.action.LOAD".equals(action)) {
				setStatus(PlaylistStatus.LOADING);
				final String filename = intent.getStringExtra("com.mivorio.dev710560.app838249.PlaylistManager.extra.FILENAME");
				// Defaults to one day when the extra is missing; a value of 0 turns off the
				// staleness check in loadPlaylist.
				final long maxAgeMillis = intent.getLongExtra("com.mivorio.dev710560.app838249.PlaylistManager.extra.MAX_AGE_MILLISECS", DateUtils.DAY_IN_MILLIS);
				if ((filename != null) && !("").equals(filename)) {
					final Playlist playlist = loadPlaylist(filename, maxAgeMillis);
					// Cancellation is checked after the load returns and overrides whatever status
					// loadPlaylist set.
					if (cancelled ||
							((store != null) && store.isCancelled()) ||
							((builder != null) && builder.isCancelled())) {
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(filename, null);
					} else if (playlist != null) {
						if (playlist != null) {
							Intent completeIntent = new Intent();
							completeIntent.setAction("com.mivorio.dev710560.app838249.Audio370748.PlaylistManager.broadcast.PLAYLIST_LOADED");
							completeIntent.addCategory(Intent.CATEGORY_DEFAULT);
							// currentPlaylist is updated before the broadcast goes out, so
							// receivers calling getCurrentPlaylist get the new list.
							currentPlaylist = playlist;
							completeIntent.putExtra("com.mivorio.dev710560.app838249.PlaylistManager.extra.FILENAME", filename);
							completeIntent.putExtra("com.mivorio.dev710560.app838249.PlaylistManager.extra.PLAYLIST_ID", playlist.id);
							broadcaster.sendBroadcast(completeIntent);
						}
					} else {
						// The playlist is null without a cancel, so the file was stale, missing or
						// unreadable; the STATUS extra says which.
						Intent completeIntent = new Intent();
						completeIntent.setAction("com.mivorio.dev710560.app838249.Audio370748.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
						completeIntent.addCategory(Intent.CATEGORY_DEFAULT);
						completeIntent.putExtra("com.mivorio.dev710560.app838249.PlaylistManager.extra.STATUS", status.name());
						completeIntent.putExtra("com.mivorio.dev710560.app838249.PlaylistManager.extra.FILENAME", filename);
						broadcaster.sendBroadcast(completeIntent);
					}
				} else {
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
				}
			} else if ("com.mivorio.dev710560.app838249.Audio370748.PlaylistManager.action.EXPAND".equals(action)) {
				setStatus(PlaylistStatus.EXPANDING);
				Playlist playlist = null;
				// Taken once, so a later change to currentPlaylist does not affect this expansion.
				Playlist baseList = currentPlaylist;
				String baseListId = null;
				if (baseList != null) {
					baseListId = baseList.id;
					final int trackFilesArrayId = intent.getIntExtra("com.mivorio.dev710560.app838249.PlaylistManager.extra.FILES_RES_ID", 0);
					final int trackTitlesArrayId = intent.getIntExtra("com.mivorio.dev710560.app838249.PlaylistManager.extra.TITLES_RES_ID", 0);
					final int trackDescriptionsArrayId = intent.getIntExtra("com.mivorio.dev710560.app838249.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
					final int audioTypesArrayId = intent.getIntExtra("com.mivorio.dev710560.app838249.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
					final String filename = intent.getStringExtra("com.mivorio.dev710560.app838249.PlaylistManager.extra.FILENAME");
					// An empty filename turns off saving; a null filename passes this test, but
					// savePlaylist then reports ERROR_SAVING.
					boolean saveAfter = !"".equals(filename) && intent.getBooleanExtra("com.mivorio.dev710560.app838249.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false);

					// A CANCEL received earlier skips the resource reads and the build entirely.
					if (cancelled) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, baseList.id);
						return;
					} else if (baseList != null) {
						Resources resources = getResources();
						if (resources != null) {
							// Kept in the field so a CANCEL can call cancel() while tracks are
							// added or the list is built; the id, activity class, folder, source,
							// shuffle and repeat modes are copied from the base list.
							builder = new Playlist.PlaylistBuilder(baseList.id, baseList.activityClassName);
							if (builder != null) {
								String[] files = resources.getStringArray(trackFilesArrayId);
								String[] titles = resources.getStringArray(trackTitlesArrayId);
								String[] descriptions = resources.getStringArray(trackDescriptionsArrayId);
								String[] types = resources.getStringArray(audioTypesArrayId);
								builder.folder = baseList.folder;
								builder.source = baseList.source;
								builder.shuffleMode = baseList.shuffleMode;
								builder.repeatMode = baseList.repeatMode;
								playlist = builder.addTracks(files, titles, descriptions, types).build();
							}
						}
					}

					// A cancelled builder takes priority even when build() returned a playlist.
					if ((builder != null) && builder.isCancelled()) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, baseListId);
					} else if (playlist != null) {
						setStatus(PlaylistStatus.EXPANDED);
						AudioService.onPlaylistExpanded(playlist);
						if (playlist != null) {
							Intent completeIntent = new Intent();
							completeIntent.setAction("com.mivorio.dev710560.app838249.Audio370748.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
							completeIntent.addCategory(Intent.CATEGORY_DEFAULT);
							currentPlaylist = playlist;
							completeIntent.putExtra("com.mivorio.dev710560.app838249.PlaylistManager.extra.PLAYLIST_ID", playlist.id);
							broadcaster.sendBroadcast(completeIntent);
						}
						// Runs after EXPANDED has been broadcast, so the status then moves on to
						// SAVED or ERROR_SAVING.
						if (saveAfter) {
							savePlaylist(playlist, filename);
						}
					} else {
						setStatus(PlaylistStatus.ERROR_EXPANDING);
						broadcastError(null, baseListId);
					}
				} else {
					// No current playlist to expand, so the error broadcast carries neither a
					// filename nor an id.
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
				}
			} else if ("com.mivorio.dev710560.app838249.Audio370748.PlaylistManager.action.SAVE".equals(action)) {
				// savePlaylist sets SAVING again itself, but only when its input is valid.
				setStatus(PlaylistStatus.SAVING);
				final String filename = intent.getStringExtra("com.mivorio.dev710560.app838249.PlaylistManager.extra.FILENAME");
				savePlaylist(currentPlaylist, filename);
			} else if ("com.mivorio.dev710560.app838249.Audio370748.PlaylistManager.action.CANCEL".equals(action)) {
				// Cancellation is handled in onStartCommand.
			}
		}
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// Runs on the main thread as soon as startService delivers the intent, while a queued
		// CANCEL would wait behind the running work; the cancel flags are therefore set here. The
		// CANCEL intent is still queued by super and reaches onHandleIntent, where it does
		// nothing.
		if ((intent != null) && "com.mivorio.dev710560.app838249.Audio370748.PlaylistManager.action.CANCEL".equals(intent.getAction())) {
			cancelled = true;
			if (store != null) {
				store.state = Playlist.PlaylistStore.LoadState.CANCELLED;
			}
			if (builder != null) {
				builder.cancel();
			}
			stopSelf();
		}

		return super.onStartCommand(intent, flags, startId);
	}
}
