/*
 * Runs a screen that lists the tracks of one playlist and lets the user play, pause, skip, seek,
 * shuffle and repeat them. It also offers per-track actions: track info, sharing, caching, and
 * setting a track as a ringtone, notification or alarm sound. Playback is left to AudioService:
 * onStart binds it and AudioCacheService, commands go out as Intents through startService, and the
 * controls follow the service through local broadcasts handled by the inner receivers. The
 * playlist is either built at once from resource arrays or, when expandable, loaded or expanded by
 * the playlist manager service, which reports back by broadcast. Shuffle and repeat modes persist
 * in shared preferences, and the list position and playback state are saved on pause. Track info
 * uses two managed dialogs: 3 shows progress while a task loads metadata, and 2 shows the
 * collected fields, which survive recreation through the saved instance state.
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

public class Audio370751 extends MivorioActivity implements View.OnClickListener, PlaylistAdapter.TrackClickListener, PlaylistAdapter.ContextMenuListener {
    /**
     * Shared by all instances; it is created in the static block and read only by
     * isParentReachable.
     */
    private static MivorioActivity.ActivityHelper sharedHelper;
    private static boolean defaultEnabled;
    /**
     * Background pass that checks cache records against files; onStop cancels it and drops the
     * reference so no pass runs after the screen stops.
     */
    private CacheSyncTask cacheSyncTask;
    private View trackInfoView;
    /**
     * Resource id given to AudioText.getText to build the fallback share text when neither the
     * service nor the playlist yields any; starts at -1.
     */
    int defaultTextId = -1;
    /**
     * True when the track resource arrays describe a playlist the manager must expand. It decides
     * whether the playlist is loaded through the manager service, saved back in onStop and brought
     * up to date in onRestart, and it is saved across recreation.
     */
    private boolean playlistExpandable;
    /**
     * Request to start track 0 once both a playlist and a connected service exist.
     * refreshPlaylistView or onServiceConnected consumes it, whichever first runs with both
     * available, and clears it whether or not playback started.
     */
    private boolean autoPlayPending;
    /**
     * Set when the activity hands over retained state for recreation and cleared again on every
     * pause.
     */
    private boolean resumeFromRetain;
    /**
     * Tint for active controls. applyToolbarTheme sets it from the toolbar swatch color, or from
     * the toolbar theme when no swatch color is given.
     */
    private int defaultIconColor;
    /**
     * Tint for the shuffle and repeat icons when those modes are off; applyToolbarTheme derives it
     * from the theme's secondary color, falling back to defaultIconColor.
     */
    private int inactiveColor;
    /**
     * The refresh action from the options menu, or null before the menu is built or when refresh
     * is not offered; showRefreshAction and hideRefreshAction expand and collapse its action view.
     */
    private MenuItem refreshMenuItem;
    /**
     * Remembers that a refresh should show as running once the menu item exists. It is saved
     * across recreation so onCreateOptionsMenu can restart the indicator.
     */
    private boolean refreshInProgress;
    /**
     * Whether the refresh menu item is kept at all; true for expandable playlists and saved across
     * recreation.
     */
    private boolean refreshAvailable;
    /**
     * These views are looked up lazily by the setters below and then cached. onStop clears
     * trackTitleView and seekBar, so both are found again after a restart.
     */
    private SeekBar seekBar;
    private TextView currentTimeView;
    private TextView totalTimeView;
    private TextView trackTitleView;
    private ImageButton playButton;
    private ImageButton pauseButton;

    /**
     * The playlist shown in the list. When it describes the same list as the service's playlist,
     * onServiceConnected replaces it with the service's instance, so index and mode changes made
     * through either side are seen by both.
     */
    private Playlist playlist;
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    private AudioCacheApi cacheApi;

    /**
     * Track-info dialog state. It is kept in fields so onPrepareDialog can fill dialog 2 from it
     * and onSaveInstanceState can carry it across recreation.
     */
    int trackInfoScrollY;
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * Track whose info is being fetched. It is non-null from the menu choice until the result
     * arrives or the fetch fails or is cancelled, and it is saved across recreation so the fetch
     * can restart.
     */
    AudioItem pendingTrackInfoItem;
    /**
     * Running metadata task; cancelling dialog 3 or destroying the activity cancels it.
     */
    InfoLoadTask trackInfoTask;
    /**
     * True while dialog 2 is meant to be visible; closing it by OK or cancel clears the flag.
     */
    boolean showingTrackInfo;
    /**
     * URI that differsFromLastBad compares against. A live stream whose URI equals it gets no
     * status fetch and shows its info at once. It is volatile, so a write made on another thread
     * is seen here.
     */
    volatile String lastBadStatusUrl;

    private int toolbarColor;
    private LocalBroadcastManager localBroadcastManager;
    private PlaylistManagerReceiver playlistReceiver;
    private SetRingtoneReceiver ringtoneReceiver;
    /**
     * These three gate the context menu entries and handlers for setting system sounds; the
     * constructor starts them all at false.
     */
    private boolean alarmAllowed;
    private boolean notificationAllowed;
    private boolean ringtoneAllowed;
    /**
     * Sound being set while dialogs and permission requests are in flight: 1 ringtone, 2
     * notification, 3 alarm, -1 none. It doubles as the permission request code, so
     * onRequestPermissionsResult can switch on it.
     */
    private int pendingRequestCode;
    /**
     * shareMenuVisible decides whether the options menu keeps a share icon; shareAllowed gates the
     * per-track share entry and its handler.
     */
    private boolean shareMenuVisible;
    private boolean shareAllowed;
    /**
     * True once bindService for the cache service succeeds; onStop unbinds and clears it.
     */
    private boolean cacheServiceBound;
    private AudioCacheService cacheService;
    /**
     * serviceBound is true from onServiceConnected until disconnection or onStop. bindRequested
     * marks a bind call made but maybe not yet connected, so onStart and playTrackAt do not bind
     * twice and onStop unbinds even before the connection arrives.
     */
    private boolean serviceBound;
    private AudioService audioService;
    private boolean bindRequested;
    private AudioServiceReceiver audioServiceReceiver;
    /**
     * Timer that blinks the current-time text while playback is paused; each tick flips blinkOn.
     */
    private BlinkTimer progressBlinker;
    private boolean blinkOn;
    /**
     * Runnable that moves the seek bar once a second while the service plays; it reposts itself on
     * the seek bar.
     */
    private Runnable progressUpdater;
    /**
     * One Toast reused by showToast, so a new message replaces the text of the one already
     * showing.
     */
    private Toast toast;
    /**
     * Player type read from the podcast preferences each time the screen starts.
     */
    private PlayerType streamMode;
    /**
     * Last text put in the title view. It is compared with the no_track string to tell an idle
     * title from a real one and is saved across recreation.
     */
    private String statusText;
    /**
     * Track index from the launching Intent's AutoPlayTrack extra, or -1 when none; it is played
     * once the playlist and service are both ready.
     */
    private int autoPlayTrack;
    /**
     * Track the pending sound request applies to, or -1; it travels with pendingRequestCode.
     */
    private int pendingTrackIndex;
    /**
     * Handler created in the constructor, so posts to it run on the main thread; dialog work from
     * task results is posted through it.
     */
    private final Handler handler;
    private int displayRotation;
    private ServiceConnection playerConnection;
    private ServiceConnection cacheConnection;

    /**
     * Builds share text for one track. With a title, the present parts of artist, album and year
     * follow in parentheses, joined by commas; then the URI is added if the item says it is
     * shareable. With no title, the URI alone is used. For title "Song", artist "Band", no album
     * and year "1999" the text is "Song (Band, 1999)". Non-empty text is wrapped in the
     * listening_to string; a null item or one with neither title nor URI yields the empty string,
     * which callers replace with a fallback.
     */
    private String buildNowPlayingText(AudioItem item) {
        String nowPlayingText = "";
        if (item != null) {
            String trackText = item.title;
            if (trackText != null && trackText.length() > 0) {
                String artist = item.artist;
                String album = item.album;
                String year = item.year;
                final boolean hasArtist = artist != null && artist.length() > 0;
                final boolean hasAlbum = album != null && album.length() > 0;
                final boolean hasYear = year != null && year.length() > 0;
                // Parentheses are added only when at least one detail is present, so a bare title
                // never ends in "()".
                if (hasArtist || hasAlbum || hasYear) {
                    String details = trackText + " (";
                    // The first present detail is written without a comma and each later one gets
                    // a leading comma; the three branches cover which detail comes first.
                    if (hasArtist) {
                        details += artist;
                        if (hasAlbum) {
                            details = details + ", " + album;
                        }
                        if (hasYear) {
                            details = details + ", " + year;
                        }
                    } else if (hasAlbum) {
                        details += album;
                        if (hasYear) {
                            details = details + ", " + year;
                        }
                    } else if (hasYear) {
                        details += year;
                    }
                    trackText = details + ")";
                }
                // The URI is separated from the text by a space.
                if (item.hasShareableUri()) {
                    if (trackText.length() > 0) {
                        trackText += " ";
                    }
                    trackText += item.uri;
                }
                nowPlayingText = trackText;
            } else {
                final String uri = item.uri;
                if (uri != null && uri.length() > 0) {
                    nowPlayingText = item.uri;
                }
            }
        }
        return nowPlayingText.length() > 0 ? this.getString(R.string.listening_to, new Object[] { nowPlayingText }) : "";
    }

    /**
     * Second step of setting a system sound: checks the storage write permission and either acts
     * now or asks for it. Without the permission, it shows an explanation dialog when the platform
     * suggests one and otherwise requests directly; the answer comes to onRequestPermissionsResult
     * under the same code. With the permission, it maps code 1, 2 or 3 to the RingtoneManager type
     * and calls setSoundFromTrack. The pending fields carry the request across the asynchronous
     * steps and return to -1 whenever the flow ends here.
     */
    private void setSoundWithPermission(final int pendingRequestCode, final int pendingTrackIndex) {
        // Stored first because the dialog listeners and the permission result read them later.
        this.pendingRequestCode = pendingRequestCode;
        this.pendingTrackIndex = pendingTrackIndex;
        if (ContextCompat.checkSelfPermission(this, "android.permission.WRITE_EXTERNAL_STORAGE") != PackageManager.PERMISSION_GRANTED) {
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, "android.permission.WRITE_EXTERNAL_STORAGE")) {
                this.showConfirmDialog(this.getString(R.string.file_save_permission_request), new DialogInterface.OnClickListener() {
                    @Override
                    public final void onClick(final DialogInterface dialogInterface, final int which) {
                        switch (which) {
                            // Both Cancel and any other button end the flow by resetting the
                            // pending request.
                            case DialogInterface.BUTTON_NEGATIVE: {
                                Audio370751.this.pendingRequestCode = -1;
                                Audio370751.this.pendingTrackIndex = -1;
                                break;
                            }
                            case DialogInterface.BUTTON_POSITIVE: {
                                // The stored sound code becomes the request code, so the result
                                // handler knows which type to set.
                                ActivityCompat.requestPermissions(Audio370751.this, new String[] { "android.permission.WRITE_EXTERNAL_STORAGE" }, Audio370751.this.pendingRequestCode);
                                break;
                            }
                            default: {
                                Audio370751.this.pendingRequestCode = -1;
                                Audio370751.this.pendingTrackIndex = -1;
                                break;
                            }
                        }
                    }
                }, new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(final DialogInterface dialogInterface) {
                        Audio370751.this.pendingRequestCode = -1;
                        Audio370751.this.pendingTrackIndex = -1;
                    }
                });
            } else {
                ActivityCompat.requestPermissions(this, new String[] { "android.permission.WRITE_EXTERNAL_STORAGE" }, pendingRequestCode);
            }
        } else {
            // Permission already held: codes outside 1 to 3 set nothing but still clear the
            // pending state below.
            switch (pendingRequestCode) {
                case 1: {
                    this.setSoundFromTrack(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
                    break;
                }
                case 2: {
                    this.setSoundFromTrack(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                }
                case 3: {
                    this.setSoundFromTrack(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
                    break;
                }
            }
            this.pendingRequestCode = -1;
            this.pendingTrackIndex = -1;
        }
    }

    /**
     * Asks the playlist manager service to load the saved playlist file. The result arrives later
     * as a PLAYLIST_LOADED or PLAYLIST_NOT_LOADED broadcast, and the second of these makes the
     * receiver expand the playlist from resources. maxAgeMillis is passed on unchanged: one day
     * (86400000 ms) from onRestart and normally from onCreate, 0 from onCreate while track info is
     * showing or being fetched.
     */
    private void loadPlaylistWithMaxAge(final long maxAgeMillis) {
        final Intent intent = new Intent("com.mivorio.dev710560.app838249.Audio370751.PlaylistManager.action.LOAD", null, this, Audio370751_PlaylistManager.class);
        intent.putExtra("com.mivorio.dev710560.app838249.PlaylistManager.extra.FILENAME", "Audio370751_playlist.json");
        intent.putExtra("com.mivorio.dev710560.app838249.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
        this.startService(intent);
    }

    // Shows the loaded track info.
    static void showStreamTrackInfo(final Audio370751 audio, final AudioItem item, final AudioItemResult result) {
        audio.showTrackInfo(item, result);
    }

    /**
     * Each of these static helpers performs one write on the given activity's track-info state.
     */
    static void resetTrackInfoScroll(final Audio370751 audio) {
        audio.trackInfoScrollY = 0;
    }

    static void clearTrackInfoItem(final Audio370751 audio) {
        audio.pendingTrackInfoItem = null;
    }

    static void clearTrackInfoTask(final Audio370751 audio) {
        audio.trackInfoTask = null;
    }

    /**
     * Completes a track-info fetch. It clears the task and pending item at once, then, on the
     * handler's thread, removes progress dialog 3, fills the track-info fields and opens dialog 2,
     * which onPrepareDialog fills from them. For a status result other than the empty one, the
     * stream title goes under the track title after a blank line, and a five-line listener and
     * bitrate summary fills the stream status field; otherwise only the title is set. Artist,
     * album and year are always set to empty, so those dialog sections stay hidden.
     */
    private void showTrackInfo(final AudioItem audioItem, final AudioItemResult streamStatus) {
        this.trackInfoTask = null;
        this.pendingTrackInfoItem = null;
        // Results may be delivered off the main thread; posting to the handler runs the dialog
        // calls on the main thread.
        if (this.handler != null) {
            this.handler.post(new Runnable() {
                @Override
                public final void run() {
                    // removeDialog discards progress dialog 3, so the next fetch gets a new one
                    // from onCreateDialog.
                    Audio370751.this.removeDialog(3);
                    final String artist = "";
                    final String album = "";
                    final String year = "";
                    String shoutcastText = "";
                    // Compared by identity with AudioItemResult.empty(), the result used when no
                    // status is available.
                    if (streamStatus != null && streamStatus != AudioItemResult.empty()) {
                        final String newLine = System.getProperty("line.separator");
                        if (streamStatus.getStreamTitle().length() > 0) {
                            Audio370751.this.trackInfoTitle = audioItem.title + newLine + newLine + streamStatus.getStreamTitle();
                        } else {
                            Audio370751.this.trackInfoTitle = audioItem.title;
                        }
                        // online != 0 picks the online or offline label; the remaining lines fill
                        // in current and unique listeners, peak, maximum and bitrate.
                        shoutcastText = Audio370751.this.getString(streamStatus.online != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline) + newLine + Audio370751.this.getString(R.string.metadata_current_listeners, new Object[] { streamStatus.currentListeners, streamStatus.uniqueListeners }) + newLine + Audio370751.this.getString(R.string.metadata_peak_listeners, new Object[] { streamStatus.peakListeners }) + newLine + Audio370751.this.getString(R.string.metadata_max_listeners, new Object[] { streamStatus.maxListeners }) + newLine + Audio370751.this.getString(R.string.metadata_bitrate, new Object[] { streamStatus.bitrate });
                    } else {
                        Audio370751.this.trackInfoTitle = audioItem.title;
                    }
                    Audio370751.this.trackInfoShoutcast = shoutcastText;
                    Audio370751.this.trackInfoArtist = artist;
                    Audio370751.this.trackInfoAlbum = album;
                    Audio370751.this.trackInfoYear = year;
                    Audio370751.this.trackInfoDescription = audioItem.description;
                    // New info always opens scrolled to the top.
                    Audio370751.this.trackInfoScrollY = 0;
                    Audio370751.this.showingTrackInfo = true;
                    Audio370751.this.showDialog(2);
                    Audio370751.this.differsFromLastBad(audioItem.uri);
                }
            });
        }
    }

    /**
     * Tints the shuffle button: the active color for SHUFFLE, the inactive color for SEQUENTIAL
     * and for any other mode. The SHUFFLE branch keeps the current drawable and changes only its
     * tint.
     */
    private void updateShuffleIcon(final Playlist.ShuffleMode mode) {
        final ImageButton imageButton = (ImageButton)this.findViewById(R.id.indicator_shuffle);
        if (imageButton != null) {
            switch (mode) {
                case SEQUENTIAL: {
                    imageButton.setImageDrawable(this.getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    imageButton.setColorFilter(this.inactiveColor, PorterDuff.Mode.SRC_IN);
                    break;
                }
                case SHUFFLE: {
                    imageButton.setColorFilter(this.defaultIconColor, PorterDuff.Mode.SRC_IN);
                    break;
                }
                default: {
                    imageButton.setImageDrawable(this.getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    imageButton.setColorFilter(this.inactiveColor, PorterDuff.Mode.SRC_IN);
                    break;
                }
            }
        }
    }

    /**
     * Applies a shuffle mode to both this screen's playlist and the service's playlist, updates
     * the icon, stores the mode under PLAYLIST_MODE and toasts message when it is not empty.
     * Passing null or empty as message changes the mode silently, as the options menu does.
     */
    private void setShuffleMode(final Playlist.ShuffleMode shuffleMode, final String message) {
        if (this.playlist != null) {
            this.playlist.shuffleMode = shuffleMode;
            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
                this.playlist.shuffle();
            }
        }
        Playlist servicePlaylist;
        if (this.audioService != null) {
            servicePlaylist = this.audioService.getPlaylist();
        } else {
            servicePlaylist = null;
        }
        if (servicePlaylist != null) {
            servicePlaylist.shuffleMode = shuffleMode;
            // When turning shuffle on, the service playlist first tries to copy the order just
            // made for this screen's playlist so both show the same order; it shuffles on its own
            // only if that copy fails or this screen has no playlist.
            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE && ((this.playlist != null) ? (!servicePlaylist.takeShuffleOrderFrom(this.playlist)) : true)) {
                servicePlaylist.shuffle();
            }
        }
        this.updateShuffleIcon(shuffleMode);
        final SharedPreferences appPreferences = this.getAppPreferences();
        if (appPreferences != null) {
            final SharedPreferences.Editor editor = appPreferences.edit();
            if (editor != null) {
                editor.putString("PLAYLIST_MODE", shuffleMode.name());
                // commit writes to disk before returning, and getShuffleMode reads the new value
                // from then on.
                editor.commit();
            }
        }
        if (message != null && message.length() > 0) {
            this.showToast(message);
        }
    }

    /**
     * Shows the repeat-one drawable for ONE_TRACK and the plain repeat drawable for every other
     * mode. OFF and unknown modes get the inactive tint; ONE_TRACK and ALL_TRACKS get the active
     * one.
     */
    private void updateRepeatIcon(final Playlist.RepeatMode repeatMode) {
        final ImageView imageView = (ImageView)this.findViewById(R.id.indicator_repeat);
        if (imageView != null) {
            switch (repeatMode) {
                case OFF: {
                    imageView.setImageDrawable(this.getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    imageView.setColorFilter(this.inactiveColor, PorterDuff.Mode.SRC_IN);
                    break;
                }
                case ONE_TRACK: {
                    imageView.setImageDrawable(this.getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    imageView.setColorFilter(this.defaultIconColor, PorterDuff.Mode.SRC_IN);
                    break;
                }
                case ALL_TRACKS: {
                    imageView.setImageDrawable(this.getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    imageView.setColorFilter(ThemeAttrs.resolveColor(this, R.attr.colorPrimary));
                    imageView.setColorFilter(this.defaultIconColor, PorterDuff.Mode.SRC_IN);
                    break;
                }
                default: {
                    imageView.setImageDrawable(this.getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    imageView.setColorFilter(this.inactiveColor, PorterDuff.Mode.SRC_IN);
                    break;
                }
            }
        }
    }

    /**
     * Pushes a repeat mode to the service and to this screen's playlist, updates the icon, stores
     * the mode under REPEAT_MODE and toasts message when it is not empty. Unlike shuffle, the
     * service receives the mode through its own setter rather than through its playlist.
     */
    private void setRepeatMode(final Playlist.RepeatMode repeatMode, final String message) {
        if (this.audioService != null) {
            this.audioService.setRepeatMode(repeatMode);
        }
        if (this.playlist != null) {
            this.playlist.repeatMode = repeatMode;
        }
        this.updateRepeatIcon(repeatMode);
        final SharedPreferences appPreferences = this.getAppPreferences();
        if (appPreferences != null) {
            final SharedPreferences.Editor editor = appPreferences.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", repeatMode.name());
                editor.commit();
            }
        }
        if (message != null && message.length() > 0) {
            this.showToast(message);
        }
    }

    /**
     * One listener serves both buttons, so callers tell OK from Cancel by the which argument;
     * dismissing with back or an outside touch goes to onCancelListener instead.
     */
    private void showConfirmDialog(final String message, final DialogInterface.OnClickListener onClickListener, final DialogInterface.OnCancelListener onCancelListener) {
        new android.support.v7.app.AlertDialog.Builder(this).setMessage(message).setPositiveButton(android.R.string.ok, onClickListener).setNegativeButton(android.R.string.cancel, onClickListener).setOnCancelListener(onCancelListener).create().show();
    }

    /**
     * Shows one of the play and pause buttons. Pause shows only when playing is true and the
     * service holds this screen's playlist, so while another playlist plays this screen still
     * offers play. Each button is looked up once and cached.
     */
    private void updatePlayPauseButtons(final boolean playing) {
        final boolean showPause = playing && this.isPlayingCurrentPlaylist();
        if (this.playButton == null) {
            this.playButton = (ImageButton)this.findViewById(R.id.play);
        }
        if (this.playButton != null) {
            if (showPause) {
                this.playButton.setVisibility(View.GONE);
            } else {
                this.playButton.setVisibility(View.VISIBLE);
            }
        }
        if (this.pauseButton == null) {
            this.pauseButton = (ImageButton)this.findViewById(R.id.pause);
        }
        if (this.pauseButton != null) {
            if (showPause) {
                this.pauseButton.setVisibility(View.VISIBLE);
                return;
            }
            this.pauseButton.setVisibility(View.GONE);
        }
    }

    /**
     * True only when the cache service is bound, the name is non-empty and the file at the path
     * the service gives for that name exists; the cache sync task calls it from its background
     * thread.
     */
    private boolean isCachedFilePresent(final String fileName) {
        return this.cacheService != null && fileName != null && fileName.length() > 0 && new File(this.cacheService.getCachePath(fileName)).exists();
    }

    /**
     * False for a null URI and for the URI stored in lastBadStatusUrl; onPrepareDialog uses it to
     * decide whether to fetch a live stream's status.
     */
    private boolean differsFromLastBad(final String uri) {
        return uri != null && !uri.equals(this.lastBadStatusUrl);
    }

    /**
     * First step of setting a sound when the app may not yet change system settings. It stores the
     * sound code and track, explains in a dialog, and on OK opens the system write-settings screen
     * for this package with request code 50. onActivityResult then checks the grant again and
     * continues with setSoundWithPermission. Cancel, other buttons and dismissal reset the pending
     * request to -1.
     */
    private void requestWriteSettingsThen(final int pendingRequestCode, final int pendingTrackIndex) {
        this.pendingRequestCode = pendingRequestCode;
        this.pendingTrackIndex = pendingTrackIndex;
        this.showConfirmDialog(this.getString(R.string.write_settings_permission_request), new DialogInterface.OnClickListener() {
            @Override
            public final void onClick(final DialogInterface dialogInterface, final int which) {
                switch (which) {
                    case DialogInterface.BUTTON_NEGATIVE: {
                        Audio370751.this.pendingRequestCode = -1;
                        Audio370751.this.pendingTrackIndex = -1;
                        break;
                    }
                    case DialogInterface.BUTTON_POSITIVE: {
                        final Intent intent = new Intent("android.settings.action.MANAGE_WRITE_SETTINGS");
                        intent.setData(Uri.parse("package:com.mivorio.dev710560.app838249"));
                        Audio370751.this.startActivityForResult(intent, 50);
                        break;
                    }
                    default: {
                        Audio370751.this.pendingRequestCode = -1;
                        Audio370751.this.pendingTrackIndex = -1;
                        break;
                    }
                }
            }
        }, new DialogInterface.OnCancelListener() {
            @Override
            public final void onCancel(final DialogInterface dialogInterface) {
                Audio370751.this.pendingRequestCode = -1;
                Audio370751.this.pendingTrackIndex = -1;
            }
        });
    }

    // Hands the freshly loaded playlist to the service, keeping the service's current track selected.
    private void syncWithServicePlaylist(final Playlist newPlaylist) {
        if (this.audioService != null && newPlaylist != null) {
            final Playlist servicePlaylist = this.audioService.getPlaylist();
            if (servicePlaylist != null) {
                Playlist.checkConsistency();
                // Matching runs only when the service holds a playlist other than the one this
                // screen had; if it is a different list altogether, the method returns without
                // handing over, so the service keeps what it plays.
                if (!servicePlaylist.equalsPlaylist(this.playlist)) {
                    if (!servicePlaylist.isSamePlaylist(newPlaylist)) {
                        return;
                    }
                    // The service's own index is trusted only while it still points at the item
                    // the service is playing. Otherwise the playing item is looked up in the new
                    // list, first by item, then by URI, giving -1 when nothing matches or nothing
                    // plays.
                    int index = servicePlaylist.getCurrentIndex();
                    if (index == -1 || !AudioItem.isSameTrack(servicePlaylist.getItem(index), this.audioService.getCurrentItem())) {
                        final AudioItem currentItem = this.audioService.getCurrentItem();
                        if (currentItem != null) {
                            index = newPlaylist.indexOf(currentItem);
                            if (index == -1) {
                                index = newPlaylist.indexOfUri(currentItem.uri);
                            }
                        } else {
                            index = -1;
                        }
                    }
                    // An index that is not valid in the new list leaves the new list's current
                    // index unchanged.
                    if (newPlaylist.isValidIndex(index)) {
                        newPlaylist.setCurrentIndex(index);
                    }
                }
                // Copies the service's playback state into the new list so both report the same
                // state.
                newPlaylist.playbackState = this.audioService.getPlaybackState();
            }
            // Reached when the service has no playlist, when it held this screen's playlist, or
            // after index matching.
            this.audioService.setPlaylist(newPlaylist);
            this.audioService.playerType = 0;
        }
    }

    /**
     * Null or empty text shows nothing; otherwise the single cached Toast gets the new text and is
     * shown again.
     */
    private void showToast(final String text) {
        if (text != null && text.length() > 0) {
            if (this.toast == null) {
                this.toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            if (this.toast != null) {
                this.toast.setText(text);
                this.toast.show();
            }
        }
    }

    /**
     * Looks the total-time view up on first use and caches it; the text is dropped if the layout
     * has no such view.
     */
    private void setTotalTimeText(final String text) {
        if (this.totalTimeView == null) {
            this.totalTimeView = (TextView)this.findViewById(R.id.time_total);
        }
        if (this.totalTimeView != null) {
            this.totalTimeView.setText(text);
        }
    }

    /**
     * Tints the player controls. A color of -1 means none was supplied, so the color comes from
     * the toolbar theme attribute; if that attribute is missing, defaultIconColor keeps its
     * previous value. inactiveColor starts equal to defaultIconColor and becomes the theme's
     * secondary color when the theme resolves. Shuffle and repeat are given the inactive tint here
     * and keep it until updateShuffleIcon or updateRepeatIcon run again.
     */
    private void applyToolbarTheme(int defaultIconColor) {
        if (defaultIconColor == -1) {
            final int themeResId = ThemeAttrs.resolveResourceId(this, R.attr.toolbar_theme);
            if (themeResId != 0) {
                defaultIconColor = ThemeAttrs.getTextColor(ThemeAttrs.getThemedContext(this, themeResId));
                this.defaultIconColor = defaultIconColor;
            }
        }
        else {
            this.defaultIconColor = defaultIconColor;
        }
        this.inactiveColor = this.defaultIconColor;
        // The theme is resolved a second time here because the branch above may have taken the
        // supplied color without resolving it.
        final int themeResId = ThemeAttrs.resolveResourceId(this, R.attr.toolbar_theme);
        if (themeResId != 0) {
            this.inactiveColor = ThemeAttrs.getSecondaryColor(ThemeAttrs.getThemedContext(this, themeResId), this.defaultIconColor);
        }
        final ImageView play = (ImageView)this.findViewById(R.id.play);
        if (play != null) {
            play.setColorFilter(this.defaultIconColor, PorterDuff.Mode.SRC_IN);
        }
        final ImageView pause = (ImageView)this.findViewById(R.id.pause);
        if (pause != null) {
            pause.setColorFilter(this.defaultIconColor, PorterDuff.Mode.SRC_IN);
        }
        final TextView trackText = (TextView)this.findViewById(R.id.track_title);
        if (trackText != null) {
            trackText.setTextColor(this.defaultIconColor);
        }
        final TextView currentTimeText = (TextView)this.findViewById(R.id.time_current);
        if (currentTimeText != null) {
            currentTimeText.setTextColor(this.defaultIconColor);
        }
        final ImageView rewind = (ImageView)this.findViewById(R.id.prev);
        if (rewind != null) {
            rewind.setColorFilter(this.defaultIconColor, PorterDuff.Mode.SRC_IN);
        }
        final ImageView fastForward = (ImageView)this.findViewById(R.id.next);
        if (fastForward != null) {
            fastForward.setColorFilter(this.defaultIconColor, PorterDuff.Mode.SRC_IN);
        }
        final ImageView shuffle = (ImageView)this.findViewById(R.id.indicator_shuffle);
        if (shuffle != null) {
            shuffle.setColorFilter(this.inactiveColor, PorterDuff.Mode.SRC_IN);
        }
        final ImageView repeat = (ImageView)this.findViewById(R.id.indicator_repeat);
        if (repeat != null) {
            repeat.setColorFilter(this.inactiveColor, PorterDuff.Mode.SRC_IN);
        }
        final TextView totalTimeText = (TextView)this.findViewById(R.id.time_total);
        if (totalTimeText != null) {
            totalTimeText.setTextColor(this.defaultIconColor);
        }
    }

    /**
     * Validates a request to set a track as a system sound and sends it off. It needs mounted
     * external storage, a playlist, a valid track index, a track that is not a live stream, and,
     * for ringtones, a phone radio; each failure shows a long toast. On success it starts
     * SetRingtoneService with the item, the playlist folder and the RingtoneManager type, and the
     * outcome comes back as broadcasts to SetRingtoneReceiver.
     */
    private void setSoundFromTrack(final int trackIndex, final int soundType) {
        // "mounted" is the value of Environment.MEDIA_MOUNTED; the copied sound file needs
        // writable external storage.
        if ("mounted".equals(Environment.getExternalStorageState())) {
            if (this.playlist != null) {
                AudioItem item = null;
                if (this.playlist.isValidIndex(trackIndex)) {
                    item = this.playlist.getItem(trackIndex);
                }
                if (item != null) {
                    // A live stream has no fixed file that could become the sound.
                    if (item.trackType.isLiveStream()) {
                        Toast.makeText(this, this.getString(R.string.unable_to_set_live_stream, new Object[] { this.getSoundTypeName(soundType) }), Toast.LENGTH_LONG).show();
                    }
                    else if (!this.hasPhoneRadio() && soundType == RingtoneManager.TYPE_RINGTONE) {
                        Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                    }
                    else {
                        final Intent intent = new Intent(this, SetRingtoneService.class);
                        intent.putExtra("com.mivorio.dev710560.app838249.SetRingtoneService.AUDIO_ITEM", item);
                        intent.putExtra("com.mivorio.dev710560.app838249.SetRingtoneService.AUDIO_FOLDER", this.playlist.folder);
                        intent.putExtra("com.mivorio.dev710560.app838249.SetRingtoneService.RINGTONE_TYPE", soundType);
                        this.startService(intent);
                    }
                }
                else {
                    Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                }
            }
            else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        }
        else {
            Toast.makeText(this, this.getString(R.string.unable_to_set_no_external_storage, new Object[] { this.getSoundTypeName(soundType) }), Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Looks the current-time view up on first use and caches it; stopBlinking and the blink timer
     * use the same cached view.
     */
    private void setCurrentTimeText(final String text) {
        if (this.currentTimeView == null) {
            this.currentTimeView = (TextView)this.findViewById(R.id.time_current);
        }
        if (this.currentTimeView != null) {
            this.currentTimeView.setText(text);
        }
    }

    /**
     * Starts playback of one track of this screen's playlist. It selects the index in the
     * playlist, checks that the adapter has an item there, hands the playlist to the service and
     * sends the play Intent carrying the index. Nothing happens while the service is not
     * connected, which is why early callers use autoPlayTrack or autoPlayPending instead. Clearing
     * trackTitleView makes updateControls look the view up again and set the new title.
     */
    private void playTrackAt(final int currentTrack) {
        if (this.playlist != null) {
            this.playlist.setCurrentIndex(currentTrack);
        }
        final PlaylistAdapter adapter = (PlaylistAdapter)this.recyclerView.getAdapter();
        AudioItem item = null;
        if (adapter != null) {
            item = (AudioItem)adapter.getItem(currentTrack);
        }
        if (item != null && this.audioService != null) {
            this.audioService.setPlaylist(this.playlist);
            this.audioService.playerType = 0;
            this.audioService.setResumeOnStart(false);
            final Intent intent = new Intent(this.audioService.getPlayAction(), null, this, this.audioService.getClass());
            intent.putExtra("com.mivorio.dev710560.app838249.extra.TRACK_INDEX", currentTrack);
            this.startService(intent);
            this.trackTitleView = null;
            // If the connection dropped, the play Intent is also used to bind again and the
            // connection callback refreshes the controls; while still bound the controls refresh
            // at once.
            if (!this.serviceBound) {
                this.bindRequested = true;
                this.bindService(intent, this.playerConnection, Context.BIND_AUTO_CREATE);
            }
            else {
                this.updateControls();
            }
        }
    }

    /**
     * Always returns "audio_event".
     */
    private static String getEventName() {
        return "Audio".toLowerCase() + "_event";
    }

    /**
     * Maps a RingtoneManager type to its display name. Any type other than alarm, ringtone or
     * notification throws IllegalArgumentException, so callers must pass one of those three.
     */
    private String getSoundTypeName(final int soundType) {
        if (soundType == RingtoneManager.TYPE_ALARM) {
            return this.getString(R.string.alarm_sound);
        }
        switch (soundType) {
            default: {
                throw new IllegalArgumentException("Invalid type: " + soundType);
            }
            case RingtoneManager.TYPE_RINGTONE: {
                return this.getString(R.string.ringtone);
            }
            case RingtoneManager.TYPE_NOTIFICATION: {
                return this.getString(R.string.notification_sound);
            }
        }
    }

    /**
     * Stores the text in statusText even when the view is missing, so it still reaches
     * onSaveInstanceState and the checks against the no_track string.
     */
    private void setTrackTitle(final String statusText) {
        this.statusText = statusText;
        if (this.trackTitleView == null) {
            this.trackTitleView = (TextView)this.findViewById(R.id.track_title);
        }
        if (this.trackTitleView != null) {
            this.trackTitleView.setText(statusText);
        }
    }

    /**
     * Asks the playlist manager to rebuild the playlist from the four track resource arrays and
     * save it to the JSON file afterwards. A playlist built from just the folder, source, stored
     * modes and this activity's class name is registered as the manager's current playlist before
     * the service starts. The finished list arrives as PLAYLIST_EXPANDED, and the refresh
     * indicator started here stays on until then or until an expansion error.
     */
    private void expandPlaylist() {
        final Intent intent = new Intent("com.mivorio.dev710560.app838249.Audio370751.PlaylistManager.action.EXPAND", null, this.getApplicationContext(), Audio370751_PlaylistManager.class);
        final Playlist.PlaylistBuilder playlistBuilder = new Playlist.PlaylistBuilder(this);
        playlistBuilder.folder = "Audio370751/playlist_838249_710560_370751";
        playlistBuilder.source = Playlist.PlaylistSource.AUTOMATIC;
        playlistBuilder.shuffleMode = this.getShuffleMode();
        playlistBuilder.repeatMode = this.getRepeatMode();
        playlistBuilder.activityClassName = this.getClass().getName();
        Audio370751_PlaylistManager.setCurrentPlaylist(playlistBuilder.build());
        intent.putExtra("com.mivorio.dev710560.app838249.PlaylistManager.extra.FILES_RES_ID", R.array.Audio370751_track_files);
        intent.putExtra("com.mivorio.dev710560.app838249.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio370751_track_titles);
        intent.putExtra("com.mivorio.dev710560.app838249.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio370751_track_descriptions);
        intent.putExtra("com.mivorio.dev710560.app838249.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio370751_track_types);
        intent.putExtra("com.mivorio.dev710560.app838249.PlaylistManager.extra.FILENAME", "Audio370751_playlist.json");
        intent.putExtra("com.mivorio.dev710560.app838249.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        this.startService(intent);
        this.showRefreshAction();
    }

    /**
     * Binds the current playlist to the list, restores the saved scroll row and handles any
     * pending auto-play. The adapter is created once and afterwards only given the new playlist.
     * Auto-play needs both a playlist and a connected service; a launch-Intent track wins over
     * autoPlayPending, and either starts only if the service is stopped, or paused on a different
     * playlist, so a track that is playing or paused here is not restarted. Both requests are
     * cleared once checked, whether or not playback started.
     */
    private void refreshPlaylistView() {
        if (this.recyclerView == null) {
            return;
        }
        if (this.recyclerView.getAdapter() == null) {
            this.recyclerView.setAdapter(new PlaylistAdapter(this, this, this, this.playlist, R.layout.audio_list_row_audio370751));
        }
        else {
            final PlaylistAdapter playlistAdapter = (PlaylistAdapter)this.recyclerView.getAdapter();
            if (playlistAdapter != null) {
                playlistAdapter.setPlaylist(this.playlist);
            }
        }
        // Per-activity preferences; listIndex is written by savePlaybackState and reads as 0 when
        // absent.
        final SharedPreferences preferences = this.getPreferences(MODE_PRIVATE);
        if (preferences != null) {
            final int listIndex = preferences.getInt("listIndex", 0);
            if (this.layoutManager != null) {
                this.layoutManager.scrollToPosition(listIndex);
            }
        }
        if (this.playlist != null && this.audioService != null) {
            if (this.autoPlayTrack >= 0) {
                final boolean isCurrent = this.playlist.isSamePlaylist(this.audioService.getPlaylist());
                if (this.audioService.isStopped() || (this.audioService.isPaused() && !isCurrent)) {
                    this.playTrackAt(this.autoPlayTrack);
                }
                this.autoPlayTrack = -1;
            }
            else {
                if (!this.autoPlayPending) {
                    return;
                }
                final boolean isCurrent = this.playlist.isSamePlaylist(this.audioService.getPlaylist());
                if (this.audioService.isStopped() || (this.audioService.isPaused() && !isCurrent)) {
                    this.playTrackAt(0);
                }
            }
            this.autoPlayPending = false;
        }
    }

    /**
     * Named preference file holding the shuffle and repeat settings.
     */
    private SharedPreferences getAppPreferences() {
        return this.getSharedPreferences("com.mivorio.dev710560.app838249.AudioActivity", MODE_PRIVATE);
    }

    /**
     * Reads the stored repeat mode, giving OFF when none is stored. The playlist and service
     * fallbacks apply only if the preferences object is null. valueOf throws
     * IllegalArgumentException when the stored string is not a RepeatMode name.
     */
    private Playlist.RepeatMode getRepeatMode() {
        final SharedPreferences appPreferences = this.getAppPreferences();
        Playlist.RepeatMode storedMode = null;
        if (appPreferences != null) {
            storedMode = Playlist.RepeatMode.valueOf(appPreferences.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name()));
        }
        Playlist.RepeatMode result = storedMode;
        if (storedMode == null) {
            if (this.playlist != null) {
                result = this.playlist.repeatMode;
            }
            else {
                Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
                if (this.audioService != null) {
                    repeatMode = this.audioService.getRepeatMode();
                }
                result = repeatMode;
            }
        }
        return result;
    }

    /**
     * Reads the stored shuffle mode, giving SEQUENTIAL when none is stored. The playlist and
     * service fallbacks apply only if the preferences object is null, and valueOf throws
     * IllegalArgumentException for a stored string that is not a ShuffleMode name.
     */
    private Playlist.ShuffleMode getShuffleMode() {
        final SharedPreferences appPreferences = this.getAppPreferences();
        Playlist.ShuffleMode storedMode = null;
        if (appPreferences != null) {
            storedMode = Playlist.ShuffleMode.valueOf(appPreferences.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name()));
        }
        Playlist.ShuffleMode result = storedMode;
        if (storedMode == null) {
            if (this.playlist != null) {
                result = this.playlist.shuffleMode;
            }
            else {
                Playlist.ShuffleMode shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
                if (this.audioService != null) {
                    shuffleMode = this.audioService.getShuffleMode();
                }
                result = shuffleMode;
            }
        }
        return result;
    }

    /**
     * Saves the first fully visible row, using 0 when no row is fully visible, and, with a
     * playlist, its playback state name and current index, into this activity's own preferences.
     * Nothing is saved before the layout manager exists. It runs on pause and before a refresh,
     * and refreshPlaylistView scrolls back to the saved row.
     */
    private void savePlaybackState() {
        if (this.layoutManager != null) {
            int firstCompletelyVisibleItemPosition;
            if ((firstCompletelyVisibleItemPosition = this.layoutManager.findFirstCompletelyVisibleItemPosition()) == -1) {
                firstCompletelyVisibleItemPosition = 0;
            }
            final SharedPreferences preferences = this.getPreferences(MODE_PRIVATE);
            if (preferences != null) {
                final SharedPreferences.Editor editor = preferences.edit();
                if (editor != null) {
                    editor.putInt("listIndex", firstCompletelyVisibleItemPosition);
                    if (this.playlist != null) {
                        editor.putString("playerState", this.playlist.playbackState.name());
                        editor.putInt("currentTrack", this.playlist.getCurrentIndex());
                    }
                    editor.commit();
                }
            }
        }
    }

    /**
     * True when the service is connected and holds the same playlist as this screen, judged by
     * isSamePlaylist rather than identity. Controls, seeking and every player broadcast are
     * ignored while it is false.
     */
    private boolean isPlayingCurrentPlaylist() {
        return this.audioService != null && this.playlist != null && this.playlist.isSamePlaylist(this.audioService.getPlaylist());
    }

    /**
     * Before Android 6.0 (API 23) changing system settings needs no runtime grant, so it counts as
     * allowed.
     */
    private boolean canWriteSettings() {
        return Build.VERSION.SDK_INT < Build.VERSION_CODES.M || Settings.System.canWrite(this);
    }

    /**
     * A missing telephony service counts as having a radio, so ringtones are refused only when the
     * phone type is reported as none.
     */
    private boolean hasPhoneRadio() {
        final TelephonyManager telephonyManager = (TelephonyManager)this.getSystemService("phone");
        return telephonyManager == null || telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }

    /**
     * Expands the refresh item's action view when the menu exists. Without the menu,
     * refreshInProgress is left true so onCreateOptionsMenu calls this again once the item exists;
     * after a successful expand it is false.
     */
    private void showRefreshAction() {
        boolean refreshInProgress = true;
        if (this.refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.expandActionView(this.refreshMenuItem);
            refreshInProgress = false;
        }
        this.refreshInProgress = refreshInProgress;
    }

    private void hideRefreshAction() {
        if (this.refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.collapseActionView(this.refreshMenuItem);
        }
        this.refreshInProgress = false;
    }

    /**
     * Rebuilds the player bar from the service. While the service holds this screen's playlist, it
     * enables the seek bar, sets its range to the track duration, shows position and duration,
     * fills the title if it is unset or shows no_track, starts the once-per-second progress
     * updater while playing, attaches the seek listener and sets play or pause. Otherwise it
     * resets everything to zero, shows no_track, stops blinking and redraws the list. A position
     * or duration of -1 shows as 0:00.
     */
    private void updateControls() {
        // The seek bar is looked up again on every call because onStop clears it; without a seek
        // bar in the layout nothing is updated.
        if ((this.seekBar = (SeekBar)this.findViewById(R.id.seekbar)) != null) {
            if (this.audioService != null && this.isPlayingCurrentPlaylist()) {
                this.seekBar.setEnabled(true);
                if (this.audioService.hasCurrentTrack()) {
                    this.seekBar.setMax(this.audioService.getDuration());
                    if (this.trackTitleView == null || this.statusText == null || this.statusText.equals(this.getString(R.string.no_track))) {
                        this.setTrackTitle(this.audioService.getNowPlayingText());
                    }
                    int position = this.audioService.getCurrentPosition();
                    String timeText;
                    if (position != -1) {
                        this.seekBar.setProgress(position);
                        timeText = TimeFormatter.format(position);
                    }
                    else {
                        this.seekBar.setProgress(0);
                        timeText = "0:00";
                    }
                    this.setCurrentTimeText(timeText);
                    final int duration = this.audioService.getDuration();
                    this.setTotalTimeText(duration != -1 ? TimeFormatter.format(duration) : "0:00");
                    if (this.audioService.isPlaying()) {
                        // progressUpdater reposts itself while playing, so one post here keeps the
                        // bar moving until playback stops.
                        this.seekBar.postDelayed(this.progressUpdater, 1000L);
                    }
                }
                else {
                    this.seekBar.setProgress(0);
                }
                // A new listener replaces the previous one on each call. Only user drags seek, and
                // only while this playlist is the service's; the time label follows the drag
                // either way.
                this.seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                    @Override
                    public final void onProgressChanged(final SeekBar seekBar, final int progress, final boolean fromUser) {
                        if (fromUser && Audio370751.this.audioService != null) {
                            if (Audio370751.this.isPlayingCurrentPlaylist()) {
                                Audio370751.this.audioService.seekTo(progress);
                            }
                            Audio370751.this.setCurrentTimeText(TimeFormatter.format(progress));
                        }
                    }

                    @Override
                    public final void onStartTrackingTouch(final SeekBar seekBar) {
                    }

                    @Override
                    public final void onStopTrackingTouch(final SeekBar seekBar) {
                    }
                });
                this.updatePlayPauseButtons(this.audioService.isPlaying());
            }
            else {
                this.seekBar.setEnabled(false);
                this.seekBar.setProgress(0);
                this.updatePlayPauseButtons(false);
                this.setCurrentTimeText("0:00");
                this.setTotalTimeText("0:00");
                this.setTrackTitle(this.getString(R.string.no_track));
                this.stopBlinking();
                // The list is redrawn so rows no longer show a playing or paused track.
                final RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }

    /**
     * Registers this screen's playlist as the manager's current one and asks the manager to write
     * it to the JSON file. Completion comes back as PLAYLIST_SAVED, which the receiver takes no
     * action on.
     */
    private void savePlaylist() {
        final Intent intent = new Intent("com.mivorio.dev710560.app838249.Audio370751.PlaylistManager.action.SAVE", null, this, Audio370751_PlaylistManager.class);
        intent.putExtra("com.mivorio.dev710560.app838249.PlaylistManager.extra.FILENAME", "Audio370751_playlist.json");
        Audio370751_PlaylistManager.setCurrentPlaylist(this.playlist);
        this.startService(intent);
    }

    /**
     * Stops the blink timer and leaves the time text visible, since a tick may have hidden it. The
     * time view must already have been looked up; before that this does nothing.
     */
    private void stopBlinking() {
        if (this.progressBlinker != null && this.currentTimeView != null) {
            this.progressBlinker.stop();
            this.currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    @Override
    public final void onTrackClick(final int currentTrack) {
        // Negative indices are ignored; any other tapped row starts playing at once.
        if (currentTrack < 0) {
            return;
        }
        this.playTrackAt(currentTrack);
        getEventName();
        this.getActivityTitleForAnalytics();
    }

    @Override
    public final void onCreateTrackContextMenu(final ContextMenu contextMenu, final int trackIndex) {
        if (this.playlist != null && this.playlist.isValidIndex(trackIndex)) {
            final AudioItem item = this.playlist.getItem(trackIndex);
            if (item != null) {
                contextMenu.setHeaderTitle(item.title);
                contextMenu.add(6, trackIndex, 0, R.string.audio_context_menu_track_info);
            }
            else {
                contextMenu.setHeaderTitle(R.string.audio_context_menu_title);
            }
            if (this.ringtoneAllowed && this.hasPhoneRadio()) {
                contextMenu.add(1, trackIndex, 0, R.string.audio_context_menu_ringtone);
            }
            if (this.notificationAllowed) {
                contextMenu.add(2, trackIndex, 0, R.string.audio_context_menu_notification_sound);
            }
            if (this.alarmAllowed) {
                contextMenu.add(3, trackIndex, 0, R.string.audio_context_menu_alarm_sound);
            }
            if (this.shareAllowed) {
                contextMenu.add(4, trackIndex, 0, R.string.audio_context_menu_share);
            }
        }
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return this.getString(R.string.Audio370751_activity_title);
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
        return this.getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    protected boolean isParentReachable() {
        return Audio370751.sharedHelper.isReachable(this, "material");
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    protected void onActivityResult(final int requestCode, final int resultCode, final Intent intent) {
        switch (requestCode) {
            case 50: {
                if (this.canWriteSettings()) {
                    if (this.pendingRequestCode != -1 && this.pendingTrackIndex != -1) {
                        this.setSoundWithPermission(this.pendingRequestCode, this.pendingTrackIndex);
                    }
                    break;
                }
                this.pendingRequestCode = -1;
                this.pendingTrackIndex = -1;
                break;
            }
        }
        super.onActivityResult(requestCode, resultCode, intent);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    public void onClick(final View view) {
        if (view != null) {
            final int id = view.getId();
            if (id == R.id.play) {
                if (this.audioService != null) {
                    // The playlist is handed over before the play Intent so the service plays this
                    // screen's list; without a playlist index 0 is sent.
                    this.audioService.setPlaylist(this.playlist);
                    this.audioService.playerType = 0;
                    final Intent intent = new Intent(this.audioService.getPlayAction(), null, this, this.audioService.getClass());
                    intent.putExtra("com.mivorio.dev710560.app838249.extra.TRACK_INDEX", (this.playlist != null) ? this.playlist.getCurrentIndex() : 0);
                    intent.putExtra("com.mivorio.dev710560.app838249.extra.PLAYER_TYPE", 0);
                    this.startService(intent);
                    getEventName();
                    this.getActivityTitleForAnalytics();
                }
            }
            else if (id == R.id.pause) {
                if (this.audioService != null) {
                    this.startService(new Intent(this.audioService.getPauseAction(), null, this, this.audioService.getClass()));
                }
            }
            else if (id == R.id.stop) {
                if (this.audioService != null) {
                    this.startService(new Intent(this.audioService.getStopAction(), null, this, this.audioService.getClass()));
                }
            }
            else if (id == R.id.prev) {
                if (this.isPlayingCurrentPlaylist()) {
                    this.startService(new Intent(this.audioService.getRewindAction(), null, this, this.audioService.getClass()));
                }
                else if (this.playlist != null) {
                    // With no service playback of this list only the selection moves; redrawing
                    // the list shows the new selection.
                    this.playlist.previous();
                    final RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                }
                else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            }
            else if (id == R.id.next) {
                if (this.isPlayingCurrentPlaylist()) {
                    this.startService(new Intent(this.audioService.getSkipAction(), null, this, this.audioService.getClass()));
                }
                else if (this.playlist != null) {
                    this.playlist.next(Playlist.AdvanceReason.MANUAL);
                    final RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                }
                else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            }
            else if (id == R.id.indicator_shuffle) {
                // Any mode other than SEQUENTIAL counts as on, so a tap turns it off.
                if (this.getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) {
                    this.setShuffleMode(Playlist.ShuffleMode.SHUFFLE, this.getString(R.string.audio_shuffle_is_on));
                }
                else {
                    this.setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, this.getString(R.string.audio_shuffle_is_off));
                }
            }
            else if (id == R.id.indicator_repeat) {
                final Playlist.RepeatMode repeatMode = this.getRepeatMode();
                switch (repeatMode) {
                    case OFF: {
                        this.setRepeatMode(Playlist.RepeatMode.ONE_TRACK, this.getString(R.string.repeating_current_song));
                        break;
                    }
                    case ONE_TRACK: {
                        this.setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, this.getString(R.string.repeating_all_songs));
                        break;
                    }
                    case ALL_TRACKS: {
                        this.setRepeatMode(Playlist.RepeatMode.OFF, this.getString(R.string.repeat_is_off));
                        break;
                    }
                }
            }
        }
    }

    @Override
    public boolean onContextItemSelected(final MenuItem menuItem) {
        final int itemId = menuItem.getItemId();
        if (itemId == -1) {
            return super.onContextItemSelected(menuItem);
        }
        final int groupId = menuItem.getGroupId();
        Intent share = null;
        switch (groupId) {
            default: {
                return super.onContextItemSelected(menuItem);
            }
            // Download then play: builds a play Intent for this track carrying this playlist's id,
            // the manager's action prefix and the title, plus a PendingIntent that reloads the
            // playlist file, and hands the wrapped play PendingIntent to the cache download as its
            // autoplay Intent. Each PendingIntent gets its own request code from IdGenerator, so
            // one does not replace another.
            case 11: {
                if (this.playlist != null) {
                    final AudioItem item = this.playlist.getItem(itemId);
                    if (item != null && item.isDownloadable() && !item.trackType.isLiveStream()) {
                        final int requestCode = IdGenerator.next();
                        final String title = item.title;
                        final Intent playIntent = new Intent("com.mivorio.dev710560.app838249.audio.action.PLAY", null, this, AudioService.class);
                        playIntent.putExtra("com.mivorio.dev710560.app838249.extra.TRACK_INDEX", itemId);
                        playIntent.putExtra("com.mivorio.dev710560.app838249.extra.PLAYER_TYPE", 0);
                        if (this.playlist != null) {
                            playIntent.putExtra("com.mivorio.dev710560.app838249.extra.PLAYLIST_ID", this.playlist.id);
                        }
                        playIntent.putExtra("com.mivorio.dev710560.app838249.extra.PLAYLIST_MANAGER_PREFIX", Audio370751_PlaylistManager.getActionPrefix());
                        if (title != null && !title.isEmpty()) {
                            playIntent.putExtra("com.mivorio.dev710560.app838249.extra.TITLE", title);
                        }
                        final Intent loadIntent = Audio370751_PlaylistManager.createLoadIntent(this, "Audio370751_playlist.json");
                        playIntent.putExtra("com.mivorio.dev710560.app838249.extra.PLAYLIST_LOAD_INTENT", PendingIntent.getService(this, IdGenerator.next(), loadIntent, 0));
                        final PendingIntent playPendingIntent = PendingIntent.getService(this, requestCode, playIntent, 0);
                        if (playPendingIntent != null) {
                            // With the cache service bound it is called directly; otherwise the
                            // same request goes out as a DOWNLOAD Intent, which also starts the
                            // service.
                            if (this.cacheService != null) {
                                this.cacheService.startDownload(item.uri, false, true, playPendingIntent);
                            }
                            else {
                                final Intent intent = new Intent("com.mivorio.dev710560.app838249.AudioCache.action.DOWNLOAD", null, this.getApplicationContext(), AudioCacheService.class);
                                intent.putExtra("com.mivorio.dev710560.app838249.extra.FROM_URI", item.uri);
                                intent.putExtra("com.mivorio.dev710560.app838249.extra.AUTOPLAY", true);
                                intent.putExtra("com.mivorio.dev710560.app838249.extra.AUTOPLAY_INTENT", playPendingIntent);
                                this.startService(intent);
                            }
                            getEventName();
                            this.getActivityTitleForAnalytics();
                        }
                        else {
                            Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                        }
                    }
                }
                break;
            }
            // Download only: live streams and tracks that are not downloadable are skipped; the
            // Intent fallback sets AUTOPLAY to false.
            case 12: {
                if (this.playlist != null) {
                    final AudioItem item = this.playlist.getItem(itemId);
                    if (item != null && item.isDownloadable() && !item.trackType.isLiveStream()) {
                        if (this.cacheService != null) {
                            this.cacheService.download(item.uri);
                            break;
                        }
                        final Intent intent = new Intent("com.mivorio.dev710560.app838249.AudioCache.action.DOWNLOAD", null, this.getApplicationContext(), AudioCacheService.class);
                        intent.putExtra("com.mivorio.dev710560.app838249.extra.FROM_URI", item.uri);
                        intent.putExtra("com.mivorio.dev710560.app838249.extra.AUTOPLAY", false);
                        this.startService(intent);
                        break;
                    }
                }
                break;
            }
            // Cancelling a download needs the bound cache service; there is no Intent fallback.
            case 13: {
                if (this.playlist != null && this.cacheService != null) {
                    final AudioItem item = this.playlist.getItem(itemId);
                    if (item != null) {
                        this.cacheService.cancelDownload(item.uri);
                        break;
                    }
                }
                break;
            }
            // Deletes the cached copy, directly when the cache service is bound and through a
            // DELETE Intent otherwise.
            case 19: {
                if (this.playlist != null) {
                    final AudioItem item = this.playlist.getItem(itemId);
                    if (item != null) {
                        if (this.cacheService != null) {
                            this.cacheService.deleteCache(item.uri);
                            break;
                        }
                        final Intent intent = new Intent("com.mivorio.dev710560.app838249.AudioCache.action.DELETE", null, this.getApplicationContext(), AudioCacheService.class);
                        intent.putExtra("com.mivorio.dev710560.app838249.extra.FROM_URI", item.uri);
                        this.startService(intent);
                        break;
                    }
                }
                break;
            }
            case 14:
            case 15: {
                this.playTrackAt(itemId);
                getEventName();
                this.getActivityTitleForAnalytics();
                break;
            }
            // Pause acts only when this track is the current one of the service's playlist and
            // that playlist is this screen's.
            case 16: {
                if (this.audioService != null && this.playlist != null && this.playlist.isSamePlaylist(this.audioService.getPlaylist()) && this.playlist.isCurrentIndex(itemId)) {
                    this.audioService.playerType = 0;
                    this.audioService.setResumeOnStart(false);
                    this.startService(new Intent(this.audioService.getPauseAction(), null, this, this.audioService.getClass()));
                    break;
                }
                break;
            }
            // Stop has the same condition as pause: this track must be the service's current one
            // in this playlist.
            case 17: {
                if (this.audioService != null && this.playlist != null && this.playlist.isSamePlaylist(this.audioService.getPlaylist()) && this.playlist.isCurrentIndex(itemId)) {
                    this.audioService.playerType = 0;
                    this.audioService.setResumeOnStart(false);
                    this.startService(new Intent(this.audioService.getStopAction(), null, this, this.audioService.getClass()));
                    break;
                }
                break;
            }
            // Restart from the beginning: the service's current track is sought to 0 and its saved
            // cache position is reset; another track only has its saved position reset, which
            // needs the cache service. The list redraws only when something changed.
            case 18: {
                boolean changed = false;
                if (this.audioService != null && this.playlist != null) {
                    if (this.playlist.isSamePlaylist(this.audioService.getPlaylist()) && this.playlist.isCurrentIndex(itemId)) {
                        this.audioService.playerType = 0;
                        this.audioService.setResumeOnStart(false);
                        this.audioService.seekTo(0);
                        if (this.cacheService != null) {
                            this.cacheService.setPlaybackPosition(this.playlist.getUri(itemId), 0);
                        }
                        changed = true;
                    }
                    else if (this.cacheService != null) {
                        this.cacheService.setPlaybackPosition(this.playlist.getUri(itemId), 0);
                        changed = true;
                    }
                    if (changed) {
                        final RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                            break;
                        }
                    }
                }
                break;
            }
            // Stores the track and shows dialog 3; onPrepareDialog starts the fetch from
            // pendingTrackInfoItem, so the field must be set before showDialog.
            case 6: {
                if (this.playlist != null) {
                    final AudioItem item = this.playlist.getItem(itemId);
                    if (item != null) {
                        item.trackType.isLiveStream();
                        this.pendingTrackInfoItem = item;
                        this.showDialog(3);
                        break;
                    }
                    break;
                }
                else {
                    break;
                }
            }
            // Shares text from buildNowPlayingText, or the listening_to string around the default
            // text when that is empty.
            case 4: {
                if (this.shareAllowed) {
                    if (this.playlist != null) {
                        final AudioItem item = this.playlist.getItem(itemId);
                        if (item != null) {
                            String shareText = this.buildNowPlayingText(item);
                            if (shareText.length() == 0) {
                                shareText = this.getString(R.string.listening_to, new Object[] { AudioText.getText(this, this.defaultTextId) });
                            }
                            share = new Intent("android.intent.action.SEND");
                            share.setType("text/plain");
                            share.putExtra("android.intent.extra.TEXT", shareText);
                        }
                        else {
                            Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                        }
                    }
                    else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                    if (share != null) {
                        this.startActivity(share);
                        break;
                    }
                    break;
                }
                else {
                    break;
                }
            }
            // Without the system-settings grant, the explanation dialog and settings screen come
            // first; with it, the storage permission step runs next. Groups 2 and 1 repeat this
            // for notification and ringtone.
            case 3: {
                if (this.alarmAllowed) {
                    if (this.canWriteSettings()) {
                        this.setSoundWithPermission(3, itemId);
                        break;
                    }
                    this.requestWriteSettingsThen(3, itemId);
                    break;
                }
                else {
                    break;
                }
            }
            case 2: {
                if (this.notificationAllowed) {
                    if (this.canWriteSettings()) {
                        this.setSoundWithPermission(2, itemId);
                        break;
                    }
                    this.requestWriteSettingsThen(2, itemId);
                    break;
                }
                else {
                    break;
                }
            }
            case 1: {
                if (this.ringtoneAllowed) {
                    if (this.canWriteSettings()) {
                        this.setSoundWithPermission(1, itemId);
                        break;
                    }
                    this.requestWriteSettingsThen(1, itemId);
                    break;
                }
                else {
                    break;
                }
            }
        }
        return true;
    }

    @Override
    public void onCreate(final Bundle bundle) {
        super.onCreate(bundle);
        this.localBroadcastManager = LocalBroadcastManager.getInstance(this);
        this.setToolbarTitle(R.string.Audio370751_activity_title);
        final ViewStub viewStub = (ViewStub)this.findViewById(R.id.music_controls);
        if (viewStub != null) {
            viewStub.setLayoutResource(R.layout.music_controls);
            // NO_ID leaves the inflated root with the id from its own layout instead of taking the
            // stub's id.
            viewStub.setInflatedId(View.NO_ID);
            // If inflation yields no view the stub is hidden.
            if (viewStub.inflate() == null) {
                viewStub.setVisibility(View.GONE);
            }
        }
        if (this.playButton == null) {
            this.playButton = (ImageButton)this.findViewById(R.id.play);
        }
        if (this.playButton != null) {
            this.playButton.setOnClickListener(this);
        }
        if (this.pauseButton == null) {
            this.pauseButton = (ImageButton)this.findViewById(R.id.pause);
        }
        if (this.pauseButton != null) {
            this.pauseButton.setOnClickListener(this);
        }
        final ImageButton prevButton = (ImageButton)this.findViewById(R.id.prev);
        if (prevButton != null) {
            prevButton.setOnClickListener(this);
        }
        final ImageButton nextButton = (ImageButton)this.findViewById(R.id.next);
        if (nextButton != null) {
            nextButton.setOnClickListener(this);
        }
        final ImageButton shuffleButton = (ImageButton)this.findViewById(R.id.indicator_shuffle);
        if (shuffleButton != null) {
            shuffleButton.setOnClickListener(this);
        }
        final ImageButton repeatButton = (ImageButton)this.findViewById(R.id.indicator_repeat);
        if (repeatButton != null) {
            repeatButton.setOnClickListener(this);
        }
        // The layout must contain R.id.recycler; this line and several later ones use it without a
        // null check.
        this.recyclerView = (RecyclerView)this.findViewById(R.id.recycler);
        // setHasFixedSize tells RecyclerView that adapter changes do not change its own size, so
        // it can skip measuring itself again.
        this.recyclerView.setHasFixedSize(true);
        this.layoutManager = new LinearLayoutManager(this);
        this.recyclerView.setLayoutManager(this.layoutManager);
        boolean gettingTrackInfo = false;
        if (bundle != null) {
            this.showingTrackInfo = bundle.getBoolean("ShowingTrackInfo");
            this.lastBadStatusUrl = bundle.getString("LastBad7Html");
            this.pendingTrackInfoItem = (AudioItem)bundle.getParcelable("GettingTrackInfo");
            // A saved pending item means a fetch was cut off by recreation; keeping it lets
            // onPrepareDialog restart the fetch when dialog 3 is prepared again.
            if (this.pendingTrackInfoItem != null) {
                gettingTrackInfo = true;
            }
            this.trackInfoTitle = bundle.getString("TrackInfoTitle");
            this.trackInfoAlbum = bundle.getString("TrackInfoAlbum");
            this.trackInfoArtist = bundle.getString("TrackInfoArtist");
            this.trackInfoYear = bundle.getString("TrackInfoYear");
            this.trackInfoShoutcast = bundle.getString("TrackInfoShoutcast");
            this.trackInfoDescription = bundle.getString("TrackInfoDescription");
            this.trackInfoScrollY = bundle.getInt("TrackInfoScrollY", 0);
            if ((this.statusText = bundle.getString("StatusText")) != null) {
                this.setTrackTitle(this.statusText);
            }
            this.refreshInProgress = bundle.getBoolean("StartProgressWhenActionReady");
            this.refreshAvailable = bundle.getBoolean("NeedRefreshAction");
            this.playlistExpandable = bundle.getBoolean("PlaylistIsExpandable");
        }
        final Intent intent = this.getIntent();
        if (intent != null) {
            // -1 when the launching Intent names no track to auto-play.
            this.autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
            intent.getBooleanExtra("fromNotification", false);
        }
        this.autoPlayPending = false;
        // Starts no second load or expansion while the manager is already busy with one.
        if (!Audio370751_PlaylistManager.isLoadingOrExpanding(this)) {
            this.playlistExpandable = Playlist.isExpandable(this, R.array.Audio370751_track_types, R.array.Audio370751_track_files);
            if (this.playlistExpandable) {
                this.refreshAvailable = true;
                long maxAge = 0L;
                // Max age is 0 while track info is shown or being fetched and one day (86400000
                // ms) otherwise.
                if (!this.showingTrackInfo && !gettingTrackInfo) {
                    maxAge = 86400000L;
                }
                this.loadPlaylistWithMaxAge(maxAge);
            }
            else {
                final Playlist.PlaylistBuilder playlistBuilder = new Playlist.PlaylistBuilder(this);
                playlistBuilder.folder = "Audio370751/playlist_838249_710560_370751";
                final Playlist.PlaylistBuilder tracksBuilder = playlistBuilder.withResources(this, R.array.Audio370751_track_files, R.array.Audio370751_track_titles, R.array.Audio370751_track_descriptions, R.array.Audio370751_track_types);
                tracksBuilder.source = Playlist.PlaylistSource.AUTOMATIC;
                tracksBuilder.shuffleMode = this.getShuffleMode();
                tracksBuilder.repeatMode = this.getRepeatMode();
                tracksBuilder.activityClassName = this.getClass().getName();
                this.playlist = tracksBuilder.build();
                // With no service connected yet, this only binds the list; auto-play waits for
                // onServiceConnected.
                this.refreshPlaylistView();
            }
        }
        else {
            // On a fresh start while the manager is busy the flags are computed here; after
            // recreation they came from the bundle.
            if (bundle == null) {
                this.playlistExpandable = Playlist.isExpandable(this, R.array.Audio370751_track_types, R.array.Audio370751_track_files);
                this.refreshAvailable = this.playlistExpandable;
            }
            // Keeps the refresh indicator on while an expansion started earlier is still running.
            if (Audio370751_PlaylistManager.isExpanding(this)) {
                this.showRefreshAction();
            }
        }
        // Makes the hardware volume keys adjust the music stream while this screen is in front.
        this.setVolumeControlStream(AudioManager.STREAM_MUSIC);
        AdHelper.loadContentAd(this, (LinearLayout)this.findViewById(R.id.contentAdLayout));
        final Display defaultDisplay = ((WindowManager)this.getSystemService("window")).getDefaultDisplay();
        if (defaultDisplay != null) {
            this.displayRotation = defaultDisplay.getRotation();
        }
        // -1 asks applyToolbarTheme to resolve the icon color from the toolbar theme.
        this.applyToolbarTheme(-1);
    }

    @Override
    protected Dialog onCreateDialog(final int id) {
        switch (id) {
            default: {
                return super.onCreateDialog(id);
            }
            case 2: {
                this.trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
                return new android.support.v7.app.AlertDialog.Builder(this).setTitle(R.string.track_info_dialog_title).setView(this.trackInfoView).setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public final void onClick(final DialogInterface dialogInterface, final int which) {
                        Audio370751.this.showingTrackInfo = false;
                    }
                }).setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(final DialogInterface dialogInterface) {
                        Audio370751.this.showingTrackInfo = false;
                    }
                }).create();
            }
            case 3: {
                final ProgressDialog progressDialog = new ProgressDialog(this);
                progressDialog.setMessage(this.getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(final DialogInterface dialogInterface) {
                        if (Audio370751.this.trackInfoTask != null) {
                            Audio370751.this.trackInfoTask.cancel(true);
                            Audio370751.this.trackInfoTask = null;
                            Audio370751.this.pendingTrackInfoItem = null;
                            Audio370751.this.removeDialog(3);
                        }
                    }
                });
                return progressDialog;
            }
        }
    }

    @Override
    public boolean onCreateOptionsMenu(final Menu menu) {
        final MenuInflater menuInflater = this.getMenuInflater();
        menuInflater.inflate(R.menu.audio_list_options_menu, menu);
        if (this.shareMenuVisible) {
            final MenuItem item = menu.findItem(R.id.share);
            if (item != null) {
                item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (item != null) {
                    item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    item.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        }
        else {
            menu.removeItem(R.id.share);
        }
        if (this.refreshAvailable) {
            this.refreshMenuItem = menu.findItem(R.id.refresh);
            if (this.refreshInProgress) {
                this.showRefreshAction();
            }
        }
        else {
            this.refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }
        return super.onCreateOptionsMenu(menuInflater, menu, false);
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        AdHelper.loadContentAd(this, (LinearLayout)this.findViewById(R.id.contentAdLayout));
    }

    @Override
    protected void onDestroy() {
        if (this.trackInfoTask != null) {
            this.trackInfoTask.cancel(true);
            this.trackInfoTask = null;
        }
        this.pendingTrackInfoItem = null;
        this.audioService = null;
        super.onDestroy();
    }

    @Override
    public boolean onOptionsItemSelected(final MenuItem menuItem) {
        boolean handled = true;
        switch (menuItem.getItemId()) {
            default: {
                handled = false;
                break;
            }
            // Scrolls to the playlist's current index, or toasts when there is none (-1).
            case R.id.goto_current_track: {
                if (this.playlist != null && this.playlist.getCurrentIndex() != -1) {
                    this.layoutManager.scrollToPosition(this.playlist.getCurrentIndex());
                    break;
                }
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                break;
            }
            case R.id.refresh: {
                // The list position is saved before expanding so the rebuilt list reopens at the
                // same row.
                this.savePlaybackState();
                this.expandPlaylist();
                getEventName();
                this.getActivityTitleForAnalytics();
                break;
            }
            case R.id.shuffle_mode_on: {
                handled = false;
                this.setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                break;
            }
            case R.id.shuffle_mode_off: {
                handled = false;
                this.setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                break;
            }
            case R.id.repeat_mode_single: {
                if (this.playlist != null) {
                    this.setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    break;
                }
                handled = false;
                break;
            }
            case R.id.repeat_mode_all: {
                if (this.playlist != null) {
                    this.setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    break;
                }
                handled = false;
                break;
            }
            case R.id.repeat_mode_off: {
                if (this.playlist != null) {
                    this.setRepeatMode(Playlist.RepeatMode.OFF, null);
                    break;
                }
                handled = false;
                break;
            }
            // Prefers the service's now-playing text, skipping the no_track placeholder, followed
            // by a shareable URI of the service's current item. Without a current service track it
            // builds text from the playlist's current item. If everything is empty it falls back
            // to the listening_to string around AudioText for defaultTextId.
            case R.id.share: {
                String nowPlaying = "";
                if (this.audioService != null && this.audioService.hasCurrentTrack()) {
                    final String nowPlayingText = this.audioService.getNowPlayingText();
                    if (nowPlayingText != null && nowPlayingText.length() > 0 && !nowPlayingText.equals(this.getString(R.string.no_track))) {
                        nowPlaying = this.getString(R.string.listening_to, new Object[] { nowPlayingText });
                    }
                    final AudioItem audioItem = this.audioService.getCurrentItem();
                    if (audioItem != null && audioItem.hasShareableUri()) {
                        if (nowPlaying.length() > 0) {
                            nowPlaying = nowPlaying + " ";
                        }
                        nowPlaying = nowPlaying + audioItem.uri;
                    }
                }
                else if (this.playlist != null && this.playlist.getCurrentIndex() != -1) {
                    nowPlaying = this.buildNowPlayingText(this.playlist.getCurrentItem());
                }
                final String shareText = nowPlaying.length() == 0 ? this.getString(R.string.listening_to, new Object[] { AudioText.getText(this, this.defaultTextId) }) : nowPlaying;
                final Intent share = new Intent("android.intent.action.SEND");
                share.setType("text/plain");
                share.putExtra("android.intent.extra.TEXT", shareText);
                this.startActivity(share);
                break;
            }
            case R.id.stop: {
                if (this.audioService != null) {
                    this.startService(new Intent(this.audioService.getStopAction(), null, this, this.audioService.getClass()));
                    break;
                }
                break;
            }
        }
        if (!handled && !super.onOptionsItemSelected(menuItem)) {
            return false;
        }
        return true;
    }

    @Override
    protected void onPause() {
        super.onPause();
        this.savePlaybackState();
        this.resumeFromRetain = false;
    }

    @Override
    protected void onPrepareDialog(final int id, final Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        if (id == 2) {
            // Dialog 2 is filled only while showingTrackInfo is set and its layout has been
            // inflated.
            if (this.showingTrackInfo && this.trackInfoView != null) {
                final TextView textView = (TextView)this.trackInfoView.findViewById(R.id.title_text);
                if (textView != null) {
                    String trackInfoTitle;
                    if (this.trackInfoTitle != null && this.trackInfoTitle.length() > 0) {
                        trackInfoTitle = this.trackInfoTitle;
                    }
                    else {
                        trackInfoTitle = this.getString(R.string.track_has_no_title);
                    }
                    textView.setText(trackInfoTitle);
                }
                final View artistHeading = this.trackInfoView.findViewById(R.id.artist_heading);
                final View artistLine = this.trackInfoView.findViewById(R.id.artist_line);
                final TextView artistText = (TextView)this.trackInfoView.findViewById(R.id.artist_text);
                if (this.trackInfoArtist != null && this.trackInfoArtist.length() > 0) {
                    if (artistHeading != null) {
                        artistHeading.setVisibility(View.VISIBLE);
                    }
                    if (artistLine != null) {
                        artistLine.setVisibility(View.VISIBLE);
                    }
                    if (artistText != null) {
                        artistText.setText(this.trackInfoArtist);
                        artistText.setVisibility(View.VISIBLE);
                    }
                }
                else {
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
                final View albumHeading = this.trackInfoView.findViewById(R.id.album_heading);
                final View albumLine = this.trackInfoView.findViewById(R.id.album_line);
                final TextView albumText = (TextView)this.trackInfoView.findViewById(R.id.album_text);
                if (this.trackInfoAlbum != null && this.trackInfoAlbum.length() > 0) {
                    if (albumHeading != null) {
                        albumHeading.setVisibility(View.VISIBLE);
                    }
                    if (albumLine != null) {
                        albumLine.setVisibility(View.VISIBLE);
                    }
                    if (albumText != null) {
                        albumText.setText(this.trackInfoAlbum);
                        albumText.setVisibility(View.VISIBLE);
                    }
                }
                else {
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
                final View yearHeading = this.trackInfoView.findViewById(R.id.year_heading);
                final View yearLine = this.trackInfoView.findViewById(R.id.year_line);
                final TextView yearText = (TextView)this.trackInfoView.findViewById(R.id.year_text);
                if (this.trackInfoYear != null && this.trackInfoYear.length() > 0) {
                    if (yearHeading != null) {
                        yearHeading.setVisibility(View.VISIBLE);
                    }
                    if (yearLine != null) {
                        yearLine.setVisibility(View.VISIBLE);
                    }
                    if (yearText != null) {
                        yearText.setText(this.trackInfoYear);
                        yearText.setVisibility(View.VISIBLE);
                    }
                }
                else {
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
                final View shoutcastHeading = this.trackInfoView.findViewById(R.id.shoutcast_heading);
                final View shoutcastLine = this.trackInfoView.findViewById(R.id.shoutcast_line);
                final TextView shoutcastText = (TextView)this.trackInfoView.findViewById(R.id.shoutcast_text);
                if (this.trackInfoShoutcast != null && this.trackInfoShoutcast.length() > 0) {
                    if (shoutcastHeading != null) {
                        shoutcastHeading.setVisibility(View.VISIBLE);
                    }
                    if (shoutcastLine != null) {
                        shoutcastLine.setVisibility(View.VISIBLE);
                    }
                    if (shoutcastText != null) {
                        shoutcastText.setText(this.trackInfoShoutcast);
                        shoutcastText.setVisibility(View.VISIBLE);
                    }
                }
                else {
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
                final View descriptionHeading = this.trackInfoView.findViewById(R.id.description_heading);
                final View descriptionLine = this.trackInfoView.findViewById(R.id.description_line);
                final TextView descriptionText = (TextView)this.trackInfoView.findViewById(R.id.description_text);
                if (this.trackInfoDescription != null && this.trackInfoDescription.length() > 0) {
                    if (descriptionHeading != null) {
                        descriptionHeading.setVisibility(View.VISIBLE);
                    }
                    if (descriptionLine != null) {
                        descriptionLine.setVisibility(View.VISIBLE);
                    }
                    if (descriptionText != null) {
                        descriptionText.setText(this.trackInfoDescription);
                        descriptionText.setVisibility(View.VISIBLE);
                        // The scroll is restored in a post so it runs after the pending layout,
                        // when the text has a height to scroll within.
                        final ScrollView scrollView = (ScrollView)this.trackInfoView.findViewById(R.id.scrollview);
                        if (scrollView != null) {
                            scrollView.post(new Runnable() {
                                @Override
                                public final void run() {
                                    scrollView.scrollTo(0, Audio370751.this.trackInfoScrollY);
                                }
                            });
                        }
                    }
                }
                else {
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
            }
        }
        else if (id == 3) {
            // The fetch starts here rather than in the menu handler because dialog 3 is prepared
            // both when first shown and when restored after recreation.
            final AudioItem pendingTrackInfoItem = this.pendingTrackInfoItem;
            if (pendingTrackInfoItem != null) {
                // Live streams get their status fetched from their URI unless it equals
                // lastBadStatusUrl, in which case the info shows at once with the empty result.
                if (pendingTrackInfoItem.trackType.isLiveStream()) {
                    if (this.differsFromLastBad(pendingTrackInfoItem.uri)) {
                        this.pendingTrackInfoItem = pendingTrackInfoItem;
                        final Audio370751Closure16 streamInfoCallback = new Audio370751Closure16(this, pendingTrackInfoItem);
                        final StreamStatusTask trackInfoTask = new StreamStatusTask(streamInfoCallback);
                        this.trackInfoTask = trackInfoTask;
                        trackInfoTask.execute(new String[] { pendingTrackInfoItem.uri });
                    }
                    else {
                        this.showTrackInfo(pendingTrackInfoItem, AudioItemResult.empty());
                    }
                }
                else {
                    this.pendingTrackInfoItem = pendingTrackInfoItem;
                    final Audio370751Closure17 metadataCallback = new Audio370751Closure17(this, pendingTrackInfoItem);
                    // Assets open from the playlist folder joined to the URI, or the URI alone
                    // when the folder is empty. With no playlist the fixed folder is used, so URI
                    // "a.mp3" opens "Audio370751/playlist_838249_710560_370751/a.mp3".
                    if (pendingTrackInfoItem.isAsset()) {
                        final AssetMetadataTask assetTask = new AssetMetadataTask(metadataCallback);
                        this.trackInfoTask = assetTask;
                        try {
                            final String uri = pendingTrackInfoItem.uri;
                            final String folder = this.playlist != null ? this.playlist.folder : "Audio370751/playlist_838249_710560_370751";
                            String assetPath = uri;
                            if (folder != null) {
                                assetPath = uri;
                                if (!"".equals(folder)) {
                                    assetPath = folder + "/" + uri;
                                }
                            }
                            // openFd throws IOException when the asset is missing or stored
                            // compressed.
                            assetTask.execute(new AssetFileDescriptor[] { this.getAssets().openFd(assetPath) });
                        }
                        catch (IOException ex) {
                            // On failure the fetch state is cleared here and a closure for the
                            // item is posted to the handler.
                            ex.printStackTrace();
                            this.trackInfoTask = null;
                            this.pendingTrackInfoItem = null;
                            if (this.handler != null) {
                                this.handler.post(new Audio370751Closure18(this, pendingTrackInfoItem));
                            }
                        }
                    }
                    else {
                        // Tracks that are neither live streams nor assets go to a
                        // LocalMetadataTask given the URI string.
                        final LocalMetadataTask fileTask = new LocalMetadataTask(metadataCallback);
                        this.trackInfoTask = fileTask;
                        fileTask.execute(new String[] { pendingTrackInfoItem.uri });
                    }
                }
            }
            else if (this.handler != null) {
                this.handler.post(new Audio370751Closure19(this));
            }
        }
    }

    @Override
    public boolean onPrepareOptionsMenu(final Menu menu) {
        final MenuItem shuffleModeItem = menu.findItem(R.id.shuffle_mode);
        if (shuffleModeItem != null) {
            final SubMenu shuffleMenu = shuffleModeItem.getSubMenu();
            if (shuffleMenu != null) {
                final MenuItem menuItem = shuffleMenu.findItem((this.getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) ? R.id.shuffle_mode_off : R.id.shuffle_mode_on);
                if (menuItem != null) {
                    menuItem.setChecked(true);
                }
            }
        }
        final MenuItem repeatModeItem = menu.findItem(R.id.repeat_mode);
        if (repeatModeItem != null) {
            final SubMenu repeatMenu = repeatModeItem.getSubMenu();
            if (repeatMenu != null) {
                int checkedId = R.id.repeat_mode_off;
                switch (this.getRepeatMode()) {
                    case ONE_TRACK: {
                        checkedId = R.id.repeat_mode_single;
                        break;
                    }
                    case ALL_TRACKS: {
                        checkedId = R.id.repeat_mode_all;
                        break;
                    }
                    case OFF: {
                        checkedId = R.id.repeat_mode_off;
                        break;
                    }
                }
                final MenuItem menuItem = repeatMenu.findItem(checkedId);
                if (menuItem != null) {
                    menuItem.setChecked(true);
                }
            }
        }
        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public void onRequestPermissionsResult(final int requestCode, final String[] permissions, final int[] grantResults) {
        switch (requestCode) {
            default: {
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
            }
            case 1: {
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    this.setSoundFromTrack(this.pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
                    break;
                }
                break;
            }
            case 2: {
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    this.setSoundFromTrack(this.pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                }
                break;
            }
            case 3: {
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    this.setSoundFromTrack(this.pendingTrackIndex, RingtoneManager.TYPE_ALARM);
                    break;
                }
                break;
            }
        }
        this.pendingRequestCode = -1;
        this.pendingTrackIndex = -1;
    }

    @Override
    protected void onRestart() {
        super.onRestart();
        if (this.playlistExpandable) {
            AdHelper.onRestart();
            final PlaylistStatus readStatus = Audio370751_PlaylistManager.readStatus(this);
            if (readStatus == PlaylistStatus.EXPANDED) {
                this.expandPlaylist();
            }
            else if (readStatus == PlaylistStatus.SAVED) {
                this.loadPlaylistWithMaxAge(86400000L);
            }
        }
    }

    @Override
    protected void onRestoreInstanceState(final Bundle bundle) {
        super.onRestoreInstanceState(bundle);
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        this.resumeFromRetain = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    public void onSaveInstanceState(final Bundle bundle) {
        super.onSaveInstanceState(bundle);
        if (this.pendingTrackInfoItem != null) {
            bundle.putParcelable("GettingTrackInfo", this.pendingTrackInfoItem);
        }
        bundle.putString("LastBad7Html", this.lastBadStatusUrl);
        bundle.putBoolean("ShowingTrackInfo", this.showingTrackInfo);
        if (this.showingTrackInfo && this.trackInfoView != null) {
            final View scrollView = this.trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null) {
                bundle.putInt("TrackInfoScrollY", this.trackInfoScrollY = scrollView.getScrollY());
            }
        }
        bundle.putString("TrackInfoTitle", this.trackInfoTitle);
        bundle.putString("TrackInfoAlbum", this.trackInfoAlbum);
        bundle.putString("TrackInfoArtist", this.trackInfoArtist);
        bundle.putString("TrackInfoYear", this.trackInfoYear);
        bundle.putString("TrackInfoShoutcast", this.trackInfoShoutcast);
        bundle.putString("TrackInfoDescription", this.trackInfoDescription);
        bundle.putBoolean("StartProgressWhenActionReady", this.refreshInProgress);
        bundle.putBoolean("NeedRefreshAction", this.refreshAvailable);
        bundle.putBoolean("PlaylistIsExpandable", this.playlistExpandable);
        bundle.putString("StatusText", this.statusText);
    }

    @Override
    protected void onStart() {
        super.onStart();
        this.streamMode = PodcastPreferences.getPlayerType(this);
        if (!this.serviceBound && !this.bindRequested) {
            this.bindRequested = true;
            final Intent intent = new Intent("com.mivorio.dev710560.app838249.audio.action.START", null, this, AudioService.class);
            intent.putExtra("com.mivorio.dev710560.app838249.extra.PLAYER_TYPE", 0);
            this.bindService(intent, this.playerConnection, Context.BIND_AUTO_CREATE);
        }
        if (!this.cacheServiceBound) {
            // bindService returns false when the service cannot be bound, leaving the flag false
            // so the next onStart tries again.
            this.cacheServiceBound = this.bindService(new Intent(this, AudioCacheService.class), this.cacheConnection, Context.BIND_AUTO_CREATE);
        }
        if (this.audioServiceReceiver == null) {
            final IntentFilter intentFilter = new IntentFilter("com.mivorio.dev710560.app838249.broadcast.STATE_CHANGED");
            intentFilter.addAction("com.mivorio.dev710560.app838249.broadcast.NOW_PLAYING_TEXT_CHANGED");
            intentFilter.addAction("com.mivorio.dev710560.app838249.broadcast.POSITION_CHANGED");
            intentFilter.addAction("com.mivorio.dev710560.app838249.broadcast.TRACK_CHANGED");
            intentFilter.addAction("com.mivorio.dev710560.app838249.broadcast.ERROR");
            intentFilter.addCategory("android.intent.category.DEFAULT");
            this.audioServiceReceiver = new AudioServiceReceiver();
            if (this.audioServiceReceiver != null) {
                this.localBroadcastManager.registerReceiver(this.audioServiceReceiver, intentFilter);
            }
        }
        if (this.ringtoneReceiver == null) {
            final IntentFilter intentFilter2 = new IntentFilter("com.mivorio.dev710560.app838249.SetRingtoneService.RINGTONE_SET");
            intentFilter2.addAction("com.mivorio.dev710560.app838249.SetRingtoneService.ERROR");
            intentFilter2.addCategory("android.intent.category.DEFAULT");
            this.ringtoneReceiver = new SetRingtoneReceiver();
            if (this.ringtoneReceiver != null) {
                this.localBroadcastManager.registerReceiver(this.ringtoneReceiver, intentFilter2);
            }
        }
        if (this.playlistReceiver == null) {
            final IntentFilter intentFilter3 = new IntentFilter("com.mivorio.dev710560.app838249.Audio370751.PlaylistManager.broadcast.PLAYLIST_LOADED");
            intentFilter3.addAction("com.mivorio.dev710560.app838249.Audio370751.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            intentFilter3.addAction("com.mivorio.dev710560.app838249.Audio370751.PlaylistManager.broadcast.PLAYLIST_SAVED");
            intentFilter3.addAction("com.mivorio.dev710560.app838249.Audio370751.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            intentFilter3.addAction("com.mivorio.dev710560.app838249.Audio370751.PlaylistManager.broadcast.ERROR");
            intentFilter3.addCategory("android.intent.category.DEFAULT");
            this.playlistReceiver = new PlaylistManagerReceiver();
            if (this.playlistReceiver != null) {
                this.localBroadcastManager.registerReceiver(this.playlistReceiver, intentFilter3);
            }
        }
        this.updateControls();
    }

    @Override
    protected void onStop() {
        super.onStop();
        if (this.playlistExpandable && !Audio370751_PlaylistManager.isSavingOrExpanding(this)) {
            this.savePlaylist();
        }
        if (this.cacheSyncTask != null) {
            this.cacheSyncTask.cancel(true);
            this.cacheSyncTask = null;
        }
        if (this.serviceBound || this.bindRequested) {
            this.unbindService(this.playerConnection);
            this.serviceBound = false;
            this.bindRequested = false;
        }
        if (this.cacheServiceBound) {
            this.unbindService(this.cacheConnection);
            this.cacheServiceBound = false;
        }
        if (this.audioServiceReceiver != null) {
            this.localBroadcastManager.unregisterReceiver(this.audioServiceReceiver);
            this.audioServiceReceiver = null;
        }
        if (this.ringtoneReceiver != null) {
            this.localBroadcastManager.unregisterReceiver(this.ringtoneReceiver);
            this.ringtoneReceiver = null;
        }
        if (this.playlistReceiver != null) {
            this.localBroadcastManager.unregisterReceiver(this.playlistReceiver);
            this.playlistReceiver = null;
        }
        this.trackTitleView = null;
        this.seekBar = null;
        this.hideRefreshAction();
    }

    @Override
    protected void onToolbarSwatchReady(final int backgroundColor, final int iconColor) {
        if (backgroundColor != -1) {
            this.toolbarColor = backgroundColor;
            final LinearLayout linearLayout = (LinearLayout)this.findViewById(R.id.music_controls);
            if (linearLayout != null) {
                linearLayout.setBackgroundColor(this.toolbarColor);
            }
        }
        this.applyToolbarTheme(iconColor);
    }

    @Override
    protected void onUserLeaveHint() {
    }

    @Override
    protected void setContentView() {
        this.setContentView(R.layout.audio_main);
    }

    static {
        // Runs once when the class loads, so every instance shares this helper.
        Audio370751.sharedHelper = new MivorioActivity.ActivityHelper();
        Audio370751.defaultEnabled = true;
    }

    /**
     * Sets the starting values the lifecycle relies on: no pending sound request (-1), no
     * auto-play track, sound actions off, sharing on, and a handler tied to the constructing
     * thread. It also creates the two service connections, the blink timer and the progress
     * updater as inner objects that read and write this activity's fields.
     */
    public Audio370751() {
        this.pendingTrackIndex = -1;
        this.pendingRequestCode = -1;
        this.defaultIconColor = -536870913;
        this.inactiveColor = -536870913;
        this.streamMode = PlayerType.STREAM;
        this.toast = null;
        this.serviceBound = false;
        this.bindRequested = false;
        this.ringtoneAllowed = false;
        this.notificationAllowed = false;
        this.alarmAllowed = false;
        this.shareAllowed = true;
        this.shareMenuVisible = true;
        this.blinkOn = false;
        this.handler = new Handler();
        this.displayRotation = -1;
        this.autoPlayTrack = -1;
        this.playerConnection = new ServiceConnection() {
            // On connection it stores the service, refreshes the controls and restarts blinking if
            // this playlist is paused. It then reconciles playlists: a non-empty service playlist
            // describing the same list replaces this screen's instance so both share one object, a
            // missing or empty one is given this screen's playlist, and a different one is left
            // alone. Pending auto-play runs next, launch-Intent track first, and the shuffle and
            // repeat icons are set from the stored modes.
            @Override
            public final void onServiceConnected(final ComponentName componentName, final IBinder binder) {
                // The binder hands the service over through serviceRef; the checks that follow
                // allow for a null result.
                Audio370751.this.audioService = (AudioService)((ServiceBinder)binder).serviceRef.get();
                Audio370751.this.serviceBound = true;
                Audio370751.this.updateControls();
                if (Audio370751.this.audioService != null && Audio370751.this.isPlayingCurrentPlaylist() && Audio370751.this.audioService.getPlaybackState() == AudioService.PlaybackState.Paused && Audio370751.this.progressBlinker != null) {
                    Audio370751.this.progressBlinker.start();
                }
                if (Audio370751.this.playlist != null && Audio370751.this.audioService != null) {
                    final Playlist servicePlaylist = Audio370751.this.audioService.getPlaylist();
                    if (servicePlaylist != null && servicePlaylist.size() != 0) {
                        if (Audio370751.this.playlist.isSamePlaylist(servicePlaylist)) {
                            Audio370751.this.playlist = servicePlaylist;
                            Audio370751.this.audioService.playerType = 0;
                            Audio370751.this.audioService.setResumeOnStart(false);
                            final PlaylistAdapter playlistAdapter = (PlaylistAdapter)Audio370751.this.recyclerView.getAdapter();
                            if (playlistAdapter != null) {
                                playlistAdapter.setPlaylist(servicePlaylist);
                            }
                        }
                    }
                    else {
                        Audio370751.this.audioService.setPlaylist(Audio370751.this.playlist);
                        Audio370751.this.audioService.playerType = 0;
                        Audio370751.this.audioService.setResumeOnStart(false);
                    }
                    if (Audio370751.this.autoPlayTrack >= 0) {
                        Audio370751.this.playTrackAt(Audio370751.this.autoPlayTrack);
                        Audio370751.this.autoPlayTrack = -1;
                        Audio370751.this.autoPlayPending = false;
                    }
                    else if (Audio370751.this.autoPlayPending) {
                        Audio370751.this.playTrackAt(0);
                        Audio370751.this.autoPlayPending = false;
                    }
                }
                Audio370751.this.updateShuffleIcon(Audio370751.this.getShuffleMode());
                Audio370751.this.updateRepeatIcon(Audio370751.this.getRepeatMode());
            }

            @Override
            public final void onServiceDisconnected(final ComponentName componentName) {
                Audio370751.this.serviceBound = false;
            }
        };
        this.cacheConnection = new ServiceConnection() {
            @Override
            public final void onServiceConnected(final ComponentName componentName, final IBinder binder) {
                Audio370751.this.cacheService = (AudioCacheService)((ServiceBinder)binder).serviceRef.get();
                Audio370751.this.cacheServiceBound = true;
                Audio370751.this.cacheService.setCurrentFile("audio_cache.dat");
                Audio370751.this.cacheService.preloadCache("Audio370751_cache.dat");
            }

            @Override
            public final void onServiceDisconnected(final ComponentName componentName) {
                Audio370751.this.cacheServiceBound = false;
                Audio370751.this.cacheApi = null;
            }
        };
        this.progressBlinker = new BlinkTimer(new Runnable() {
            // Each tick flips the time text between visible and invisible; stopBlinking makes it
            // visible again.
            @Override
            public final void run() {
                if (Audio370751.this.currentTimeView != null) {
                    TextView textView;
                    int visibility;
                    if (Audio370751.this.blinkOn) {
                        textView = Audio370751.this.currentTimeView;
                        visibility = View.VISIBLE;
                    }
                    else {
                        textView = Audio370751.this.currentTimeView;
                        visibility = View.INVISIBLE;
                    }
                    textView.setVisibility(visibility);
                    Audio370751.this.blinkOn = !Audio370751.this.blinkOn;
                }
            }
        });
        this.progressUpdater = new Runnable() {
            // Refreshes the seek bar and time text from the service and reposts itself one second
            // later while the service plays. The chain ends when playback stops, the service
            // reference is gone or onStop has cleared the seek bar.
            @Override
            public final void run() {
                if (Audio370751.this.audioService != null && Audio370751.this.seekBar != null) {
                    final int position = Audio370751.this.audioService.getCurrentPosition();
                    if (position != -1) {
                        Audio370751.this.seekBar.setProgress(position);
                        Audio370751.this.setCurrentTimeText(TimeFormatter.format(position));
                    }
                    else {
                        Audio370751.this.seekBar.setProgress(position);
                        Audio370751.this.setCurrentTimeText("0:00");
                    }
                    if (Audio370751.this.audioService.isPlaying()) {
                        Audio370751.this.seekBar.postDelayed(Audio370751.this.progressUpdater, 1000L);
                    }
                }
            }
        };
    }

    /**
     * Registered in onStart for SetRingtoneService's RINGTONE_SET and ERROR actions.
     */
    public class SetRingtoneReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(final Context context, final Intent intent) {
            final String action = intent.getAction();
            if ("com.mivorio.dev710560.app838249.SetRingtoneService.RINGTONE_SET".equals(action)) {
            }
            else if ("com.mivorio.dev710560.app838249.SetRingtoneService.ERROR".equals(action)) {}
        }
    }

    public class AudioServiceReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(final Context context, final Intent intent) {
            final String action = intent.getAction();
            if (!Audio370751.this.isPlayingCurrentPlaylist()) {
                return;
            }
            if ("com.mivorio.dev710560.app838249.broadcast.STATE_CHANGED".equals(action)) {
                final String state = intent.getStringExtra("com.mivorio.dev710560.app838249.extra.STATE");
                intent.getIntExtra("com.mivorio.dev710560.app838249.extra.PLAYER_TYPE", 0);
                // valueOf needs the STATE extra to be a PlaybackState name; a null or unknown
                // value throws.
                switch (AudioService.PlaybackState.valueOf(state)) {
                    // Stopped resets position and buttons and clears the title unless it already
                    // shows no_track.
                    case Stopped: {
                        if (Audio370751.this.seekBar == null) {
                            Audio370751.this.seekBar = (SeekBar)Audio370751.this.findViewById(R.id.seekbar);
                        }
                        if (Audio370751.this.seekBar != null) {
                            Audio370751.this.seekBar.setProgress(0);
                        }
                        Audio370751.this.setCurrentTimeText("0:00");
                        Audio370751.this.updatePlayPauseButtons(false);
                        Audio370751.this.stopBlinking();
                        if (Audio370751.this.statusText != null && !Audio370751.this.statusText.equals(Audio370751.this.getString(R.string.no_track))) {
                            Audio370751.this.setTrackTitle("");
                            break;
                        }
                        break;
                    }
                    // Preparing shows the new title and the pause button before playback actually
                    // starts.
                    case Preparing: {
                        if (Audio370751.this.audioService != null) {
                            Audio370751.this.setTrackTitle(Audio370751.this.audioService.getNowPlayingText());
                        }
                        Audio370751.this.updatePlayPauseButtons(true);
                        Audio370751.this.stopBlinking();
                        if (Audio370751.this.seekBar != null) {
                            Audio370751.this.seekBar.setProgress(0);
                        }
                        Audio370751.this.setCurrentTimeText("0:00");
                        break;
                    }
                    case Playing: {
                        // updateControls sets the seek range and starts the progress updater for
                        // the new track.
                        Audio370751.this.updateControls();
                        Audio370751.this.updatePlayPauseButtons(true);
                        Audio370751.this.stopBlinking();
                        break;
                    }
                    // Paused shows play and blinks the time text until playback resumes or stops.
                    case Paused: {
                        Audio370751.this.updatePlayPauseButtons(false);
                        if (Audio370751.this.progressBlinker != null) {
                            Audio370751.this.progressBlinker.start();
                            break;
                        }
                        break;
                    }
                }
                final RecyclerView.Adapter adapter = Audio370751.this.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
                return;
            }
            if ("com.mivorio.dev710560.app838249.broadcast.POSITION_CHANGED".equals(action)) {
                if (Audio370751.this.seekBar != null) {
                    final int position = intent.getIntExtra("com.mivorio.dev710560.app838249.extra.SEEK_POSITION", 0);
                    Audio370751.this.seekBar.setProgress(position);
                    Audio370751.this.setCurrentTimeText(TimeFormatter.format(position));
                }
                return;
            }
            if ("com.mivorio.dev710560.app838249.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                // Empty text means nothing is loaded and shows no_track. While the service is
                // stopped and the title is not no_track, incoming text gives an empty title,
                // matching what the Stopped state shows.
                String nowPlayingText = intent.getStringExtra("com.mivorio.dev710560.app838249.extra.NOW_PLAYING_TEXT");
                if (nowPlayingText == null || nowPlayingText.length() == 0) {
                    nowPlayingText = Audio370751.this.getString(R.string.no_track);
                }
                else if (Audio370751.this.audioService != null && Audio370751.this.audioService.getPlaybackState() == AudioService.PlaybackState.Stopped && Audio370751.this.statusText != null && !Audio370751.this.statusText.equals(Audio370751.this.getString(R.string.no_track))) {
                    nowPlayingText = "";
                }
                Audio370751.this.setTrackTitle(nowPlayingText);
                return;
            }
            if ("com.mivorio.dev710560.app838249.broadcast.TRACK_CHANGED".equals(action)) {}
            else if ("com.mivorio.dev710560.app838249.broadcast.ERROR".equals(action)) {
                final String errorMessage = intent.getStringExtra("com.mivorio.dev710560.app838249.extra.ERROR_MESSAGE");
                if (errorMessage != null) {
                    Audio370751.this.setTrackTitle(errorMessage);
                }
            }
        }
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(final Context context, final Intent intent) {
        }
    }

    public class PlaylistManagerReceiver extends BroadcastReceiver
    {
        /**
         * Applies the playlist manager's results. LOADED and EXPANDED both adopt the manager's
         * current playlist, apply the stored modes, sync it with the service and rebind the list
         * and icons; LOADED also saves the list back and refreshes the controls, and EXPANDED also
         * hides the refresh indicator. NOT_LOADED falls back to expanding from resources. An ERROR
         * needs action only for ERROR_EXPANDING, which hides the indicator.
         */
        @Override
        public void onReceive(final Context context, final Intent intent) {
            final String action = intent.getAction();
            if ("com.mivorio.dev710560.app838249.Audio370751.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Decided before the playlist is replaced: the service gets the new list only if
                // it had none or had the list this screen showed, so a different playlist playing
                // in the service is kept.
                final boolean updateService = Audio370751.this.audioService != null && (Audio370751.this.audioService.getPlaylist() == null || Audio370751.this.audioService.getPlaylist().isSamePlaylist(Audio370751.this.playlist));
                final Playlist.RepeatMode repeatMode = Audio370751.this.getRepeatMode();
                final Playlist.ShuffleMode shuffleMode = Audio370751.this.getShuffleMode();
                final Playlist currentPlaylist = Audio370751_PlaylistManager.getCurrentPlaylist();
                if (currentPlaylist != null) {
                    Audio370751.this.playlist = currentPlaylist;
                    Audio370751.this.playlist.repeatMode = repeatMode;
                    Audio370751.this.playlist.shuffleMode = shuffleMode;
                    Audio370751.this.syncWithServicePlaylist(Audio370751.this.playlist);
                    Audio370751.this.refreshPlaylistView();
                    Audio370751.this.updateShuffleIcon(Audio370751.this.getShuffleMode());
                    Audio370751.this.updateRepeatIcon(Audio370751.this.getRepeatMode());
                    Audio370751.this.savePlaylist();
                    if (updateService) {
                        Audio370751.this.audioService.setPlaylist(Audio370751.this.playlist);
                        Audio370751.this.audioService.playerType = 0;
                    }
                    Audio370751.this.updateControls();
                    if (Audio370751.this.audioService != null && Audio370751.this.isPlayingCurrentPlaylist() && Audio370751.this.audioService.getPlaybackState() == AudioService.PlaybackState.Paused && Audio370751.this.progressBlinker != null) {
                        Audio370751.this.progressBlinker.start();
                    }
                }
            }
            else if ("com.mivorio.dev710560.app838249.Audio370751.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                Audio370751.this.expandPlaylist();
            }
            else if ("com.mivorio.dev710560.app838249.Audio370751.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                final boolean updateService = Audio370751.this.audioService != null && (Audio370751.this.audioService.getPlaylist() == null || Audio370751.this.audioService.getPlaylist().isSamePlaylist(Audio370751.this.playlist));
                final Playlist.RepeatMode repeatMode = Audio370751.this.getRepeatMode();
                final Playlist.ShuffleMode shuffleMode = Audio370751.this.getShuffleMode();
                final Playlist currentPlaylist = Audio370751_PlaylistManager.getCurrentPlaylist();
                if (currentPlaylist != null) {
                    Audio370751.this.playlist = currentPlaylist;
                    Audio370751.this.playlist.repeatMode = repeatMode;
                    Audio370751.this.playlist.shuffleMode = shuffleMode;
                    Audio370751.this.syncWithServicePlaylist(Audio370751.this.playlist);
                    Audio370751.this.refreshPlaylistView();
                    Audio370751.this.updateShuffleIcon(Audio370751.this.getShuffleMode());
                    Audio370751.this.updateRepeatIcon(Audio370751.this.getRepeatMode());
                    if (updateService) {
                        Audio370751.this.audioService.setPlaylist(Audio370751.this.playlist);
                        Audio370751.this.audioService.playerType = 0;
                    }
                }
                Audio370751.this.hideRefreshAction();
            }
            else if (!"com.mivorio.dev710560.app838249.Audio370751.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action) && "com.mivorio.dev710560.app838249.Audio370751.PlaylistManager.broadcast.ERROR".equals(action)) {
                final String status = intent.getStringExtra("com.mivorio.dev710560.app838249.PlaylistManager.extra.STATUS");
                if (status != null) {
                    // valueOf throws for a status string that is not a PlaylistStatus name.
                    switch (PlaylistStatus.valueOf(status)) {
                        case ERROR_SAVING:
                        case ERROR_LOADING: {
                            break;
                        }
                        case ERROR_EXPANDING: {
                            Audio370751.this.hideRefreshAction();
                            break;
                        }
                    }
                }
            }
        }
    }

    /**
     * Background pass that reconciles the cache service's per-track records with the files on disk
     * and with what the service is playing. It returns true if any record changed, so
     * onPostExecute redraws the list. It reads the activity's fields from a worker thread, and the
     * activity field must be set before execute.
     */
    final class CacheSyncTask extends AsyncTask<Object, Void, Boolean>
    {
        Audio370751 activity;

        @Override
        protected final Boolean doInBackground(final Object... params) {
            final Playlist playlist = this.activity.playlist;
            boolean changed = false;
            // Both a playlist and a bound cache service are needed; otherwise the pass reports no
            // change.
            if (playlist != null && this.activity.cacheService != null) {
                final boolean storageAvailable = DeviceState.isStorageAvailable();
                final boolean downloadAllowed = DeviceState.isDownloadAllowed();
                if (this.activity.audioService != null) {
                    final boolean isCurrentPlaylist = this.activity.playlist.isSamePlaylist(this.activity.audioService.getPlaylist());
                    // Outside this playlist AudioItem.empty() is compared against, so a track
                    // counts as current only if it matches that item.
                    final AudioItem currentItem = isCurrentPlaylist ? this.activity.audioService.getCurrentItem() : AudioItem.empty();
                    final int count = this.activity.playlist.size();
                    changed = false;
                    // The loop checks for cancellation before each track and stops early once
                    // cancelled.
                    for (int i = 0; i < count && !this.isCancelled(); i++) {
                        final AudioItem item = this.activity.playlist.getItem(i);
                        if (item != null) {
                            final String uri = item.uri;
                            final boolean isCurrentItem = item.isSameAs(currentItem);
                            if (this.activity.cacheService.isAvailable(uri)) {
                                final CacheItem cacheItem = this.activity.cacheService.getCacheItem(uri);
                                // A record marked cached loses the mark when storage is
                                // unavailable or its file is gone.
                                if (cacheItem.cached) {
                                    if (!(storageAvailable && this.activity.isCachedFilePresent(cacheItem.fileName))) {
                                        this.activity.cacheService.setCached(uri, false);
                                        changed = true;
                                    }
                                }
                                else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    if (storageAvailable && this.activity.isCachedFilePresent(cacheItem.fileName)) {
                                        this.activity.cacheService.setCached(uri, true);
                                    }
                                    else {
                                        this.activity.cacheService.setStatus(uri, CacheItem.CacheState.NONE);
                                    }
                                    changed = true;
                                }
                                // state comes from the record read before this track's own
                                // updates. Queued downloads start when downloads are allowed and
                                // the track can be downloaded; PLAYING or STREAMING records for
                                // tracks that are not current become STOPPED.
                                final CacheItem.CacheState state = cacheItem.state;
                                if (downloadAllowed && state == CacheItem.CacheState.QUEUED) {
                                    if (item.isDownloadable() && !item.trackType.isLiveStream()) {
                                        this.activity.cacheService.download(item.uri);
                                    }
                                }
                                else if ((state == CacheItem.CacheState.PLAYING || state == CacheItem.CacheState.STREAMING) && (!isCurrentPlaylist || !isCurrentItem)) {
                                    this.activity.cacheService.setStatus(uri, CacheItem.CacheState.STOPPED);
                                    changed = true;
                                }
                            }
                            // The current track's record is set to STREAMING, PLAYING or PAUSED to
                            // match the service; when the service neither plays nor is paused, the
                            // track is skipped.
                            if (isCurrentPlaylist && isCurrentItem) {
                                final AudioCacheService service;
                                final CacheItem.CacheState newState;
                                if (this.activity.audioService.isPlaying()) {
                                    if (this.activity.audioService.isStreaming()) {
                                        service = this.activity.cacheService;
                                        newState = CacheItem.CacheState.STREAMING;
                                    }
                                    else {
                                        service = this.activity.cacheService;
                                        newState = CacheItem.CacheState.PLAYING;
                                    }
                                }
                                else {
                                    if (!this.activity.audioService.isPaused()) {
                                        continue;
                                    }
                                    service = this.activity.cacheService;
                                    newState = CacheItem.CacheState.PAUSED;
                                }
                                service.setStatus(uri, newState);
                                changed = true;
                            }
                        }
                    }
                }
                else {
                    final int count = this.activity.playlist.size();
                    changed = false;
                    for (int i = 0; i < count && !this.isCancelled(); i++) {
                        final AudioItem item = this.activity.playlist.getItem(i);
                        if (item != null) {
                            final String uri = item.uri;
                            if (this.activity.cacheService.isAvailable(uri)) {
                                final CacheItem cacheItem = this.activity.cacheService.getCacheItem(uri);
                                if (cacheItem.cached) {
                                    if (storageAvailable && this.activity.isCachedFilePresent(cacheItem.fileName)) {
                                        continue;
                                    }
                                    this.activity.cacheService.setCached(uri, false);
                                }
                                else {
                                    if (cacheItem.state != CacheItem.CacheState.DOWNLOADED) {
                                        continue;
                                    }
                                    if (storageAvailable && this.activity.isCachedFilePresent(cacheItem.fileName)) {
                                        this.activity.cacheService.setCached(uri, true);
                                    }
                                    else {
                                        this.activity.cacheService.setStatus(uri, CacheItem.CacheState.NONE);
                                    }
                                }
                                changed = true;
                            }
                        }
                    }
                }
            }
            else if (this.activity.playlist != null) {
                final AudioCacheService service = this.activity.cacheService;
            }
            return new Boolean(changed);
        }

        @Override
        protected final void onCancelled() {
        }

        @Override
        protected final void onPostExecute(final Boolean result) {
            if (!this.isCancelled() && result && this.activity.recyclerView != null) {
                final RecyclerView.Adapter adapter = this.activity.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }
}
