/*
 * Shows one playlist of audio tracks as a list and drives a bound audio playback service and a
 * bound cache service from it. The playlist is either built straight from resource arrays or
 * loaded, expanded and saved by a separate playlist manager service. That manager reports back
 * through local broadcasts, and each result replaces the playlist field and is pushed to the audio
 * service. Play, pause, seek and title controls follow the audio service through its broadcasts
 * and a once-per-second progress poll, and they show an idle state whenever the service holds a
 * different playlist. Shuffle and repeat modes are stored in shared preferences and read again
 * each time indicators, menus or a new playlist need them. Bindings and receivers are set up in
 * onStart and released in onStop, so the service fields can be null at almost any point and most
 * methods check them first.
 */
package com.mivorio.dev710560.app838249;

import android.app.Dialog;
import android.app.PendingIntent;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.AssetFileDescriptor;
import android.graphics.PorterDuff;
import android.media.AudioManager;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.provider.Settings;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.view.MenuItemCompat;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.telephony.TelephonyManager;
import android.view.ContextMenu;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.SubMenu;
import android.view.View;
import android.view.ViewStub;
import android.view.WindowManager;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.io.IOException;

/**
 * Serves as its own click listener for the control buttons, and as the adapter's listener for row
 * taps and for building a row's context menu.
 */
public class Audio370746 extends MivorioActivity
        implements View.OnClickListener, PlaylistAdapter.TrackClickListener, PlaylistAdapter.ContextMenuListener {
    private static boolean controlsEnabled = true;
    /**
     * Static, so every instance of this activity shares one helper; only isParentReachable reads
     * it.
     */
    private static MivorioActivity.ActivityHelper activityHelper = new MivorioActivity.ActivityHelper();
    /**
     * Set only from onToolbarSwatchReady when that call supplies a real background colour, and
     * then painted behind the music controls.
     */
    private int toolbarColor;
    /**
     * Last text passed to setTrackTitle, kept even when the title view is missing. Saved as
     * "StatusText", and compared with the no_track string to decide whether a new title may
     * overwrite it.
     */
    private String statusText;
    /**
     * Taken from the binder's serviceRef, so it can be null even after a successful connection. It
     * is cleared only in onDestroy, not on disconnect, which is why callers test it rather than
     * serviceBound.
     */
    private AudioService audioService;
    /**
     * Each receiver field is non-null exactly while its receiver is registered: onStart registers
     * only when the field is null, and onStop unregisters it and nulls the field.
     */
    private AudioServiceReceiver audioServiceReceiver;
    /**
     * Holds the boolean returned by bindService in onStart, is set true again on connection, and
     * decides whether onStop calls unbindService for the cache connection.
     */
    private boolean cacheServiceBound;
    private AudioCacheService cacheService;
    private SetRingtoneReceiver setRingtoneReceiver;
    private PlaylistManagerReceiver playlistManagerReceiver;
    private LocalBroadcastManager localBroadcastManager;
    /**
     * Cancelled and dropped in onStop so a background pass never outlives the visible activity.
     */
    private CacheSyncTask cacheSyncTask;
    /**
     * Inflated when dialog 2 is first created; onPrepareDialog and onSaveInstanceState look up its
     * child views to fill the sections and read the scroll offset.
     */
    private View trackInfoView;
    /**
     * Vertical scroll offset of the track info dialog. It is captured in onSaveInstanceState,
     * restored in onCreate, reapplied by onPrepareDialog, and reset to 0 whenever new info is
     * shown.
     */
    int trackInfoScrollY;
    /**
     * These text fields hold the content of the track info dialog between fillTrackInfo and
     * onPrepareDialog. They are also saved in the instance state, so the dialog can be rebuilt
     * after recreation without a new lookup.
     */
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * Item whose info is being fetched for progress dialog 3. When non-null it is saved as
     * "GettingTrackInfo", so a recreated activity knows a lookup was under way.
     */
    AudioItem trackInfoItem;
    /**
     * Running info task. It is cancelled when the progress dialog is cancelled or the activity is
     * destroyed, and nulled once a result is shown.
     */
    InfoLoadTask trackInfoTask;
    /**
     * Status URL that failed before, restored from the instance state. differsFromLastBad compares
     * against it, so an equal URI skips the network status query and shows the title-only info.
     */
    volatile String lastBadStatusUrl;
    /**
     * True when the playlist comes from the playlist manager rather than straight from resources.
     * It switches on saving in onStop and reloading in onRestart.
     */
    private boolean playlistExpandable;
    /**
     * Asks that track 0 start once both the service and the playlist are ready; onServiceConnected
     * and refreshPlaylistAdapter each clear it after acting on it.
     */
    private boolean startPending;
    /**
     * Set when a non-configuration instance is handed over and cleared again in onPause.
     */
    private boolean retainingInstance;
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    /**
     * Refresh item of the options menu. It is null while no menu exists or when the refresh entry
     * was removed because refreshAvailable is false.
     */
    private MenuItem refreshMenuItem;
    /**
     * Records that refresh progress should be shown once the refresh item exists;
     * onCreateOptionsMenu applies it later. Saved as "StartProgressWhenActionReady".
     */
    private boolean refreshInProgress;
    /**
     * Whether the options menu keeps the refresh entry; set when the playlist is expandable.
     */
    private boolean refreshAvailable;
    /**
     * True while the track info dialog is meant to be on screen. OK and cancel clear it, and it is
     * saved so a restored activity can reopen the dialog.
     */
    boolean showingTrackInfo;
    /**
     * Activity's playlist. onServiceConnected may swap in the service's own instance of the same
     * playlist, and from then on both sides change the same object.
     */
    private Playlist playlist;
    private AudioCacheApi cacheApi;
    private SeekBar seekBar;
    private TextView currentTimeView;
    private TextView totalTimeView;
    private TextView trackTitleView;
    private ImageButton playButton;
    private ImageButton pauseButton;
    /**
     * Resource id passed to AudioText.getText for the share text when no track text can be built.
     */
    int fallbackId = -1;
    /**
     * Together with pendingPermissionTrack, carries one ringtone request across the permission
     * dialogs and results. The kind is 1 for ringtone, 2 for notification and 3 for alarm, the
     * same numbers as the context-menu group ids and the permission request codes. -1 in both
     * means no request is pending.
     */
    private int pendingPermissionType = -1;
    private int pendingPermissionTrack = -1;
    /**
     * Overwritten in onStart from PodcastPreferences.
     */
    private PlayerType playerType = PlayerType.STREAM;
    /**
     * One Toast is created lazily and reused, so showToast replaces the text of the previous
     * message.
     */
    private Toast toast = null;
    /**
     * Placeholder tint until applyToolbarColor first runs from onCreate.
     */
    private int activeColor = -536870913;
    private int inactiveColor = -536870913;
    /**
     * serviceBindRequested is set as soon as bindService is called, so a second bind is not issued
     * before the connection arrives. onStop unbinds if either flag is set.
     */
    private boolean serviceBound = false;
    private boolean serviceBindRequested = false;
    /**
     * These flags decide which entries onCreateTrackContextMenu offers and which actions
     * onContextItemSelected carries out. Ringtone also needs phone service.
     */
    private boolean ringtoneAllowed = false;
    private boolean notificationAllowed = false;
    private boolean alarmAllowed = false;
    private boolean shareAllowed = true;
    private boolean shareMenuVisible = true;
    /**
     * Visibility applied on the blinker's next tick; it flips after every tick.
     */
    private boolean blinkVisible = false;
    /**
     * Created on the thread that constructs the activity, which is the main thread. Posts to it
     * from showTrackInfo and onPrepareDialog therefore run dialog work there.
     */
    private final Handler handler = new Handler();
    /**
     * Display rotation recorded in onCreate.
     */
    private int rotation = -1;
    /**
     * Track index from the launching intent's "AutoPlayTrack" extra. It is played once, by
     * whichever runs first with both playlist and service available, and then reset to -1.
     */
    private int autoPlayTrack = -1;
    /**
     * Bound from onStart and from playTrackAt. On connection it syncs the playlist with the
     * service and then starts any pending autoplay.
     */
    private ServiceConnection audioServiceConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName name, IBinder binder) {
            // serviceRef.get() may return null, so every later step in this callback tests
            // audioService again.
            audioService = (AudioService) ((ServiceBinder) binder).serviceRef.get();
            serviceBound = true;
            // Shows the service's current state at once, before any broadcast arrives.
            refreshPlayerUi();
            isSeekLoggingEnabled();
            // A paused service holding this playlist is shown by blinking the current-time label.
            if (audioService != null && isServicePlayingThisPlaylist()
                    && audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
                startBlink();
            }
            if (playlist != null && audioService != null) {
                Playlist servicePlaylist = audioService.getPlaylist();
                // A service playlist that is null or empty is replaced with ours (else branch). A
                // non-empty one that is the same playlist is adopted, so both sides share one
                // instance with its current index. A different non-empty playlist is left alone,
                // so the service's other playback is not interrupted.
                if (servicePlaylist != null && servicePlaylist.size() != 0) {
                    if (playlist.isSamePlaylist(servicePlaylist)) {
                        playlist = servicePlaylist;
                        audioService.playerType = 0;
                        audioService.setResumeOnStart(isDebugEnabled());
                        isDebugEnabled();
                        // The adapter still points at the old instance, so it is handed the
                        // adopted one to show the service's current row.
                        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.setPlaylist(servicePlaylist);
                        }
                    }
                } else {
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 0;
                    audioService.setResumeOnStart(isDebugEnabled());
                }
                isDebugEnabled();
                // An explicit autoplay index takes priority over startPending. Both are cleared so
                // playback starts only once. Neither runs when playlist or audioService is null,
                // and they then stay pending.
                if (autoPlayTrack >= 0) {
                    playTrackAt(autoPlayTrack);
                    autoPlayTrack = -1;
                    startPending = false;
                } else if (startPending) {
                    playTrackAt(0);
                    startPending = false;
                }
            }
            updateModeIndicators();
        }

        @Override
        public final void onServiceDisconnected(ComponentName name) {
            // Only the flag is cleared; audioService keeps its reference until onDestroy.
            serviceBound = false;
        }
    };
    private ServiceConnection cacheServiceConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName name, IBinder binder) {
            cacheService = (AudioCacheService) ((ServiceBinder) binder).serviceRef.get();
            cacheServiceBound = true;
            // Tells the cache service which file to use and which cache file to preload as soon as
            // it is reachable.
            cacheService.setCurrentFile("audio_cache.dat");
            cacheService.preloadCache("Audio370746_cache.dat");
            isDebugEnabled();
        }

        @Override
        public final void onServiceDisconnected(ComponentName name) {
            cacheServiceBound = false;
            // Dropped with the connection.
            cacheApi = null;
            isDebugEnabled();
        }
    };
    /**
     * Each tick flips the current-time label between visible and invisible, which marks paused
     * playback; stopBlinking makes it visible again.
     */
    private BlinkTimer blinker = new BlinkTimer(new Runnable() {
        @Override
        public final void run() {
            if (currentTimeView != null) {
                if (blinkVisible) {
                    currentTimeView.setVisibility(View.VISIBLE);
                } else {
                    currentTimeView.setVisibility(View.INVISIBLE);
                }
                blinkVisible = !blinkVisible;
            }
        }
    });
    /**
     * Updates the seek bar and time text from the service, then reposts itself one second later
     * while the service is playing, so polling stops by itself on pause or stop. A position of -1
     * shows "0:00".
     */
    private Runnable progressUpdater = new Runnable() {
        @Override
        public final void run() {
            if (audioService != null) {
                if (seekBar != null) {
                    int position = audioService.getCurrentPosition();
                    if (position != -1) {
                        seekBar.setProgress(position);
                        setCurrentTimeText(formatDuration(position));
                    } else {
                        seekBar.setProgress(position);
                        setCurrentTimeText("0:00");
                    }
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressUpdater, 1000L);
                    }
                    // When the seek bar is missing the runnable ends here without reposting, so
                    // updates resume only through refreshPlayerUi.
                    return;
                }
                isSeekLoggingEnabled();
            }
        }
    };

    /**
     * Builds the share text for one item, or "" when the item has neither title nor URI. The
     * details in brackets list only the non-empty parts. For example title "Song", artist "A", no
     * album and year "1999" give "Song (A, 1999)". A shareable URI is appended after a space, and
     * the result is wrapped in the listening_to string.
     */
    private String buildNowPlayingText(AudioItem item) {
        String nowPlayingText = "";
        if (item != null) {
            String title = item.title;
            if (title != null && title.length() > 0) {
                String artist = item.artist;
                String album = item.album;
                String year = item.year;
                boolean hasArtist = artist != null && artist.length() > 0;
                boolean hasAlbum = album != null && album.length() > 0;
                boolean hasYear = year != null && year.length() > 0;
                // Brackets are added only when at least one of artist, album or year is present; a
                // bare title stays as it is.
                if (hasArtist || hasAlbum || hasYear) {
                    String details = title + " (";
                    if (hasArtist) {
                        details += artist;
                        if (hasAlbum) {
                            details += ", " + album;
                        }
                        if (hasYear) {
                            details += ", " + year;
                        }
                    } else if (hasAlbum) {
                        details += album;
                        if (hasYear) {
                            details += ", " + year;
                        }
                    } else if (hasYear) {
                        details += year;
                    }
                    details += ")";
                    title = details;
                }
                nowPlayingText = item.hasShareableUri() ? (title.length() > 0 ? title + " " : title) + item.uri : title;
            } else {
                String uri = item.uri;
                if (uri != null && uri.length() > 0) {
                    nowPlayingText = item.uri;
                }
            }
        }
        // An empty result stays empty instead of being wrapped, so callers can test its length and
        // fall back.
        return nowPlayingText.length() > 0 ? getString(R.string.listening_to, new Object[]{nowPlayingText}) : "";
    }

    /**
     * Second step of setting a sound, after the write-settings check. If storage permission is
     * already granted, the sound is set at once and the pending pair is cleared. Otherwise the
     * pair stays recorded, and either a rationale dialog or the system permission request
     * continues the flow, ending in onRequestPermissionsResult.
     */
    private void requestStoragePermissionAndSet(int ringtoneType, int track) {
        pendingPermissionType = ringtoneType;
        pendingPermissionTrack = track;
        if (ContextCompat.checkSelfPermission(this, "android.permission.WRITE_EXTERNAL_STORAGE")
                != PackageManager.PERMISSION_GRANTED) {
            // When Android says a rationale is due, the explanation is shown first. Only OK leads
            // to the permission request; Cancel or dismissing clears the pending pair.
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, "android.permission.WRITE_EXTERNAL_STORAGE")) {
                String message = getString(R.string.file_save_permission_request);
                showConfirmDialog(message, new DialogInterface.OnClickListener() {
                    @Override
                    public final void onClick(DialogInterface dialog, int i) {
                        switch (i) {
                            case DialogInterface.BUTTON_POSITIVE:
                                ActivityCompat.requestPermissions(Audio370746.this,
                                        new String[]{"android.permission.WRITE_EXTERNAL_STORAGE"}, pendingPermissionType);
                                break;
                            default:
                                pendingPermissionType = -1;
                                pendingPermissionTrack = -1;
                                break;
                        }
                    }
                }, new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialogInterface) {
                        pendingPermissionType = -1;
                        pendingPermissionTrack = -1;
                    }
                });
                return;
            }
            ActivityCompat.requestPermissions(this, new String[]{"android.permission.WRITE_EXTERNAL_STORAGE"}, ringtoneType);
            return;
        }
        // Converts the internal kind 1, 2 or 3 to the matching RingtoneManager type; any other
        // value does nothing.
        switch (ringtoneType) {
            case 1:
                startRingtoneService(track, RingtoneManager.TYPE_RINGTONE);
                break;
            case 2:
                startRingtoneService(track, RingtoneManager.TYPE_NOTIFICATION);
                break;
            case 3:
                startRingtoneService(track, RingtoneManager.TYPE_ALARM);
                break;
            default:
                break;
        }
        // Reached only on the synchronous path; the asynchronous paths above return early and keep
        // the pair for the later result.
        pendingPermissionType = -1;
        pendingPermissionTrack = -1;
    }

    /**
     * Asks the playlist manager to load the saved JSON playlist. maxAgeMillis is passed as the
     * allowed age of the saved copy. The answer comes back as a PLAYLIST_LOADED or
     * PLAYLIST_NOT_LOADED broadcast to PlaylistManagerReceiver.
     */
    private void loadPlaylistIfStale(long maxAgeMillis) {
        Intent intent = new Intent("com.mivorio.dev710560.app838249.Audio370746.PlaylistManager.action.LOAD", null,
                this, Audio370746_PlaylistManager.class);
        intent.putExtra("com.mivorio.dev710560.app838249.PlaylistManager.extra.FILENAME", "Audio370746_playlist.json");
        intent.putExtra("com.mivorio.dev710560.app838249.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
        startService(intent);
    }

    /**
     * Fills the dialog fields from an item and an optional status result. The result is compared
     * by reference with the AudioItemResult.empty() value, and that value or null gives a
     * title-only entry with no status block. Artist, album and year are always emptied, so
     * onPrepareDialog hides those sections; the description comes from the item.
     */
    private void fillTrackInfo(AudioItem item, AudioItemResult result) {
        String shoutcastText;
        if (result != null && result != AudioItemResult.empty()) {
            String newLine = System.getProperty("line.separator");
            // A non-empty stream title goes under the item title after one blank line, using the
            // platform line separator.
            trackInfoTitle = result.getStreamTitle().length() > 0
                    ? item.title + newLine + newLine + result.getStreamTitle() : item.title;
            // Status block of five lines: online or offline, current and unique listeners, peak
            // listeners, maximum listeners and bitrate, each from a string resource.
            shoutcastText = new StringBuilder()
                    .append(getString(result.online != 0 ? R.string.metadata_status_online
                    : R.string.metadata_status_offline)).append(newLine)
                    .append(getString(R.string.metadata_current_listeners,
                    Integer.valueOf(result.currentListeners), Integer.valueOf(result.uniqueListeners))).append(newLine)
                    .append(getString(R.string.metadata_peak_listeners,
                    Integer.valueOf(result.peakListeners))).append(newLine)
                    .append(getString(R.string.metadata_max_listeners,
                    Integer.valueOf(result.maxListeners))).append(newLine)
                    .append(getString(R.string.metadata_bitrate,
                    Integer.valueOf(result.bitrate))).toString();
        } else {
            trackInfoTitle = item.title;
            shoutcastText = "";
        }
        trackInfoShoutcast = shoutcastText;
        trackInfoArtist = "";
        trackInfoAlbum = "";
        trackInfoYear = "";
        trackInfoDescription = item.description;
    }

    /**
     * Ends a lookup by clearing the task and item, then posts the dialog swap to the handler.
     * Progress dialog 3 is removed before info dialog 2 is shown with its scroll reset to the top.
     */
    private void showTrackInfo(final AudioItem item, final AudioItemResult result) {
        trackInfoTask = null;
        trackInfoItem = null;
        if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public final void run() {
                    removeDialog(3);
                    fillTrackInfo(item, result);
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(2);
                    differsFromLastBad(item.uri);
                }
            });
        }
    }

    /**
     * SEQUENTIAL and unknown modes reset the icon and tint it inactive. SHUFFLE keeps the current
     * icon and only tints it active.
     */
    private void updateShuffleIndicator(Playlist.ShuffleMode mode) {
        ImageButton shuffleIndicator = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (shuffleIndicator != null) {
            int color;
            switch (mode) {
                case SEQUENTIAL:
                    shuffleIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    color = inactiveColor;
                    break;
                case SHUFFLE:
                    color = activeColor;
                    break;
                default:
                    shuffleIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    shuffleIndicator.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                    return;
            }
            shuffleIndicator.setColorFilter(color, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * Applies the mode to the local playlist and to the service's playlist, which may be the same
     * object, then updates the indicator, stores the mode under "PLAYLIST_MODE" and shows the
     * optional toast. A null or empty message shows no toast.
     */
    private void setShuffleMode(Playlist.ShuffleMode mode, String toastMessage) {
        if (playlist != null) {
            playlist.shuffleMode = mode;
            if (mode == Playlist.ShuffleMode.SHUFFLE) {
                playlist.shuffle();
            }
        }
        Playlist servicePlaylist = null;
        if (audioService != null) {
            servicePlaylist = audioService.getPlaylist();
        }
        if (servicePlaylist != null) {
            servicePlaylist.shuffleMode = mode;
            if (mode == Playlist.ShuffleMode.SHUFFLE) {
                // When switching to SHUFFLE, the service copy first tries to take the local
                // shuffle order. Only when takeShuffleOrderFrom reports false, or there is no
                // local playlist, does it shuffle on its own.
                boolean shuffled = true;
                if (playlist != null) {
                    shuffled = !servicePlaylist.takeShuffleOrderFrom(playlist);
                }
                if (shuffled) {
                    servicePlaylist.shuffle();
                }
            }
        }
        updateShuffleIndicator(mode);
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor prefsEditor = prefs.edit();
            if (prefsEditor != null) {
                prefsEditor.putString("PLAYLIST_MODE", mode.name());
                // commit writes synchronously, so the loadShuffleMode calls that follow already
                // see the new value.
                prefsEditor.commit();
            }
        }
        if (toastMessage != null && toastMessage.length() > 0) {
            showToast(toastMessage);
        }
    }

    /**
     * OFF and unknown modes tint the standard repeat icon inactive. ONE_TRACK swaps in the
     * repeat-one icon, and ONE_TRACK and ALL_TRACKS end with the active tint applied at the
     * bottom.
     */
    private void updateRepeatIndicator(Playlist.RepeatMode mode) {
        ImageView repeatIndicator = (ImageView) findViewById(R.id.indicator_repeat);
        if (repeatIndicator != null) {
            int color;
            switch (mode) {
                case OFF:
                    repeatIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    color = inactiveColor;
                    break;
                case ONE_TRACK:
                    repeatIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    color = activeColor;
                    break;
                case ALL_TRACKS:
                    repeatIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatIndicator.setColorFilter(ThemeAttrs.resolveColor(this, R.attr.colorPrimary));
                    color = activeColor;
                    break;
                default:
                    repeatIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatIndicator.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                    return;
            }
            repeatIndicator.setColorFilter(color, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * Sends the mode to the service, copies it to the local playlist, updates the indicator and
     * stores it under "REPEAT_MODE", so loadRepeatMode returns it from then on.
     */
    private void setRepeatMode(Playlist.RepeatMode mode, String toastMessage) {
        if (audioService != null) {
            audioService.setRepeatMode(mode);
        }
        if (playlist != null) {
            playlist.repeatMode = mode;
        }
        updateRepeatIndicator(mode);
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor prefsEditor = prefs.edit();
            if (prefsEditor != null) {
                prefsEditor.putString("REPEAT_MODE", mode.name());
                prefsEditor.commit();
            }
        }
        if (toastMessage != null && toastMessage.length() > 0) {
            showToast(toastMessage);
        }
    }

    /**
     * OK and Cancel share one listener, which tells them apart by the button argument. Back or
     * touching outside goes to the cancel listener instead.
     */
    private void showConfirmDialog(String message, DialogInterface.OnClickListener listener,
            DialogInterface.OnCancelListener cancelListener) {
        new AlertDialog.Builder(this).setMessage(message).setPositiveButton(android.R.string.ok, listener).setNegativeButton(android.R.string.cancel, listener).setOnCancelListener(cancelListener).create().show();
    }

    /**
     * The pause button is shown only when playing is true and the service holds this playlist;
     * otherwise the play button is shown. Missing button views are looked up on first use and
     * cached.
     */
    private void updatePlayPauseButtons(boolean playing) {
        boolean servicePlaying = false;
        if (playing && isServicePlayingThisPlaylist()) {
            servicePlaying = true;
        }
        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null) {
            if (servicePlaying) {
                playButton.setVisibility(View.GONE);
            } else {
                playButton.setVisibility(View.VISIBLE);
            }
        }
        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            if (servicePlaying) {
                pauseButton.setVisibility(View.VISIBLE);
            } else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    private static boolean isPlayLoggingEnabled() {
        return true;
    }

    /**
     * Asks the cache service for the full path of a cache file name and checks the disk. The
     * answer is false when there is no cache service or the name is null or empty.
     */
    private boolean isCachedFileExisting(String fileName) {
        return cacheService != null && fileName != null && fileName.length() > 0
                && new File(cacheService.getCachePath(fileName)).exists();
    }

    /**
     * A null URI counts as not differing, so a null stream URI takes the same branch as a known
     * failed one.
     */
    private boolean differsFromLastBad(String uri) {
        return uri != null && !uri.equals(lastBadStatusUrl);
    }

    private static String formatDuration(int value) {
        return TimeFormatter.format(value);
    }

    /**
     * First step of setting a sound when the app cannot write system settings. OK opens the system
     * screen for this package with request code 50, and onActivityResult continues from there.
     * Cancel or dismissing clears the pending pair.
     */
    private void requestWriteSettingsPermission(int ringtoneType, int track) {
        pendingPermissionType = ringtoneType;
        pendingPermissionTrack = track;
        String message = getString(R.string.write_settings_permission_request);
        showConfirmDialog(message, new DialogInterface.OnClickListener() {
            @Override
            public final void onClick(DialogInterface dialog, int i) {
                switch (i) {
                    case DialogInterface.BUTTON_POSITIVE:
                        Intent intent = new Intent("android.settings.action.MANAGE_WRITE_SETTINGS");
                        intent.setData(Uri.parse("package:com.mivorio.dev710560.app838249"));
                        startActivityForResult(intent, 50);
                        return;
                    default:
                        pendingPermissionType = -1;
                        pendingPermissionTrack = -1;
                        return;
                }
            }
        }, new DialogInterface.OnCancelListener() {
            @Override
            public final void onCancel(DialogInterface dialogInterface) {
                pendingPermissionType = -1;
                pendingPermissionTrack = -1;
            }
        });
    }

    /**
     * These static methods let other classes of the package read and clear the private track info
     * state of a given instance.
     */
    static void showStreamTrackInfo(Audio370746 audio, AudioItem item, AudioItemResult result) {
        audio.showTrackInfo(item, result);
    }

    static void resetTrackInfoScroll(Audio370746 audio) {
        audio.trackInfoScrollY = 0;
    }

    static void clearTrackInfoItem(Audio370746 audio) {
        audio.trackInfoItem = null;
    }

    static void clearTrackInfoTask(Audio370746 audio) {
        audio.trackInfoTask = null;
    }

    /**
     * Hands newPlaylist to the service while keeping its current track. It does nothing when
     * either the service or newPlaylist is null. It returns without change when the service holds
     * a different playlist that is also not the same as newPlaylist. The playlist field is
     * compared here, and callers in this class have already set it to newPlaylist.
     */
    private void syncServicePlaylist(Playlist newPlaylist) {
        if (audioService != null && newPlaylist != null) {
            Playlist servicePlaylist = audioService.getPlaylist();
            if (servicePlaylist != null) {
                Playlist.checkConsistency();
                if (!servicePlaylist.equalsPlaylist(playlist)) {
                    if (!servicePlaylist.isSamePlaylist(newPlaylist)) {
                        return;
                    }
                    // The service playlist's own index is kept only if its item is still the
                    // service's current item. Otherwise the current item is searched in the new
                    // list, first as an item and then by URI. For example, a track at index 4 of
                    // the old list that sits at index 6 of the new list leaves index 6 current.
                    int servicePlaylistIndex = servicePlaylist.getCurrentIndex();
                    if (servicePlaylistIndex == -1 || !AudioItem.isSameTrack(servicePlaylist.getItem(servicePlaylistIndex),
                            audioService.getCurrentItem())) {
                        AudioItem serviceTrack = audioService.getCurrentItem();
                        if (serviceTrack != null) {
                            servicePlaylistIndex = newPlaylist.indexOf(serviceTrack);
                            if (servicePlaylistIndex == -1) {
                                servicePlaylistIndex = newPlaylist.indexOfUri(serviceTrack.uri);
                            }
                        } else {
                            servicePlaylistIndex = -1;
                        }
                    }
                    // An index of -1 or out of range leaves the new playlist's own current index
                    // in place.
                    if (newPlaylist.isValidIndex(servicePlaylistIndex)) {
                        newPlaylist.setCurrentIndex(servicePlaylistIndex);
                    }
                }
                // Playback state is copied so the new instance reports playing or paused as the
                // service does.
                newPlaylist.playbackState = audioService.getPlaybackState();
            }
            audioService.setPlaylist(newPlaylist);
            audioService.playerType = 0;
        }
    }

    /**
     * Null or empty messages are ignored.
     */
    private void showToast(String message) {
        if (message != null && message.length() > 0) {
            if (toast == null) {
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            if (toast != null) {
                toast.setText(message);
                toast.show();
            }
        }
    }

    private static boolean isSeekLoggingEnabled() {
        return false;
    }

    /**
     * Tints the control icons and texts. A value of -1 means no colour was supplied, so the active
     * colour is taken from the toolbar theme's text colour; without a toolbar theme the previous
     * active colour remains. The inactive colour starts equal to the active one and becomes the
     * theme's secondary colour when a toolbar theme exists.
     */
    private void applyToolbarColor(int fallbackColor) {
        if (fallbackColor == -1) {
            int toolbarTheme = ThemeAttrs.resolveResourceId(this, R.attr.toolbar_theme);
            if (toolbarTheme != 0) {
                fallbackColor = ThemeAttrs.getTextColor(ThemeAttrs.getThemedContext(this, toolbarTheme));
                activeColor = fallbackColor;
            }
        } else {
            activeColor = fallbackColor;
        }
        inactiveColor = activeColor;
        int toolbarTheme = ThemeAttrs.resolveResourceId(this, R.attr.toolbar_theme);
        if (toolbarTheme != 0) {
            inactiveColor = ThemeAttrs.getSecondaryColor(ThemeAttrs.getThemedContext(this, toolbarTheme), activeColor);
        }
        ImageView iconView = (ImageView) findViewById(R.id.play);
        if (iconView != null) {
            iconView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }
        iconView = (ImageView) findViewById(R.id.pause);
        if (iconView != null) {
            iconView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }
        TextView textView = (TextView) findViewById(R.id.track_title);
        if (textView != null) {
            textView.setTextColor(activeColor);
        }
        textView = (TextView) findViewById(R.id.time_current);
        if (textView != null) {
            textView.setTextColor(activeColor);
        }
        iconView = (ImageView) findViewById(R.id.prev);
        if (iconView != null) {
            iconView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }
        iconView = (ImageView) findViewById(R.id.next);
        if (iconView != null) {
            iconView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }
        // Shuffle and repeat start tinted inactive here; updateShuffleIndicator and
        // updateRepeatIndicator apply the active tint for the modes that use it.
        iconView = (ImageView) findViewById(R.id.indicator_shuffle);
        if (iconView != null) {
            iconView.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
        }
        iconView = (ImageView) findViewById(R.id.indicator_repeat);
        if (iconView != null) {
            iconView.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
        }
        textView = (TextView) findViewById(R.id.time_total);
        if (textView != null) {
            textView.setTextColor(activeColor);
        }
    }

    /**
     * Final step of setting a sound. The checks run in this order: external storage mounted, a
     * playlist present, a valid row with an item, not a live stream, and phone service when the
     * type is ringtone. Each failed check shows a long toast and stops; if all pass,
     * SetRingtoneService is started with the item, the playlist folder and the type.
     */
    private void startRingtoneService(int track, int ringtoneType) {
        if ("mounted".equals(Environment.getExternalStorageState())) {
            if (playlist != null) {
                AudioItem item;
                if (playlist.isValidIndex(track)) {
                    item = playlist.getItem(track);
                } else {
                    item = null;
                }
                if (item != null) {
                    // Live streams cannot be set as a sound; the toast names the requested kind
                    // through getRingtoneTypeLabel.
                    if (item.trackType.isLiveStream()) {
                        Toast.makeText(this,
                                getString(R.string.unable_to_set_live_stream, getRingtoneTypeLabel(ringtoneType)), Toast.LENGTH_LONG)
                                .show();
                        return;
                    }
                    if (!hasPhoneService() && ringtoneType == RingtoneManager.TYPE_RINGTONE) {
                        Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                        return;
                    }
                    Intent intent = new Intent(this, SetRingtoneService.class);
                    intent.putExtra("com.mivorio.dev710560.app838249.SetRingtoneService.AUDIO_ITEM", item);
                    intent.putExtra("com.mivorio.dev710560.app838249.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                    intent.putExtra("com.mivorio.dev710560.app838249.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
                    startService(intent);
                    return;
                }
                Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                return;
            }
            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            return;
        }
        Toast.makeText(this,
                getString(R.string.unable_to_set_no_external_storage, getRingtoneTypeLabel(ringtoneType)), Toast.LENGTH_LONG).show();
    }

    /**
     * Looks up the total-time view on first use and caches it; nothing happens if the view is
     * missing.
     */
    private void setTotalTimeText(String text) {
        if (totalTimeView == null) {
            totalTimeView = (TextView) findViewById(R.id.time_total);
        }
        if (totalTimeView != null) {
            totalTimeView.setText(text);
        }
    }

    private static boolean isTextLoggingEnabled() {
        return true;
    }

    /**
     * Makes index current locally, then starts it in the service if the adapter has an item there
     * and the service is known. The play intent carries the index, after the service has been
     * given this playlist.
     */
    private void playTrackAt(int index) {
        if (playlist != null) {
            playlist.setCurrentIndex(index);
        }
        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
        if ((adapter != null ? (AudioItem) adapter.getItem(index) : null) != null && audioService != null) {
            audioService.setPlaylist(playlist);
            audioService.playerType = 0;
            audioService.setResumeOnStart(false);
            Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
            intent.putExtra("com.mivorio.dev710560.app838249.extra.TRACK_INDEX", index);
            startService(intent);
            // Clearing the cached title view makes refreshPlayerUi treat the title as unset and
            // load the new track's text from the service.
            trackTitleView = null;
            // When not yet bound, the play intent is also used to bind; onServiceConnected then
            // does the UI refresh instead of the call below.
            if (!serviceBound) {
                serviceBindRequested = true;
                bindService(intent, audioServiceConnection, Context.BIND_AUTO_CREATE);
                return;
            }
            refreshPlayerUi();
        }
    }

    /**
     * Looks up the current-time view on first use and caches it.
     */
    private void setCurrentTimeText(String text) {
        if (currentTimeView == null) {
            currentTimeView = (TextView) findViewById(R.id.time_current);
        }
        if (currentTimeView != null) {
            currentTimeView.setText(text);
        }
    }

    private static boolean isDebugEnabled() {
        return false;
    }

    private static String analyticsEventName() {
        // Yields "audio_event".
        return "Audio".toLowerCase() + "_event";
    }

    /**
     * Maps a RingtoneManager type to its label string. Any other value throws
     * IllegalArgumentException, so callers must pass one of the three types.
     */
    private String getRingtoneTypeLabel(int type) {
        int strId;
        switch (type) {
            case RingtoneManager.TYPE_RINGTONE:
                strId = R.string.ringtone;
                break;
            case RingtoneManager.TYPE_NOTIFICATION:
                strId = R.string.notification_sound;
                break;
            case RingtoneManager.TYPE_ALARM:
                strId = R.string.alarm_sound;
                break;
            default:
                throw new IllegalArgumentException("Invalid type: " + type);
        }
        return getString(strId);
    }

    /**
     * statusText is updated even when the view is missing, so the saved state still carries the
     * last title.
     */
    private void setTrackTitle(String text) {
        statusText = text;
        if (trackTitleView == null) {
            trackTitleView = (TextView) findViewById(R.id.track_title);
        }
        if (trackTitleView != null) {
            trackTitleView.setText(text);
        }
    }

    /**
     * Asks the playlist manager to rebuild the playlist from resource arrays and save it
     * afterwards. The builder supplies only the folder, source, saved modes and this class's name
     * as id; the track data comes from the four array resource ids in the intent. The result
     * arrives as a PLAYLIST_EXPANDED broadcast, and refresh progress is shown meanwhile.
     */
    private void expandPlaylist() {
        Intent intent = new Intent("com.mivorio.dev710560.app838249.Audio370746.PlaylistManager.action.EXPAND", null,
                getApplicationContext(), Audio370746_PlaylistManager.class);
        Playlist.PlaylistBuilder playlistBuilder = new Playlist.PlaylistBuilder(this);
        playlistBuilder.folder = "Audio370746/playlist_838249_710560_370746";
        playlistBuilder.source = Playlist.PlaylistSource.AUTOMATIC;
        playlistBuilder.shuffleMode = loadShuffleMode();
        playlistBuilder.repeatMode = loadRepeatMode();
        playlistBuilder.id = getClass().getName();
        Audio370746_PlaylistManager.setCurrentPlaylist(playlistBuilder.build());
        intent.putExtra("com.mivorio.dev710560.app838249.PlaylistManager.extra.FILES_RES_ID", R.array.Audio370746_track_files);
        intent.putExtra("com.mivorio.dev710560.app838249.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio370746_track_titles);
        intent.putExtra("com.mivorio.dev710560.app838249.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio370746_track_descriptions);
        intent.putExtra("com.mivorio.dev710560.app838249.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio370746_track_types);
        intent.putExtra("com.mivorio.dev710560.app838249.PlaylistManager.extra.FILENAME", "Audio370746_playlist.json");
        intent.putExtra("com.mivorio.dev710560.app838249.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);
        updateRefreshVisibility();
    }

    /**
     * Creates the adapter on first use, with this activity as both listeners, and afterwards only
     * swaps the playlist into it. Then scrolls to the row saved as "listIndex" by
     * savePlaybackState. Nothing happens when the recycler view is missing.
     */
    private void refreshPlaylistAdapter() {
        if (recyclerView == null) {
            return;
        }
        int layoutResource = R.layout.audio_list_row_audio370746;
        if (recyclerView.getAdapter() == null) {
            recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist, layoutResource));
        } else {
            PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setPlaylist(playlist);
            }
        }
        SharedPreferences settings = getPreferences(MODE_PRIVATE);
        if (settings != null) {
            int listIndex = settings.getInt("listIndex", 0);
            if (layoutManager != null) {
                layoutManager.scrollToPosition(listIndex);
            }
        }
        // Autoplay, or startPending for track 0, starts playback only when the service is stopped,
        // or paused on a different playlist. This keeps it from cutting into playback the user
        // already controls. When the service is still null both requests stay pending for
        // onServiceConnected.
        if (playlist != null && audioService != null) {
            if (autoPlayTrack >= 0) {
                boolean isSameAs = playlist.isSamePlaylist(audioService.getPlaylist());
                if (audioService.isStopped() || (audioService.isPaused() && !isSameAs)) {
                    playTrackAt(autoPlayTrack);
                }
                // The autoplay index is consumed even when playback was not started, so it applies
                // only once.
                autoPlayTrack = -1;
            } else {
                if (!startPending) {
                    return;
                }
                boolean isSameAs = playlist.isSamePlaylist(audioService.getPlaylist());
                if (audioService.isStopped() || (audioService.isPaused() && !isSameAs)) {
                    playTrackAt(0);
                }
            }
            startPending = false;
        }
    }

    /**
     * Named preferences file holding the shuffle and repeat modes. The list position and track
     * state go to getPreferences, which is private to this activity.
     */
    private SharedPreferences getPrefs() {
        return getSharedPreferences("com.mivorio.dev710560.app838249.AudioActivity", MODE_PRIVATE);
    }

    /**
     * Returns the stored repeat mode, defaulting to OFF when nothing is stored. Enum.valueOf never
     * returns null and throws on an unknown name, so the fallback to the playlist, then the
     * service, then OFF runs only when getPrefs returns null.
     */
    private Playlist.RepeatMode loadRepeatMode() {
        Playlist.RepeatMode mode = null;
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            mode = Playlist.RepeatMode.valueOf(prefs.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name()));
        }
        if (mode == null) {
            if (playlist != null) {
                mode = playlist.repeatMode;
            } else if (audioService != null) {
                mode = audioService.getRepeatMode();
            } else {
                mode = Playlist.RepeatMode.OFF;
            }
        }
        return mode;
    }

    /**
     * Same lookup for the shuffle mode under "PLAYLIST_MODE", defaulting to SEQUENTIAL.
     */
    private Playlist.ShuffleMode loadShuffleMode() {
        Playlist.ShuffleMode mode = null;
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            mode = Playlist.ShuffleMode.valueOf(prefs.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name()));
        }
        if (mode == null) {
            if (playlist != null) {
                mode = playlist.shuffleMode;
            } else if (audioService != null) {
                mode = audioService.getShuffleMode();
            } else {
                mode = Playlist.ShuffleMode.SEQUENTIAL;
            }
        }
        return mode;
    }

    /**
     * Stores the first fully visible row, or 0 when none is fully visible, and, if a playlist
     * exists, its playback state name and current index. Nothing is saved when the layout manager
     * is missing.
     */
    private void savePlaybackState() {
        if (layoutManager != null) {
            int index = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (index == -1) {
                index = 0;
            }
            SharedPreferences prefs = getPreferences(MODE_PRIVATE);
            if (prefs != null) {
                SharedPreferences.Editor prefsEditor = prefs.edit();
                if (prefsEditor != null) {
                    prefsEditor.putInt("listIndex", index);
                    if (playlist != null) {
                        prefsEditor.putString("playerState", playlist.playbackState.name());
                        prefsEditor.putInt("currentTrack", playlist.getCurrentIndex());
                    }
                    prefsEditor.commit();
                }
            }
        }
    }

    /**
     * True whenever the service holds the same playlist as this activity, whatever its playback
     * state. Most controls use this to decide between driving the service and showing the idle
     * state.
     */
    private boolean isServicePlayingThisPlaylist() {
        return audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist());
    }

    /**
     * Before API 23 no special permission is needed, so the answer is always true there.
     */
    private boolean canWriteSettings() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            return Settings.System.canWrite(this);
        }
        return true;
    }

    /**
     * A missing TelephonyManager counts as having phone service; only PHONE_TYPE_NONE counts as
     * not having it.
     */
    private boolean hasPhoneService() {
        TelephonyManager tm = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        return tm == null || tm.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }

    /**
     * Shows refresh progress by expanding the refresh item's action view when the item exists.
     * Otherwise it sets refreshInProgress, so onCreateOptionsMenu expands it once the menu is
     * built.
     */
    private void updateRefreshVisibility() {
        if (refreshMenuItem != null) {
            MenuItemCompat.expandActionView(refreshMenuItem);
            refreshInProgress = false;
            return;
        }
        refreshInProgress = true;
    }

    private void resetSeekBar() {
        if (seekBar == null) {
            seekBar = (SeekBar) findViewById(R.id.seekbar);
        }
        if (seekBar != null) {
            seekBar.setProgress(0);
        }
        setCurrentTimeText("0:00");
    }

    /**
     * Collapses the refresh progress and clears the pending flag.
     */
    private void hideRefreshAction() {
        if (refreshMenuItem != null) {
            MenuItemCompat.collapseActionView(refreshMenuItem);
        }
        refreshInProgress = false;
    }

    /**
     * Brings seek bar, buttons, times and title in line with the service. The seek bar is looked
     * up again on each call because onStop clears it. When the service is absent or holds another
     * playlist, the controls go idle and the rows are redrawn.
     */
    private void refreshPlayerUi() {
        seekBar = (SeekBar) findViewById(R.id.seekbar);
        if (seekBar != null) {
            if (audioService == null || !isServicePlayingThisPlaylist()) {
                seekBar.setEnabled(false);
                seekBar.setProgress(0);
                updatePlayPauseButtons(false);
                setCurrentTimeText("0:00");
                setTotalTimeText("0:00");
                setTrackTitle(getString(R.string.no_track));
                stopBlinking();
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
                return;
            }
            seekBar.setEnabled(true);
            if (audioService.hasCurrentTrack()) {
                seekBar.setMax(audioService.getDuration());
                // The service's title is taken only when no title has been set yet or the idle
                // text is shown, so a title from a broadcast is not overwritten.
                if (trackTitleView == null || statusText == null || statusText.equals(getString(R.string.no_track))) {
                    setTrackTitle(audioService.getNowPlayingText());
                }
                int position = audioService.getCurrentPosition();
                String timeText;
                if (position != -1) {
                    seekBar.setProgress(position);
                    timeText = formatDuration(position);
                } else {
                    seekBar.setProgress(0);
                    timeText = "0:00";
                }
                setCurrentTimeText(timeText);
                int duration = audioService.getDuration();
                setTotalTimeText(duration != -1 ? formatDuration(duration) : "0:00");
                // Starts the one-second poll only while playing; progressUpdater reposts itself
                // from then on.
                if (audioService.isPlaying()) {
                    seekBar.postDelayed(progressUpdater, 1000L);
                }
            } else {
                seekBar.setProgress(0);
            }
            // Only drags by the user seek, and only when the service holds this playlist; the time
            // text follows the thumb in either case.
            seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                @Override
                public final void onProgressChanged(SeekBar from, int progress, boolean fromUser) {
                    if (fromUser && audioService != null) {
                        if (isServicePlayingThisPlaylist()) {
                            audioService.seekTo(progress);
                        }
                        setCurrentTimeText(formatDuration(progress));
                    }
                }

                @Override
                public final void onStartTrackingTouch(SeekBar from) {
                }

                @Override
                public final void onStopTrackingTouch(SeekBar from) {
                }
            });
            updatePlayPauseButtons(audioService.isPlaying());
        }
    }

    /**
     * Hands the current playlist to the manager through its static slot and asks it to write the
     * JSON file; completion is reported as PLAYLIST_SAVED.
     */
    private void savePlaylist() {
        Intent intent = new Intent("com.mivorio.dev710560.app838249.Audio370746.PlaylistManager.action.SAVE", null,
                this, Audio370746_PlaylistManager.class);
        intent.putExtra("com.mivorio.dev710560.app838249.PlaylistManager.extra.FILENAME", "Audio370746_playlist.json");
        Audio370746_PlaylistManager.setCurrentPlaylist(playlist);
        startService(intent);
    }

    private void startBlink() {
        if (blinker != null) {
            blinker.start();
        }
    }

    /**
     * Restores the label to visible after stopping, so it cannot stay hidden on an off phase.
     * Nothing is stopped while the label view is not yet known.
     */
    private void stopBlinking() {
        if (blinker != null && currentTimeView != null) {
            blinker.stop();
            currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    private void updateModeIndicators() {
        updateShuffleIndicator(loadShuffleMode());
        updateRepeatIndicator(loadRepeatMode());
    }

    @Override
    public final void onTrackClick(int position) {
        // Negative positions are ignored.
        if (position < 0) {
            return;
        }
        playTrackAt(position);
        analyticsEventName();
        getActivityTitleForAnalytics();
    }

    @Override
    public final void onCreateTrackContextMenu(ContextMenu menu, int position) {
        if (playlist != null && playlist.isValidIndex(position)) {
            AudioItem item = playlist.getItem(position);
            if (item != null) {
                menu.setHeaderTitle(item.title);
                menu.add(6, position, 0, R.string.audio_context_menu_track_info);
            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }
            if (ringtoneAllowed && hasPhoneService()) {
                menu.add(1, position, 0, R.string.audio_context_menu_ringtone);
            }
            if (notificationAllowed) {
                menu.add(2, position, 0, R.string.audio_context_menu_notification_sound);
            }
            if (alarmAllowed) {
                menu.add(3, position, 0, R.string.audio_context_menu_alarm_sound);
            }
            if (shareAllowed) {
                menu.add(4, position, 0, R.string.audio_context_menu_share);
            }
        }
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Audio370746_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Audio";
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    @Override
    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    protected boolean isParentReachable() {
        // Whether the parent screen can be reached is decided by the shared helper for the
        // "material" key.
        return activityHelper.isReachable(this, "material");
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // 50 is the request code used when opening the write-settings screen. The result code is
        // ignored and the permission is checked again. With permission the pending request moves
        // on to the storage step; without it the request is dropped.
        if (requestCode == 50) {
            if (canWriteSettings()) {
                if (pendingPermissionType != -1 && pendingPermissionTrack != -1) {
                    requestStoragePermissionAndSet(pendingPermissionType, pendingPermissionTrack);
                }
            } else {
                pendingPermissionType = -1;
                pendingPermissionTrack = -1;
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * Play pushes this playlist to the service and plays its current index, or 0 without a
     * playlist. Pause and stop send the matching service actions. Prev and next drive the service
     * only when it holds this playlist; otherwise they move the local cursor and redraw the rows.
     * Shuffle toggles, and repeat cycles OFF, ONE_TRACK, ALL_TRACKS, then back to OFF.
     */
    @Override
    public void onClick(View view) {
        if (view != null) {
            int id = view.getId();
            if (id == R.id.play) {
                if (audioService != null) {
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 0;
                    Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                    intent.putExtra("com.mivorio.dev710560.app838249.extra.TRACK_INDEX",
                            playlist != null ? playlist.getCurrentIndex() : 0);
                    intent.putExtra("com.mivorio.dev710560.app838249.extra.PLAYER_TYPE", 0);
                    startService(intent);
                    analyticsEventName();
                    getActivityTitleForAnalytics();
                }
            } else if (id == R.id.pause) {
                if (audioService != null) {
                    startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
                }
            } else if (id == R.id.stop) {
                if (audioService != null) {
                    startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                }
            } else if (id == R.id.prev) {
                if (isServicePlayingThisPlaylist()) {
                    startService(new Intent(audioService.getRewindAction(), null, this, audioService.getClass()));
                } else if (playlist != null) {
                    playlist.previous();
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            } else if (id == R.id.next) {
                if (isServicePlayingThisPlaylist()) {
                    startService(new Intent(audioService.getSkipAction(), null, this, audioService.getClass()));
                } else if (playlist != null) {
                    playlist.next(Playlist.AdvanceReason.MANUAL);
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            } else if (id == R.id.indicator_shuffle) {
                // The toggle reads the stored mode rather than the playlist's, so it works before
                // a playlist exists.
                if (loadShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) {
                    setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
                } else {
                    setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
                }
            } else if (id == R.id.indicator_repeat) {
                switch (loadRepeatMode()) {
                    case OFF:
                        setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
                        return;
                    case ONE_TRACK:
                        setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
                        return;
                    case ALL_TRACKS:
                        setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
                        return;
                    default:
                        return;
                }
            }
        }
    }

    /**
     * The item id is the row position and the group id the action. Inside the inner switch a plain
     * break leads to the analytics calls and returns true. break groups leaves the outer switch
     * and returns true at the bottom without analytics. Group 6 opens the track info flow.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        int position = item.getItemId();
        if (position != -1) {
            int groupId = item.getGroupId();
            if (groupId != 6) {
                Intent shareIntent = null;
                groups:
                switch (groupId) {
                    // Groups 1 to 3 set a sound: without write-settings access the dialog for that
                    // comes first, otherwise the storage step runs directly. If the flag is off
                    // the selection is still reported as handled.
                    case 1:
                        if (ringtoneAllowed) {
                            if (canWriteSettings()) {
                                requestStoragePermissionAndSet(1, position);
                                return true;
                            }
                            requestWriteSettingsPermission(1, position);
                            return true;
                        }
                        break;
                    case 2:
                        if (notificationAllowed) {
                            if (canWriteSettings()) {
                                requestStoragePermissionAndSet(2, position);
                                return true;
                            }
                            requestWriteSettingsPermission(2, position);
                            return true;
                        }
                        break;
                    case 3:
                        if (alarmAllowed) {
                            if (canWriteSettings()) {
                                requestStoragePermissionAndSet(3, position);
                                return true;
                            }
                            requestWriteSettingsPermission(3, position);
                            return true;
                        }
                        break;
                    // Shares the selected row's text, falling back to the fallbackId text when the
                    // row gives an empty string. Missing playlist or item only shows a toast.
                    case 4:
                        if (shareAllowed) {
                            if (playlist != null) {
                                AudioItem itemAt = playlist.getItem(position);
                                if (itemAt != null) {
                                    String nowPlaying = buildNowPlayingText(itemAt);
                                    if (nowPlaying.length() == 0) {
                                        nowPlaying = getString(R.string.listening_to,
                                                new Object[]{AudioText.getText(this, fallbackId)});
                                    }
                                    shareIntent = new Intent(Intent.ACTION_SEND);
                                    shareIntent.setType("text/plain");
                                    shareIntent.putExtra(Intent.EXTRA_TEXT, nowPlaying);
                                } else {
                                    Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                                }
                            } else {
                                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                            }
                            if (shareIntent != null) {
                                startActivity(shareIntent);
                                return true;
                            }
                        }
                        break;
                    default:
                        switch (groupId) {
                            // Downloads the track and plays it afterwards. The play PendingIntent
                            // carries the row index, player type, playlist id, manager action
                            // prefix, title and a PendingIntent for reloading the saved playlist.
                            // It goes to the bound cache service when available, or otherwise
                            // inside a DOWNLOAD intent with AUTOPLAY set. Live streams and items
                            // that cannot be downloaded are skipped.
                            case 11:
                                if (playlist != null) {
                                    AudioItem audioItem = playlist.getItem(position);
                                    if (audioItem != null && audioItem.isDownloadable()
                                            && !audioItem.trackType.isLiveStream()) {
                                        // Separate ids from IdGenerator keep the load and play
                                        // PendingIntents distinct.
                                        int callbackId = IdGenerator.next();
                                        Playlist activePlaylist = playlist;
                                        String trackTitle = audioItem.title;
                                        Intent action = new Intent("com.mivorio.dev710560.app838249.audio.action.PLAY",
                                                null, this, AudioService.class);
                                        action.putExtra("com.mivorio.dev710560.app838249.extra.TRACK_INDEX", position);
                                        action.putExtra("com.mivorio.dev710560.app838249.extra.PLAYER_TYPE", 0);
                                        if (activePlaylist != null) {
                                            action.putExtra("com.mivorio.dev710560.app838249.extra.PLAYLIST_ID",
                                                    activePlaylist.id);
                                        }
                                        action.putExtra("com.mivorio.dev710560.app838249.extra.PLAYLIST_MANAGER_PREFIX",
                                                Audio370746_PlaylistManager.getActionPrefix());
                                        if (trackTitle != null && !trackTitle.isEmpty()) {
                                            action.putExtra("com.mivorio.dev710560.app838249.extra.TITLE", trackTitle);
                                        }
                                        Intent loadIntent = Audio370746_PlaylistManager.createLoadIntent(this,
                                                "Audio370746_playlist.json");
                                        action.putExtra("com.mivorio.dev710560.app838249.extra.PLAYLIST_LOAD_INTENT",
                                                PendingIntent.getService(this, IdGenerator.next(), loadIntent, 0));
                                        PendingIntent pending = PendingIntent.getService(this, callbackId, action, 0);
                                        if (pending != null) {
                                            if (cacheService != null) {
                                                cacheService.startDownload(audioItem.uri, false, true, pending);
                                                break;
                                            }
                                            Intent downloadIntent = new Intent("com.mivorio.dev710560.app838249.AudioCache.action.DOWNLOAD",
                                                    null, getApplicationContext(), AudioCacheService.class);
                                            downloadIntent.putExtra("com.mivorio.dev710560.app838249.extra.FROM_URI",
                                                    audioItem.uri);
                                            downloadIntent.putExtra("com.mivorio.dev710560.app838249.extra.AUTOPLAY", true);
                                            downloadIntent.putExtra("com.mivorio.dev710560.app838249.extra.AUTOPLAY_INTENT",
                                                    pending);
                                            startService(downloadIntent);
                                            break;
                                        }
                                        // Reached only when PendingIntent.getService returned
                                        // null.
                                        Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                                        return true;
                                    }
                                }
                                break groups;
                            // Download only, without autoplay, through the bound service or a
                            // DOWNLOAD intent.
                            case 12:
                                if (playlist != null) {
                                    AudioItem audioItem = playlist.getItem(position);
                                    if (audioItem != null && audioItem.isDownloadable()
                                            && !audioItem.trackType.isLiveStream()) {
                                        if (cacheService != null) {
                                            cacheService.download(audioItem.uri);
                                            return true;
                                        }
                                        Intent downloadIntent = new Intent("com.mivorio.dev710560.app838249.AudioCache.action.DOWNLOAD",
                                                null, getApplicationContext(), AudioCacheService.class);
                                        downloadIntent.putExtra("com.mivorio.dev710560.app838249.extra.FROM_URI",
                                                audioItem.uri);
                                        downloadIntent.putExtra("com.mivorio.dev710560.app838249.extra.AUTOPLAY", false);
                                        startService(downloadIntent);
                                        return true;
                                    }
                                }
                                break groups;
                            // Cancelling needs the bound cache service; without it nothing is
                            // sent.
                            case 13:
                                if (playlist != null && cacheService != null) {
                                    AudioItem audioItem = playlist.getItem(position);
                                    if (audioItem != null) {
                                        cacheService.cancelDownload(audioItem.uri);
                                        return true;
                                    }
                                }
                                break groups;
                            case 14:
                            case 15:
                                playTrackAt(position);
                                break;
                            // Pause and stop (17) act only on the row that is the current track of
                            // the playlist the service holds.
                            case 16:
                                if (audioService != null && playlist != null
                                        && playlist.isSamePlaylist(audioService.getPlaylist())
                                        && playlist.isCurrentIndex(position)) {
                                    audioService.playerType = 0;
                                    audioService.setResumeOnStart(false);
                                    Intent audioIntent = new Intent(audioService.getPauseAction(), null, this,
                                            audioService.getClass());
                                    startService(audioIntent);
                                    return true;
                                }
                                break groups;
                            case 17:
                                if (audioService != null && playlist != null
                                        && playlist.isSamePlaylist(audioService.getPlaylist())
                                        && playlist.isCurrentIndex(position)) {
                                    audioService.playerType = 0;
                                    audioService.setResumeOnStart(false);
                                    Intent audioIntent = new Intent(audioService.getStopAction(), null, this,
                                            audioService.getClass());
                                    startService(audioIntent);
                                    return true;
                                }
                                break groups;
                            // Restarts a track from 0. For the service's current row the service
                            // seeks to 0 and the stored position is reset. For any other row only
                            // the stored position in the cache service is reset. Rows are redrawn
                            // when something changed.
                            case 18:
                                if (audioService != null && playlist != null) {
                                    boolean changedProgress = false;
                                    if (playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(position)) {
                                        audioService.playerType = 0;
                                        audioService.setResumeOnStart(false);
                                        audioService.seekTo(0);
                                        if (cacheService != null) {
                                            cacheService.setPlaybackPosition(playlist.getUri(position), 0);
                                        }
                                        changedProgress = true;
                                    } else if (cacheService != null) {
                                        cacheService.setPlaybackPosition(playlist.getUri(position), 0);
                                        changedProgress = true;
                                    }
                                    if (changedProgress) {
                                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                                        if (adapter != null) {
                                            adapter.notifyDataSetChanged();
                                            return true;
                                        }
                                    }
                                }
                                break groups;
                            // Deletes the cached file through the bound service, or sends a DELETE
                            // intent when it is not bound.
                            case 19:
                                if (playlist != null) {
                                    AudioItem audioItem = playlist.getItem(position);
                                    if (audioItem != null) {
                                        if (cacheService != null) {
                                            cacheService.deleteCache(audioItem.uri);
                                            return true;
                                        }
                                        Intent deleteIntent = new Intent("com.mivorio.dev710560.app838249.AudioCache.action.DELETE",
                                                null, getApplicationContext(), AudioCacheService.class);
                                        deleteIntent.putExtra("com.mivorio.dev710560.app838249.extra.FROM_URI",
                                                audioItem.uri);
                                        startService(deleteIntent);
                                        return true;
                                    }
                                }
                                break groups;
                            default:
                                return super.onContextItemSelected(item);
                        }
                        analyticsEventName();
                        getActivityTitleForAnalytics();
                        return true;
                }
            } else if (playlist != null) {
                AudioItem audioItem = playlist.getItem(position);
                if (audioItem != null) {
                    audioItem.trackType.isLiveStream();
                    trackInfoItem = audioItem;
                    showDialog(3);
                }
            }
            return true;
        }
        return super.onContextItemSelected(item);
    }

    /**
     * The order matters. Controls are inflated and wired before the views are cached. Saved state
     * is restored before the playlist source is chosen, because a pending track info changes the
     * allowed age of the saved playlist. The playlist comes from the manager when expandable,
     * otherwise straight from resources.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        localBroadcastManager = LocalBroadcastManager.getInstance(this);
        int titleRes = R.string.Audio370746_activity_title;
        setToolbarTitle(titleRes);
        ViewStub controlsStub = (ViewStub) findViewById(R.id.music_controls);
        if (controlsStub != null) {
            controlsStub.setLayoutResource(R.layout.music_controls);
            controlsStub.setInflatedId(View.NO_ID);
            // inflate returns the new layout; a null result hides the stub.
            if (controlsStub.inflate() == null) {
                controlsStub.setVisibility(View.GONE);
            }
        }
        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null) {
            playButton.setOnClickListener(this);
        }
        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            pauseButton.setOnClickListener(this);
        }
        ImageButton prevButton = (ImageButton) findViewById(R.id.prev);
        if (prevButton != null) {
            prevButton.setOnClickListener(this);
        }
        ImageButton nextButton = (ImageButton) findViewById(R.id.next);
        if (nextButton != null) {
            nextButton.setOnClickListener(this);
        }
        ImageButton shuffleIndicator = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (shuffleIndicator != null) {
            shuffleIndicator.setOnClickListener(this);
        }
        ImageButton repeatIndicator = (ImageButton) findViewById(R.id.indicator_repeat);
        if (repeatIndicator != null) {
            repeatIndicator.setOnClickListener(this);
        }
        // The layout must contain the recycler view; it is used without a null check here and in
        // several handlers.
        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);
        boolean savedInstanceStateHasTrackInfo = false;
        if (savedInstanceState != null) {
            showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            lastBadStatusUrl = savedInstanceState.getString("LastBad7Html");
            trackInfoItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
            if (trackInfoItem != null) {
                savedInstanceStateHasTrackInfo = true;
            }
            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
            statusText = savedInstanceState.getString("StatusText");
            if (statusText != null) {
                setTrackTitle(statusText);
            }
            refreshInProgress = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            refreshAvailable = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }
        Intent intent = getIntent();
        // An absent extra gives -1, which means no autoplay.
        if (intent != null) {
            autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
            intent.getBooleanExtra("fromNotification", false);
        }
        startPending = false;
        // While the manager is already loading or expanding, no new request is sent and its
        // broadcast is awaited. Expandability is computed only on a fresh start, since a restored
        // state already holds it.
        if (Audio370746_PlaylistManager.isLoadingOrExpanding(this)) {
            if (savedInstanceState == null) {
                boolean expandable = Playlist.isExpandable(this, R.array.Audio370746_track_types,
                        R.array.Audio370746_track_files);
                playlistExpandable = expandable;
                refreshAvailable = expandable;
            }
            if (Audio370746_PlaylistManager.isExpanding(this)) {
                updateRefreshVisibility();
            }
        } else {
            playlistExpandable = Playlist.isExpandable(this, R.array.Audio370746_track_types,
                    R.array.Audio370746_track_files);
            if (playlistExpandable) {
                refreshAvailable = true;
                // A saved playlist up to 86400000 ms (24 hours) old is accepted. A max age of 0 is
                // passed when track info is being shown or fetched.
                loadPlaylistIfStale((!showingTrackInfo && !savedInstanceStateHasTrackInfo) ? 86400000L : 0L);
            } else {
                // A playlist that cannot be expanded is built at once from the four resource
                // arrays, with the stored modes, and shown without the manager.
                Playlist.PlaylistBuilder playlistBuilder = new Playlist.PlaylistBuilder(this);
                playlistBuilder.folder = "Audio370746/playlist_838249_710560_370746";
                playlistBuilder = playlistBuilder.withResources(this, R.array.Audio370746_track_files,
                        R.array.Audio370746_track_titles, R.array.Audio370746_track_descriptions,
                        R.array.Audio370746_track_types);
                playlistBuilder.source = Playlist.PlaylistSource.AUTOMATIC;
                playlistBuilder.shuffleMode = loadShuffleMode();
                playlistBuilder.repeatMode = loadRepeatMode();
                playlistBuilder.id = getClass().getName();
                playlist = playlistBuilder.build();
                refreshPlaylistAdapter();
            }
        }
        // Volume keys control the music stream while this activity is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);
        AdHelper.loadContentAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
        Display display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null) {
            rotation = display.getRotation();
        }
        // -1 makes the colours come from the toolbar theme until onToolbarSwatchReady supplies
        // real ones.
        applyToolbarColor(-1);
    }

    /**
     * Id 2 is the info dialog; closing it by OK or cancel clears showingTrackInfo, so it is not
     * reopened after recreation. Id 3 is the progress dialog for a lookup. Cancelling it stops the
     * task and removes the dialog, so the next showDialog(3) builds a new one.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        switch (id) {
            case 2:
                trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
                return new AlertDialog.Builder(this).setTitle(R.string.track_info_dialog_title).setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public final void onClick(DialogInterface dialog, int which) {
                        showingTrackInfo = false;
                    }
                }).setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialog) {
                        showingTrackInfo = false;
                    }
                }).create();
            case 3:
                ProgressDialog progressDialog = new ProgressDialog(this);
                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialog) {
                        if (trackInfoTask != null) {
                            trackInfoTask.cancel(true);
                            trackInfoTask = null;
                            trackInfoItem = null;
                            removeDialog(3);
                        }
                    }
                });
                return progressDialog;
            default:
                return super.onCreateDialog(id);
        }
    }

    /**
     * Pins the share action with its icon, or removes it. The refresh item is kept only when
     * refreshAvailable is set; then it is cached, and a refresh requested before the menu existed
     * is shown now.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);
        if (shareMenuVisible) {
            MenuItem shareItem = menu.findItem(R.id.share);
            if (shareItem != null) {
                shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (shareItem != null) {
                    shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    shareItem.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        } else {
            menu.removeItem(R.id.share);
        }
        if (refreshAvailable) {
            refreshMenuItem = menu.findItem(R.id.refresh);
            if (refreshInProgress) {
                updateRefreshVisibility();
            }
        } else {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }
        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        AdHelper.loadContentAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
    }

    /**
     * Stops an unfinished info task and drops the service reference; unbinding already happened in
     * onStop.
     */
    @Override
    protected void onDestroy() {
        if (trackInfoTask != null) {
            trackInfoTask.cancel(true);
            trackInfoTask = null;
        }
        trackInfoItem = null;
        audioService = null;
        super.onDestroy();
    }

    /**
     * Items that set a mode need a playlist for the repeat entries, and the shuffle entries report
     * unhandled after applying the mode, so the superclass also receives them. Refresh saves the
     * list position first, because the rebuilt playlist rebuilds the adapter.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        Playlist.ShuffleMode mode;
        Playlist.RepeatMode mode2;
        boolean handled;
        switch (item.getItemId()) {
            case R.id.goto_current_track:
                if (playlist != null && playlist.getCurrentIndex() != -1) {
                    layoutManager.scrollToPosition(playlist.getCurrentIndex());
                    handled = true;
                    break;
                }
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                handled = true;
                break;
            case R.id.refresh:
                savePlaybackState();
                expandPlaylist();
                analyticsEventName();
                getActivityTitleForAnalytics();
                handled = true;
                break;
            case R.id.repeat_mode_all:
                if (playlist != null) {
                    mode2 = Playlist.RepeatMode.ALL_TRACKS;
                    setRepeatMode(mode2, null);
                    handled = true;
                    break;
                }
                handled = false;
                break;
            case R.id.repeat_mode_off:
                if (playlist != null) {
                    mode2 = Playlist.RepeatMode.OFF;
                    setRepeatMode(mode2, null);
                    handled = true;
                    break;
                }
                handled = false;
                break;
            case R.id.repeat_mode_single:
                if (playlist != null) {
                    mode2 = Playlist.RepeatMode.ONE_TRACK;
                    setRepeatMode(mode2, null);
                    handled = true;
                    break;
                }
                handled = false;
                break;
            // With a current service track, the service's now-playing text is used unless it is
            // the idle text, plus a shareable URI. Otherwise the local current item is used.
            // Otherwise the fallbackId text is used.
            case R.id.share: {
                String nowPlaying = "";
                if (audioService != null && audioService.hasCurrentTrack()) {
                    String title = audioService.getNowPlayingText();
                    if (title != null && title.length() > 0 && !title.equals(getString(R.string.no_track))) {
                        nowPlaying = getString(R.string.listening_to, new Object[]{title});
                    }
                    AudioItem currentItem = audioService.getCurrentItem();
                    if (currentItem != null && currentItem.hasShareableUri()) {
                        if (nowPlaying.length() > 0) {
                            nowPlaying = nowPlaying + " ";
                        }
                        nowPlaying = nowPlaying + currentItem.uri;
                    }
                } else if (playlist != null && playlist.getCurrentIndex() != -1) {
                    nowPlaying = buildNowPlayingText(playlist.getCurrentItem());
                }
                if (nowPlaying.length() == 0) {
                    nowPlaying = getString(R.string.listening_to, new Object[]{AudioText.getText(this, fallbackId)});
                }
                Intent shareIntent = new Intent(Intent.ACTION_SEND);
                shareIntent.setType("text/plain");
                shareIntent.putExtra(Intent.EXTRA_TEXT, nowPlaying);
                startActivity(shareIntent);
                handled = true;
                break;
            }
            case R.id.shuffle_mode_off:
                mode = Playlist.ShuffleMode.SEQUENTIAL;
                setShuffleMode(mode, null);
                handled = false;
                break;
            case R.id.shuffle_mode_on:
                mode = Playlist.ShuffleMode.SHUFFLE;
                setShuffleMode(mode, null);
                handled = false;
                break;
            case R.id.stop:
                if (audioService != null) {
                    startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                }
                handled = true;
                break;
            default:
                handled = false;
                break;
        }
        if (handled) {
            return true;
        }
        if (super.onOptionsItemSelected(item)) {
            return true;
        }
        return false;
    }

    /**
     * Saves the list position and playback state each time the activity leaves the foreground.
     */
    @Override
    protected void onPause() {
        super.onPause();
        savePlaybackState();
        retainingInstance = false;
    }

    /**
     * For id 2, each section of the info dialog is shown only when its text is non-empty; the
     * title falls back to a fixed string. For id 3, the lookup for trackInfoItem is started: a
     * stream status query for live streams, asset metadata for assets, and file metadata for other
     * items.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        if (id == 2) {
            if (showingTrackInfo && trackInfoView != null) {
                TextView titleText = (TextView) trackInfoView.findViewById(R.id.title_text);
                if (titleText != null) {
                    titleText.setText(trackInfoTitle != null && trackInfoTitle.length() > 0 ? trackInfoTitle
                            : getString(R.string.track_has_no_title));
                }
                View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
                View artistLine = trackInfoView.findViewById(R.id.artist_line);
                TextView artistText = (TextView) trackInfoView.findViewById(R.id.artist_text);
                if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                    if (artistHeading != null) {
                        artistHeading.setVisibility(View.VISIBLE);
                    }
                    if (artistLine != null) {
                        artistLine.setVisibility(View.VISIBLE);
                    }
                    if (artistText != null) {
                        artistText.setText(trackInfoArtist);
                        artistText.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (artistHeading != null) {
                        artistHeading.setVisibility(View.GONE);
                    }
                    if (artistLine != null) {
                        artistLine.setVisibility(View.GONE);
                    }
                    if (artistText != null) {
                        artistText.setVisibility(View.GONE);
                    }
                }
                View albumHeading = trackInfoView.findViewById(R.id.album_heading);
                View albumLine = trackInfoView.findViewById(R.id.album_line);
                TextView albumText = (TextView) trackInfoView.findViewById(R.id.album_text);
                if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                    if (albumHeading != null) {
                        albumHeading.setVisibility(View.VISIBLE);
                    }
                    if (albumLine != null) {
                        albumLine.setVisibility(View.VISIBLE);
                    }
                    if (albumText != null) {
                        albumText.setText(trackInfoAlbum);
                        albumText.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (albumHeading != null) {
                        albumHeading.setVisibility(View.GONE);
                    }
                    if (albumLine != null) {
                        albumLine.setVisibility(View.GONE);
                    }
                    if (albumText != null) {
                        albumText.setVisibility(View.GONE);
                    }
                }
                View yearHeading = trackInfoView.findViewById(R.id.year_heading);
                View yearLine = trackInfoView.findViewById(R.id.year_line);
                TextView yearText = (TextView) trackInfoView.findViewById(R.id.year_text);
                if (trackInfoYear != null && trackInfoYear.length() > 0) {
                    if (yearHeading != null) {
                        yearHeading.setVisibility(View.VISIBLE);
                    }
                    if (yearLine != null) {
                        yearLine.setVisibility(View.VISIBLE);
                    }
                    if (yearText != null) {
                        yearText.setText(trackInfoYear);
                        yearText.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (yearHeading != null) {
                        yearHeading.setVisibility(View.GONE);
                    }
                    if (yearLine != null) {
                        yearLine.setVisibility(View.GONE);
                    }
                    if (yearText != null) {
                        yearText.setVisibility(View.GONE);
                    }
                }
                View shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
                View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
                TextView shoutcastText = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
                if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                    if (shoutcastHeading != null) {
                        shoutcastHeading.setVisibility(View.VISIBLE);
                    }
                    if (shoutcastLine != null) {
                        shoutcastLine.setVisibility(View.VISIBLE);
                    }
                    if (shoutcastText != null) {
                        shoutcastText.setText(trackInfoShoutcast);
                        shoutcastText.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (shoutcastHeading != null) {
                        shoutcastHeading.setVisibility(View.GONE);
                    }
                    if (shoutcastLine != null) {
                        shoutcastLine.setVisibility(View.GONE);
                    }
                    if (shoutcastText != null) {
                        shoutcastText.setVisibility(View.GONE);
                    }
                }
                View descriptionHeading = trackInfoView.findViewById(R.id.description_heading);
                View descriptionLine = trackInfoView.findViewById(R.id.description_line);
                TextView descriptionText = (TextView) trackInfoView.findViewById(R.id.description_text);
                if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                    if (descriptionHeading != null) {
                        descriptionHeading.setVisibility(View.VISIBLE);
                    }
                    if (descriptionLine != null) {
                        descriptionLine.setVisibility(View.VISIBLE);
                    }
                    if (descriptionText != null) {
                        descriptionText.setText(trackInfoDescription);
                        descriptionText.setVisibility(View.VISIBLE);
                        // The restored scroll offset is applied in a posted runnable, so it runs
                        // after the new text has been set.
                        final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                        if (scrollView != null) {
                            scrollView.post(new Runnable() {
                                @Override
                                public final void run() {
                                    scrollView.scrollTo(0, trackInfoScrollY);
                                }
                            });
                        }
                        return;
                    }
                } else {
                    if (descriptionHeading != null) {
                        descriptionHeading.setVisibility(View.GONE);
                    }
                    if (descriptionLine != null) {
                        descriptionLine.setVisibility(View.GONE);
                    }
                    if (descriptionText != null) {
                        descriptionText.setVisibility(View.GONE);
                    }
                }
                return;
            }
        } else if (id == 3) {
            AudioItem audioItem = trackInfoItem;
            if (audioItem != null) {
                if (audioItem.trackType.isLiveStream()) {
                    // A live stream whose URI equals lastBadStatusUrl skips the query and shows
                    // title-only info straight away.
                    if (differsFromLastBad(audioItem.uri)) {
                        trackInfoItem = audioItem;
                        Audio370746Closure16 infoReceiver = new Audio370746Closure16(this, audioItem);
                        StreamStatusTask streamTask = new StreamStatusTask(infoReceiver);
                        trackInfoTask = streamTask;
                        streamTask.execute(new String[]{audioItem.uri});
                        return;
                    }
                    showTrackInfo(audioItem, AudioItemResult.empty());
                    return;
                }
                trackInfoItem = audioItem;
                Audio370746Closure17 infoReceiver = new Audio370746Closure17(this, audioItem);
                if (audioItem.isAsset()) {
                    AssetMetadataTask assetTask = new AssetMetadataTask(infoReceiver);
                    trackInfoTask = assetTask;
                    try {
                        String fileName = audioItem.uri;
                        // Asset path is the playlist folder plus the file name, or the fixed
                        // folder when there is no playlist; an empty folder leaves the name alone.
                        String dir = playlist != null ? playlist.folder : "Audio370746/playlist_838249_710560_370746";
                        String path = dir != null && !"".equals(dir) ? dir + "/" + fileName : fileName;
                        assetTask.execute(new AssetFileDescriptor[]{getAssets().openFd(path)});
                        return;
                    } catch (IOException e) {
                        e.printStackTrace();
                        trackInfoTask = null;
                        trackInfoItem = null;
                        if (handler != null) {
                            handler.post(new Audio370746Closure18(this, audioItem));
                        }
                        return;
                    }
                }
                LocalMetadataTask fileTask = new LocalMetadataTask(infoReceiver);
                trackInfoTask = fileTask;
                fileTask.execute(new String[]{audioItem.uri});
                return;
            }
            // Reached when dialog 3 is shown without an item; Audio370746Closure19 is posted
            // instead.
            if (handler != null) {
                handler.post(new Audio370746Closure19(this));
            }
        }
    }

    /**
     * Checks the submenu entries that match the stored shuffle and repeat modes; unknown repeat
     * modes check "off".
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        SubMenu modeMenu;
        MenuItem item = menu.findItem(R.id.shuffle_mode);
        if (item != null) {
            modeMenu = item.getSubMenu();
            if (modeMenu != null) {
                item = modeMenu.findItem(loadShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL
                        ? R.id.shuffle_mode_off : R.id.shuffle_mode_on);
                if (item != null) {
                    item.setChecked(true);
                }
            }
        }
        item = menu.findItem(R.id.repeat_mode);
        if (item != null) {
            modeMenu = item.getSubMenu();
            if (modeMenu != null) {
                int checkedId;
                switch (loadRepeatMode()) {
                    case ONE_TRACK:
                        checkedId = R.id.repeat_mode_single;
                        break;
                    case ALL_TRACKS:
                        checkedId = R.id.repeat_mode_all;
                        break;
                    default:
                        checkedId = R.id.repeat_mode_off;
                        break;
                }
                MenuItem menuItem = modeMenu.findItem(checkedId);
                if (menuItem != null) {
                    menuItem.setChecked(true);
                }
            }
        }
        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * Request codes 1 to 3 are the ringtone kinds from requestStoragePermissionAndSet. The sound
     * is set only when the first result is granted. The pending pair is cleared in every case,
     * including codes passed to the superclass.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch (requestCode) {
            case 1:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    startRingtoneService(pendingPermissionTrack, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            case 2:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    startRingtoneService(pendingPermissionTrack, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            case 3:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    startRingtoneService(pendingPermissionTrack, RingtoneManager.TYPE_ALARM);
                }
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }
        pendingPermissionType = -1;
        pendingPermissionTrack = -1;
    }

    /**
     * For an expandable playlist, a manager status of EXPANDED triggers a new expansion. SAVED
     * triggers a reload that accepts a saved copy up to 24 hours old.
     */
    @Override
    protected void onRestart() {
        super.onRestart();
        if (playlistExpandable) {
            AdHelper.onRestart();
            PlaylistStatus status = Audio370746_PlaylistManager.readStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
                return;
            }
            if (status == PlaylistStatus.SAVED) {
                loadPlaylistIfStale(86400000L);
            }
        }
    }

    @Override
    protected void onRestoreInstanceState(Bundle bundle) {
        super.onRestoreInstanceState(bundle);
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * The scroll offset is read from the live dialog only while it is shown; otherwise the last
     * stored value is written. Track info fields are always written, even when null.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        if (trackInfoItem != null) {
            outState.putParcelable("GettingTrackInfo", trackInfoItem);
        }
        outState.putString("LastBad7Html", lastBadStatusUrl);
        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        if (showingTrackInfo && trackInfoView != null) {
            View sv = trackInfoView.findViewById(R.id.scrollview);
            if (sv != null) {
                trackInfoScrollY = sv.getScrollY();
                outState.putInt("TrackInfoScrollY", trackInfoScrollY);
            }
        }

        outState.putString("TrackInfoTitle", trackInfoTitle);
        outState.putString("TrackInfoAlbum", trackInfoAlbum);
        outState.putString("TrackInfoArtist", trackInfoArtist);
        outState.putString("TrackInfoYear", trackInfoYear);
        outState.putString("TrackInfoShoutcast", trackInfoShoutcast);
        outState.putString("TrackInfoDescription", trackInfoDescription);

        outState.putBoolean("StartProgressWhenActionReady", refreshInProgress);
        outState.putBoolean("NeedRefreshAction", refreshAvailable);
        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        outState.putString("StatusText", statusText);
    }

    /**
     * Binds the audio service with its START action, unless already bound or requested. Binds the
     * cache service and keeps the result. Registers the three receivers, each only when its field
     * is null. The final refresh shows the idle state until the service connects.
     */
    @Override
    protected void onStart() {
        super.onStart();
        playerType = PodcastPreferences.getPlayerType(this);
        if (!serviceBound && !serviceBindRequested) {
            serviceBindRequested = true;
            Intent playIntent = new Intent("com.mivorio.dev710560.app838249.audio.action.START", null, this,
                    AudioService.class);
            playIntent.putExtra("com.mivorio.dev710560.app838249.extra.PLAYER_TYPE", 0);
            bindService(playIntent, audioServiceConnection, Context.BIND_AUTO_CREATE);
        }
        if (!cacheServiceBound) {
            cacheServiceBound = bindService(new Intent(this, AudioCacheService.class), cacheServiceConnection, Context.BIND_AUTO_CREATE);
        }
        if (audioServiceReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("com.mivorio.dev710560.app838249.broadcast.STATE_CHANGED");
            intentFilter.addAction("com.mivorio.dev710560.app838249.broadcast.NOW_PLAYING_TEXT_CHANGED");
            intentFilter.addAction("com.mivorio.dev710560.app838249.broadcast.POSITION_CHANGED");
            intentFilter.addAction("com.mivorio.dev710560.app838249.broadcast.TRACK_CHANGED");
            intentFilter.addAction("com.mivorio.dev710560.app838249.broadcast.ERROR");
            intentFilter.addCategory("android.intent.category.DEFAULT");
            audioServiceReceiver = new AudioServiceReceiver();
            if (audioServiceReceiver != null) {
                localBroadcastManager.registerReceiver(audioServiceReceiver, intentFilter);
            }
        }
        if (setRingtoneReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("com.mivorio.dev710560.app838249.SetRingtoneService.RINGTONE_SET");
            intentFilter.addAction("com.mivorio.dev710560.app838249.SetRingtoneService.ERROR");
            intentFilter.addCategory("android.intent.category.DEFAULT");
            setRingtoneReceiver = new SetRingtoneReceiver();
            if (setRingtoneReceiver != null) {
                localBroadcastManager.registerReceiver(setRingtoneReceiver, intentFilter);
            }
        }
        if (playlistManagerReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("com.mivorio.dev710560.app838249.Audio370746.PlaylistManager.broadcast.PLAYLIST_LOADED");
            intentFilter.addAction("com.mivorio.dev710560.app838249.Audio370746.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            intentFilter.addAction("com.mivorio.dev710560.app838249.Audio370746.PlaylistManager.broadcast.PLAYLIST_SAVED");
            intentFilter.addAction("com.mivorio.dev710560.app838249.Audio370746.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            intentFilter.addAction("com.mivorio.dev710560.app838249.Audio370746.PlaylistManager.broadcast.ERROR");
            intentFilter.addCategory("android.intent.category.DEFAULT");
            playlistManagerReceiver = new PlaylistManagerReceiver();
            if (playlistManagerReceiver != null) {
                localBroadcastManager.registerReceiver(playlistManagerReceiver, intentFilter);
            }
        }
        refreshPlayerUi();
    }

    /**
     * Saves the playlist unless the manager is already saving or expanding. Unbinds both services
     * and unregisters the receivers, and clears the cached title and seek bar views so the next
     * start looks them up again.
     */
    @Override
    protected void onStop() {
        super.onStop();
        if (playlistExpandable && !Audio370746_PlaylistManager.isSavingOrExpanding(this)) {
            savePlaylist();
        }
        if (cacheSyncTask != null) {
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }
        if (serviceBound || serviceBindRequested) {
            unbindService(audioServiceConnection);
            serviceBound = false;
            serviceBindRequested = false;
        }
        if (cacheServiceBound) {
            unbindService(cacheServiceConnection);
            cacheServiceBound = false;
        }
        if (audioServiceReceiver != null) {
            localBroadcastManager.unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }
        if (setRingtoneReceiver != null) {
            localBroadcastManager.unregisterReceiver(setRingtoneReceiver);
            setRingtoneReceiver = null;
        }
        if (playlistManagerReceiver != null) {
            localBroadcastManager.unregisterReceiver(playlistManagerReceiver);
            playlistManagerReceiver = null;
        }
        trackTitleView = null;
        seekBar = null;
        hideRefreshAction();
    }

    @Override
    protected void onToolbarSwatchReady(int backgroundColor, int textColor) {
        // -1 means no background colour was supplied, and the controls keep their colour; the text
        // colour is applied in either case.
        if (backgroundColor != -1) {
            toolbarColor = backgroundColor;
            LinearLayout controlsView = (LinearLayout) findViewById(R.id.music_controls);
            if (controlsView != null) {
                controlsView.setBackgroundColor(toolbarColor);
            }
        }
        applyToolbarColor(textColor);
    }

    @Override
    protected void onUserLeaveHint() {
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    /**
     * Registered in onStart for the ringtone service's success and error broadcasts.
     */
    public class SetRingtoneReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (!"com.mivorio.dev710560.app838249.SetRingtoneService.RINGTONE_SET".equals(action)) {
                "com.mivorio.dev710560.app838249.SetRingtoneService.ERROR".equals(action);
            }
        }
    }

    /**
     * Handles the playlist manager's answers. LOADED and EXPANDED adopt the manager's playlist
     * with the stored modes and sync it to the service. NOT_LOADED starts an expansion from
     * resources. For ERROR with ERROR_EXPANDING the refresh progress is hidden.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            boolean isPlaylistLoaded = "com.mivorio.dev710560.app838249.Audio370746.PlaylistManager.broadcast.PLAYLIST_LOADED"
                    .equals(action);
            boolean updateService = true;
            if (isPlaylistLoaded) {
                // The service is given the playlist directly only if it exists and either holds
                // none or holds the same playlist. A service busy with another playlist keeps it.
                if (audioService == null
                        || audioService.getPlaylist() != null && !audioService.getPlaylist().isSamePlaylist(playlist)) {
                    updateService = false;
                }
                Playlist.RepeatMode repeatMode = loadRepeatMode();
                Playlist.ShuffleMode shuffleMode = loadShuffleMode();
                Playlist loadedPlaylist = Audio370746_PlaylistManager.getCurrentPlaylist();
                if (loadedPlaylist != null) {
                    playlist = loadedPlaylist;
                    // Stored modes override those in the loaded file, so a choice made while
                    // loading is not lost.
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    syncServicePlaylist(playlist);
                    refreshPlaylistAdapter();
                    updateModeIndicators();
                    // A loaded playlist is saved again, refreshing the file the manager reads on
                    // later starts.
                    savePlaylist();
                    if (updateService) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 0;
                    }
                    isPlayLoggingEnabled();
                    refreshPlayerUi();
                    isSeekLoggingEnabled();
                    if (audioService != null && isServicePlayingThisPlaylist()
                            && audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
                        startBlink();
                    }
                    isDebugEnabled();
                }
                return;
            }
            if ("com.mivorio.dev710560.app838249.Audio370746.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED"
                    .equals(action)) {
                expandPlaylist();
                return;
            }
            if ("com.mivorio.dev710560.app838249.Audio370746.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                if (audioService == null
                        || audioService.getPlaylist() != null && !audioService.getPlaylist().isSamePlaylist(playlist)) {
                    updateService = false;
                }
                Playlist.RepeatMode repeatMode = loadRepeatMode();
                Playlist.ShuffleMode shuffleMode = loadShuffleMode();
                Playlist expandedPlaylist = Audio370746_PlaylistManager.getCurrentPlaylist();
                if (expandedPlaylist != null) {
                    playlist = expandedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    syncServicePlaylist(playlist);
                    refreshPlaylistAdapter();
                    updateModeIndicators();
                    if (updateService) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 0;
                    }
                    isDebugEnabled();
                }
                // Expansion is finished here, so the refresh progress is collapsed even when no
                // playlist was returned.
                hideRefreshAction();
                return;
            }
            if (!"com.mivorio.dev710560.app838249.Audio370746.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)
                    && "com.mivorio.dev710560.app838249.Audio370746.PlaylistManager.broadcast.ERROR".equals(action)) {
                String statusStr = intent.getStringExtra("com.mivorio.dev710560.app838249.PlaylistManager.extra.STATUS");
                if (statusStr != null) {
                    // The STATUS extra must hold a PlaylistStatus name, because valueOf throws on
                    // any other string.
                    switch (PlaylistStatus.valueOf(statusStr)) {
                        case ERROR_SAVING:
                        case ERROR_LOADING:
                            break;
                        case ERROR_EXPANDING:
                            hideRefreshAction();
                            return;
                        default:
                            return;
                    }
                }
            }
        }
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            isDebugEnabled();
        }
    }

    /**
     * Every service broadcast is ignored unless the service holds this playlist, so playback of
     * another playlist never changes these controls.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (!isServicePlayingThisPlaylist()) {
                return;
            }
            if ("com.mivorio.dev710560.app838249.broadcast.STATE_CHANGED".equals(action)) {
                String stateStr = intent.getStringExtra("com.mivorio.dev710560.app838249.extra.STATE");
                intent.getIntExtra("com.mivorio.dev710560.app838249.extra.PLAYER_TYPE", 0);
                // The STATE extra must be a PlaybackState name. Preparing shows the new title and
                // the pause button at 0:00. Stopped resets the seek bar and clears a real title.
                // Playing does a full refresh, which also restarts the progress poll. Paused
                // starts the blink.
                switch (AudioService.PlaybackState.valueOf(stateStr)) {
                    case Preparing:
                        if (audioService != null) {
                            setTrackTitle(audioService.getNowPlayingText());
                        }
                        updatePlayPauseButtons(true);
                        stopBlinking();
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTimeText("0:00");
                        break;
                    case Stopped:
                        resetSeekBar();
                        updatePlayPauseButtons(false);
                        stopBlinking();
                        if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                            setTrackTitle("");
                        }
                        break;
                    case Playing:
                        isPlayLoggingEnabled();
                        refreshPlayerUi();
                        updatePlayPauseButtons(true);
                        stopBlinking();
                        break;
                    case Paused:
                        updatePlayPauseButtons(false);
                        startBlink();
                        break;
                    default:
                        break;
                }
                // Rows are redrawn after every state change so the row marks follow playback.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
                return;
            }
            if ("com.mivorio.dev710560.app838249.broadcast.POSITION_CHANGED".equals(action)) {
                if (seekBar != null) {
                    int position = intent.getIntExtra("com.mivorio.dev710560.app838249.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(position);
                    setCurrentTimeText(formatDuration(position));
                    return;
                }
                isSeekLoggingEnabled();
                return;
            }
            // An empty or missing text shows the idle string. A non-empty text received while the
            // service is stopped and a real title is on screen blanks the title instead.
            if ("com.mivorio.dev710560.app838249.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                isTextLoggingEnabled();
                String nowPlayingText = intent.getStringExtra("com.mivorio.dev710560.app838249.extra.NOW_PLAYING_TEXT");
                if (nowPlayingText != null && nowPlayingText.length() != 0) {
                    if (audioService != null && audioService.getPlaybackState() == AudioService.PlaybackState.Stopped
                            && statusText != null && !statusText.equals(getString(R.string.no_track))) {
                        nowPlayingText = "";
                    }
                } else {
                    nowPlayingText = getString(R.string.no_track);
                }
                setTrackTitle(nowPlayingText);
                return;
            }
            // Only ERROR changes anything here; its message replaces the title when present.
            if (!"com.mivorio.dev710560.app838249.broadcast.TRACK_CHANGED".equals(action)
                    && "com.mivorio.dev710560.app838249.broadcast.ERROR".equals(action)) {
                String errorMessage = intent.getStringExtra("com.mivorio.dev710560.app838249.extra.ERROR_MESSAGE");
                if (errorMessage != null) {
                    setTrackTitle(errorMessage);
                }
            }
        }
    }

    /**
     * Background pass that brings the cache service's records in line with the files on disk and
     * with the service's playback. The activity field must be set before execute. Each item loop
     * stops early once the task is cancelled. onPostExecute redraws the rows only when something
     * changed.
     */
    final class CacheSyncTask extends AsyncTask {
        Audio370746 activity;

        @Override
        protected final Object doInBackground(Object[] params) {
            Playlist currentPlaylist = activity.playlist;
            boolean dirty = false;
            if (currentPlaylist != null && activity.cacheService != null) {
                // keepFiles reflects whether storage can be used at all; when it is false, every
                // record marked cached or downloaded is reset.
                boolean keepFiles = DeviceState.isStorageAvailable();
                boolean downloadQueued = DeviceState.isDownloadAllowed();
                if (activity.audioService != null) {
                    boolean playlistIsActive = activity.playlist.isSamePlaylist(activity.audioService.getPlaylist());
                    // When the service holds another playlist, current is the empty item, so
                    // matchesCurrent is compared against that rather than a real track.
                    AudioItem current = playlistIsActive ? activity.audioService.getCurrentItem() : AudioItem.empty();
                    int count = activity.playlist.size();
                    dirty = false;
                    for (int i = 0; i < count && !isCancelled(); i++) {
                        AudioItem audioItem = activity.playlist.getItem(i);
                        if (audioItem != null) {
                            String uri = audioItem.uri;
                            boolean matchesCurrent = audioItem.isSameAs(current);
                            if (activity.cacheService.isAvailable(uri)) {
                                CacheItem cacheItem = activity.cacheService.getCacheItem(uri);
                                // A record marked cached whose file is gone, or whose storage is
                                // unavailable, is unmarked. A DOWNLOADED record not yet marked is
                                // marked cached if its file exists, or reset to NONE otherwise.
                                if (cacheItem.cached) {
                                    if (!(keepFiles && activity.isCachedFileExisting(cacheItem.fileName))) {
                                        activity.cacheService.setCached(uri, false);
                                        dirty = true;
                                    }
                                } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    if (keepFiles && activity.isCachedFileExisting(cacheItem.fileName)) {
                                        activity.cacheService.setCached(uri, true);
                                    } else {
                                        activity.cacheService.setStatus(uri, CacheItem.CacheState.NONE);
                                    }
                                    dirty = true;
                                }
                                CacheItem.CacheState status = cacheItem.state;
                                // Queued downloads start only when downloads are allowed, and only
                                // for downloadable non-stream items. A record left PLAYING or
                                // STREAMING for an item that is no longer the current track
                                // becomes STOPPED.
                                if (downloadQueued && status == CacheItem.CacheState.QUEUED) {
                                    if (audioItem.isDownloadable() && !audioItem.trackType.isLiveStream()) {
                                        activity.cacheService.download(audioItem.uri);
                                    }
                                } else if ((status == CacheItem.CacheState.PLAYING || status == CacheItem.CacheState.STREAMING)
                                        && (!playlistIsActive || !matchesCurrent)) {
                                    activity.cacheService.setStatus(uri, CacheItem.CacheState.STOPPED);
                                    dirty = true;
                                }
                            }
                            // The current track's record follows the service: STREAMING or PLAYING
                            // while playing, PAUSED while paused. In any other state the record is
                            // left alone.
                            if (playlistIsActive && matchesCurrent) {
                                CacheItem.CacheState newStatus;
                                if (activity.audioService.isPlaying()) {
                                    if (activity.audioService.isStreaming()) {
                                        newStatus = CacheItem.CacheState.STREAMING;
                                    } else {
                                        newStatus = CacheItem.CacheState.PLAYING;
                                    }
                                } else {
                                    if (!activity.audioService.isPaused()) {
                                        continue;
                                    }
                                    newStatus = CacheItem.CacheState.PAUSED;
                                }
                                activity.cacheService.setStatus(uri, newStatus);
                                dirty = true;
                            }
                        }
                    }
                } else {
                    // Without a service only the file check runs; playback states are not touched.
                    int count = activity.playlist.size();
                    dirty = false;
                    for (int i = 0; i < count && !isCancelled(); i++) {
                        AudioItem audioItem = activity.playlist.getItem(i);
                        if (audioItem != null) {
                            String uri = audioItem.uri;
                            if (activity.cacheService.isAvailable(uri)) {
                                CacheItem cacheItem = activity.cacheService.getCacheItem(uri);
                                if (cacheItem.cached) {
                                    if (keepFiles && activity.isCachedFileExisting(cacheItem.fileName)) {
                                        continue;
                                    }
                                    activity.cacheService.setCached(uri, false);
                                } else {
                                    if (cacheItem.state != CacheItem.CacheState.DOWNLOADED) {
                                        continue;
                                    }
                                    if (keepFiles && activity.isCachedFileExisting(cacheItem.fileName)) {
                                        activity.cacheService.setCached(uri, true);
                                    } else {
                                        activity.cacheService.setStatus(uri, CacheItem.CacheState.NONE);
                                    }
                                }
                                dirty = true;
                            }
                        }
                    }
                }
            } else if (activity.playlist != null) {
                AudioCacheService service = activity.cacheService;
            }
            return new Boolean(dirty);
        }

        @Override
        protected final void onCancelled() {
        }

        @Override
        protected final void onPostExecute(Object result) {
            Boolean dirty = (Boolean) result;
            // A cancelled task or a pass with no changes leaves the list as it is.
            if (!isCancelled() && dirty && activity.recyclerView != null) {
                RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }
}
