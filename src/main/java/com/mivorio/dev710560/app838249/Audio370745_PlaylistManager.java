/*
 * Runs playlist load, expand and save requests one at a time on the IntentService worker thread,
 * and keeps one static shared playlist that other components read through the static accessors.
 * Each step records a PlaylistStatus both in the status field and in private shared preferences,
 * so static helpers such as isBusy can report progress without a service instance. Results go out
 * as local broadcasts whose actions, like the request actions, are PREFIX plus an action or
 * broadcast prefix and a name. A CANCEL request is handled in onStartCommand on the main thread,
 * which flags the store or builder and stops the service; the worker thread checks those flags
 * after loading or expanding.
 */
package com.mivorio.dev710560.app838249;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Audio370745_PlaylistManager extends IntentService
{
    private static final String      TAG               = "Audio370745_PlaylistManager";
    /**
     * Start of every request and broadcast action; the load action, for example, is PREFIX
     * followed by "action.LOAD".
     */
    private static final String      PREFIX            = "com.mivorio.dev710560.app838249.Audio370745.PlaylistManager.";
    /**
     * Private preferences file that holds the last status under PREFS_KEY_STATUS; setStatus writes
     * it and readStatus reads it back.
     */
    private static final String      PREFS_NAME        = "com.mivorio.dev710560.app838249.Audio370745.PlaylistManager";
    private static final String      PREFS_KEY_STATUS  = "STATUS";
    /**
     * 86,400,000 ms, used as the load age limit only when a LOAD intent has no max-age extra.
     */
    private static final long        DAY_IN_MILLISECS  = 24 * 60 * 60 * 1000L;

    //action identifiers and bundle keys
    private static final String      ACTION_PREFIX     = "action.";
    private static final String      ACTION_LOAD       = "LOAD";
    /**
     * LOAD_FILENAME, EXPAND_SAVE_TO_FILENAME and EXTRA_DATA_FILENAME are all "FILENAME", so with
     * EXTRA_DATA_PREFIX they name the same extra key.
     */
    private static final String      LOAD_FILENAME     = "FILENAME";
    private static final String      LOAD_MAX_AGE      = "MAX_AGE_MILLISECS";

    private static final String      ACTION_EXPAND     = "EXPAND";
    private static final String      EXPAND_FILES_RES_ID        = "FILES_RES_ID";
    private static final String      EXPAND_TITLES_RES_ID       = "TITLES_RES_ID";
    private static final String      EXPAND_DESCRIPTIONS_RES_ID = "DESCRIPTIONS_RES_ID";
    private static final String      EXPAND_TRACK_TYPES_RES_ID  = "TRACK_TYPES_RES_ID";
    private static final String      EXPAND_SAVE_TO_FILENAME    = "FILENAME";
    private static final String      EXPAND_SAVE_AFTER          = "SAVE_AFTER_EXPANDING";

    private static final String      ACTION_SAVE       = "SAVE";

    private static final String      ACTION_CANCEL     = "CANCEL";

    //broadcast actions
    private static final String      BROADCAST_PREFIX            = "broadcast.";
    private static final String      BROADCAST_ERROR             = "ERROR";
    private static final String      BROADCAST_PLAYLIST_LOADED   = "PLAYLIST_LOADED";
    private static final String      BROADCAST_PLAYLIST_NOT_LOADED = "PLAYLIST_NOT_LOADED";
    private static final String      BROADCAST_PLAYLIST_EXPANDED = "PLAYLIST_EXPANDED";
    private static final String      BROADCAST_PLAYLIST_SAVED    = "PLAYLIST_SAVED";

    //extra data
    private static final String      EXTRA_DATA_PREFIX = "com.mivorio.dev710560.app838249.PlaylistManager.extra.";
    /**
     * Status extras carry PlaylistStatus.name() strings.
     */
    private static final String      EXTRA_DATA_STATUS = "STATUS";         //error status
    private static final String      EXTRA_DATA_FILENAME         = "FILENAME";
    private static final String      EXTRA_DATA_PLAYLIST_ID      = "PLAYLIST_ID";

    //shared playlist; static so it can be accessed outside a service instance
    private static Playlist            sharedPlaylist = null;

    /**
     * Replaced by each load or save; volatile because onStartCommand and onDestroy on the main
     * thread mark it cancelled while the worker thread uses it.
     */
    private volatile Playlist.PlaylistStore     playlistStore;
    /**
     * Builder of the current expansion, kept in a field so a cancel from the main thread can reach
     * it.
     */
    private volatile Playlist.PlaylistBuilder   expander;
    /**
     * In-memory copy of the last status; broadcastError and the not-loaded broadcast send its
     * name, so it must be set before they run.
     */
    private volatile PlaylistStatus           status = PlaylistStatus.UNKNOWN;
    /**
     * Set by a CANCEL in onStartCommand and tested by the load and expand branches.
     */
    private volatile boolean                  cancelled = false;
    /**
     * Created in onCreate; every broadcast goes through it, so they are delivered only inside this
     * app's process.
     */
    private android.support.v4.content.LocalBroadcastManager broadcaster;

    public Audio370745_PlaylistManager()
    {
        // The name given to IntentService names its worker thread.
        super(TAG);
    }

    //creates an intent to load a playlist
    static Intent createLoadIntent(Context context, String filename)
    {
        // Targets this service explicitly, with the same action string that onHandleIntent tests
        // for a load.
        Intent load = new Intent(PREFIX + ACTION_PREFIX + ACTION_LOAD, null,
            context, Audio370745_PlaylistManager.class);
        load.putExtra(EXTRA_DATA_PREFIX + LOAD_FILENAME, filename);
        //a max age of 0 disables the staleness check
        load.putExtra(EXTRA_DATA_PREFIX + LOAD_MAX_AGE, 0L);
        return load;
    }

    //loads the playlist file as specified by the intent
    private Playlist loadPlaylist(String filename, long maxAgeMillisecs)
    {
        Playlist newList = null;
        playlistStore = new Playlist.PlaylistStore();
        if ( playlistStore != null )
        {
            try
            {
                // The time is taken before loading, so age measures the store's timestamp against
                // when the load began.
                long now = System.currentTimeMillis();
                playlistStore.load(this, filename);

                // A cancel without an error leaves the status the caller set (LOADING) and returns
                // null; onHandleIntent then sees the store's cancelled state.
                if ( playlistStore.isCancelled() || playlistStore.hasError() )
                {   //load was cancelled or stopped
                    if ( playlistStore.hasError() )
                        setStatus(PlaylistStatus.ERROR_LOADING);
                }
                else
                {   //file loaded -- see if it's not too old
                    // With maxAgeMillisecs 86,400,000 and a timestamp 25 hours before now, age is
                    // 90,000,000, over the limit, so the status is STALE and null is returned; a
                    // timestamp later than now gives a negative age and is also STALE.
                    long age = now - playlistStore.timestamp;
                    if ( maxAgeMillisecs > 0 &&
                        ( age < 0 || age > maxAgeMillisecs ) )
                    {
                        setStatus(PlaylistStatus.STALE);
                    }
                    else
                    {
                        newList = playlistStore.createPlaylist(this);
                        setStatus(PlaylistStatus.FRESH);
                        AudioService.onPlaylistLoaded(newList);     //keep the AudioService's copy up-to-date
                    }
                }
            }
            catch ( FileNotFoundException e )
            {
                // A missing file gets its own NOT_FOUND status, so receivers of the not-loaded
                // broadcast can tell it from other I/O failures.
                setStatus(PlaylistStatus.NOT_FOUND);
            }
            catch ( IOException e )
            {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }
        return ( newList );
    }

    //returns the most recent playlist status
    static PlaylistStatus readStatus(ContextWrapper context)
    {
        // Falls back to UNKNOWN when nothing has been stored; setStatus stores enum names, so
        // valueOf maps them back.
        PlaylistStatus curStatus = PlaylistStatus.UNKNOWN;

        SharedPreferences prefs = context.getSharedPreferences(PREFS_NAME,
            Context.MODE_PRIVATE);
        if ( prefs != null && prefs.contains(PREFS_KEY_STATUS))
            curStatus = PlaylistStatus.valueOf(prefs.getString(PREFS_KEY_STATUS,
                PlaylistStatus.UNKNOWN.name()));
        return ( curStatus );
    }

    //returns the common prefix used in all new Intent actions that we create
    public static String getPrefix()
    {
        return ( PREFIX );
    }

    //sets the shared playlist
    static void setSharedPlaylist(Playlist list)
    {
        // Replaces the reference read by getSharedPlaylist and by the EXPAND and SAVE branches.
        Audio370745_PlaylistManager.sharedPlaylist = list;
    }

    //saves the playlist file
    private void savePlaylist(Playlist list, String filename)
    {
        // A null list, or a null or empty filename, ends the save with ERROR_SAVING and an error
        // broadcast that may carry no filename.
        if ( list == null || filename == null ||
            "".equals(filename))
        {   //not enough information for a save
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
            return;
        }

        // SAVING is recorded before writing, so isBusy reports true during the write and onDestroy
        // leaves the store running.
        setStatus(PlaylistStatus.SAVING);

        //delegate save to the playlist store
        playlistStore = new Playlist.PlaylistStore(list);
        if ( playlistStore == null )
            return;
        try
        {
            playlistStore.save(this, filename);
            setStatus(PlaylistStatus.SAVED);

            //let any listening activities know what happened
            Intent save = new Intent();
            save.setAction(getPrefix() + BROADCAST_PREFIX + BROADCAST_PLAYLIST_SAVED);
            save.addCategory(Intent.CATEGORY_DEFAULT);
            save.putExtra(EXTRA_DATA_PREFIX + EXTRA_DATA_FILENAME, filename);
            broadcaster.sendBroadcast(save);
        }
        catch ( IOException e )
        {
            e.printStackTrace();
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
        }
    }

    //sets the current playlist-store state
    private void setStatus(PlaylistStatus newStatus)
    {
        // The field changes first, then the name is committed synchronously, so a later readStatus
        // from any component sees the new value.
        this.status = newStatus;
        SharedPreferences prefs = getSharedPreferences(PREFS_NAME,
            Context.MODE_PRIVATE);
        if ( prefs != null )
        {
            SharedPreferences.Editor edit = prefs.edit();
            if ( edit != null )
            {
                edit.putString(PREFS_KEY_STATUS, newStatus.name());
                edit.commit();
            }
        }
    }

    //broadcasts various load-related errors
    private void broadcastError(String filename, String playlistId)
    {
        Intent error = new Intent();
        error.setAction(getPrefix() + BROADCAST_PREFIX + BROADCAST_ERROR);
        error.addCategory(Intent.CATEGORY_DEFAULT);
        // The status sent is whatever is current at send time, so callers set the error status
        // before calling this.
        error.putExtra(EXTRA_DATA_PREFIX + EXTRA_DATA_STATUS, status.name());
        if ( filename != null )
            error.putExtra(EXTRA_DATA_PREFIX + EXTRA_DATA_FILENAME, filename);
        if ( playlistId != null )
            error.putExtra(EXTRA_DATA_PREFIX + EXTRA_DATA_PLAYLIST_ID, playlistId);
        broadcaster.sendBroadcast(error);
    }

    //returns the shared playlist, which may be null or which may change at any
    //  moment
    static Playlist getSharedPlaylist()
    {
        return (sharedPlaylist);
    }

    //returns true if the shared playlist is currently being expanded
    static boolean isExpanding(ContextWrapper context)
    {
        // Reads the persisted status, so it reflects the last status written even when no service
        // instance exists.
        return ( readStatus(context) == PlaylistStatus.EXPANDING );
    }

    //returns true if the shared playlist is currently being loaded or expanded
    static boolean isLoadingOrExpanding(ContextWrapper context)
    {
        PlaylistStatus status = readStatus(context);
        return ( status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING );
    }

    //returns true if the shared playlist is currently being accessed for save or
    //  expand operations
    static boolean isBusy(ContextWrapper context)
    {
        // SAVING and EXPANDING both use the shared playlist; LOADING does not count as busy here.
        PlaylistStatus status = readStatus(context);
        return ( status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING );
    }

    @Override
    public void onCreate()
    {
        super.onCreate();
        // onCreate runs before any intent is handled, so the broadcaster exists for every branch.
        broadcaster = android.support.v4.content.LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy()
    {
        // While SAVING the store is left running so the file write can finish; a running expansion
        // is cancelled in any status.
        if ( status != PlaylistStatus.SAVING )
        {   //a save in progress is not interrupted
            if ( playlistStore != null )
            {
                if ( playlistStore.isPending() || playlistStore.isRunning() )
                {
                    //tell playlist store to quit what it's doing as soon as possible
                    playlistStore.state = Playlist.PlaylistStore.LoadState.CANCELLED;
                }
            }
        }
        if ( expander != null )
        {
            if ( expander.isPending() || expander.isRunning() )
            {
                //tell playlist expander to quit what it's doing as soon as possible
                expander.cancel();
            }
        }
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent)
    {
        // Runs on the worker thread, one intent at a time in arrival order, so an EXPAND queued
        // after a LOAD expands the playlist that load stored.
        if ( intent != null )
        {
            final String action = intent.getAction();

            if ( (getPrefix() + ACTION_PREFIX + ACTION_LOAD).equals(action))
            {
                String filename;
                long maxAge;

                //load the specified playlist
                setStatus(PlaylistStatus.LOADING);

                //get and validate intent parameters
                filename = intent.getStringExtra(EXTRA_DATA_PREFIX + EXTRA_DATA_FILENAME);
                // Intents from createLoadIntent carry 0, which skips the age check; an intent
                // without this extra gets the one-day limit.
                maxAge = intent.getLongExtra(EXTRA_DATA_PREFIX + LOAD_MAX_AGE,
                    DAY_IN_MILLISECS);
                if ( filename == null || "".equals(filename))
                {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                }
                else
                {
                    Playlist newList = loadPlaylist(filename, maxAge);
                    // Cancellation is tested before the result, so a CANCEL that arrives after the
                    // store finished still drops the list and reports CANCELLED_LOADING.
                    if ( cancelled || ( playlistStore != null &&
                        playlistStore.isCancelled() ) ||
                        ( expander != null && expander.isCancelled() ))
                    {   //operation interrupted
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(filename, null);
                    }
                    else
                    if ( newList != null )
                    {   //we got a playlist -- broadcast it
                        Intent loaded = new Intent();

                        if ( newList != null )
                        {   //tell any listening activity about the newly-loaded playlist
                            loaded.setAction(getPrefix() + BROADCAST_PREFIX + BROADCAST_PLAYLIST_LOADED);
                            loaded.addCategory(Intent.CATEGORY_DEFAULT);
                            // A failed, stale or cancelled load leaves the previous shared
                            // playlist in place.
                            sharedPlaylist = newList;
                            loaded.putExtra(EXTRA_DATA_PREFIX + EXTRA_DATA_FILENAME, filename);
                            loaded.putExtra(EXTRA_DATA_PREFIX + EXTRA_DATA_PLAYLIST_ID, newList.id);
                            broadcaster.sendBroadcast(loaded);
                        }
                    }
                    else
                    {   //tell any listening activity that we were unable to load a playlist
                        //  from the specified file
                        Intent notLoaded = new Intent();
                        notLoaded.setAction(getPrefix() + BROADCAST_PREFIX + BROADCAST_PLAYLIST_NOT_LOADED);
                        notLoaded.addCategory(Intent.CATEGORY_DEFAULT);
                        // The status holds the reason set by loadPlaylist, such as NOT_FOUND,
                        // STALE or ERROR_LOADING.
                        notLoaded.putExtra(EXTRA_DATA_PREFIX + EXTRA_DATA_STATUS, status.name());
                        notLoaded.putExtra(EXTRA_DATA_PREFIX + EXTRA_DATA_FILENAME, filename);
                        broadcaster.sendBroadcast(notLoaded);
                    }
                }
            }
            else
            if ( (getPrefix() + ACTION_PREFIX + ACTION_EXPAND).equals(action))
            {
                Playlist activeList = null,
                    list = null;
                int filesResId, titlesResId, descResId, typesResId;
                String saveToFilename = null;
                boolean saveAfterExpanding = false;

                //expand the shared playlist
                setStatus(PlaylistStatus.EXPANDING);

                //get and validate intent parameters
                activeList = sharedPlaylist;
                // Expansion starts from whatever sharedPlaylist holds at this moment; without one
                // the branch ends in ERROR_EXPANDING with no IDs.
                if ( activeList != null )
                {   //remember source playlist ID so we can broadcast it if the expansion
                    //  was cancelled or caused an error
                    String sourcePlaylistId = activeList.id;
                    // A missing resource-ID extra reads as 0.
                    filesResId = intent.getIntExtra(EXTRA_DATA_PREFIX + EXPAND_FILES_RES_ID,
                        0);
                    titlesResId = intent.getIntExtra(EXTRA_DATA_PREFIX + EXPAND_TITLES_RES_ID,
                        0);
                    descResId = intent.getIntExtra(EXTRA_DATA_PREFIX + EXPAND_DESCRIPTIONS_RES_ID,
                        0);
                    typesResId = intent.getIntExtra(EXTRA_DATA_PREFIX + EXPAND_TRACK_TYPES_RES_ID,
                        0);
                    saveToFilename = intent.getStringExtra(EXTRA_DATA_PREFIX + EXPAND_SAVE_TO_FILENAME);
                    // Saving needs the flag and a filename other than ""; a missing filename is
                    // null, passes this test, and then makes savePlaylist report ERROR_SAVING.
                    saveAfterExpanding =
                        !"".equals(saveToFilename) &&
                            intent.getBooleanExtra(EXTRA_DATA_PREFIX + EXPAND_SAVE_AFTER,
                                false);

                    // A CANCEL that arrived before this point stops the expansion before any
                    // resources are read.
                    if ( cancelled )
                    {   //operation interrupted
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, activeList.id);
                        return;
                    }
                    else
                    if ( activeList != null )
                    {   //load the resources needed for the expansion operation
                        Resources res = getResources();
                        if ( res != null )
                        {
                            //get a playlist expander configured to feed this source playlist's content
                            //  into a new playlist
                            expander = new Playlist.PlaylistBuilder(activeList.id, activeList.activityClassName);
                            if ( expander != null )
                            {
                                //generate the newly-expanded playlist
                                String files[] = res.getStringArray(filesResId);
                                String titles[] = res.getStringArray(titlesResId);
                                String descriptions[] = res.getStringArray(descResId);
                                String trackTypes[] = res.getStringArray(typesResId);

                                // The new playlist inherits the source's folder, source, shuffle
                                // mode and repeat mode; only the tracks come from the four string
                                // arrays.
                                expander.folder = activeList.folder;
                                expander.source = activeList.source;
                                expander.shuffleMode = activeList.shuffleMode;
                                expander.repeatMode = activeList.repeatMode;
                                list = expander.addTracks(files, titles,
                                    descriptions, trackTypes).build();
                            }
                        }
                    }

                    // The builder's own cancel flag is checked, so a CANCEL during addTracks or
                    // build discards the result; the source ID is reported because no new list
                    // exists.
                    if ( expander != null && expander.isCancelled())
                    {   //operation interrupted
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, sourcePlaylistId);
                    }
                    else
                    if ( list != null )
                    {   //we got a playlist -- broadcast it
                        Intent loaded = new Intent();

                        // EXPANDED is recorded before AudioService and listeners hear of the new
                        // list; a following save moves the status on to SAVING and then SAVED or
                        // ERROR_SAVING.
                        setStatus(PlaylistStatus.EXPANDED);

                        if ( activeList != null )
                        {   //inform audio service that a new expanded playlist is in place
                            AudioService.onPlaylistExpanded(list);
                        }

                        if ( list != null )
                        {   //tell any listening activity about the newly-loaded playlist
                            loaded.setAction(getPrefix() + BROADCAST_PREFIX + BROADCAST_PLAYLIST_EXPANDED);
                            loaded.addCategory(Intent.CATEGORY_DEFAULT);
                            sharedPlaylist = list;
                            loaded.putExtra(EXTRA_DATA_PREFIX + EXTRA_DATA_PLAYLIST_ID, list.id);
                            broadcaster.sendBroadcast(loaded);
                        }

                        if ( saveAfterExpanding )
                        {   //save the expanded playlist to the requested file
                            savePlaylist(list, saveToFilename);
                        }
                    }
                    else
                    {   //tell any listening activity that we were unable to expand the shared playlist
                        // Reached when getResources returns null or the builder produces no list.
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, sourcePlaylistId);
                    }
                }
                else
                {   //no shared playlist to expand
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                }
            }
            else
            if ( (getPrefix() + ACTION_PREFIX + ACTION_SAVE).equals(action))
            {   //save the playlist
                // savePlaylist sets SAVING again, or ERROR_SAVING when there is no shared playlist
                // or filename.
                setStatus(PlaylistStatus.SAVING);
                savePlaylist(sharedPlaylist,
                    intent.getStringExtra(EXTRA_DATA_PREFIX + EXTRA_DATA_FILENAME));
            }
            else
            if ( (getPrefix() + ACTION_PREFIX + ACTION_CANCEL).equals(action))
            {   //cancellation is handled in onStartCommand
            }
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId)
    {
        if ( intent != null )
        {
            // Runs on the main thread as each intent arrives, before it is queued, so a CANCEL
            // reaches running work at once instead of waiting behind it.
            if ( (getPrefix() + ACTION_PREFIX + ACTION_CANCEL).equals(intent.getAction()))
            {   //tell currently-scheduled work to quit
                cancelled = true;
                if ( playlistStore != null )
                {
                    playlistStore.state = Playlist.PlaylistStore.LoadState.CANCELLED;
                }
                if ( expander != null )
                {
                    expander.cancel();
                }
                stopSelf();
            }
        }
        // super still queues the intent, so a CANCEL also reaches onHandleIntent, where it does
        // nothing.
        return ( super.onStartCommand(intent, flags, startId) );
    }
}
