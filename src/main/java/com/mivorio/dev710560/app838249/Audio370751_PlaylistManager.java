/*
 * Runs playlist load, expand and save requests on the IntentService worker thread, one intent at a
 * time. It records progress as a PlaylistStatus that is also persisted to SharedPreferences, and
 * reports outcomes as LocalBroadcastManager broadcasts. Loading reads a file through PlaylistStore
 * and checks its age. Expanding builds a new Playlist from the current one plus four string-array
 * resources with PlaylistBuilder. Saving writes a playlist back through PlaylistStore. The static
 * currentPlaylist is shared with callers and replaced after each successful load or expand. Cancel
 * is handled on the main thread in onStartCommand, so it takes effect without waiting in the
 * queue.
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

import java.io.IOException;

public class Audio370751_PlaylistManager extends IntentService {

    /**
     * Action strings that onHandleIntent and onStartCommand compare against; only ACTION_LOAD has
     * a factory method in this class.
     */
    private static final String ACTION_LOAD = "com.mivorio.dev710560.app838249.Audio370751.PlaylistManager.action.LOAD";
    private static final String ACTION_EXPAND = "com.mivorio.dev710560.app838249.Audio370751.PlaylistManager.action.EXPAND";
    private static final String ACTION_SAVE = "com.mivorio.dev710560.app838249.Audio370751.PlaylistManager.action.SAVE";
    private static final String ACTION_CANCEL = "com.mivorio.dev710560.app838249.Audio370751.PlaylistManager.action.CANCEL";
    /**
     * ACTION_PREFIX + "action.LOAD" gives exactly ACTION_LOAD, and every action and broadcast
     * string here begins with this prefix, but the EXTRA keys do not, because they lack the
     * "Audio370751." segment.
     */
    private static final String ACTION_PREFIX = "com.mivorio.dev710560.app838249.Audio370751.PlaylistManager.";
    /**
     * EXTRA_FILENAME, EXTRA_STATUS and EXTRA_PLAYLIST_ID are used both as keys in incoming request
     * intents and in the outgoing broadcasts.
     */
    private static final String EXTRA_FILENAME = "com.mivorio.dev710560.app838249.PlaylistManager.extra.FILENAME";
    private static final String EXTRA_STATUS = "com.mivorio.dev710560.app838249.PlaylistManager.extra.STATUS";
    private static final String EXTRA_PLAYLIST_ID = "com.mivorio.dev710560.app838249.PlaylistManager.extra.PLAYLIST_ID";
    private static final String EXTRA_MAX_AGE_MILLISECS = "com.mivorio.dev710560.app838249.PlaylistManager.extra.MAX_AGE_MILLISECS";
    private static final String EXTRA_FILES_RES_ID = "com.mivorio.dev710560.app838249.PlaylistManager.extra.FILES_RES_ID";
    private static final String EXTRA_TITLES_RES_ID = "com.mivorio.dev710560.app838249.PlaylistManager.extra.TITLES_RES_ID";
    private static final String EXTRA_TRACK_TYPES_RES_ID = "com.mivorio.dev710560.app838249.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    private static final String EXTRA_DESCRIPTIONS_RES_ID = "com.mivorio.dev710560.app838249.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    private static final String EXTRA_SAVE_AFTER_EXPANDING = "com.mivorio.dev710560.app838249.PlaylistManager.extra.SAVE_AFTER_EXPANDING";

    /**
     * Sent through LocalBroadcastManager, so only receivers registered in this process get them;
     * each carries CATEGORY_DEFAULT.
     */
    private static final String BROADCAST_PLAYLIST_LOADED =
            "com.mivorio.dev710560.app838249.Audio370751.PlaylistManager.broadcast.PLAYLIST_LOADED";
    private static final String BROADCAST_PLAYLIST_EXPANDED =
            "com.mivorio.dev710560.app838249.Audio370751.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
    private static final String BROADCAST_PLAYLIST_SAVED =
            "com.mivorio.dev710560.app838249.Audio370751.PlaylistManager.broadcast.PLAYLIST_SAVED";
    private static final String BROADCAST_PLAYLIST_NOT_LOADED =
            "com.mivorio.dev710560.app838249.Audio370751.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
    private static final String BROADCAST_ERROR =
            "com.mivorio.dev710560.app838249.Audio370751.PlaylistManager.broadcast.ERROR";

    /**
     * Max age applied when a load intent has no EXTRA_MAX_AGE_MILLISECS extra; createLoadIntent
     * always puts 0, which turns the age check off.
     */
    private static final long ONE_DAY_MILLISECS = 86400000L;

    /**
     * Volatile because onStartCommand writes it on the main thread while onHandleIntent reads it
     * on the worker thread; nothing in this class clears it once set.
     */
    private volatile boolean cancelled;
    /**
     * Holds whichever PlaylistStore was created last, by either loadPlaylist or savePlaylist, so
     * onStartCommand and onDestroy act on that one.
     */
    private volatile PlaylistStore playlistLoader;
    private volatile PlaylistBuilder playlistExpander;
    /**
     * Per-instance copy of the status; setStatus also stores it under "STATUS" so readStatus can
     * see it without a service instance.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    /**
     * Static, so it outlives a single service instance and is read and written by
     * getCurrentPlaylist, setCurrentPlaylist and both the load and expand paths.
     */
    private static Playlist currentPlaylist;

    private LocalBroadcastManager broadcastManager;

    public static String getActionPrefix() {
        return ACTION_PREFIX;
    }

    public Audio370751_PlaylistManager() {
        super("Audio370751_PlaylistManager");
    }

    /**
     * Builds an explicit intent for this service; the max age of 0 means the stored playlist is
     * used whatever its timestamp.
     */
    static Intent createLoadIntent(Context context, String playlistFilename) {

        Intent intent = new Intent(ACTION_LOAD, null,
                context, Audio370751_PlaylistManager.class);

        intent.putExtra(EXTRA_FILENAME, playlistFilename);
        intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);

        return intent;

    }

    /**
     * These status helpers read the persisted value through readStatus, not the instance field, so
     * any ContextWrapper can call them.
     */
    static boolean isLoadingOrExpanding(ContextWrapper context) {
        PlaylistStatus status = readStatus(context);
        return (status == PlaylistStatus.LOADING)
                || (status == PlaylistStatus.EXPANDING);
    }

    static boolean isSavingOrExpanding(ContextWrapper context) {
        PlaylistStatus status = readStatus(context);
        return (status == PlaylistStatus.SAVING) 
                || (status == PlaylistStatus.EXPANDING);
    }

    static boolean isExpanding(ContextWrapper context) {
        PlaylistStatus status = readStatus(context);
        return (status == PlaylistStatus.EXPANDING);
    }

    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    static void setCurrentPlaylist(Playlist playlist) {
        currentPlaylist = playlist;
    }

    /**
     * Returns UNKNOWN when the preferences hold no "STATUS" key; a stored string that is not a
     * PlaylistStatus name makes valueOf throw IllegalArgumentException.
     */
    static PlaylistStatus readStatus(ContextWrapper context) {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        SharedPreferences settings = context.getSharedPreferences(
                "com.mivorio.dev710560.app838249.Audio370751.PlaylistManager",
                Context.MODE_PRIVATE);
        if (settings != null) {
            if (settings.contains("STATUS")) {
                status = PlaylistStatus.valueOf(settings.getString("STATUS",
                        PlaylistStatus.UNKNOWN.name()));
            }
        }
        return status;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    /**
     * Runs on the main thread before the intent is queued, which lets a cancel reach work already
     * running in onHandleIntent.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {

        if (intent != null) {
            String action = intent.getAction();
            if (ACTION_CANCEL.equals(action)) {
                cancelled = true;
                if (playlistLoader != null) {
                    // The loader is cancelled by setting its state field directly, while the
                    // builder uses cancel().
                    playlistLoader.state = PlaylistStore.LoadState.CANCELLED;
                }
                if (playlistExpander != null) {
                    playlistExpander.cancel();
                }
                stopSelf();
            }
        }
        // A cancel intent still goes to super and is queued, and onHandleIntent later ignores it.
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    protected void onHandleIntent(Intent intent) {

        if (intent != null) {

            final String action = intent.getAction();

            if (ACTION_LOAD.equals(action)) {
                setStatus(PlaylistStatus.LOADING);
                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                // Falls back to ONE_DAY_MILLISECS only when the extra is absent.
                final long maxAgeMillisecs = intent.getLongExtra(
                        EXTRA_MAX_AGE_MILLISECS,
                        ONE_DAY_MILLISECS);

                // A null or empty filename fails before any I/O; a null filename leaves the
                // filename extra out of the error broadcast.
                if (filename == null || "".equals(filename)) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                    return;
                }

                final Playlist playlist = loadPlaylist(filename, maxAgeMillisecs);

                // Any of three cancel signals wins over the result: the flag, the loader, or a
                // builder left over from an earlier expand.
                if (cancelled || (playlistLoader != null && playlistLoader.isCancelled())
                        || (playlistExpander != null && playlistExpander.isCancelled())) {
                    setStatus(PlaylistStatus.CANCELLED_LOADING);
                    broadcastError(filename, null);
                } else if (playlist != null) {

                    if (playlist != null) {
                        Intent playlistLoaded = new Intent();
                        playlistLoaded.setAction(BROADCAST_PLAYLIST_LOADED);
                        playlistLoaded.addCategory(Intent.CATEGORY_DEFAULT);
                        // The static playlist is set before the broadcast is sent, so a receiver
                        // calling getCurrentPlaylist sees the new one.
                        currentPlaylist = playlist;
                        playlistLoaded.putExtra(EXTRA_FILENAME, filename);
                        playlistLoaded.putExtra(EXTRA_PLAYLIST_ID, 
                                playlist.id);
                        broadcastManager.sendBroadcast(playlistLoaded);
                    }
                } else {
                    // Reached when loadPlaylist returned null without a cancel. The status extra
                    // then carries what loadPlaylist set (STALE, NOT_FOUND or ERROR_LOADING), or
                    // LOADING if the store was cancelled without an error.
                    Intent playlistNotLoaded = new Intent();
                    playlistNotLoaded.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
                    playlistNotLoaded.addCategory(Intent.CATEGORY_DEFAULT);
                    playlistNotLoaded.putExtra(EXTRA_STATUS,
                            status.name());
                    playlistNotLoaded.putExtra(EXTRA_FILENAME,
                            filename);
                    broadcastManager.sendBroadcast(playlistNotLoaded);
                }

            } else if (ACTION_EXPAND.equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);
                // This local shadows the static field of the same name, which is why the static is
                // later assigned through the class name.
                Playlist currentPlaylist
                        = getCurrentPlaylist();
                Playlist newPlaylist = null;
                String currentId = null;

                if (currentPlaylist != null) {
                    currentId = currentPlaylist.id;
                    // Each resource id defaults to 0 when its extra is absent and is passed
                    // straight to getStringArray below.
                    int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                    int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                    int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                    int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                    
                    String saveFilename = intent.getStringExtra(EXTRA_FILENAME);
                    // A null filename passes this test, since "".equals(null) is false. If the
                    // flag is set, savePlaylist then rejects it with ERROR_SAVING.
                    boolean saveAfterExpanding = !"".equals(saveFilename)
                            && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);

                    // Catches a cancel that arrived before this intent was handled, before any
                    // builder is made.
                    if (cancelled) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, currentId);
                        return;
                    } else if (currentPlaylist != null){
                        Resources rsrc = getResources();
                        if (rsrc != null) {

                            // The builder starts from the current playlist's id and activity class
                            // name. Folder, source, shuffle and repeat modes are then copied, so
                            // the expanded playlist keeps those settings.
                            playlistExpander = new PlaylistBuilder(currentPlaylist.id,
                                    currentPlaylist.activityClassName);
                            if (playlistExpander != null) {

                                String[] playlistFiles = rsrc.getStringArray(filesResId);
                                String[] playlistTitles = rsrc.getStringArray(titlesResId);
                                String[] playlistDescriptions = rsrc.getStringArray(
                                        descriptionsResId);
                                String[] playlistTrackTypes = rsrc.getStringArray(
                                        trackTypesResId);

                                playlistExpander.folder = currentPlaylist.folder;
                                playlistExpander.source = currentPlaylist.source;
                                playlistExpander.shuffleMode = currentPlaylist.shuffleMode;
                                playlistExpander.repeatMode = currentPlaylist.repeatMode;
                                // addTracks returns the builder, so build() produces the expanded
                                // Playlist in the same expression.
                                newPlaylist = playlistExpander.addTracks(playlistFiles,
                                                playlistTitles,
                                                playlistDescriptions,
                                                playlistTrackTypes)
                                        .build();
                            }
                        }
                    } 

                    // A builder cancel takes precedence: even a built playlist is dropped and
                    // CANCELLED_EXPANDING is reported.
                    if (playlistExpander != null && playlistExpander.isCancelled()) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, currentId);
                    } else {
                        if (newPlaylist != null) {
                            // Order here: status EXPANDED, AudioService is told, the static
                            // playlist is replaced and the broadcast is sent, then the optional
                            // save moves the status on to SAVING and then SAVED or ERROR_SAVING.
                            setStatus(PlaylistStatus.EXPANDED);
                            AudioService.onPlaylistExpanded(newPlaylist);
                            if (newPlaylist != null) {
                                Intent playlistExpanded = new Intent();
                                playlistExpanded.setAction(BROADCAST_PLAYLIST_EXPANDED);
                                playlistExpanded.addCategory(Intent.CATEGORY_DEFAULT);
                                Audio370751_PlaylistManager.currentPlaylist = newPlaylist;
                                playlistExpanded.putExtra(EXTRA_PLAYLIST_ID, newPlaylist.id);
                                broadcastManager.sendBroadcast(playlistExpanded);
                            }
                            
                            if (saveAfterExpanding) {
                                savePlaylist(newPlaylist, saveFilename);
                            }
                        } else {
                            setStatus(PlaylistStatus.ERROR_EXPANDING);
                            broadcastError(null, currentId);
                        }
                    }
                } else {
                    //no current playlist
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    // No current playlist, so the error carries neither filename nor id.
                    broadcastError(null, null);
                }
            } else if (ACTION_SAVE.equals(action)) {
                // Saves whatever the static current playlist is; savePlaylist validates it and
                // sets SAVING again.
                setStatus(PlaylistStatus.SAVING);
                savePlaylist(getCurrentPlaylist(), intent.getStringExtra(EXTRA_FILENAME));
            } else if (ACTION_CANCEL.equals(action)) {
                // cancelling is handled in onStartCommand
            }
        }
        
    }

    /**
     * Returns a playlist only when the load succeeded and passed the age check. The status ends as
     * STALE, FRESH, ERROR_LOADING or NOT_FOUND, or stays LOADING if the store was cancelled
     * without an error.
     */
    private Playlist loadPlaylist(final String currentPlaylistFilename, 
                                  final long maxAgeMillisecs) {
        Playlist playlist = null;

        playlistLoader = new PlaylistStore();
        if (playlistLoader != null) {

            try {
                // Captured before load, so the time spent reading the file does not count toward
                // the age.
                long now = System.currentTimeMillis();
                playlistLoader.load(this, currentPlaylistFilename);
                if (!(playlistLoader.isCancelled() || playlistLoader.hasError())) {
                    // Example: with maxAgeMillisecs 86400000 and a timestamp 90000000 ms before
                    // now, loadAge 90000000 exceeds the limit, so the result is STALE and null. A
                    // negative loadAge is also STALE, and a maxAgeMillisecs of 0 skips the check.
                    long loadAge = now - playlistLoader.timestamp;
                    if ((maxAgeMillisecs > 0)
                        && ((loadAge < 0) //protect against time changed making playlist appear older
                        || (loadAge > maxAgeMillisecs))) {

                        // old.. too old to use.. need to reload

                        setStatus(PlaylistStatus.STALE);
                    } else {
                        //load from disk
                        playlist = playlistLoader.createPlaylist(this);
                        setStatus(PlaylistStatus.FRESH);
                        // AudioService hears of the playlist here, before onHandleIntent sends its
                        // loaded broadcast.
                        AudioService.onPlaylistLoaded(playlist);
                    }
                } else if (playlistLoader.hasError()) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                }
            } catch (java.io.FileNotFoundException nfe) {
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException e) {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }

        return playlist;
    }
    
    /**
     * Rejects a null playlist or a null or empty filename with ERROR_SAVING. Otherwise it wraps
     * the playlist in a new PlaylistStore, which replaces playlistLoader, writes it, and
     * broadcasts SAVED or an error.
     */
    private void savePlaylist(final Playlist playlistToSave, final String filename) {
        
        if (playlistToSave == null || filename == null
                || "".equals(filename)) {
            
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
            return;
        } else {
            setStatus(PlaylistStatus.SAVING);
        }

        playlistLoader = new PlaylistStore(playlistToSave);
        if (playlistLoader == null) {
            return;
        }
        
        try {
            playlistLoader.save(this, filename);
            setStatus(PlaylistStatus.SAVED);
            Intent playlistSaved = new Intent();
            playlistSaved.setAction(BROADCAST_PLAYLIST_SAVED);
            playlistSaved.addCategory(Intent.CATEGORY_DEFAULT);
            playlistSaved.putExtra(EXTRA_FILENAME, 
                    filename);
            broadcastManager.sendBroadcast(playlistSaved);
        } catch (IOException e) {
            e.printStackTrace();
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
        }
    }
    
    /**
     * While status is SAVING, playlistLoader holds the store savePlaylist is writing, and it is
     * left alone. Otherwise a pending or running load is marked cancelled, as is any running or
     * pending builder.
     */
    @Override
    public void onDestroy() {
        if (status != PlaylistStatus.SAVING) {
            if ((playlistLoader != null) && (playlistLoader.isPending()
                    || playlistLoader.isRunning())) {
                playlistLoader.state = PlaylistStore.LoadState.CANCELLED;
            }
        }

        if (playlistExpander != null && (playlistExpander.isRunning() || playlistExpander.isPending())) {
            playlistExpander.cancel();
        }
        
        super.onDestroy();
    }

    /**
     * Stores the enum name so readStatus can restore it with valueOf. commit writes synchronously,
     * so the new value is readable as soon as this returns.
     */
    private void setStatus(PlaylistStatus newStatus) {
        status = newStatus;
        SharedPreferences settings = getSharedPreferences(
                "com.mivorio.dev710560.app838249.Audio370751.PlaylistManager",
                Context.MODE_PRIVATE);
        if (settings != null) {
            SharedPreferences.Editor editor = settings.edit();
            if (editor != null) {
                editor.putString("STATUS", status.name());
                editor.commit();
            }
        }
    }
    
    /**
     * Puts the current status name in the broadcast, which is why every caller runs setStatus
     * first; filename and id are added only when non-null.
     */
    private void broadcastError(String filename, String playlistId) {
        Intent error = new Intent();
        error.setAction(BROADCAST_ERROR);
        error.addCategory(Intent.CATEGORY_DEFAULT);
        error.putExtra(EXTRA_STATUS, status.name());
        if (filename != null) {
            error.putExtra(EXTRA_FILENAME, filename);
        }
        if (playlistId != null) {
            error.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        }
        broadcastManager.sendBroadcast(error);
    }
}
