/*
 * Loads, expands and saves a single playlist on a background worker thread, reporting each outcome
 * through in-app local broadcasts. It also keeps the latest status in private shared preferences
 * so other components can query it. A load reads a file through PlaylistStore, rejects files that
 * are too old, and puts the result in the static currentPlaylist. An expand takes that
 * currentPlaylist, appends tracks from four string-array resources through PlaylistBuilder,
 * replaces currentPlaylist, and can then save it. Cancel intents are caught on the main thread in
 * onStartCommand, which sets a volatile flag and cancels whichever store or builder is active; the
 * worker checks these after each step. An expand therefore needs a playlist from an earlier
 * successful load or from setCurrentPlaylist.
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
 * IntentService delivers each queued intent to onHandleIntent one at a time on a single worker
 * thread, while onStartCommand and onDestroy run on the main thread.
 */
public class Audio370754_PlaylistManager extends IntentService {
    /**
     * Volatile because the worker assigns a new store on every load and save while the main thread
     * reads it to cancel.
     */
    private volatile PlaylistStore storage;
    private volatile PlaylistBuilder expander;

    /**
     * Set only by a cancel intent; the load path checks it after loading finishes and the expand
     * path checks it before building.
     */
    private volatile boolean cancelled;

    private LocalBroadcastManager broadcastManager;

    private static final String ACTION_PREFIX = "com.mivorio.dev710560.app838249.Audio370754.PlaylistManager.action.";
    private static final String ACTION_LOAD = ACTION_PREFIX + "LOAD";
    private static final String ACTION_EXPAND = ACTION_PREFIX + "EXPAND";
    private static final String ACTION_SAVE = ACTION_PREFIX + "SAVE";
    private static final String ACTION_CANCEL = ACTION_PREFIX + "CANCEL";

    private static final String EXTRA_PREFIX = "com.mivorio.dev710560.app838249.PlaylistManager.extra.";
    private static final String EXTRA_FILENAME = EXTRA_PREFIX + "FILENAME";
    private static final String EXTRA_STATUS = EXTRA_PREFIX + "STATUS";
    private static final String EXTRA_PLAYLIST_ID = EXTRA_PREFIX + "PLAYLIST_ID";
    private static final String EXTRA_MAX_AGE_MILLISECS = EXTRA_PREFIX + "MAX_AGE_MILLISECS";
    private static final String EXTRA_FILES_RES_ID = EXTRA_PREFIX + "FILES_RES_ID";
    private static final String EXTRA_TITLES_RES_ID = EXTRA_PREFIX + "TITLES_RES_ID";
    private static final String EXTRA_DESCRIPTIONS_RES_ID = EXTRA_PREFIX + "DESCRIPTIONS_RES_ID";
    private static final String EXTRA_TRACK_TYPES_RES_ID = EXTRA_PREFIX + "TRACK_TYPES_RES_ID";
    private static final String EXTRA_SAVE_AFTER_EXPANDING = EXTRA_PREFIX + "SAVE_AFTER_EXPANDING";

    private static final String BROADCAST_PREFIX = "com.mivorio.dev710560.app838249.Audio370754.PlaylistManager.broadcast.";
    private static final String BROADCAST_ERROR = BROADCAST_PREFIX + "ERROR";
    private static final String BROADCAST_PLAYLIST_LOADED = BROADCAST_PREFIX + "PLAYLIST_LOADED";
    private static final String BROADCAST_PLAYLIST_NOT_LOADED = BROADCAST_PREFIX + "PLAYLIST_NOT_LOADED";
    private static final String BROADCAST_PLAYLIST_SAVED = BROADCAST_PREFIX + "PLAYLIST_SAVED";
    private static final String BROADCAST_PLAYLIST_EXPANDED = BROADCAST_PREFIX + "PLAYLIST_EXPANDED";

    private static final String SHARED_PREFERENCES_NAME = "com.mivorio.dev710560.app838249.Audio370754.PlaylistManager";
    private static final String SHARED_PREFERENCES_STATUS_KEY = "STATUS";

    /**
     * Static so the playlist outlives each service instance, which stops once its queue is empty,
     * and so the static accessors can reach it. It holds the last successfully loaded or expanded
     * playlist.
     */
    private static Playlist currentPlaylist;

    /**
     * Kept in step with shared preferences by setStatus, and reported in the STATUS extra of
     * broadcasts.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

    public Audio370754_PlaylistManager() {
        super("Audio370754_PlaylistManager");
    }

    /**
     * A max age of 0 turns off the staleness check in loadPlaylist, so a stored file of any age is
     * accepted.
     */
    static Intent createLoadIntent(Context context, String filename) {
        Intent intent= new Intent(ACTION_LOAD, null, context, Audio370754_PlaylistManager.class);

        intent.putExtra(EXTRA_FILENAME, filename);
        intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);

        return intent;
    }

    /**
     * Reads the persisted status so callers do not need a running service; with no stored key the
     * result is UNKNOWN. valueOf throws IllegalArgumentException if the stored text is not a
     * constant name.
     */
    static PlaylistStatus getStatus(ContextWrapper wrapper) {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;

        SharedPreferences preferences = wrapper.getSharedPreferences(SHARED_PREFERENCES_NAME, Context.MODE_PRIVATE);

        if (null != preferences && preferences.contains(SHARED_PREFERENCES_STATUS_KEY))
            status = PlaylistStatus.valueOf(preferences.getString(SHARED_PREFERENCES_STATUS_KEY, status.name()));

        return status;
    }

    public static String getActionPrefix() {
        return SHARED_PREFERENCES_NAME + ".";
    }

    @Override
    public void onCreate() {
        super.onCreate();

        // Every broadcast goes through this manager, so receivers must register with
        // LocalBroadcastManager in the same process.
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {

        if (null != intent) {
            String action = intent.getAction();

            // Cancel is handled here because onStartCommand runs at once on the main thread.
            // onHandleIntent would only see the cancel after the current job finished. The intent
            // is still passed to super and queued, and the worker ignores it.
            if (ACTION_CANCEL.equals(action)) {
                cancelled = true;

                if (null != storage)
                    storage.state = PlaylistStore.LoadState.CANCELLED;

                if (null != expander)
                    expander.cancel();

                stopSelf();
            }
        }

        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    public void onDestroy() {
        // The store is not marked cancelled while status is SAVING, so a save that is in progress
        // when the service is destroyed is left to finish.
        if (status != PlaylistStatus.SAVING && null != storage && (storage.isPending() || storage.isRunning())) {
            storage.state = PlaylistStore.LoadState.CANCELLED;
        }

        if (null != expander && (expander.isPending() || expander.isRunning())) {
            expander.cancel();
        }

        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {

        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_LOAD.equals(action)) {
                Playlist playlist = null;

                setStatus(PlaylistStatus.LOADING);

                final String playlistFilename = intent.getStringExtra(EXTRA_FILENAME);
                // Without the extra the maximum age is 24 hours, that is 86,400,000 ms.
                final long maxAgeMilliseconds = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 1000 * 60 * 60 * 24);

                // A null or empty filename ends the job with ERROR_LOADING; when the name is null,
                // the error broadcast carries no FILENAME extra.
                if (playlistFilename == null || "".equals(playlistFilename)) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(playlistFilename, null);
                    return;
                }
                else {
                    playlist = loadPlaylist(playlistFilename, maxAgeMilliseconds);
                }

                // Success or failure is reported only if no cancellation occurred, either through
                // the flag or on the store or builder, since a cancel may arrive while loading.
                if (!cancelled && (null == storage || !storage.isCancelled() ) && (null == expander || !expander.isCancelled())) {
                    if (null != playlist) {
                        if (null != playlist) {
                            Intent broadcast = new Intent();

                            broadcast.setAction(BROADCAST_PLAYLIST_LOADED);
                            broadcast.addCategory(Intent.CATEGORY_DEFAULT);

                            // currentPlaylist changes only on an uncancelled load that produced a
                            // playlist.
                            currentPlaylist = playlist;
                            broadcast.putExtra (EXTRA_FILENAME, playlistFilename);
                            broadcast.putExtra (EXTRA_PLAYLIST_ID, playlist.id);

                            broadcastManager.sendBroadcast(broadcast);
                        }
                    }
                    else {
                        // The STATUS extra carries the reason set by loadPlaylist, such as
                        // NOT_FOUND, STALE or ERROR_LOADING.
                        Intent broadcast = new Intent();

                        broadcast.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
                        broadcast.addCategory(Intent.CATEGORY_DEFAULT);

                        broadcast.putExtra(EXTRA_STATUS, status.name());
                        broadcast.putExtra (EXTRA_FILENAME, playlistFilename);
                        broadcastManager.sendBroadcast(broadcast);
                    }
                }
                else {
                    setStatus(PlaylistStatus.CANCELLED_LOADING);
                    broadcastError(playlistFilename, null);
                }
            }
            else if (ACTION_EXPAND.equals(action)) {
                Playlist playlist = null;

                setStatus(PlaylistStatus.EXPANDING);

                // An expand starts from the stored playlist rather than from anything in the
                // intent.
                playlist = currentPlaylist;

                if (null == playlist) {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);

                    return;
                }

                String playlistId = playlist.id;

                // Each resource id defaults to 0, so callers must supply all four array ids for
                // getStringArray to find them.
                int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);

                String playlistFilename = intent.getStringExtra(EXTRA_FILENAME);

                // An empty filename turns off saving. A null filename passes this test, but
                // savePlaylist then rejects it and reports ERROR_SAVING.
                boolean saveAfterExpanding = (!"".equals(playlistFilename) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false));

                if (cancelled) {
                    playlist = null;

                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, playlistId);
                    return;
                }
                else if (null != playlist) {
                    Resources resources = getResources();

                    if (null != resources) {
                        // The builder receives the id and activity class name. Folder, source,
                        // shuffle and repeat settings are then copied so the expanded playlist
                        // keeps them, and the tracks come from the four parallel arrays.
                        expander = new PlaylistBuilder(playlist.id, playlist.activityClassName);

                        if (null != expander) {
                            String[] files = resources.getStringArray(filesResId);
                            String[] titles = resources.getStringArray(titlesResId);
                            String[] descriptions = resources.getStringArray(descriptionsResId);
                            String[] trackTypes = resources.getStringArray(trackTypesResId);

                            expander.folder = playlist.folder;
                            expander.source = playlist.source;
                            expander.shuffleMode = playlist.shuffleMode;
                            expander.repeatMode = playlist.repeatMode;

                            playlist = expander.addTracks(files, titles, descriptions, trackTypes).build();
                        }
                        else
                            playlist = null;
                    }
                    else
                        playlist = null;
                }

                // Cancellation is checked again after building because the main thread may have
                // called expander.cancel during addTracks.
                if (null != expander && expander.isCancelled()) {
                    playlist = null;

                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, playlistId);
                }
                else if (null != playlist) {
                    setStatus(PlaylistStatus.EXPANDED);

                    // AudioService is notified before the EXPANDED broadcast goes out.
                    AudioService.onPlaylistExpanded(playlist);

                    if (null != playlist) {
                        Intent broadcast = new Intent();

                        broadcast.setAction(BROADCAST_PLAYLIST_EXPANDED);
                        broadcast.addCategory(Intent.CATEGORY_DEFAULT);

                        // Replacing currentPlaylist means a later SAVE action writes the expanded
                        // version.
                        currentPlaylist = playlist;
                        broadcast.putExtra (EXTRA_PLAYLIST_ID, playlist.id);

                        broadcastManager.sendBroadcast(broadcast);
                    }

                    // The save runs on the same worker after the broadcast, so status moves from
                    // EXPANDED to SAVING and then to SAVED or ERROR_SAVING.
                    if (saveAfterExpanding) {
                        savePlaylist(playlist, playlistFilename);
                    }
                }
                else {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, playlistId);

                    return;
                }
            }
            else if (ACTION_SAVE.equals(action)) {
                // SAVING is set before the save starts so that onDestroy will not mark the store
                // cancelled.
                setStatus(PlaylistStatus.SAVING);

                String playlistFilename = intent.getStringExtra(EXTRA_FILENAME);

                // If no playlist has been loaded or expanded, currentPlaylist is null and
                // savePlaylist reports ERROR_SAVING.
                savePlaylist(currentPlaylist, playlistFilename);
            }
            else if (ACTION_CANCEL.equals(action)) {
                //  Cancelling load, expand, or save is handled in onStartCommand.
            }
        }
    }

    private Playlist loadPlaylist(String playlistFilename, long maxAgeMilliseconds) {
        // The store is published to the field before load starts so a cancel from the main thread
        // can reach it.
        storage = new PlaylistStore();

        Playlist playlist = null;

        if (null != storage) {
            try {
                // The time is taken before loading, so time spent reading the file does not count
                // toward its age.
                final long now = System.currentTimeMillis();

                storage.load(this, playlistFilename);

                if (storage.hasError()) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                }
                if (storage.isCancelled() || storage.hasError()) {
                    return null;
                }

                // For example, a file stamped 5,000 ms ago with the default maximum of 86,400,000
                // ms is fresh. A timestamp in the future gives a negative age and counts as stale.
                long fileAge = now - storage.timestamp;

                if (maxAgeMilliseconds > 0 && (fileAge < 0 || fileAge > maxAgeMilliseconds)) {
                    setStatus(PlaylistStatus.STALE);
                    return null;
                }

                playlist = storage.createPlaylist(this);
                setStatus(PlaylistStatus.FRESH);
                AudioService.onPlaylistLoaded(playlist);
            } catch (FileNotFoundException e) {
                playlist = null;
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException e) {
                e.printStackTrace();
                playlist = null;
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }

        return playlist;
    }

    private void savePlaylist(Playlist playlist, String playlistFilename) {
        boolean isSaved = false;

        // Saving needs both a playlist and a non-empty filename; otherwise control goes straight
        // to the error step below.
        if (null != playlist && null != playlistFilename && !"".equals(playlistFilename)) {
            setStatus(PlaylistStatus.SAVING);

            // The store is replaced with one that wraps the playlist, so storage refers to the
            // save from this point on.
            storage = new PlaylistStore(playlist);

            if (null != storage) {
                try {
                    storage.save(this, playlistFilename);
                    isSaved = true;
                    // isSaved and SAVED are set only after save returns without throwing.
                    setStatus(PlaylistStatus.SAVED);

                    Intent broadcast = new Intent();

                    broadcast.setAction(BROADCAST_PLAYLIST_SAVED);
                    broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                    broadcast.putExtra(EXTRA_FILENAME, playlistFilename);

                    broadcastManager.sendBroadcast(broadcast);

                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
        // Every failure path ends here with ERROR_SAVING and an error broadcast: a null playlist,
        // a null or empty name, or an IOException.
        if (!isSaved) {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(playlistFilename, null);
        }
    }

    /**
     * commit writes synchronously on the worker thread, so getStatus called from another component
     * sees the new value right away.
     */
    private void setStatus(PlaylistStatus newStatus) {
        status = newStatus;

        SharedPreferences preferences = getSharedPreferences(SHARED_PREFERENCES_NAME, Context.MODE_PRIVATE);

        if (null != preferences) {
            SharedPreferences.Editor editor = preferences.edit();

            if (null != editor) {
                editor.putString(SHARED_PREFERENCES_STATUS_KEY, newStatus.name());
                editor.commit();
            }
        }
    }

    private void broadcastError(String playlistFilename, String playlistId) {
        Intent broadcast = new Intent();

        broadcast.setAction(BROADCAST_ERROR);
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);

        // The broadcast reports whatever status is current, so callers call setStatus before
        // calling this method.
        broadcast.putExtra(EXTRA_STATUS, status.name());

        if (null != playlistFilename)
            broadcast.putExtra(EXTRA_FILENAME, playlistFilename);

        if (null != playlistId)
            broadcast.putExtra(EXTRA_PLAYLIST_ID, playlistId);

        broadcastManager.sendBroadcast(broadcast);
    }

    /**
     * Returns the shared static playlist, which may be null before any load.
     */
    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    /**
     * Lets another component supply the playlist that a following expand or save will use.
     */
    static void setCurrentPlaylist(Playlist playlist) {
        currentPlaylist = playlist;
    }

    /**
     * The helpers below read the persisted status rather than the instance field, so they work
     * without access to the service instance.
     */
    static boolean isExpanding(ContextWrapper wrapper) {
        return (getStatus(wrapper) == PlaylistStatus.EXPANDING);
    }

    static boolean isLoadingOrExpanding(ContextWrapper wrapper) {
        PlaylistStatus status = getStatus(wrapper);

        return (status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING);
    }

    static boolean isSavingOrExpanding(ContextWrapper wrapper) {
        PlaylistStatus status = getStatus(wrapper);

        return (status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING);
    }
}
