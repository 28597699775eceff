/*
 * Runs playlist load, expand and save requests one at a time on the IntentService worker thread,
 * choosing the work by the intent's action in onHandleIntent. Each step's outcome is kept in a
 * status field and also committed to a private SharedPreferences file, so the static query methods
 * can read it from any context without a service instance. The static currentPlaylist is shared
 * state: a successful load or expansion replaces it, and expand and save read it, so an expand or
 * save sent before any load finds it null. Results go out as local broadcasts carrying the file
 * name, playlist id or status name. A cancel intent is acted on in onStartCommand on the main
 * thread, so it reaches the loader or builder while the worker thread is still busy.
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

public class Audio370749_PlaylistManager extends IntentService {
    private static final String ACTION_LOAD = "com.mivorio.dev710560.app838249.Audio370749.PlaylistManager.action.LOAD";
    private static final String ACTION_EXPAND = "com.mivorio.dev710560.app838249.Audio370749.PlaylistManager.action.EXPAND";
    private static final String ACTION_SAVE = "com.mivorio.dev710560.app838249.Audio370749.PlaylistManager.action.SAVE";
    private static final String ACTION_CANCEL = "com.mivorio.dev710560.app838249.Audio370749.PlaylistManager.action.CANCEL";
    private static final String BROADCAST_PLAYLIST_LOADED =
        "com.mivorio.dev710560.app838249.Audio370749.PlaylistManager.broadcast.PLAYLIST_LOADED";
    private static final String BROADCAST_PLAYLIST_NOT_LOADED =
        "com.mivorio.dev710560.app838249.Audio370749.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
    private static final String BROADCAST_PLAYLIST_SAVED =
        "com.mivorio.dev710560.app838249.Audio370749.PlaylistManager.broadcast.PLAYLIST_SAVED";
    private static final String BROADCAST_PLAYLIST_EXPANDED =
        "com.mivorio.dev710560.app838249.Audio370749.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
    private static final String BROADCAST_ERROR =
        "com.mivorio.dev710560.app838249.Audio370749.PlaylistManager.broadcast.ERROR";
    private static final String EXTRA_FILENAME = "com.mivorio.dev710560.app838249.PlaylistManager.extra.FILENAME";
    private static final String EXTRA_PLAYLIST_ID = "com.mivorio.dev710560.app838249.PlaylistManager.extra.PLAYLIST_ID";
    private static final String EXTRA_FILES_RES_ID = "com.mivorio.dev710560.app838249.PlaylistManager.extra.FILES_RES_ID";
    private static final String EXTRA_TITLES_RES_ID = "com.mivorio.dev710560.app838249.PlaylistManager.extra.TITLES_RES_ID";
    private static final String EXTRA_DESCRIPTIONS_RES_ID = "com.mivorio.dev710560.app838249.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    private static final String EXTRA_TRACK_TYPES_RES_ID = "com.mivorio.dev710560.app838249.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    /**
     * A value of zero or less turns off the staleness check in loadPlaylist; when the extra is
     * absent, DEFAULT_MAX_FRESH_MILLISECS applies.
     */
    private static final String EXTRA_MAX_AGE_MILLISECS = "com.mivorio.dev710560.app838249.PlaylistManager.extra.MAX_AGE_MILLISECS";
    private static final String EXTRA_SAVE_AFTER_EXPANDING = "com.mivorio.dev710560.app838249.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
    private static final String EXTRA_STATUS = "com.mivorio.dev710560.app838249.PlaylistManager.extra.STATUS";
    private static final String PREFERENCES_FILE_NAME = "com.mivorio.dev710560.app838249.Audio370749.PlaylistManager";
    private static final String PREFERENCES_STATUS = "STATUS";
    /**
     * 24 * 60 * 60 * 1000 = 86,400,000 ms, one day, which still fits in int before it is widened
     * to long.
     */
    private static final long DEFAULT_MAX_FRESH_MILLISECS = 24 * 60 * 60 * 1000;
    private LocalBroadcastManager broadcastManager;
    /**
     * Volatile because the worker thread assigns these while onStartCommand and onDestroy read
     * them on the main thread.
     */
    private volatile Playlist.PlaylistStore playlistLoader;
    private volatile Playlist.PlaylistBuilder playlistExpander;
    /**
     * Static, so the playlist outlives each service instance, which an IntentService stops once
     * its queue is empty.
     */
    private static Playlist currentPlaylist = null;
    /**
     * Once set by a cancel intent it stays set for the rest of this service instance.
     */
    private volatile boolean cancelled;
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

    public Audio370749_PlaylistManager() {
        super("Audio370749_PlaylistManager");
    }

    /**
     * Every ACTION_ and BROADCAST_ string above starts with this prefix, so callers can match any
     * of them by prefix; the EXTRA_ keys do not.
     */
    public static String getActionPrefix() {
        return "com.mivorio.dev710560.app838249.Audio370749.PlaylistManager.";
    }

    /**
     * Passes a max age of 0, which disables the staleness check, so a stored playlist is accepted
     * whatever its timestamp.
     */
    static Intent createLoadIntent(Context context, String fileName) {
        Intent intent = new Intent(ACTION_LOAD, null, context, Audio370749_PlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME, fileName);
        intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
        return intent;
    }

    /**
     * Reads the committed copy, not the field, so it works with no service running; it returns
     * UNKNOWN when no status has been stored yet.
     */
    static PlaylistStatus getStatus(ContextWrapper context) {
        PlaylistStatus result = PlaylistStatus.UNKNOWN;
        SharedPreferences preferences = context.getSharedPreferences(PREFERENCES_FILE_NAME, Context.MODE_PRIVATE);
        if (preferences != null) {
            if (preferences.contains(PREFERENCES_STATUS)) {
                String s = preferences.getString(PREFERENCES_STATUS, PlaylistStatus.UNKNOWN.name());
                result = PlaylistStatus.valueOf(s);
            }
        }
        return result;
    }

    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    static void setCurrentPlaylist(Playlist playlist) {
        Audio370749_PlaylistManager.currentPlaylist = playlist;
    }

    static boolean isLoadingOrExpanding(ContextWrapper context) {
        PlaylistStatus curStatus = getStatus(context);
        return curStatus == PlaylistStatus.LOADING || curStatus == PlaylistStatus.EXPANDING;
    }

    static boolean isSavingOrExpanding(ContextWrapper context) {
        PlaylistStatus curStatus = getStatus(context);
        return curStatus == PlaylistStatus.SAVING || curStatus == PlaylistStatus.EXPANDING;
    }

    static boolean isExpanding(ContextWrapper context) {
        PlaylistStatus curStatus = getStatus(context);
        return curStatus == PlaylistStatus.EXPANDING;
    }

    /**
     * Sends the current status name so receivers can tell the failure kind apart; a null file name
     * or id is left out rather than stored as a null extra.
     */
    private void broadcastError(String fileName, String playlistId) {
        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction(BROADCAST_ERROR);
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastIntent.putExtra(EXTRA_STATUS, status.name());
        if (fileName != null) {
            broadcastIntent.putExtra(EXTRA_FILENAME, fileName);
        }
        if (playlistId != null) {
            broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        }
        broadcastManager.sendBroadcast(broadcastIntent);
    }

    /**
     * The field is set first, then the value is written with commit, which writes synchronously,
     * so a getStatus call made afterwards sees the new status.
     */
    private void setStatus(PlaylistStatus status) {
        this.status = status;
        SharedPreferences preferences = getSharedPreferences(PREFERENCES_FILE_NAME, Audio370749_PlaylistManager.MODE_PRIVATE);
        if (preferences != null) {
            SharedPreferences.Editor edit = preferences.edit();
            if (edit != null) {
                edit.putString(PREFERENCES_STATUS, status.name());
                edit.commit();
            }
        }
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Created before any intent is handled, so every broadcast in onHandleIntent has a
        // manager.
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // The SAVING check leaves the store alone during a save, because this same field then
        // holds the store doing the save.
        if (status != PlaylistStatus.SAVING && playlistLoader != null && (playlistLoader.isPending() || playlistLoader.isRunning())) {
            playlistLoader.state = Playlist.PlaylistStore.LoadState.CANCELLED;
        }
        if (playlistExpander != null && (playlistExpander.isPending() || playlistExpander.isRunning())) {
            playlistExpander.cancel();
        }
        super.onDestroy();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            final String action = intent.getAction();
            // Runs on the main thread, so the flags reach the worker's loader or builder mid-task;
            // super.onStartCommand still queues the intent, and onHandleIntent ignores it.
            if (ACTION_CANCEL.equals(action)) {
                cancelled = true;
                if (playlistLoader != null) {
                    playlistLoader.state = Playlist.PlaylistStore.LoadState.CANCELLED;
                }
                if (playlistExpander != null) {
                    playlistExpander.cancel();
                }
                stopSelf();
            }
        }
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_LOAD.equals(action)) {
                setStatus(PlaylistStatus.LOADING);

                final String fileName = intent.getStringExtra(EXTRA_FILENAME);
                // Falls back to one day when the extra is missing; createLoadIntent always passes
                // 0.
                long maxFreshMillisecs = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, DEFAULT_MAX_FRESH_MILLISECS);

                // A null or empty file name skips loading and is reported as ERROR_LOADING.
                if (fileName != null && !"".equals(fileName)) {
                    final Playlist playlist = loadPlaylist(fileName, maxFreshMillisecs);
                    // Cancellation is checked only after loadPlaylist returns, through the flag or
                    // either worker object; a cancelled load reports CANCELLED_LOADING and leaves
                    // currentPlaylist unchanged even if a playlist was read.
                    if (cancelled || (playlistLoader != null && playlistLoader.isCancelled()) ||
                            (playlistExpander != null && playlistExpander.isCancelled())) {
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(fileName, null);
                        return;	//	Don't set the current playlist
                    }

                    // A null playlist means loadPlaylist set STALE, NOT_FOUND or ERROR_LOADING,
                    // and that status is sent as EXTRA_STATUS.
                    if (playlist != null) {
                        if (playlist != null) {
                            Intent broadcastIntent = new Intent();
                            broadcastIntent.setAction(BROADCAST_PLAYLIST_LOADED);
                            broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            // Replaced before the broadcast goes out, so a receiver calling
                            // getCurrentPlaylist sees the new playlist.
                            Audio370749_PlaylistManager.currentPlaylist = playlist;
                            broadcastIntent.putExtra(EXTRA_FILENAME, fileName);
                            broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                            broadcastManager.sendBroadcast(broadcastIntent);
                        }
                    } else {
                        Intent broadcastIntent = new Intent();
                        broadcastIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
                        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        broadcastIntent.putExtra(EXTRA_STATUS, status.name());
                        broadcastIntent.putExtra(EXTRA_FILENAME, fileName);
                        broadcastManager.sendBroadcast(broadcastIntent);
                    }
                } else {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(fileName, null);
                }
            } else if (ACTION_EXPAND.equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);
                // Taken once, so the rest of the expansion works on one playlist even if
                // setCurrentPlaylist runs meanwhile.
                final Playlist originalPlaylist = currentPlaylist;
                Playlist expandedPlaylist = null;
                String originalPlaylistId;
                String dstFileName;
                boolean saveAfterExpanding;
                if (originalPlaylist != null) {
                    originalPlaylistId = originalPlaylist.id;
                    // Each track attribute comes from its own string-array resource, named by an
                    // id in the intent; the four arrays are handed to addTracks together.
                    final int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                    final int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                    final int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                    final int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                    dstFileName = intent.getStringExtra(EXTRA_FILENAME);
                    // Needs the flag to be true and a destination that is not the empty string; a
                    // null destination passes here, and savePlaylist then reports ERROR_SAVING.
                    saveAfterExpanding = !"".equals(dstFileName) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);

                    // A cancel that arrived before building starts is reported with the original
                    // playlist's id.
                    if (cancelled) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, originalPlaylist.id);
                        return;
                    } else if (originalPlaylist != null) {
                        Resources resources = this.getResources();
                        if (resources != null) {
                            // The builder takes the original id and activityClassName, then its
                            // folder, source, shuffle and repeat modes, so only the track list
                            // differs in the expanded playlist.
                            playlistExpander = new Playlist.PlaylistBuilder(originalPlaylist.id, originalPlaylist.activityClassName);
                            if (playlistExpander != null) {
                                String files[] = resources.getStringArray(filesResId);
                                String titles[] = resources.getStringArray(titlesResId);
                                String descriptions[] = resources.getStringArray(descriptionsResId);
                                String trackTypes[] = resources.getStringArray(trackTypesResId);
                                playlistExpander.folder = originalPlaylist.folder;
                                playlistExpander.source = originalPlaylist.source;
                                playlistExpander.shuffleMode = originalPlaylist.shuffleMode;
                                playlistExpander.repeatMode = originalPlaylist.repeatMode;
                                expandedPlaylist = playlistExpander.addTracks(files, titles, descriptions, trackTypes).build();
                            }
                        }
                    }
                } else {
                    originalPlaylistId = null;
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                    return;
                }

                // Covers a cancel from onStartCommand or onDestroy that lands while build is
                // running; the built result is then discarded.
                if (playlistExpander != null && playlistExpander.isCancelled()) {
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, originalPlaylistId);
                    return;	//	Don't set the current playlist
                }

                if (expandedPlaylist != null) {
                    // AudioService is told before currentPlaylist is replaced and the broadcast is
                    // sent.
                    setStatus(PlaylistStatus.EXPANDED);
                    AudioService.onPlaylistExpanded(expandedPlaylist);
                    if (expandedPlaylist != null) {
                        Intent broadcastIntent = new Intent();
                        broadcastIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
                        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        Audio370749_PlaylistManager.currentPlaylist = expandedPlaylist;
                        broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, expandedPlaylist.id);
                        broadcastManager.sendBroadcast(broadcastIntent);
                    }
                    // Saving moves the status on to SAVING and then to SAVED or ERROR_SAVING, so
                    // after a saving expansion the stored status is a save status, not EXPANDED.
                    if (saveAfterExpanding) {
                        savePlaylist(expandedPlaylist, dstFileName);
                    }
                } else {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, originalPlaylistId);
                }
            } else if (ACTION_SAVE.equals(action)) {
                // Saves whatever currentPlaylist holds at this moment; a null playlist or file
                // name ends in ERROR_SAVING.
                setStatus(PlaylistStatus.SAVING);
                final Playlist playlist = currentPlaylist;
                final String fileName = intent.getStringExtra(EXTRA_FILENAME);
                savePlaylist(playlist, fileName);
            } else if (ACTION_CANCEL.equals(action)) {
                // Cancellation is handled in onStartCommand
            }
            return;
        }
    }

    /**
     * Puts a new store in playlistLoader first, so a cancel can reach it during load. It returns
     * null on every failure, each with its own status.
     */
    private Playlist loadPlaylist(final String fileName, final long maxFreshMillisecs) {
        Playlist result = null;
        playlistLoader = new Playlist.PlaylistStore();
        if (playlistLoader != null) {
            try {
                // The time is read before loading, so the time spent loading does not count toward
                // the playlist's age.
                long now = System.currentTimeMillis();
                playlistLoader.load(this, fileName);
                if (!playlistLoader.isCancelled() && !playlistLoader.hasError()) {
                    long playlistAgeMillisecs = now - playlistLoader.timestamp;
                    // For example, with a max of 86,400,000 and a timestamp 90,000,000 ms before
                    // now, the age exceeds the max and the result is STALE. A timestamp later than
                    // now gives a negative age and is also stale.
                    if (maxFreshMillisecs > 0 && (playlistAgeMillisecs < 0 || playlistAgeMillisecs > maxFreshMillisecs)) {
                        setStatus(PlaylistStatus.STALE);
                        return null;
                    }
                    result = playlistLoader.createPlaylist(this);
                    setStatus(PlaylistStatus.FRESH);
                    AudioService.onPlaylistLoaded(result);
                } else if (playlistLoader.hasError()) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                }
            } catch (FileNotFoundException e) {
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException e) {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }
        return result;
    }

    /**
     * Wraps the playlist in a new store held in playlistLoader, which onDestroy leaves alone while
     * the status is SAVING. Success broadcasts PLAYLIST_SAVED and returns early; every other path
     * falls through to ERROR_SAVING.
     */
    private void savePlaylist(final Playlist playlist, final String fileName) {
        boolean isValid = playlist != null && (fileName != null && !"".equals(fileName));

        if (isValid) {
            setStatus(PlaylistStatus.SAVING);
            playlistLoader = new Playlist.PlaylistStore(playlist);
            if (playlistLoader == null) {
                return;
            }

            try {
                playlistLoader.save(this, fileName);
                setStatus(PlaylistStatus.SAVED);
                Intent broadcastIntent = new Intent();
                broadcastIntent.setAction(BROADCAST_PLAYLIST_SAVED);
                broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                broadcastIntent.putExtra(EXTRA_FILENAME, fileName);
                broadcastManager.sendBroadcast(broadcastIntent);
                return;
            } catch (IOException e) {
                e.printStackTrace();
            }
        }

        // Reached for a null playlist, a null or empty file name, or an IOException from save.
        setStatus(PlaylistStatus.ERROR_SAVING);
        broadcastError(fileName, null);
    }
}
