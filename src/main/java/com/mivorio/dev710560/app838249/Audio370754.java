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

/**
 * Implements the click listener for the player bar buttons, and the adapter callbacks for row taps
 * and for building a row's context menu.
 */
public class Audio370754 extends MivorioActivity
        implements View.OnClickListener, PlaylistAdapter.TrackClickListener, PlaylistAdapter.ContextMenuListener
{
	/**
	 * One static helper shared by every instance; isParentReachable is the only place here that
	 * calls it, with the key "material".
	 */
	private static MivorioActivity.ActivityHelper parentCheckHelper = new MivorioActivity.ActivityHelper();
    private static boolean showMenuIcons = true;

    /**
     * Passed to AudioText.getText to build the share text when neither the item nor the player
     * yields any text; it starts at -1.
     */
    int fallbackNameIndex = -1;

    /**
     * While a permission or system-settings request is pending, permissionRequestCode holds the
     * sound kind (1 ringtone, 2 notification, 3 alarm) and permissionRequestArg holds the track
     * index. Both go back to -1 when the flow ends, is refused or is cancelled, and
     * onActivityResult resumes only when neither is -1.
     */
    private int permissionRequestCode = -1; private int permissionRequestArg = -1;

    /**
     * Refreshed from PodcastPreferences on every onStart.
     */
    private PlayerType playerType = PlayerType.STREAM;

    /**
     * Reused by showToast, so that quick taps on shuffle or repeat replace the text of one toast
     * instead of queuing several.
     */
    private Toast toast = null;
    /**
     * Set only by playerConnection and cleared in onDestroy; binding is asynchronous, so nearly
     * every path below tests it for null before use.
     */
    private AudioService audioService;
    /**
     * Tints for the player bar, computed by applyToolbarColors: activeColor for buttons and text,
     * inactiveColor for the shuffle and repeat indicators while those modes are off.
     */
    private int activeColor = -536870913; private int inactiveColor = -536870913;
    /**
     * Set true only inside onServiceConnected, so it stays false during the gap between
     * bindService and the connection callback.
     */
    private boolean serviceBound;
    /**
     * serviceBinding is set as soon as bindService is called and cleared only in onStop, so
     * onStart does not bind twice during that gap. statusText mirrors the last title shown and is
     * saved across recreation. cacheTask is cancelled in onStop. cacheBound takes the return value
     * of bindService rather than waiting for the connection.
     */
    private boolean serviceBinding; private String statusText; private Audio370754.CacheSyncTask cacheTask; private boolean cacheBound; private LocalBroadcastManager broadcastManager; private PlaylistManagerReceiver playlistReceiver; private SetRingtoneReceiver ringtoneReceiver; private AudioServiceReceiver audioReceiver; private AudioCacheService cacheService; private AudioCacheApi cacheApi;

    /**
     * Receives the AudioService binder; onStart and playTrack both bind with it.
     */
    private ServiceConnection playerConnection = new ServiceConnection()
            {
                public void onServiceConnected(ComponentName className, IBinder service)
                {
                    // The binder exposes the service through serviceRef, and get() can yield null,
                    // which is why the blocks below test audioService again.
                    Audio370754.this.audioService = (AudioService)((ServiceBinder)service).serviceRef.get();
                    Audio370754.this.serviceBound = true;

                    // Run before the playlist reconciliation so that the seek bar, times and
                    // buttons reflect the service state as soon as the connection exists.
                    Audio370754.this.refreshPlayerControls();

                    // If the service is paused on this same playlist, the current-time label
                    // starts blinking again, so a paused state stays visible after rebinding.
                    if ((Audio370754.this.audioService != null) && (Audio370754.this.isPlayingThisPlaylist()) && (Audio370754.this.audioService.getPlaybackState() == AudioService.PlaybackState.Paused)) {
                        if (Audio370754.this.blinkTimer != null) {
                            Audio370754.this.blinkTimer.start();
                        }
                    }

                    if ((Audio370754.this.playlist != null) && (Audio370754.this.audioService != null)) {
                        Playlist servicePlaylist = Audio370754.this.audioService.getPlaylist();
                        // The service holds no tracks yet, so it receives this screen's playlist;
                        // Play, Next and Prev then act on it without any further setup.
                        if ((servicePlaylist == null) || (servicePlaylist.size() == 0))
                        {
                            Audio370754.this.audioService.setPlaylist(Audio370754.this.playlist);
                            Audio370754.this.audioService.playerType = 0;
                            Audio370754.this.audioService.setResumeOnStart(false);
                        } else if (Audio370754.this.playlist.isSamePlaylist(servicePlaylist)) {
                            Audio370754.this.playlist = servicePlaylist;
                            Audio370754.this.audioService.playerType = 0;
                            Audio370754.this.audioService.setResumeOnStart(false);

                            PlaylistAdapter playlistAdapter = (PlaylistAdapter)Audio370754.this.trackList.getAdapter();
                            if (playlistAdapter != null) {
                                playlistAdapter.setPlaylist(servicePlaylist);
                            }
                        }
                        // An explicit AutoPlayTrack index wins over pendingAutoPlay; both are
                        // cleared, so the start happens once per connection. For example,
                        // AutoPlayTrack = 3 calls playTrack(3) and then resets the field to -1.
                        if (Audio370754.this.autoPlayTrack >= 0)
                        {
                            Audio370754.this.playTrack(Audio370754.this.autoPlayTrack);
                            Audio370754.this.autoPlayTrack = -1;
                            Audio370754.this.pendingAutoPlay = false;
                        } else if (Audio370754.this.pendingAutoPlay) {
                            Audio370754.this.playTrack(0);
                            Audio370754.this.pendingAutoPlay = false;
                        }

                    }

                    // Icons are taken from the stored preferences rather than from the service, so
                    // they match what onPrepareOptionsMenu checks.
                    Audio370754.this.updateShuffleIcon(Audio370754.this.getSavedShuffleMode());
                    Audio370754.this.updateRepeatIcon(Audio370754.this.getSavedRepeatMode());
                }

                // Called by the system when the service's process goes away; only the bound flag
                // is reset here.
                public void onServiceDisconnected(ComponentName arg0)
                {
                    Audio370754.this.serviceBound = false;
                }
            };

    /**
     * Receives the AudioCacheService binder; onStart binds it once per start unless cacheBound is
     * already true.
     */
    private ServiceConnection cacheConnection = new ServiceConnection()
            {
                public void onServiceConnected(ComponentName className, IBinder service)
                {
                    Audio370754.this.cacheService = (AudioCacheService)((ServiceBinder)service).serviceRef.get();
                    Audio370754.this.cacheBound = true;
                    // The cache service is given its current data file and asked to preload this
                    // screen's cache file as soon as it connects, before any context-menu download
                    // action uses cacheService.
                    Audio370754.this.cacheService.setCurrentFile("audio_cache.dat");
                    Audio370754.this.cacheService.preloadCache("Audio370754_cache.dat");
                }

                public void onServiceDisconnected(ComponentName arg0)
                {
                    // cacheApi is dropped here, and cacheBound going false lets the next onStart
                    // bind again.
                    Audio370754.this.cacheBound = false;
                    Audio370754.this.cacheApi = null;
                }
            };

    /**
     * Each tick toggles the current-time label. blinkVisible starts false, so the first tick after
     * start hides the label, the next one shows it, and so on; stopBlinking ends this and forces
     * the label visible.
     */
    private BlinkTimer blinkTimer = new BlinkTimer(new Runnable() {
                public void run() {
                    if (Audio370754.this.currentTimeView != null) {
                        if (Audio370754.this.blinkVisible)
                            Audio370754.this.currentTimeView.setVisibility(View.VISIBLE);
                        else {
                            Audio370754.this.currentTimeView.setVisibility(View.INVISIBLE);
                        }
                        Audio370754.this.blinkVisible = (!Audio370754.this.blinkVisible);
                    }
                }
            });
    private boolean blinkVisible = false;
    /**
     * Handler on the main thread, created with the activity; used to post dialog work that may be
     * triggered from task callbacks.
     */
    private final Handler handler = new Handler();
    private SeekBar seekBar;
    /**
     * Copies the player position into the seek bar and label, then reschedules itself after 1000
     * ms only while the service reports playing, so it ends by itself on pause or stop. Because it
     * posts through seekBar, and onStop sets seekBar to null, the next run after onStop finds no
     * seek bar and stops.
     */
    private Runnable progressUpdater = new Runnable() {
                public void run() {
                    if (Audio370754.this.audioService != null) {
                        if (Audio370754.this.seekBar != null) {
                            int position = Audio370754.this.audioService.getCurrentPosition();
                            // The service reports -1 when it has no position; in that case the
                            // label shows 0:00 instead of a formatted time.
                            if (position != -1) {
                                Audio370754.this.seekBar.setProgress(position);
                                Audio370754.this.setCurrentTimeText(TimeFormatter.format(position));
                            } else {
                                Audio370754.this.seekBar.setProgress(position);
                                Audio370754.this.setCurrentTimeText("0:00");
                            }

                            if (Audio370754.this.audioService.isPlaying())
                                Audio370754.this.seekBar.postDelayed(Audio370754.this.progressUpdater, 1000L);
                        }
                    }
                }
            };
    /**
     * currentTimeView and totalTimeView are looked up lazily by their setters and kept.
     * trackTitleView is also lazy, but is set back to null in onStop and after playTrack, so the
     * next title write looks it up again.
     */
    private TextView currentTimeView;
    private TextView totalTimeView;
    private TextView trackTitleView;
    /**
     * Rotation of the default display, read once in onCreate.
     */
    private int displayRotation = -1;

    /**
     * Track index taken from the AutoPlayTrack intent extra; -1 means no automatic start. It is
     * cleared once used, either on connection or in refreshTrackList.
     */
    private int autoPlayTrack = -1;
    /**
     * The trackInfo* strings feed the info dialog (id 2) and survive recreation through the
     * saved-instance bundle. pendingItem is the item whose info is being fetched while the
     * progress dialog (id 3) is up. trackInfoTask is that fetch. lastBadStatusUrl is compared by
     * differsFromLastBad and is volatile because a task callback may touch it off the main thread.
     * playlistExpandable selects the manager-service route.
     */
    int trackInfoScrollY; String trackInfoTitle; String trackInfoAlbum; String trackInfoArtist; String trackInfoYear; String trackInfoShoutcast; String trackInfoDescription; AudioItem pendingItem; InfoLoadTask trackInfoTask; volatile String lastBadStatusUrl; private boolean playlistExpandable;
    /**
     * Captured in onCreateOptionsMenu only when the refresh item is kept; while it is null, start
     * and stop refresh only change the flag below.
     */
    private MenuItem refreshMenuItem;
    /**
     * Records that a refresh animation was asked for before the menu item existed;
     * onCreateOptionsMenu starts it once the item does exist.
     */
    private boolean startProgressWhenReady;
    /**
     * Decides whether onCreateOptionsMenu keeps the refresh item; it is set when the playlist is
     * expandable.
     */
    private boolean needRefreshAction;
    /**
     * When true, track 0 is played once the service and the playlist are both ready.
     */
    private boolean pendingAutoPlay = false;
    /**
     * Context-menu switches: onCreateTrackContextMenu adds only the entries whose flag is true,
     * and onContextItemSelected checks the flag again before acting. Ringtone, notification and
     * alarm start off; share starts on.
     */
    private boolean ringtoneMenuEnabled = false;
    private boolean notificationMenuEnabled = false;
    private boolean alarmMenuEnabled = false;
    private boolean shareMenuEnabled = true;
    /**
     * When true, the options-menu share item is pinned to the action bar with an icon; otherwise
     * it is removed from the menu.
     */
    private boolean shareInActionBar = true;
    /**
     * True from onRetainCustomNonConfigurationInstance until the next onPause.
     */
    private boolean retainingInstance = false;
    protected RecyclerView trackList;
    protected LinearLayoutManager trackLayoutManager;
    private ImageButton playButton;
    private ImageButton pauseButton;
    private Playlist playlist;
    private View trackInfoView;
    boolean showingTrackInfo;

    public Audio370754()
    {
    }

    /**
     * Static entry points that take the activity explicitly. showStreamTrackInfo goes through
     * showTrackInfo, which also clears trackInfoTask and pendingItem.
     */
    static void showStreamTrackInfo(Audio370754 activity, AudioItem item, AudioItemResult result) {
    	activity.showTrackInfo(item, result);
    }
    static void resetTrackInfoScroll(Audio370754 activity) { activity.trackInfoScrollY = 0; }
    static void clearTrackInfoItem(Audio370754 activity) { activity.pendingItem = null; }
    static void clearTrackInfoTask(Audio370754 activity) { activity.trackInfoTask = null; }

    protected boolean getHandleCustomWindowColor()
    {
    	return false;
    }

    /**
     * The parent class names come from the string-array resource activity_000_classes.
     */
    public String[] getParentClassNamesArray() {
    	return getResources().getStringArray(R.array.activity_000_classes);
    }

    protected boolean isParentReachable() {
    	return parentCheckHelper.isReachable(this, "material");
    }

    protected boolean isToolbarEnabled() {
    	return true;
    }

    protected boolean isDetailActivity()
    {
    	return false;
    }

    protected void onUserLeaveHint()
    {
    }

    public void onBackPressed()
    {
    	super.onBackPressed();
    }

    protected void onResume() {
    	super.onResume();
    }

    protected void onRestoreInstanceState(Bundle savedInstanceState) {
    	super.onRestoreInstanceState(savedInstanceState);
    }

    /**
     * Builds the player bar and the list, restores the info-dialog and refresh state, then either
     * builds the playlist at once or asks the manager service for it. Service binding and
     * receivers are left to onStart, so audioService is still null throughout this method.
     */
    public void onCreate(Bundle savedInstanceState)
    {
    	super.onCreate(savedInstanceState);
    	this.broadcastManager = LocalBroadcastManager.getInstance(this);
    	setToolbarTitle(R.string.Audio370754_activity_title);

    	// The player bar is inflated from a ViewStub; with NO_ID the inflated root keeps the id
    	// from its own layout instead of taking one from the stub.
    	ViewStub controlsStub = (ViewStub)findViewById(R.id.music_controls);
    	if (controlsStub != null) {
    		controlsStub.setLayoutResource(R.layout.music_controls);
    		controlsStub.setInflatedId(View.NO_ID);
    		if (controlsStub.inflate() == null) {
    			controlsStub.setVisibility(View.GONE);
    		}
    	}

    	// The play and pause buttons are kept in fields because updatePlayPauseButtons toggles
    	// their visibility on every state change.
    	if (this.playButton == null) {
    		this.playButton = ((ImageButton)findViewById(R.id.play));
    	}
    	if (this.playButton != null) {
    		this.playButton.setOnClickListener(this);
    	}
    	if (this.pauseButton == null) {
    		this.pauseButton = ((ImageButton)findViewById(R.id.pause));
    	}
    	if (this.pauseButton != null) {
    		this.pauseButton.setOnClickListener(this);
    	}
    	ImageButton prevButton = (ImageButton)findViewById(R.id.prev);
    	if (prevButton != null) {
    		prevButton.setOnClickListener(this);
    	}
    	ImageButton nextButton = (ImageButton)findViewById(R.id.next);
    	if (nextButton != null) {
    		nextButton.setOnClickListener(this);
    	}
    	ImageButton shuffleButton = (ImageButton)findViewById(R.id.indicator_shuffle);
    	if (shuffleButton != null) {
    		shuffleButton.setOnClickListener(this);
    	}
    	ImageButton repeatButton = (ImageButton)findViewById(R.id.indicator_repeat);
    	if (repeatButton != null) {
    		repeatButton.setOnClickListener(this);
    	}

    	// The RecyclerView is used without a null check here and in several handlers, so the
    	// layout set by setContentView must contain R.id.recycler.
    	this.trackList = ((RecyclerView)findViewById(R.id.recycler));
    	this.trackList.setHasFixedSize(true);
    	this.trackLayoutManager = new LinearLayoutManager(this);
    	this.trackList.setLayoutManager(this.trackLayoutManager);

    	// True when the info dialog was showing or an info fetch was in flight when the state was
    	// saved; together with showingTrackInfo it picks the cache age passed to loadPlaylist.
    	boolean trackInfoPending;
    	if (savedInstanceState != null) {
    		trackInfoPending = savedInstanceState.getBoolean("ShowingTrackInfo");
    		this.showingTrackInfo = trackInfoPending;
    		this.lastBadStatusUrl = savedInstanceState.getString("LastBad7Html");
    		// Restoring pendingItem lets onPrepareDialog(3) start the fetch again after
    		// recreation; a non-null item also counts as a pending dialog.
    		this.pendingItem = ((AudioItem)savedInstanceState.getParcelable("GettingTrackInfo"));
    		if (this.pendingItem != null) {
    			trackInfoPending = true;
    		}
    		this.trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
    		this.trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
    		this.trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
    		this.trackInfoYear = savedInstanceState.getString("TrackInfoYear");
    		this.trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
    		this.trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
    		this.trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
    		this.statusText = savedInstanceState.getString("StatusText");
    		// Puts the last title back at once, so it survives recreation before the service
    		// reconnects and sends fresh text.
    		if (this.statusText != null) {
    			setTrackTitleText(this.statusText);
    		}
    		this.startProgressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
    		this.needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
    		this.playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
    	} else {
    		trackInfoPending = false;
    	}

    	Intent intent = getIntent();
    	if (intent != null) {
    		// Index of a track to play once the service connects; -1 when the extra is absent.
    		this.autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
    		intent.getBooleanExtra("fromNotification", false);
    	}
    	// Reset on every create, so only an explicit AutoPlayTrack index can start playback from
    	// this screen.
    	this.pendingAutoPlay = false;

    	// If the manager service is not already loading or expanding, this screen picks the
    	// playlist route itself; otherwise it only reattaches to the running job and waits for its
    	// broadcast.
    	if (!Audio370754_PlaylistManager.isLoadingOrExpanding(this)) {
    		// Expandable playlists go through the manager service asynchronously; the others are
    		// built here from the four resource arrays and shown at once.
    		this.playlistExpandable = Playlist.isExpandable(this, R.array.Audio370754_track_types, R.array.Audio370754_track_files);
    		if (this.playlistExpandable) {
    			// An expandable playlist gets the refresh menu item, which runs expandPlaylist
    			// again.
    			this.needRefreshAction = true;
    			// a fresh start accepts a cached playlist up to one day old
    			loadPlaylist((!this.showingTrackInfo) && (!trackInfoPending) ? 86400000L : 0L);
    		} else {
    			// The class name is used as the playlist id, the same value expandPlaylist uses,
    			// so playlists built by either route carry the same id and folder.
    			Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
    			builder.folder = "Audio370754/playlist_838249_710560_370754";
    			Playlist.PlaylistBuilder resourceBuilder = builder.withResources(this, R.array.Audio370754_track_files, R.array.Audio370754_track_titles, R.array.Audio370754_track_descriptions, R.array.Audio370754_track_types);
    			resourceBuilder.source = Playlist.PlaylistSource.AUTOMATIC;
    			resourceBuilder.shuffleMode = getSavedShuffleMode();
    			resourceBuilder.repeatMode = getSavedRepeatMode();
    			resourceBuilder.id = getClass().getName();
    			this.playlist = resourceBuilder.build();
    			refreshTrackList();
    		}
    	} else {
    		// On recreation playlistExpandable and needRefreshAction came from the bundle, so they
    		// are recomputed only on a fresh start.
    		if (savedInstanceState == null) {
    			this.needRefreshAction = this.playlistExpandable = Playlist.isExpandable(this, R.array.Audio370754_track_types, R.array.Audio370754_track_files);
    		}
    		// If the manager is still expanding, the refresh animation resumes, or is flagged
    		// until the menu exists.
    		if (Audio370754_PlaylistManager.isExpanding(this)) {
    			startRefreshAnimation();
    		}
    	}

    	// Hardware volume keys then adjust the music stream while this screen is in front.
    	setVolumeControlStream(AudioManager.STREAM_MUSIC);
    	AdHelper.loadContentAd(this, (LinearLayout)findViewById(R.id.contentAdLayout));

    	// The "window" system service gives the default display, whose rotation is stored.
    	Display display = ((WindowManager)getSystemService("window")).getDefaultDisplay();
    	if (display != null) {
    		this.displayRotation = display.getRotation();
    	}

    	// -1 asks applyToolbarColors to take the icon color from the toolbar theme.
    	applyToolbarColors(-1);
    }

    /**
     * Asks for the content ad again when the base class reports a delayed ad load.
     */
    public void onDelayedAdLoad() {
    	super.onDelayedAdLoad();
    	AdHelper.loadContentAd(this, (LinearLayout)findViewById(R.id.contentAdLayout));
    }

    /**
     * Cancels any running info fetch with interruption and drops the references to it and to the
     * service before the activity goes away.
     */
    protected void onDestroy() {
    	if (this.trackInfoTask != null) {
    		this.trackInfoTask.cancel(true);
    		this.trackInfoTask = null;
    	}
    	this.pendingItem = null;
    	this.audioService = null;
    	super.onDestroy();
    }

    /**
     * For expandable playlists, the manager's status decides what happens on return. EXPANDED runs
     * expandPlaylist again and returns. SAVED reloads the saved file, accepting a copy up to
     * 86400000 ms old. Other states leave the playlist as it is.
     */
    protected void onRestart() {
    	super.onRestart();
    	if (this.playlistExpandable) {
    		AdHelper.onRestart();
    		PlaylistStatus status = Audio370754_PlaylistManager.getStatus(this);
    		if (status == PlaylistStatus.EXPANDED) {
    			expandPlaylist();
    			return;
    		}
    		if (status == PlaylistStatus.SAVED) {
    			loadPlaylist(86400000L);
    		}
    	}
    }

    /**
     * Each key written here must match the key that onCreate reads back; the dialog's scroll
     * offset is read from its ScrollView only while the dialog is showing.
     */
    public void onSaveInstanceState(Bundle outState) {
    	super.onSaveInstanceState(outState);
    	if (this.pendingItem != null) {
    		outState.putParcelable("GettingTrackInfo", this.pendingItem);
    	}
    	outState.putString("LastBad7Html", this.lastBadStatusUrl);
    	outState.putBoolean("ShowingTrackInfo", this.showingTrackInfo);
    	if ((this.showingTrackInfo) && (this.trackInfoView != null)) {
    		View scrollView = this.trackInfoView.findViewById(R.id.scrollview);
    		if (scrollView != null) {
    			this.trackInfoScrollY = scrollView.getScrollY();
    			outState.putInt("TrackInfoScrollY", this.trackInfoScrollY);
    		}
    	}
    	outState.putString("TrackInfoTitle", this.trackInfoTitle);
    	outState.putString("TrackInfoAlbum", this.trackInfoAlbum);
    	outState.putString("TrackInfoArtist", this.trackInfoArtist);
    	outState.putString("TrackInfoYear", this.trackInfoYear);
    	outState.putString("TrackInfoShoutcast", this.trackInfoShoutcast);
    	outState.putString("TrackInfoDescription", this.trackInfoDescription);
    	outState.putBoolean("StartProgressWhenActionReady", this.startProgressWhenReady);
    	outState.putBoolean("NeedRefreshAction", this.needRefreshAction);
    	outState.putBoolean("PlaylistIsExpandable", this.playlistExpandable);
    	outState.putString("StatusText", this.statusText);
    }

    /**
     * Request codes 1, 2 and 3 are the sound kinds passed by setSoundWithPermission, so a grant
     * goes straight on to setAsSound with the stored track index.
     */
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults)
    {
    	switch (requestCode) {
    	case 1:
    		if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED))
    			setAsSound(this.permissionRequestArg, RingtoneManager.TYPE_RINGTONE); break;
    	case 2:
    		if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED))
    			setAsSound(this.permissionRequestArg, RingtoneManager.TYPE_NOTIFICATION); break;
    	case 3:
    		if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED))
    			setAsSound(this.permissionRequestArg, RingtoneManager.TYPE_ALARM);
    		break;
    	default:
    		super.onRequestPermissionsResult(requestCode, permissions, grantResults);
    	}

    	// The pending request is cleared after every result, granted or not, including codes
    	// handled by the base class.
    	this.permissionRequestCode = -1; this.permissionRequestArg = -1;
    }

    /**
     * Binds the player and cache services, registers the three local receivers and redraws the
     * controls; each step is guarded, so repeated starts without an onStop in between do no second
     * bind or registration.
     */
    protected void onStart()
    {
    	super.onStart();

    	this.playerType = PodcastPreferences.getPlayerType(this);

    	if ((!this.serviceBound) && (!this.serviceBinding)) {
    		this.serviceBinding = true;

    		// The bind intent carries the START action and player type 0; BIND_AUTO_CREATE creates
    		// the service if it is not running.
    		Intent serviceIntent = new Intent("com.mivorio.dev710560.app838249.audio.action.START", null, this, AudioService.class);
    		serviceIntent.putExtra("com.mivorio.dev710560.app838249.extra.PLAYER_TYPE", 0);
    		bindService(serviceIntent, this.playerConnection, Context.BIND_AUTO_CREATE);
    	}
    	if (!this.cacheBound) {
    		// Unlike the player binding, cacheBound takes the return value of bindService, which
    		// reports whether the bind was requested, not whether it has connected.
    		this.cacheBound = this.bindService(new Intent(this, AudioCacheService.class), this.cacheConnection, Context.BIND_AUTO_CREATE);
    	}

    	// All receivers go through LocalBroadcastManager, so they only get broadcasts sent inside
    	// this app's process; onStop unregisters them and sets them back to null.
    	if (this.audioReceiver == null) {
    		IntentFilter intentFilter = new IntentFilter("com.mivorio.dev710560.app838249.broadcast.STATE_CHANGED");
    		intentFilter.addAction("com.mivorio.dev710560.app838249.broadcast.NOW_PLAYING_TEXT_CHANGED");
    		intentFilter.addAction("com.mivorio.dev710560.app838249.broadcast.POSITION_CHANGED");
    		intentFilter.addAction("com.mivorio.dev710560.app838249.broadcast.TRACK_CHANGED");
    		intentFilter.addAction("com.mivorio.dev710560.app838249.broadcast.ERROR");
    		intentFilter.addCategory("android.intent.category.DEFAULT");

    		this.audioReceiver = new AudioServiceReceiver();
    		if (this.audioReceiver != null) {
    			this.broadcastManager.registerReceiver(this.audioReceiver, intentFilter);
    		}
    	}

    	if (this.ringtoneReceiver == null) {
    		IntentFilter intentFilter = new IntentFilter("com.mivorio.dev710560.app838249.SetRingtoneService.RINGTONE_SET");
    		intentFilter.addAction("com.mivorio.dev710560.app838249.SetRingtoneService.ERROR");
    		intentFilter.addCategory("android.intent.category.DEFAULT");

    		this.ringtoneReceiver = new SetRingtoneReceiver();
    		if (this.ringtoneReceiver != null) {
    			this.broadcastManager.registerReceiver(this.ringtoneReceiver, intentFilter);
    		}
    	}

    	if (this.playlistReceiver == null) {
    		IntentFilter intentFilter = new IntentFilter("com.mivorio.dev710560.app838249.Audio370754.PlaylistManager.broadcast.PLAYLIST_LOADED");
    		intentFilter.addAction("com.mivorio.dev710560.app838249.Audio370754.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
    		intentFilter.addAction("com.mivorio.dev710560.app838249.Audio370754.PlaylistManager.broadcast.PLAYLIST_SAVED");
    		intentFilter.addAction("com.mivorio.dev710560.app838249.Audio370754.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
    		intentFilter.addAction("com.mivorio.dev710560.app838249.Audio370754.PlaylistManager.broadcast.ERROR");
    		intentFilter.addCategory("android.intent.category.DEFAULT");

    		this.playlistReceiver = new PlaylistManagerReceiver();
    		if (this.playlistReceiver != null) {
    			this.broadcastManager.registerReceiver(this.playlistReceiver, intentFilter);
    		}
    	}

    	// Drawn at once; with no service connected yet, this shows the idle state (0:00, no track,
    	// play button), and playerConnection redraws it later.
    	refreshPlayerControls();
    }

    protected void setContentView()
    {
    	setContentView(R.layout.audio_main);
    }

    /**
     * A dominant color of -1 means the swatch gave no color, so the player bar keeps its
     * background and only the icon colors are applied again.
     */
    protected void onToolbarSwatchReady(int dominantColor, int iconColor) {
    	if (dominantColor != -1) {
    		this.toolbarColor = dominantColor;

    		LinearLayout controlLayout = (LinearLayout)findViewById(R.id.music_controls);
    		if (controlLayout != null) {
    			controlLayout.setBackgroundColor(this.toolbarColor);
    		}
    	}

    	applyToolbarColors(iconColor);
    }

    /**
     * Computes activeColor first, because inactiveColor is derived from it, then tints every
     * control in the bar. With iconColor -1 and no toolbar theme resolved, activeColor keeps its
     * previous value.
     */
    private void applyToolbarColors(int iconColor)
    {
    	if (iconColor == -1) {
    		int toolbarTheme = ThemeAttrs.resolveResourceId(this, R.attr.toolbar_theme);
    		if (toolbarTheme != 0) {
    			iconColor = ThemeAttrs.getTextColor(ThemeAttrs.getThemedContext(this, toolbarTheme));
    			this.activeColor = iconColor;
    		}
    	} else {
    		this.activeColor = iconColor;
    	}
    	// inactiveColor starts equal to activeColor and is replaced by the theme's secondary color
    	// only when a toolbar theme resolves.
    	this.inactiveColor = this.activeColor;

    	int toolbarTheme = ThemeAttrs.resolveResourceId(this, R.attr.toolbar_theme);
    	if (toolbarTheme != 0) {
    		this.inactiveColor = ThemeAttrs.getSecondaryColor(ThemeAttrs.getThemedContext(this, toolbarTheme), this.activeColor);
    	}

    	ImageView play = (ImageView)findViewById(R.id.play);
    	if (play != null) {
    		play.setColorFilter(this.activeColor, PorterDuff.Mode.SRC_IN);
    	}
    	ImageView pause = (ImageView)findViewById(R.id.pause);
    	if (pause != null) {
    		pause.setColorFilter(this.activeColor, PorterDuff.Mode.SRC_IN);
    	}
    	TextView trackText = (TextView)findViewById(R.id.track_title);
    	if (trackText != null) {
    		trackText.setTextColor(this.activeColor);
    	}
    	TextView currentTimeText = (TextView)findViewById(R.id.time_current);
    	if (currentTimeText != null) {
    		currentTimeText.setTextColor(this.activeColor);
    	}
    	ImageView rewind = (ImageView)findViewById(R.id.prev);
    	if (rewind != null) {
    		rewind.setColorFilter(this.activeColor, PorterDuff.Mode.SRC_IN);
    	}
    	ImageView fastForward = (ImageView)findViewById(R.id.next);
    	if (fastForward != null) {
    		fastForward.setColorFilter(this.activeColor, PorterDuff.Mode.SRC_IN);
    	}
    	ImageView shuffle = (ImageView)findViewById(R.id.indicator_shuffle);
    	if (shuffle != null) {
    		shuffle.setColorFilter(this.inactiveColor, PorterDuff.Mode.SRC_IN);
    	}
    	ImageView repeat = (ImageView)findViewById(R.id.indicator_repeat);
    	if (repeat != null) {
    		repeat.setColorFilter(this.inactiveColor, PorterDuff.Mode.SRC_IN);
    	}
    	TextView totalTimeText = (TextView)findViewById(R.id.time_total);
    	if (totalTimeText != null)
    		totalTimeText.setTextColor(this.activeColor);
    }

    /**
     * The player bar background color, set from the swatch in onToolbarSwatchReady.
     */
    private int toolbarColor;
    protected String getActivityTitleForAnalytics()
    {
    	return getString(R.string.Audio370754_activity_title);
    }

    protected String getActivityTypeForAnalytics()
    {
    	return "Audio";
    }

    /**
     * Yields "audio_event".
     */
    private static String getAnalyticsEventName()
    {
    	return "Audio".toLowerCase() + "_event";
    }

    /**
     * Negative positions, such as the -1 a RecyclerView reports for a row that is no longer bound,
     * are ignored.
     */
    @Override
    public final void onTrackClick(int position)
    {
    	if (position < 0) {
    		return;
    	}
    	playTrack(position);
    	getAnalyticsEventName();
    	getActivityTitleForAnalytics();
    }

    /**
     * The group id encodes the action and the item id encodes the track position, so
     * onContextItemSelected recovers both from the chosen MenuItem. Groups: 6 info, 1 ringtone, 2
     * notification sound, 3 alarm, 4 share. Invalid positions or a missing playlist add nothing.
     */
    @Override
    public final void onCreateTrackContextMenu(ContextMenu menu, int position)
    {
    	if ((this.playlist != null) && (this.playlist.isValidIndex(position))) {
    		AudioItem item = this.playlist.getItem(position);
    		if (item != null) {
    			menu.setHeaderTitle(item.title);
    			menu.add(6, position, 0, R.string.audio_context_menu_track_info);
    		} else {
    			menu.setHeaderTitle(R.string.audio_context_menu_title);
    		}
    		// Setting a ringtone is offered only on devices that report a phone type.
    		if ((this.ringtoneMenuEnabled) && (hasTelephony())) {
    			menu.add(1, position, 0, R.string.audio_context_menu_ringtone);
    		}
    		if (this.notificationMenuEnabled) {
    			menu.add(2, position, 0, R.string.audio_context_menu_notification_sound);
    		}
    		if (this.alarmMenuEnabled) {
    			menu.add(3, position, 0, R.string.audio_context_menu_alarm_sound);
    		}
    		if (this.shareMenuEnabled) {
    			menu.add(4, position, 0, R.string.audio_context_menu_share);
    		}
    	}
    }

    /**
     * Dispatches the player bar buttons. Prev and Next go to the service only when it is on this
     * playlist; otherwise they move this playlist's selection and redraw the rows, so the next
     * Play starts from there.
     */
    public void onClick(View view)
    {
    	if (view == null) {
    		return;
    	}
    	int id = view.getId();
    	// Play always gives the service this screen's playlist first, then starts it with the play
    	// action and the current index, or 0 when there is no playlist.
    	if (id == R.id.play) {
    		if (this.audioService != null) {
    			this.audioService.setPlaylist(this.playlist);
    			this.audioService.playerType = 0;
    			Intent intent = new Intent(this.audioService.getPlayAction(), null, this, this.audioService.getClass());
    			intent.putExtra("com.mivorio.dev710560.app838249.extra.TRACK_INDEX", this.playlist != null ? this.playlist.getCurrentIndex() : 0);
    			intent.putExtra("com.mivorio.dev710560.app838249.extra.PLAYER_TYPE", 0);
    			startService(intent);
    			getAnalyticsEventName();
    			getActivityTitleForAnalytics();
    		}
    	} else if (id == R.id.pause) {
    		if (this.audioService != null) {
    			startService(new Intent(this.audioService.getPauseAction(), null, this, this.audioService.getClass()));
    		}
    	} else if (id == R.id.stop) {
    		if (this.audioService != null) {
    			startService(new Intent(this.audioService.getStopAction(), null, this, this.audioService.getClass()));
    		}
    	} else if (id == R.id.prev) {
    		if (isPlayingThisPlaylist()) {
    			startService(new Intent(this.audioService.getRewindAction(), null, this, this.audioService.getClass()));
    		} else if (this.playlist != null) {
    			this.playlist.previous();
    			RecyclerView.Adapter adapter = this.trackList.getAdapter();
    			if (adapter != null) {
    				adapter.notifyDataSetChanged();
    			}
    		} else {
    			Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
    		}
    	} else if (id == R.id.next) {
    		if (isPlayingThisPlaylist()) {
    			startService(new Intent(this.audioService.getSkipAction(), null, this, this.audioService.getClass()));
    		} else if (this.playlist != null) {
    			this.playlist.next(Playlist.AdvanceReason.MANUAL);
    			RecyclerView.Adapter adapter = this.trackList.getAdapter();
    			if (adapter != null) {
    				adapter.notifyDataSetChanged();
    			}
    		} else {
    			Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
    		}
    	} else if (id == R.id.indicator_shuffle) {
    		// The shuffle button toggles between SEQUENTIAL and SHUFFLE, based on the stored mode
    		// and not on the playlist field.
    		if (getSavedShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) {
    			setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
    		} else {
    			setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
    		}
    	} else if (id == R.id.indicator_repeat) {
    		// The repeat button cycles OFF, ONE_TRACK, ALL_TRACKS and back to OFF, showing a toast
    		// at each step.
    		Playlist.RepeatMode repeatMode = getSavedRepeatMode();
    		switch (repeatMode) {
    		case OFF:
    			setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
    			break;
    		case ONE_TRACK:
    			setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
    			break;
    		case ALL_TRACKS:
    			setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
    			break;
    		default:
    			break;
    		}
    	}
    }

    /**
     * Handles the row context menu and further track actions by group id; each group that breaks
     * out of the switch still returns true at the end, and only item id -1 and unknown groups go
     * to the base class.
     */
    public boolean onContextItemSelected(MenuItem menuItem)
    {
    	int itemId = menuItem.getItemId();
    	if (itemId == -1) {
    		return super.onContextItemSelected(menuItem);
    	}
    	int groupId = menuItem.getGroupId();
    	// Track info only records the item and shows the progress dialog; the actual fetch starts
    	// in onPrepareDialog(3).
    	if (groupId == 6) {
    		if (this.playlist != null) {
    			AudioItem item = this.playlist.getItem(itemId);
    			if (item != null) {
    				item.trackType.isLiveStream();
    				this.pendingItem = item;
    				showDialog(3);
    			}
    		}
    		return true;
    	}

    	switch (groupId) {
    	case 1:
    		// Sound groups 1 to 3 first need the system-settings write grant; when it is missing,
    		// the settings screen is opened and the flow resumes in onActivityResult.
    		if (this.ringtoneMenuEnabled) {
    			if (canWriteSystemSettings()) {
    				setSoundWithPermission(1, itemId);
    			} else {
    				requestWriteSettingsAndSet(1, itemId);
    			}
    			return true;
    		}
    		break;
    	case 2:
    		if (this.notificationMenuEnabled) {
    			if (canWriteSystemSettings()) {
    				setSoundWithPermission(2, itemId);
    			} else {
    				requestWriteSettingsAndSet(2, itemId);
    			}
    			return true;
    		}
    		break;
    	case 3:
    		if (this.alarmMenuEnabled) {
    			if (canWriteSystemSettings()) {
    				setSoundWithPermission(3, itemId);
    			} else {
    				requestWriteSettingsAndSet(3, itemId);
    			}
    			return true;
    		}
    		break;
    	case 4:
    		if (this.shareMenuEnabled) {
    			Intent sendIntent = null;
    			if (this.playlist != null) {
    				AudioItem item = this.playlist.getItem(itemId);
    				if (item != null) {
    					// An empty result from buildNowPlayingText, such as for an item with
    					// neither title nor uri, falls back to the generic listening_to text.
    					String nowPlayingText = buildNowPlayingText(item);
    					if (nowPlayingText.length() == 0) {
    						nowPlayingText = getString(R.string.listening_to, new Object[] { AudioText.getText(this, this.fallbackNameIndex) });
    					}
    					sendIntent = new Intent("android.intent.action.SEND");
    					sendIntent.setType("text/plain");
    					sendIntent.putExtra("android.intent.extra.TEXT", nowPlayingText);
    				} else {
    					Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
    				}
    			} else {
    				Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
    			}
    			if (sendIntent != null) {
    				startActivity(sendIntent);
    				return true;
    			}
    		}
    		break;
    	// Download and then play: a PendingIntent that plays this index is handed to the cache
    	// service, which can fire it once the file is downloaded. Live streams and items that are
    	// not downloadable are skipped.
    	case 11:
    		if (this.playlist != null) {
    			AudioItem item = this.playlist.getItem(itemId);
    			if ((item != null) && (item.isDownloadable()) && (!item.trackType.isLiveStream())) {
    				// Distinct request codes keep the two PendingIntents from matching each other
    				// or older ones, since PendingIntent matching ignores extras.
    				int requestCode = IdGenerator.next();
    				String title = item.title;
    				Intent playIntent = new Intent("com.mivorio.dev710560.app838249.audio.action.PLAY", null, this, AudioService.class);
    				playIntent.putExtra("com.mivorio.dev710560.app838249.extra.TRACK_INDEX", itemId);
    				playIntent.putExtra("com.mivorio.dev710560.app838249.extra.PLAYER_TYPE", 0);
    				if (this.playlist != null) {
    					playIntent.putExtra("com.mivorio.dev710560.app838249.extra.PLAYLIST_ID", this.playlist.id);
    				}
    				playIntent.putExtra("com.mivorio.dev710560.app838249.extra.PLAYLIST_MANAGER_PREFIX", Audio370754_PlaylistManager.getActionPrefix());
    				if ((title != null) && (!title.isEmpty())) {
    					playIntent.putExtra("com.mivorio.dev710560.app838249.extra.TITLE", title);
    				}
    				// The play intent also carries the playlist id, the manager's action prefix
    				// and a pending LOAD intent for the saved playlist file.
    				Intent loadIntent = Audio370754_PlaylistManager.createLoadIntent(this, "Audio370754_playlist.json");
    				playIntent.putExtra("com.mivorio.dev710560.app838249.extra.PLAYLIST_LOAD_INTENT", PendingIntent.getService(this, IdGenerator.next(), loadIntent, 0));
    				PendingIntent playPendingIntent = PendingIntent.getService(this, requestCode, playIntent, 0);
    				if (playPendingIntent == null) {
    					Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
    					return true;
    				}
    				// With the cache service bound, the download is started on it directly;
    				// otherwise the same request goes out as a DOWNLOAD intent through
    				// startService, built on the application context.
    				if (this.cacheService != null) {
    					this.cacheService.startDownload(item.uri, false, true, playPendingIntent);
    				} else {
    					Intent downloadIntent = new Intent("com.mivorio.dev710560.app838249.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
    					downloadIntent.putExtra("com.mivorio.dev710560.app838249.extra.FROM_URI", item.uri);
    					downloadIntent.putExtra("com.mivorio.dev710560.app838249.extra.AUTOPLAY", true);
    					downloadIntent.putExtra("com.mivorio.dev710560.app838249.extra.AUTOPLAY_INTENT", playPendingIntent);
    					startService(downloadIntent);
    				}
    				getAnalyticsEventName();
    				getActivityTitleForAnalytics();
    				return true;
    			}
    		}
    		break;
    	// Download only: same checks as group 11, with AUTOPLAY false and no play intent.
    	case 12:
    		if (this.playlist != null) {
    			AudioItem item = this.playlist.getItem(itemId);
    			if ((item != null) && (item.isDownloadable()) && (!item.trackType.isLiveStream())) {
    				if (this.cacheService != null) {
    					this.cacheService.download(item.uri);
    					return true;
    				}
    				Intent downloadIntent = new Intent("com.mivorio.dev710560.app838249.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
    				downloadIntent.putExtra("com.mivorio.dev710560.app838249.extra.FROM_URI", item.uri);
    				downloadIntent.putExtra("com.mivorio.dev710560.app838249.extra.AUTOPLAY", false);
    				startService(downloadIntent);
    				return true;
    			}
    		}
    		break;
    	// Cancelling a download needs the bound cache service; there is no intent fallback as
    	// there is for download or delete.
    	case 13:
    		if ((this.playlist != null) && (this.cacheService != null)) {
    			AudioItem item = this.playlist.getItem(itemId);
    			if (item != null) {
    				this.cacheService.cancelDownload(item.uri);
    				return true;
    			}
    		}
    		break;
    	case 14:
    	case 15:
    		playTrack(itemId);
    		getAnalyticsEventName();
    		getActivityTitleForAnalytics();
    		return true;
    	// Pause and stop act only when the chosen row is the current track of the playlist the
    	// service is playing; for other rows nothing is sent.
    	case 16:
    		if ((this.audioService != null) && (this.playlist != null) && (this.playlist.isSamePlaylist(this.audioService.getPlaylist())) && (this.playlist.isCurrentIndex(itemId))) {
    			this.audioService.playerType = 0;
    			this.audioService.setResumeOnStart(false);
    			startService(new Intent(this.audioService.getPauseAction(), null, this, this.audioService.getClass()));
    			return true;
    		}
    		break;
    	case 17:
    		if ((this.audioService != null) && (this.playlist != null) && (this.playlist.isSamePlaylist(this.audioService.getPlaylist())) && (this.playlist.isCurrentIndex(itemId))) {
    			this.audioService.playerType = 0;
    			this.audioService.setResumeOnStart(false);
    			startService(new Intent(this.audioService.getStopAction(), null, this, this.audioService.getClass()));
    			return true;
    		}
    		break;
    	// Resets the saved position to 0: the current track is also sought to 0 in the player, any
    	// other track only in the cache service's records, and the rows are then redrawn.
    	case 18:
    		if ((this.audioService != null) && (this.playlist != null)) {
    			boolean updated = false;
    			if ((this.playlist.isSamePlaylist(this.audioService.getPlaylist())) && (this.playlist.isCurrentIndex(itemId))) {
    				this.audioService.playerType = 0;
    				this.audioService.setResumeOnStart(false);
    				this.audioService.seekTo(0);
    				if (this.cacheService != null) {
    					this.cacheService.setPlaybackPosition(this.playlist.getUri(itemId), 0);
    				}
    				updated = true;
    			} else if (this.cacheService != null) {
    				this.cacheService.setPlaybackPosition(this.playlist.getUri(itemId), 0);
    				updated = true;
    			}
    			if (updated) {
    				RecyclerView.Adapter adapter = this.trackList.getAdapter();
    				if (adapter != null) {
    					adapter.notifyDataSetChanged();
    					return true;
    				}
    			}
    		}
    		break;
    	// Deletes the cached file, directly through the bound service or through a DELETE intent.
    	case 19:
    		if (this.playlist != null) {
    			AudioItem item = this.playlist.getItem(itemId);
    			if (item != null) {
    				if (this.cacheService != null) {
    					this.cacheService.deleteCache(item.uri);
    					return true;
    				}
    				Intent deleteIntent = new Intent("com.mivorio.dev710560.app838249.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
    				deleteIntent.putExtra("com.mivorio.dev710560.app838249.extra.FROM_URI", item.uri);
    				startService(deleteIntent);
    				return true;
    			}
    		}
    		break;
    	default:
    		return super.onContextItemSelected(menuItem);
    	}
    	return true;
    }

    /**
     * Dialog 2 shows track info, and its content view is kept in trackInfoView so that
     * onPrepareDialog and onSaveInstanceState can read it; OK and cancel both clear
     * showingTrackInfo. Dialog 3 is the indeterminate progress shown while info is fetched.
     */
    protected Dialog onCreateDialog(int id)
    {
    	switch (id) {
    	case 2:
    		this.trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
    		return new android.support.v7.app.AlertDialog.Builder(this).setTitle(R.string.track_info_dialog_title).setView(this.trackInfoView).setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener()
    		{
    			public void onClick(DialogInterface dialog, int which)
    			{
    				Audio370754.this.showingTrackInfo = false;
    			}
    		}).setOnCancelListener(new DialogInterface.OnCancelListener()
    		{
    			public void onCancel(DialogInterface dialog)
    			{
    				Audio370754.this.showingTrackInfo = false;
    			}
    		}).create();
    	case 3:
    		ProgressDialog progressDialog = new ProgressDialog(this);
    		progressDialog.setMessage(getString(R.string.getting_track_info));
    		progressDialog.setIndeterminate(true);
    		progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener()
    		{
    			// Cancelling the progress dialog cancels the fetch and removes the dialog, so the
    			// next showDialog(3) builds it afresh; this happens only while a task exists.
    			public void onCancel(DialogInterface dialog)
    			{
    				if (Audio370754.this.trackInfoTask != null) {
    					Audio370754.this.trackInfoTask.cancel(true);
    					Audio370754.this.trackInfoTask = null;
    					Audio370754.this.pendingItem = null;
    					Audio370754.this.removeDialog(3);
    				}
    			}
    		});
    		return progressDialog;
    	default:
    		return super.onCreateDialog(id);
    	}
    }

    /**
     * Runs before each display of a managed dialog: for 2 it fills the fields from the trackInfo*
     * strings, and for 3 it starts the fetch for pendingItem.
     */
    protected void onPrepareDialog(int id, Dialog dialog)
    {
    	super.onPrepareDialog(id, dialog);
    	if (id == 2) {
    		if ((this.showingTrackInfo) && (this.trackInfoView != null)) {
    			TextView titleText = (TextView)this.trackInfoView.findViewById(R.id.title_text);
    			if (titleText != null) {
    				// A null or empty title shows the track_has_no_title string instead.
    				titleText.setText((this.trackInfoTitle != null) && (this.trackInfoTitle.length() > 0) ? this.trackInfoTitle : getString(R.string.track_has_no_title));
    			}

    			View artistHeading = this.trackInfoView.findViewById(R.id.artist_heading);
    			View artistLine = this.trackInfoView.findViewById(R.id.artist_line);
    			TextView artistText = (TextView)this.trackInfoView.findViewById(R.id.artist_text);
    			// Each optional section (heading, divider line, text) is shown only for a
    			// non-empty value; null and "" both hide all three parts, so no empty heading is
    			// left behind.
    			if ((this.trackInfoArtist != null) && (this.trackInfoArtist.length() > 0)) {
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

    			View albumHeading = this.trackInfoView.findViewById(R.id.album_heading);
    			View albumLine = this.trackInfoView.findViewById(R.id.album_line);
    			TextView albumText = (TextView)this.trackInfoView.findViewById(R.id.album_text);
    			if ((this.trackInfoAlbum != null) && (this.trackInfoAlbum.length() > 0)) {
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

    			View yearHeading = this.trackInfoView.findViewById(R.id.year_heading);
    			View yearLine = this.trackInfoView.findViewById(R.id.year_line);
    			TextView yearText = (TextView)this.trackInfoView.findViewById(R.id.year_text);
    			if ((this.trackInfoYear != null) && (this.trackInfoYear.length() > 0)) {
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

    			View shoutcastHeading = this.trackInfoView.findViewById(R.id.shoutcast_heading);
    			View shoutcastLine = this.trackInfoView.findViewById(R.id.shoutcast_line);
    			TextView shoutcastText = (TextView)this.trackInfoView.findViewById(R.id.shoutcast_text);
    			if ((this.trackInfoShoutcast != null) && (this.trackInfoShoutcast.length() > 0)) {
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

    			View descriptionHeading = this.trackInfoView.findViewById(R.id.description_heading);
    			View descriptionLine = this.trackInfoView.findViewById(R.id.description_line);
    			TextView descriptionText = (TextView)this.trackInfoView.findViewById(R.id.description_text);
    			if ((this.trackInfoDescription != null) && (this.trackInfoDescription.length() > 0)) {
    				if (descriptionHeading != null) {
    					descriptionHeading.setVisibility(View.VISIBLE);
    				}
    				if (descriptionLine != null) {
    					descriptionLine.setVisibility(View.VISIBLE);
    				}
    				if (descriptionText != null) {
    					descriptionText.setText(this.trackInfoDescription);
    					descriptionText.setVisibility(View.VISIBLE);
    					// The scroll offset is applied in a posted Runnable, after layout, so that
    					// the restored trackInfoScrollY is not lost on a view that has not yet
    					// been measured.
    					final ScrollView scrollView = (ScrollView)this.trackInfoView.findViewById(R.id.scrollview);
    					if (scrollView != null) {
    						scrollView.post(new Runnable()
    						{
    							public void run() {
    								scrollView.scrollTo(0, Audio370754.this.trackInfoScrollY);
    							}
    						});
    					}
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
    		}
    	} else if (id == 3) {
    		AudioItem item = this.pendingItem;
    		if (item != null) {
    			// For a live stream, status is fetched only when its uri differs from
    			// lastBadStatusUrl; otherwise the dialog shows with an empty result and no network
    			// call. A null uri also counts as not different.
    			if (item.trackType.isLiveStream()) {
    				if (differsFromLastBad(item.uri)) {
    					this.pendingItem = item;
    					Audio370754Closure16 callback = new Audio370754Closure16(this, item);
    					StreamStatusTask shoutcastTask = new StreamStatusTask(callback);
    					this.trackInfoTask = shoutcastTask;
    					shoutcastTask.execute(new String[] { item.uri });
    					return;
    				}
    				showTrackInfo(item, AudioItemResult.empty());
    				return;
    			}
    			this.pendingItem = item;
    			Audio370754Closure17 callback = new Audio370754Closure17(this, item);
    			// Asset tracks are opened as file descriptors under the playlist folder, or under
    			// the fixed folder when there is no playlist. For example, folder
    			// "Audio370754/playlist_838249_710560_370754" and uri "a.mp3" give
    			// "Audio370754/playlist_838249_710560_370754/a.mp3"; a null or empty folder leaves
    			// the uri alone.
    			if (item.isAsset()) {
    				AssetMetadataTask assetTask = new AssetMetadataTask(callback);
    				this.trackInfoTask = assetTask;
    				try {
    					String url = item.uri;
    					String folder = this.playlist != null ? this.playlist.folder : "Audio370754/playlist_838249_710560_370754";
    					String assetPath = (folder != null) && (!"".equals(folder)) ? folder + "/" + url : url;
    					assetTask.execute(new AssetFileDescriptor[] { getAssets().openFd(assetPath) });
    				} catch (IOException e) {
    					e.printStackTrace();
    					this.trackInfoTask = null;
    					this.pendingItem = null;
    					if (this.handler != null) {
    						this.handler.post(new Audio370754Closure18(this, item));
    					}
    				}
    				return;
    			}
    			// Any other track's info is read by LocalMetadataTask from its uri string.
    			LocalMetadataTask remoteTask = new LocalMetadataTask(callback);
    			this.trackInfoTask = remoteTask;
    			remoteTask.execute(new String[] { item.uri });
    			return;
    		}
    		// With no pending item, as after a cancel, the follow-up is again posted rather than
    		// run inline.
    		if (this.handler != null) {
    			this.handler.post(new Audio370754Closure19(this));
    		}
    	}
    }

    /**
     * The list scroll position and playback state are written on every pause, so refreshTrackList
     * can scroll back after any recreation.
     */
    protected void onPause()
    {
    	super.onPause();
    	savePlaybackPosition();
    	this.retainingInstance = false;
    }

    public Object onRetainCustomNonConfigurationInstance() {
    	this.retainingInstance = true;
    	return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * Tears down what onStart set up: saves an expandable playlist, cancels the cache task,
     * unbinds both services, unregisters the receivers and drops the views that progressUpdater
     * and the title setter use.
     */
    protected void onStop()
    {
    	super.onStop();
    	// Skipped while the manager reports saving or expanding, so no SAVE is queued over a job
    	// that is already running.
    	if ((this.playlistExpandable) && (!Audio370754_PlaylistManager.isSavingOrExpanding(this))) {
    		savePlaylist();
    	}

    	if (this.cacheTask != null) {
    		this.cacheTask.cancel(true);
    		this.cacheTask = null;
    	}

    	// serviceBinding is also tested, so a bind that was requested but has not connected yet is
    	// still undone.
    	if ((this.serviceBound) || (this.serviceBinding)) {
    		unbindService(this.playerConnection);
    		this.serviceBound = false;
    		this.serviceBinding = false;

    	}
    	if (this.cacheBound) {
    		this.unbindService(this.cacheConnection);
    		this.cacheBound = false;
    	}

    	if (this.audioReceiver != null) {
    		this.broadcastManager.unregisterReceiver(this.audioReceiver);
    		this.audioReceiver = null;
    	}

    	if (this.ringtoneReceiver != null) {
    		this.broadcastManager.unregisterReceiver(this.ringtoneReceiver);
    		this.ringtoneReceiver = null;
    	}

    	if (this.playlistReceiver != null) {
    		this.broadcastManager.unregisterReceiver(this.playlistReceiver);
    		this.playlistReceiver = null;
    	}

    	// Nulling seekBar makes a pending progressUpdater run stop at its null check; nulling
    	// trackTitleView forces a fresh lookup after restart.
    	this.trackTitleView = null;
    	this.seekBar = null;

    	stopRefreshAnimation();
    }

    /**
     * Builds the options menu: share is pinned or removed according to shareInActionBar, and
     * refresh is kept only when needRefreshAction is set.
     */
    public boolean onCreateOptionsMenu(Menu menu)
    {
    	MenuInflater inflater = getMenuInflater();
    	inflater.inflate(R.menu.audio_list_options_menu, menu);

    	if (this.shareInActionBar) {
    		MenuItem shareItem = menu.findItem(R.id.share);
    		if (shareItem != null) {
    			shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
    			if (shareItem != null) {
    				shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
    				shareItem.setIcon(R.drawable.ic_share_black_24dp);
    			}
    		}
    	}
    	else {
    		menu.removeItem(R.id.share);
    	}

    	boolean showRefreshItem = this.needRefreshAction;
    	if (showRefreshItem) {
    		this.refreshMenuItem = menu.findItem(R.id.refresh);
    		// A refresh animation asked for before the menu existed is started now that
    		// refreshMenuItem is available.
    		if (this.startProgressWhenReady) {
    			startRefreshAnimation();
    		}

    	}
    	else
    	{
    		this.refreshMenuItem = null;
    		menu.removeItem(R.id.refresh);
    	}
    	return super.onCreateOptionsMenu(inflater, menu, false);
    }

    /**
     * Checks the shuffle and repeat submenu entries that match the stored modes each time the menu
     * opens; an unknown repeat mode falls back to the "off" entry.
     */
    public boolean onPrepareOptionsMenu(Menu menu)
    {
    	MenuItem shuffleModeItem = menu.findItem(R.id.shuffle_mode);
    	if (shuffleModeItem != null) {
    		SubMenu shuffleMenu = shuffleModeItem.getSubMenu();
    		if (shuffleMenu != null) {
    			int shuffleItemId = getSavedShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL ? R.id.shuffle_mode_off : R.id.shuffle_mode_on;

    			MenuItem menuItem = shuffleMenu.findItem(shuffleItemId);
    			if (menuItem != null) {
    				menuItem.setChecked(true);
    			}
    		}
    	}

    	MenuItem repeatModeItem = menu.findItem(R.id.repeat_mode);
    	if (repeatModeItem != null) {
    		SubMenu repeatMenu = repeatModeItem.getSubMenu();
    		if (repeatMenu != null) {
    			Playlist.RepeatMode savedRepeatMode = getSavedRepeatMode();
    			int repeatItemId = R.id.repeat_mode_off;
    			switch (savedRepeatMode) {
    			case ONE_TRACK:
    				repeatItemId = R.id.repeat_mode_single;
    				break;
    			case ALL_TRACKS:
    				repeatItemId = R.id.repeat_mode_all;
    				break;
    			default:
    				break;
    			}

    			MenuItem menuItem = repeatMenu.findItem(repeatItemId);
    			if (menuItem != null) {
    				menuItem.setChecked(true);
    			}
    		}
    	}

    	return super.onPrepareOptionsMenu(menu);
    }

    /**
     * Items not handled here, or left with result false, go on to the base class; the shuffle
     * cases leave result false, so the base class also sees them.
     */
    public boolean onOptionsItemSelected(MenuItem item)
    {
    	boolean result = false;
    	Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
    	Playlist.ShuffleMode shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
    	switch (item.getItemId())
    	{
    	case R.id.stop:
    		if (this.audioService != null) {
    			Intent intent = new Intent(this.audioService.getStopAction(), null, this, this.audioService.getClass());
    			startService(intent);
    		}
    		result = true;
    		break;
    	case R.id.goto_current_track:
    		// Scrolls the list to the current track; with no playlist or a current index of -1 it
    		// shows no_current_track instead.
    		if ((this.playlist != null) && (this.playlist.getCurrentIndex() != -1)) {
    			this.trackLayoutManager.scrollToPosition(this.playlist.getCurrentIndex());
    			result = true;
    			break;
    		}
    		Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
    		result = true;
    		break;
    	case R.id.shuffle_mode_on:
    		shuffleMode = Playlist.ShuffleMode.SHUFFLE;
    		setShuffleMode(shuffleMode, null);
    		break;
    	case R.id.shuffle_mode_off:
    		shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
    		setShuffleMode(shuffleMode, null);
    		break;
    	case R.id.repeat_mode_off:
    		// Repeat changes from the menu need a playlist; without one nothing changes and the
    		// base class sees the item.
    		if (this.playlist != null) {
	    		repeatMode = Playlist.RepeatMode.OFF;
	    		setRepeatMode(repeatMode, null);
	    		result = true;
    		}
    		break;
    	case R.id.repeat_mode_all:
    		if (this.playlist != null) {
	    		repeatMode = Playlist.RepeatMode.ALL_TRACKS;
	    		setRepeatMode(repeatMode, null);
	    		result = true;
    		}
    		break;
    	case R.id.repeat_mode_single:
    		if (this.playlist != null) {
	    		repeatMode = Playlist.RepeatMode.ONE_TRACK;
	    		setRepeatMode(repeatMode, null);
	    		result = true;
    		}
    		break;
    	case R.id.refresh:
    		// The scroll position is saved before expanding, so the list can return to it when the
    		// refreshed playlist is shown.
    		savePlaybackPosition();
    		expandPlaylist();
    		getAnalyticsEventName();
    		getActivityTitleForAnalytics();
    		result = true;
    		break;
    	case R.id.share:
    		String nowPlayingText = "";
    		// The player's own now-playing text is preferred, unless it is empty or equals
    		// no_track, and a shareable uri of its current item is appended after a space. Without
    		// a current player track, the playlist's current item is used instead.
    		if ((this.audioService != null) && (this.audioService.hasCurrentTrack())) {
    			String playerText = this.audioService.getNowPlayingText();
    			if ((playerText != null) && (playerText.length() > 0) && (!playerText.equals(getString(R.string.no_track)))) {
    				nowPlayingText = getString(R.string.listening_to, new Object[] { playerText });
    			}

    			AudioItem currentItem = this.audioService.getCurrentItem();
    			if ((currentItem != null) && (currentItem.hasShareableUri())) {
    				if (nowPlayingText.length() > 0) {
    					nowPlayingText = nowPlayingText + " ";
    				}
    				nowPlayingText = nowPlayingText + currentItem.uri;
    			}
    		} else if ((this.playlist != null) && (this.playlist.getCurrentIndex() != -1)) {
    			nowPlayingText = buildNowPlayingText(this.playlist.getCurrentItem());
    		}
    		if (nowPlayingText.length() == 0) {
    			nowPlayingText = getString(R.string.listening_to, new Object[] { AudioText.getText(this, this.fallbackNameIndex) });
    		}

    		Intent sendIntent = new Intent("android.intent.action.SEND");
    		sendIntent.setType("text/plain");
    		sendIntent.putExtra("android.intent.extra.TEXT", nowPlayingText);
    		startActivity(sendIntent);
    		result = true;
    		break;
    	default:
    		result = false;
    	}

    	if (!result) {
    		if (super.onOptionsItemSelected(item)) {
    			result = true;
    		} else {
    			result = false;
    		}
    	}
    	return result;
    }

    /**
     * Asks the manager service to load the saved playlist file, passing the largest acceptable age
     * in milliseconds; the outcome comes back as a PLAYLIST_LOADED or PLAYLIST_NOT_LOADED
     * broadcast for PlaylistManagerReceiver.
     */
    private void loadPlaylist(long maxAge)
    {
    	Intent intent = new Intent("com.mivorio.dev710560.app838249.Audio370754.PlaylistManager.action.LOAD", null, this, Audio370754_PlaylistManager.class);
    	intent.putExtra("com.mivorio.dev710560.app838249.PlaylistManager.extra.FILENAME", "Audio370754_playlist.json");
    	intent.putExtra("com.mivorio.dev710560.app838249.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);
    	startService(intent);
    }

    /**
     * Puts an empty playlist with this screen's folder, id and stored modes into the manager's
     * static slot, then passes the four resource array ids so the manager can fill it, saving the
     * result afterwards. The application context keeps the intent independent of this activity.
     */
    private void expandPlaylist() {
    	Intent intent = new Intent("com.mivorio.dev710560.app838249.Audio370754.PlaylistManager.action.EXPAND", null, getApplicationContext(), Audio370754_PlaylistManager.class);
    	Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
    	builder.folder = "Audio370754/playlist_838249_710560_370754";
    	builder.source = Playlist.PlaylistSource.AUTOMATIC;
    	builder.shuffleMode = getSavedShuffleMode();
    	builder.repeatMode = getSavedRepeatMode();
    	builder.id = getClass().getName();
    	Audio370754_PlaylistManager.setCurrentPlaylist(builder.build());
    	intent.putExtra("com.mivorio.dev710560.app838249.PlaylistManager.extra.FILES_RES_ID", R.array.Audio370754_track_files);
    	intent.putExtra("com.mivorio.dev710560.app838249.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio370754_track_titles);
    	intent.putExtra("com.mivorio.dev710560.app838249.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio370754_track_descriptions);
    	intent.putExtra("com.mivorio.dev710560.app838249.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio370754_track_types);
    	intent.putExtra("com.mivorio.dev710560.app838249.PlaylistManager.extra.FILENAME", "Audio370754_playlist.json");
    	intent.putExtra("com.mivorio.dev710560.app838249.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
    	startService(intent);
    	startRefreshAnimation();
    }

    /**
     * If the refresh item exists, its action view is expanded and the flag cleared; otherwise the
     * flag is set so that onCreateOptionsMenu starts the animation later.
     */
    private void startRefreshAnimation()
    {
    	boolean readyForAnim;
    	if (this.refreshMenuItem != null) {
    		android.support.v4.view.MenuItemCompat.expandActionView(this.refreshMenuItem);
    		readyForAnim = false;
    	} else {
    		readyForAnim = true;
    	}
    	this.startProgressWhenReady = readyForAnim;
    }

    private void stopRefreshAnimation()
    {
    	if (this.refreshMenuItem != null) {
    		android.support.v4.view.MenuItemCompat.collapseActionView(this.refreshMenuItem);
    	}
    	this.startProgressWhenReady = false;
    }

    /**
     * The playlist travels through the manager's static slot, not the intent, so it is placed
     * there before the SAVE request starts.
     */
    private void savePlaylist()
    {
    	Intent intent = new Intent("com.mivorio.dev710560.app838249.Audio370754.PlaylistManager.action.SAVE", null, this, Audio370754_PlaylistManager.class);
    	intent.putExtra("com.mivorio.dev710560.app838249.PlaylistManager.extra.FILENAME", "Audio370754_playlist.json");
    	Audio370754_PlaylistManager.setCurrentPlaylist(this.playlist);
    	startService(intent);
    }

    /**
     * Stores the first fully visible row, using 0 when no row is fully visible (-1), in the
     * activity's own preferences, together with the playlist's state name and current index.
     */
    private void savePlaybackPosition()
    {
    	if (this.trackLayoutManager != null) {
    		int firstVisiblePosition = this.trackLayoutManager.findFirstCompletelyVisibleItemPosition();
    		if (firstVisiblePosition == -1) {
    			firstVisiblePosition = 0;
    		}
    		SharedPreferences settings = getPreferences(MODE_PRIVATE);
    		if (settings != null) {
    			SharedPreferences.Editor editor = settings.edit();
    			if (editor != null) {
    				editor.putInt("listIndex", firstVisiblePosition);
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
     * A named file shared by any code that opens the same name, separate from the per-activity
     * file returned by getPreferences.
     */
    private SharedPreferences getAppPrefs() {
    	return getSharedPreferences("com.mivorio.dev710560.app838249.AudioActivity", MODE_PRIVATE);
    }

    /**
     * The stored name is converted back with valueOf, which throws IllegalArgumentException for an
     * unknown name. When the preferences exist, the default "OFF" keeps the result non-null, so
     * the playlist, service and OFF fallbacks apply only when the preferences are null.
     */
    private Playlist.RepeatMode getSavedRepeatMode() {
    	Playlist.RepeatMode result = null;
    	SharedPreferences prefs = getAppPrefs();
    	if (prefs != null) {
    		result = Playlist.RepeatMode.valueOf(prefs.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name()));
    	}

    	if (result == null) {
    		if (this.playlist != null) {
    			result = this.playlist.repeatMode;
    		} else if (this.audioService != null) {
    			result = this.audioService.getRepeatMode();
    		} else {
    			result = Playlist.RepeatMode.OFF;
    		}
    	}
    	return result;
    }

    /**
     * Same scheme as the repeat mode, with key PLAYLIST_MODE and default SEQUENTIAL.
     */
    private Playlist.ShuffleMode getSavedShuffleMode() {
    	Playlist.ShuffleMode result = null;
    	SharedPreferences prefs = getAppPrefs();
    	if (prefs != null) {
    		result = Playlist.ShuffleMode.valueOf(prefs.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name()));
    	}

    	if (result == null) {
    		if (this.playlist != null) {
    			result = this.playlist.shuffleMode;
    		} else if (this.audioService != null) {
    			result = this.audioService.getShuffleMode();
    		} else {
    			result = Playlist.ShuffleMode.SEQUENTIAL;
    		}
    	}
    	return result;
    }

    /**
     * Binds the playlist to the list, restores the saved scroll position, then handles any pending
     * automatic start once both the playlist and the service exist.
     */
    private void refreshTrackList()
    {
    	if (this.trackList == null)
    	{
    		return;
    	}

    	// The first call creates the adapter with this activity as context, row-click listener and
    	// context-menu listener; later calls only swap the playlist.
    	if (this.trackList.getAdapter() == null) {
    		this.trackList.setAdapter(new PlaylistAdapter(this, this, this, this.playlist, R.layout.audio_list_row_audio370754));
    	}
    	else
    	{
    		PlaylistAdapter playlistAdapter = (PlaylistAdapter)this.trackList.getAdapter();
    		if (playlistAdapter != null) {
    			playlistAdapter.setPlaylist(this.playlist);
    		}
    	}

    	SharedPreferences prefs = getPreferences(MODE_PRIVATE);
    	if (prefs != null) {
    		int listIndex = prefs.getInt("listIndex", 0);
    		if (this.trackLayoutManager != null) {
    			this.trackLayoutManager.scrollToPosition(listIndex);
    		}

    	}

    	if ((this.playlist != null) && (this.audioService != null))
    	{
			{
				int playlistIndex;
    			boolean samePlaylist;
    			// An automatic start plays only if the service is stopped, or paused on a
    			// different playlist, so it never interrupts playback in progress. For example,
    			// with AutoPlayTrack = 2 while the service is playing another playlist, nothing is
    			// played and the index is still cleared.
    			if (this.autoPlayTrack >= 0) {
    			    playlistIndex = this.autoPlayTrack;
    			    samePlaylist = this.playlist.isSamePlaylist(this.audioService.getPlaylist());
    			    if ((this.audioService.isStopped()) || ((this.audioService.isPaused()) && (!samePlaylist))) {
    			    	playTrack(playlistIndex);
    			    }
    			    this.autoPlayTrack = -1;
    			} else {
    				if (!this.pendingAutoPlay) {
    					return;
    				}
    				playlistIndex = 0;
    				samePlaylist = this.playlist.isSamePlaylist(this.audioService.getPlaylist());
    				if ((this.audioService.isStopped()) || ((this.audioService.isPaused()) && (!samePlaylist)))
    					playTrack(playlistIndex);
				}

    			this.pendingAutoPlay = false;
    		}
    	}
    }

    /**
     * Hands a freshly loaded playlist to the service while keeping its position. If the service
     * plays a different playlist, it is left alone; if it plays an edited copy of the same one,
     * the track it is on is selected in the new playlist. The new playlist also takes the
     * service's playback state.
     */
    private void syncServicePlaylist(Playlist playlist)
    {
    	if ((this.audioService != null) && (playlist != null)) {
    		Playlist servicePlaylist = this.audioService.getPlaylist();
    		if (servicePlaylist != null) {
    			Playlist.checkConsistency();
    			if (!servicePlaylist.equalsPlaylist(this.playlist)) {
    				if (!servicePlaylist.isSamePlaylist(playlist)) {
    					return;
    				}
    				// keep the track the service is on selected in the new playlist
    				int playlistTrack = servicePlaylist.getCurrentIndex();
    				// The service's own index is trusted only when the item at that index is the
    				// one playing; otherwise the playing item is looked up in the new playlist,
    				// first as an item and then by uri. For example, index -1 with the playing
    				// item found at 6 selects 6.
    				if ((playlistTrack == -1) || (!AudioItem.isSameTrack(servicePlaylist.getItem(playlistTrack), this.audioService.getCurrentItem())))
    				{
    					AudioItem currentItem = this.audioService.getCurrentItem();
    					if (currentItem != null) {
    						playlistTrack = playlist.indexOf(currentItem);
    						if (playlistTrack == -1) {
    							playlistTrack = playlist.indexOfUri(currentItem.uri);
    						}
    					} else {
    						playlistTrack = -1;
    					}
    				}

    				// An index that is not valid, such as -1 when the track is missing from the
    				// new list, leaves the new playlist's current index unchanged.
    				if (playlist.isValidIndex(playlistTrack)) {
    					playlist.setCurrentIndex(playlistTrack);
    				}
    			}

    			playlist.playbackState = this.audioService.getPlaybackState();
    		}

    		this.audioService.setPlaylist(playlist);
    		this.audioService.playerType = 0;
    	}
    }

    /**
     * Shuffles this playlist, then makes the service's playlist copy that order; the service's
     * list is shuffled on its own only when there is no playlist here or the copy fails, so the
     * list and the player share one order. The mode is saved under PLAYLIST_MODE.
     */
    private void setShuffleMode(Playlist.ShuffleMode newMode, String message)
    {
    	if (this.playlist != null) {
    		this.playlist.shuffleMode = newMode;
    		if (newMode == Playlist.ShuffleMode.SHUFFLE) {
    			this.playlist.shuffle();
    		}
    	}
    	Playlist servicePlaylist = null;
    	if (this.audioService != null) {
    		servicePlaylist = this.audioService.getPlaylist();
    	}
    	if (servicePlaylist != null) {
    		servicePlaylist.shuffleMode = newMode;
    		if ((newMode == Playlist.ShuffleMode.SHUFFLE) && ((this.playlist == null) || (!servicePlaylist.takeShuffleOrderFrom(this.playlist)))) {
    			servicePlaylist.shuffle();
    		}

    	}

    	updateShuffleIcon(newMode);

    	SharedPreferences prefs = getAppPrefs();
    	if (prefs != null) {
    		SharedPreferences.Editor editor = prefs.edit();
    		if (editor != null) {
    			editor.putString("PLAYLIST_MODE", newMode.name());
    			editor.commit();
    		}
    	}

    	// The options menu passes null, so choosing a mode there shows no toast; the bar button
    	// passes a message.
    	if ((message != null) && (message.length() > 0))
    		showToast(message);
    }

    /**
     * Applies the mode to the service and to this playlist, redraws the icon and saves the mode
     * under REPEAT_MODE.
     */
    private void setRepeatMode(Playlist.RepeatMode newMode, String message)
    {
    	if (this.audioService != null) {
    		this.audioService.setRepeatMode(newMode);
    	}
    	if (this.playlist != null) {
    		this.playlist.repeatMode = newMode;
    	}

    	updateRepeatIcon(newMode);

    	SharedPreferences prefs = getAppPrefs();
    	if (prefs != null) {
    		SharedPreferences.Editor editor = prefs.edit();
    		if (editor != null) {
    			editor.putString("REPEAT_MODE", newMode.name());
    			editor.commit();
    		}
    	}

    	if ((message != null) && (message.length() > 0))
    		showToast(message);
    }

    /**
     * SEQUENTIAL shows the shuffle icon with the inactive tint and SHUFFLE keeps the current
     * drawable with the active tint.
     */
    private void updateShuffleIcon(Playlist.ShuffleMode newMode)
    {
    	ImageButton shuffleButton = (ImageButton)findViewById(R.id.indicator_shuffle);
    	if (shuffleButton != null) {
    		int color = this.inactiveColor;
    		switch (newMode) {
    		case SEQUENTIAL:
    			shuffleButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
    			break;
    		case SHUFFLE:
    			color = this.activeColor;
    			break;
    		default:
    			shuffleButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
    			shuffleButton.setColorFilter(this.inactiveColor, PorterDuff.Mode.SRC_IN); return;
    		}

    		shuffleButton.setColorFilter(color, PorterDuff.Mode.SRC_IN);
    	}
    }

    /**
     * OFF and ALL_TRACKS show the plain repeat drawable and ONE_TRACK the repeat-one drawable;
     * only OFF is tinted with the inactive color.
     */
    private void updateRepeatIcon(Playlist.RepeatMode newMode)
    {
    	ImageView repeatButton = (ImageView)findViewById(R.id.indicator_repeat);
    	if (repeatButton != null) {
    		int color = this.inactiveColor;
    		switch (newMode) {
    		case OFF:
    			repeatButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
    			break;
    		case ALL_TRACKS:
    			repeatButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
    			repeatButton.setColorFilter(ThemeAttrs.resolveColor(this, R.attr.colorPrimary));
    			color = this.activeColor;
    			break;
    		case ONE_TRACK:
    			repeatButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
    			color = this.activeColor;
    			break;
    		default:
    			repeatButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
    			repeatButton.setColorFilter(this.inactiveColor, PorterDuff.Mode.SRC_IN); return;
    		}

    		repeatButton.setColorFilter(color, PorterDuff.Mode.SRC_IN);
    	}
    }

    /**
     * Looks up the seek bar again on every call, since onStop sets it to null. The bar is enabled
     * only while the service is on this playlist; otherwise all controls are reset to the idle
     * state.
     */
    private void refreshPlayerControls()
    {
    	this.seekBar = ((SeekBar)findViewById(R.id.seekbar));
    	if (this.seekBar != null) {
    		if ((this.audioService != null) && (isPlayingThisPlaylist())) {
    			this.seekBar.setEnabled(true);
    			if (this.audioService.hasCurrentTrack()) {
    				int duration = this.audioService.getDuration();
    				this.seekBar.setMax(duration);
    				// The title is overwritten only when it was never set, is null, or still shows
    				// no_track, so an error or stream text set by a broadcast stays in place.
    				if ((this.trackTitleView == null) || (this.statusText == null) || (this.statusText.equals(getString(R.string.no_track)))) {
    					setTrackTitleText(this.audioService.getNowPlayingText());
    				}

    				int position = this.audioService.getCurrentPosition();
    				if (position != -1) {
    					this.seekBar.setProgress(position);
    					setCurrentTimeText(TimeFormatter.format(position));
    				} else {
    					this.seekBar.setProgress(0);
    					setCurrentTimeText("0:00");
    				}
    				// Duration is read again for the label; -1 shows 0:00.
    				duration = this.audioService.getDuration();
    				if (duration != -1) {
    					setTotalTimeText(TimeFormatter.format(duration));
    				} else {
    					setTotalTimeText("0:00");
    				}
    				// The one-second updater is started only while playing; it keeps rescheduling
    				// itself from then on.
    				if (this.audioService.isPlaying()) {
    					this.seekBar.postDelayed(this.progressUpdater, 1000L);
    				}
    			} else {
    				this.seekBar.setProgress(0);
    			}
    			this.seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener()
    			{
    				public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser)
    				{
    					// Only user drags seek the player, and only when it is on this playlist;
    					// progress set by code never seeks back into the service.
    					if ((fromUser) && (Audio370754.this.audioService != null)) {
    						if (Audio370754.this.isPlayingThisPlaylist()) {
    							Audio370754.this.audioService.seekTo(progress);
    						}
    						Audio370754.this.setCurrentTimeText(TimeFormatter.format(progress));
    					}
    				}

    				public void onStartTrackingTouch(SeekBar seekBar)
    				{
    				}

    				public void onStopTrackingTouch(SeekBar seekBar)
    				{
    				}
    			});
    			boolean isPlaying = this.audioService.isPlaying();
    			updatePlayPauseButtons(isPlaying);
    		} else {
    			this.seekBar.setEnabled(false);
    			this.seekBar.setProgress(0);
    			updatePlayPauseButtons(false);
    			setCurrentTimeText("0:00");
    			setTotalTimeText("0:00");
    			setTrackTitleText(getString(R.string.no_track));
    			stopBlinking();
    			// The rows are redrawn so no row stays marked as playing.
    			RecyclerView.Adapter adapter = this.trackList.getAdapter();
    			if (adapter != null)
    				adapter.notifyDataSetChanged();
    		}
    	}
    }

    /**
     * Selects the index in the playlist, gives the service the playlist and starts it with the
     * play action. If the service is not bound yet, it is bound with the same intent; otherwise
     * the controls are redrawn at once.
     */
    private void playTrack(int index)
    {
    	if (this.playlist != null) {
    		this.playlist.setCurrentIndex(index);
    	}
    	PlaylistAdapter adapter = (PlaylistAdapter)this.trackList.getAdapter();
    	AudioItem item = null;
    	if (adapter != null) {
    		// The item is read through the adapter, so nothing is played when the list has no
    		// adapter or the row has no item.
    		item = (AudioItem)adapter.getItem(index);
    	}
    	if ((item != null) && (this.audioService != null)) {
    		this.audioService.setPlaylist(this.playlist);
    		this.audioService.playerType = 0;
    		this.audioService.setResumeOnStart(false);
    		Intent intent = new Intent(this.audioService.getPlayAction(), null, this, this.audioService.getClass());
    		intent.putExtra("com.mivorio.dev710560.app838249.extra.TRACK_INDEX", index);
    		startService(intent);

    		// Forces a fresh lookup of the title view, which lets refreshPlayerControls replace
    		// the title with the new track's text.
    		this.trackTitleView = null;

    		if (!this.serviceBound) {
    			this.serviceBinding = true;
    			bindService(intent, this.playerConnection, Context.BIND_AUTO_CREATE);
    		} else {
    			refreshPlayerControls();
    		}
    	}
    }

    /**
     * Clears the fetch state at once, then on the main thread removes the progress dialog, fills
     * the trackInfo* fields and shows dialog 2.
     */
    private void showTrackInfo(final AudioItem item, final AudioItemResult result)
    {
    	this.trackInfoTask = null;
    	this.pendingItem = null;
    	if (this.handler != null)
    		this.handler.post(new Runnable()
    		{
    			public void run() {
    				Audio370754.this.removeDialog(3);

    				String shoutcastInfo = "";

    				// The empty result is compared by identity; it stands for "no stream data", so
    				// only the item's title and description are shown.
    				if ((result != null) && (result != AudioItemResult.empty())) {
    					String br = System.getProperty("line.separator");

    					// For example, a title "Radio" with stream title "Song" gives "Radio", a
    					// blank line, then "Song".
    					if (result.getStreamTitle().length() > 0) {
    						Audio370754.this.trackInfoTitle = (item.title + br + br + result.getStreamTitle());
    					}
    					else {
    						Audio370754.this.trackInfoTitle = item.title;
    					}

    					// The status text has five lines, joined with the line separator: online
    					// or offline, current and unique listeners, peak, maximum and bitrate.
    					shoutcastInfo = getString(result.online != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline) + br + getString(R.string.metadata_current_listeners, new Object[] { Integer.valueOf(result.currentListeners), Integer.valueOf(result.uniqueListeners) }) + br + getString(R.string.metadata_peak_listeners, new Object[] { Integer.valueOf(result.peakListeners) }) + br + getString(R.string.metadata_max_listeners, new Object[] { Integer.valueOf(result.maxListeners) }) + br + getString(R.string.metadata_bitrate, new Object[] { Integer.valueOf(result.bitrate) });
    				}
    				else
    				{
    					Audio370754.this.trackInfoTitle = item.title;
    				}

    				Audio370754.this.trackInfoShoutcast = shoutcastInfo;
    				// Artist, album and year are set to "", so onPrepareDialog hides those
    				// sections.
    				Audio370754.this.trackInfoArtist = "";
    				Audio370754.this.trackInfoAlbum = "";
    				Audio370754.this.trackInfoYear = "";

    				Audio370754.this.trackInfoDescription = item.description;
    				Audio370754.this.trackInfoScrollY = 0;

    				Audio370754.this.showingTrackInfo = true;

    				Audio370754.this.showDialog(2);

    				Audio370754.this.differsFromLastBad(item.uri);
    			}
    		});
    }

    /**
     * True only for a non-null uri that is not equal to lastBadStatusUrl; for example, with
     * lastBadStatusUrl null any non-null uri gives true, and a null uri always gives false.
     */
    private boolean differsFromLastBad(String uri)
    {
    	boolean isNew = false;
    	if ((uri != null) && (!uri.equals(this.lastBadStatusUrl))) {
    		isNew = true;
    	}

    	return isNew;
    }

    /**
     * Compares playlist identity only, not playback, so it is true even while the service is
     * stopped or paused on this playlist.
     */
    private boolean isPlayingThisPlaylist()
    {
    	boolean result = false;
    	if ((this.audioService != null) && (this.playlist != null) && (this.playlist.isSamePlaylist(this.audioService.getPlaylist()))) {
    		result = true;
    	}

    	return result;
    }

    private void stopBlinking()
    {
    	// Runs only when the label has been looked up; the label is then left visible, whichever
    	// half of the blink it was in.
    	if ((this.blinkTimer != null) && (this.currentTimeView != null)) {
    		this.blinkTimer.stop();
    		this.currentTimeView.setVisibility(View.VISIBLE);
    	}
    }

    /**
     * Refuses when external storage is not mounted, when the track is a live stream, or when a
     * ringtone is asked for on a device without telephony. Otherwise SetRingtoneService receives
     * the item, the playlist folder and the RingtoneManager type.
     */
    private void setAsSound(int index, int type)
    {
    	if ("mounted".equals(Environment.getExternalStorageState())) {
    		if (this.playlist != null) {
    			AudioItem item = null;
    			if (this.playlist.isValidIndex(index)) {
    				item = this.playlist.getItem(index);
    			}
    			if (item != null) {
    				if (item.trackType.isLiveStream()) {
    					Toast.makeText(this, getString(R.string.unable_to_set_live_stream, new Object[] { getSoundTypeName(type) }), Toast.LENGTH_LONG).show();
    				}
    				else if ((!hasTelephony()) && (type == RingtoneManager.TYPE_RINGTONE)) {
    					Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show(); } else {
    						Intent intent = new Intent(this, SetRingtoneService.class);
    						intent.putExtra("com.mivorio.dev710560.app838249.SetRingtoneService.AUDIO_ITEM", item);
    						intent.putExtra("com.mivorio.dev710560.app838249.SetRingtoneService.AUDIO_FOLDER", this.playlist.folder);
    						intent.putExtra("com.mivorio.dev710560.app838249.SetRingtoneService.RINGTONE_TYPE", type);
    						startService(intent);
    					}
    			}
    			else
    			{
    				Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
    			}
    		} else {
    			Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
    		}
    	} else {
    		Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, new Object[] { getSoundTypeName(type) }), Toast.LENGTH_LONG).show();
    	}
    }

    /**
     * The sound kind (1, 2 or 3) doubles as the permission request code, so
     * onRequestPermissionsResult can map it back; the index is kept in permissionRequestArg.
     */
    private void setSoundWithPermission(int type, int index) {
    	this.permissionRequestCode = type;
    	this.permissionRequestArg = index;

    	boolean permissionGranted = ContextCompat.checkSelfPermission(this, "android.permission.WRITE_EXTERNAL_STORAGE") == PackageManager.PERMISSION_GRANTED;
    	if (!permissionGranted) {
    		// If the system says a rationale should be shown, the request waits for the user to
    		// press OK in the dialog; otherwise the request goes out at once.
    		if (ActivityCompat.shouldShowRequestPermissionRationale(this, "android.permission.WRITE_EXTERNAL_STORAGE")) {
    			showPermissionDialog(getString(R.string.file_save_permission_request), new DialogInterface.OnClickListener()
    			{
    				public void onClick(DialogInterface dialog, int which)
    				{
    					switch (which) {
    					case DialogInterface.BUTTON_NEGATIVE:
    						Audio370754.this.permissionRequestCode = -1;
    						Audio370754.this.permissionRequestArg = -1;
    						break;
    					case DialogInterface.BUTTON_POSITIVE:
    						ActivityCompat.requestPermissions(Audio370754.this, new String[] { "android.permission.WRITE_EXTERNAL_STORAGE" }, Audio370754.this.permissionRequestCode);
    						break;
    					default:
    						Audio370754.this.permissionRequestCode = -1;
    						Audio370754.this.permissionRequestArg = -1;
    					}
    				}
    			}
    			, new DialogInterface.OnCancelListener()
    			{
    				public void onCancel(DialogInterface dialog)
    				{
    					Audio370754.this.permissionRequestCode = -1;
    					Audio370754.this.permissionRequestArg = -1;
    				}
    			});
    		} else {
    			ActivityCompat.requestPermissions(this, new String[] { "android.permission.WRITE_EXTERNAL_STORAGE" }, type);
    		}
    	} else {
    		// With storage access already granted, kinds 1, 2 and 3 map to the RingtoneManager
    		// ringtone, notification and alarm types, and the pending request is cleared.
    		switch (type) {
    		case 1:
    			setAsSound(index, RingtoneManager.TYPE_RINGTONE);
    			break;
    		case 2:
    			setAsSound(index, RingtoneManager.TYPE_NOTIFICATION);
    			break;
    		case 3:
    			setAsSound(index, RingtoneManager.TYPE_ALARM);
    		}

    		this.permissionRequestCode = -1;
    		this.permissionRequestArg = -1;
    	}
    }

    /**
     * Request code 50 matches the settings screen opened by requestWriteSettingsAndSet; the
     * decision rests on canWrite, not on resultCode, and the flow resumes only if both pending
     * values are still set.
     */
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
    	if (requestCode == 50) {
    		if (canWriteSystemSettings()) {
    			if ((this.permissionRequestCode != -1) && (this.permissionRequestArg != -1)) {
    				setSoundWithPermission(this.permissionRequestCode, this.permissionRequestArg);
    			}
    		} else {
    			this.permissionRequestCode = -1; this.permissionRequestArg = -1;
    		}
    	}

    	super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * Before API 23 (M) writing system settings needs no runtime grant, so true is returned.
     */
    private boolean canWriteSystemSettings() {
    	boolean result = true;
    	if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
    		result = Settings.System.canWrite(this);
    	}
    	return result;
    }

    /**
     * A missing telephony manager counts as telephony present; only PHONE_TYPE_NONE gives false.
     */
    private boolean hasTelephony() {
    	TelephonyManager telephonyManager = (TelephonyManager)getSystemService("phone");
    	return (telephonyManager == null) || (telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE);
    }

    /**
     * Stores the pending request and asks the user to grant settings access; OK opens the system
     * page that manages this package's write-settings grant.
     */
    private void requestWriteSettingsAndSet(final int type, final int index) {
    	this.permissionRequestCode = type;
    	this.permissionRequestArg = index;
    	showPermissionDialog(getString(R.string.write_settings_permission_request), new DialogInterface.OnClickListener()
    	{
    		public void onClick(DialogInterface dialog, int which)
    		{
    			switch (which) {
    			case DialogInterface.BUTTON_NEGATIVE:
    				Audio370754.this.permissionRequestCode = -1; Audio370754.this.permissionRequestArg = -1;
    				break;
    			case DialogInterface.BUTTON_POSITIVE:
    				String packageName = "com.mivorio.dev710560.app838249";

    				Intent intent = new Intent("android.settings.action.MANAGE_WRITE_SETTINGS");
    				intent.setData(Uri.parse("package:" + packageName));
    				Audio370754.this.startActivityForResult(intent, 50);
    				break;
    			default:
    				Audio370754.this.permissionRequestCode = -1; Audio370754.this.permissionRequestArg = -1;
    			}
    		}
    	}
    	, new DialogInterface.OnCancelListener()
    	{
    		public void onCancel(DialogInterface dialog)
    		{
    			Audio370754.this.permissionRequestCode = -1; Audio370754.this.permissionRequestArg = -1;
    		}
    	});
    }

    /**
     * The same listener serves both buttons; its which argument tells OK from Cancel.
     */
    private void showPermissionDialog(String message, DialogInterface.OnClickListener onSelectButton, DialogInterface.OnCancelListener onCancelDialog)
    {
    	new android.support.v7.app.AlertDialog.Builder(this).setMessage(message).setPositiveButton(android.R.string.ok, onSelectButton).setNegativeButton(android.R.string.cancel, onSelectButton).setOnCancelListener(onCancelDialog).create().show();
    }

    private void updatePlayPauseButtons(boolean isPlaying)
    {
    	// The pause button shows only when playing on this playlist; in every other case the play
    	// button shows, so exactly one of them is visible.
    	boolean visible = (isPlaying) && (isPlayingThisPlaylist());
    	if (this.playButton == null) {
    		this.playButton = ((ImageButton)findViewById(R.id.play));
    	}
    	if (this.playButton != null) {
    		if (visible) {
    			this.playButton.setVisibility(View.GONE);
    		} else {
    			this.playButton.setVisibility(View.VISIBLE);
    		}
    	}
    	if (this.pauseButton == null) {
    		this.pauseButton = ((ImageButton)findViewById(R.id.pause));
    	}
    	if (this.pauseButton != null)
    		if (visible) {
    			this.pauseButton.setVisibility(View.VISIBLE);
    		} else {
    			this.pauseButton.setVisibility(View.GONE);
    		}
    }

    private void setCurrentTimeText(String timeText)
    {
    	if (this.currentTimeView == null) {
    		this.currentTimeView = ((TextView)findViewById(R.id.time_current));
    	}
    	if (this.currentTimeView != null)
    		this.currentTimeView.setText(timeText);
    }

    private void setTotalTimeText(String timeText)
    {
    	if (this.totalTimeView == null) {
    		this.totalTimeView = ((TextView)findViewById(R.id.time_total));
    	}
    	if (this.totalTimeView != null)
    		this.totalTimeView.setText(timeText);
    }

    /**
     * statusText is updated even when the view cannot be found, so the saved state still holds the
     * latest title.
     */
    private void setTrackTitleText(String text) {
    	this.statusText = text;
    	if (this.trackTitleView == null) {
    		this.trackTitleView = ((TextView)findViewById(R.id.track_title));
    	}
    	if (this.trackTitleView != null)
    		this.trackTitleView.setText(text);
    }

    /**
     * Only the three RingtoneManager types are accepted; any other value throws
     * IllegalArgumentException.
     */
    private String getSoundTypeName(int type)
    {
    	String result = "";
    	switch (type) {
    	case RingtoneManager.TYPE_RINGTONE:
    		result = getString(R.string.ringtone);
    		break;
    	case RingtoneManager.TYPE_NOTIFICATION:
    		result = getString(R.string.notification_sound);
    		break;
    	case RingtoneManager.TYPE_ALARM:
    		result = getString(R.string.alarm_sound);
    		break;
    	default:
    		throw new IllegalArgumentException("Invalid type: " + type);
    	}

    	return result;
    }

    private void showToast(String text)
    {
    	if ((text != null) && (text.length() > 0)) {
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
     * Builds the title with artist, album and year in parentheses, then a shareable uri after a
     * space, all wrapped in the listening_to format. For example, title "T", artist "A" and year
     * "1999" give "T (A, 1999)". With no title the raw uri is used, and with neither the result is
     * "".
     */
    private String buildNowPlayingText(AudioItem item)
    {
    	String nowPlayingText = "";
    	if ((item != null) && (item.title != null) && (item.title.length() > 0)) {
    		nowPlayingText = item.title;
    		String artist = item.artist;
    		String album = item.album;
    		String year = item.year;

    		boolean haveArtist = (artist != null) && (artist.length() > 0);
    		boolean haveAlbum = (album != null) && (album.length() > 0);
    		boolean haveYear = (year != null) && (year.length() > 0);
    		if ((haveArtist) || (haveAlbum) || (haveYear)) {
    			nowPlayingText = nowPlayingText + " (";
    			if (haveArtist) {
    				nowPlayingText = nowPlayingText + artist;
    				if (haveAlbum) {
    					nowPlayingText = nowPlayingText + ", " + album;
    				}
    				if (haveYear)
    					nowPlayingText = nowPlayingText + ", " + year;
    			}
    			else if (haveAlbum) {
    				nowPlayingText = nowPlayingText + album;
    				if (haveYear)
    					nowPlayingText = nowPlayingText + ", " + year;
    			}
    			else if (haveYear) {
    				nowPlayingText = nowPlayingText + year;
    			}
    			nowPlayingText = nowPlayingText + ")";
    		}
    		if (item.hasShareableUri()) {
    			if (nowPlayingText.length() > 0) {
    				nowPlayingText = nowPlayingText + " ";
    			}
    			nowPlayingText = nowPlayingText + item.uri;
    		}
    	} else if ((item != null) && (item.uri != null) && (item.uri.length() > 0)) {
    		nowPlayingText = item.uri;
    	}
    	return nowPlayingText.length() > 0 ? getString(R.string.listening_to, new Object[] { nowPlayingText }) : "";
    }

    /**
     * Registered in onStart for the ringtone service's RINGTONE_SET and ERROR broadcasts.
     */
    public class SetRingtoneReceiver extends BroadcastReceiver
    {
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();
            if (!"com.mivorio.dev710560.app838249.SetRingtoneService.RINGTONE_SET".equals(action))
            {
                "com.mivorio.dev710560.app838249.SetRingtoneService.ERROR".equals(action);
            }
        }
    }

    /**
     * Reacts to the manager service: a loaded or expanded playlist is adopted with the stored
     * modes, synced to the service and shown; NOT_LOADED starts an expansion from resources; an
     * expansion error stops the refresh animation.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver
    {
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();
            Playlist.ShuffleMode shuffleMode;
            Playlist.RepeatMode repeatMode;
            Playlist playlist;
            if ("com.mivorio.dev710560.app838249.Audio370754.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action))
            {
                // Worked out before the playlist field is replaced: the service gets the new
                // playlist only if it had none or was playing the old one.
                boolean updateService = (Audio370754.this.audioService != null) && ((Audio370754.this.audioService.getPlaylist() == null) || (Audio370754.this.audioService.getPlaylist().isSamePlaylist(Audio370754.this.playlist)));

                repeatMode = Audio370754.this.getSavedRepeatMode();
                shuffleMode = Audio370754.this.getSavedShuffleMode();

                playlist = Audio370754_PlaylistManager.getCurrentPlaylist();
                if (playlist != null)
                {
                    Audio370754.this.playlist = playlist;

                    // The stored modes override whatever modes the loaded file carried.
                    Audio370754.this.playlist.repeatMode = repeatMode;
                    Audio370754.this.playlist.shuffleMode = shuffleMode;

                    Audio370754.this.syncServicePlaylist(Audio370754.this.playlist);
                    Audio370754.this.refreshTrackList();

                    Audio370754.this.updateShuffleIcon(Audio370754.this.getSavedShuffleMode());
                    Audio370754.this.updateRepeatIcon(Audio370754.this.getSavedRepeatMode());

                    // The adopted playlist is written back at once through the manager.
                    Audio370754.this.savePlaylist();

                    if (updateService) {
                        Audio370754.this.audioService.setPlaylist(Audio370754.this.playlist);
                        Audio370754.this.audioService.playerType = 0;
                    }

                    Audio370754.this.refreshPlayerControls();

                    // A paused service on this playlist restarts the blink, as on connection.
                    if ((Audio370754.this.audioService != null) && (Audio370754.this.isPlayingThisPlaylist()) && (Audio370754.this.audioService.getPlaybackState() == AudioService.PlaybackState.Paused) && (Audio370754.this.blinkTimer != null)) {
                        Audio370754.this.blinkTimer.start();
                    }
                }

            }
            else if ("com.mivorio.dev710560.app838249.Audio370754.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                Audio370754.this.expandPlaylist();
            } else if ("com.mivorio.dev710560.app838249.Audio370754.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                // Same adoption as PLAYLIST_LOADED but without a save; the refresh animation stops
                // even when the manager yields no playlist.
                boolean updateService = (Audio370754.this.audioService != null) && ((Audio370754.this.audioService.getPlaylist() == null) || (Audio370754.this.audioService.getPlaylist().isSamePlaylist(Audio370754.this.playlist)));

                repeatMode = Audio370754.this.getSavedRepeatMode();
                shuffleMode = Audio370754.this.getSavedShuffleMode();

                playlist = Audio370754_PlaylistManager.getCurrentPlaylist();
                if (playlist != null)
                {
                    Audio370754.this.playlist = playlist;

                    Audio370754.this.playlist.repeatMode = repeatMode;
                    Audio370754.this.playlist.shuffleMode = shuffleMode;

                    Audio370754.this.syncServicePlaylist(Audio370754.this.playlist);
                    Audio370754.this.refreshTrackList();

                    Audio370754.this.updateShuffleIcon(Audio370754.this.getSavedShuffleMode());
                    Audio370754.this.updateRepeatIcon(Audio370754.this.getSavedRepeatMode());

                    if (updateService) {
                        Audio370754.this.audioService.setPlaylist(Audio370754.this.playlist);
                        Audio370754.this.audioService.playerType = 0;
                    }
                }
                Audio370754.this.stopRefreshAnimation();
            } else if ("com.mivorio.dev710560.app838249.Audio370754.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
            } else if ("com.mivorio.dev710560.app838249.Audio370754.PlaylistManager.broadcast.ERROR".equals(action)) {
                String statusText = intent.getStringExtra("com.mivorio.dev710560.app838249.PlaylistManager.extra.STATUS");
                if (statusText != null) {
                    // The status name is converted with valueOf, so a name unknown to
                    // PlaylistStatus throws IllegalArgumentException.
                    PlaylistStatus status = PlaylistStatus.valueOf(statusText);
                    switch (status) {
                    case ERROR_SAVING:
                    case ERROR_LOADING:
                        break;
                    case ERROR_EXPANDING:
                        Audio370754.this.stopRefreshAnimation();
                        break;
                    default:
                        break;
                    }
                }
            }
        }
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver
    {
        public void onReceive(Context context, Intent intent)
        {
        }
    }

    /**
     * Updates the player bar from AudioService broadcasts, and ignores all of them unless the
     * service is on this screen's playlist.
     */
    public class AudioServiceReceiver extends BroadcastReceiver
    {
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();
            boolean playingThisPlaylist = Audio370754.this.isPlayingThisPlaylist();
            if (playingThisPlaylist) {
                if ("com.mivorio.dev710560.app838249.broadcast.STATE_CHANGED".equals(action)) {
                    String stateText = intent.getStringExtra("com.mivorio.dev710560.app838249.extra.STATE");
                    intent.getIntExtra("com.mivorio.dev710560.app838249.extra.PLAYER_TYPE", 0);
                    AudioService.PlaybackState playbackState = AudioService.PlaybackState.valueOf(stateText);

                    switch (playbackState) {
                    // Preparing shows the new now-playing text and the pause button, and resets
                    // the position to 0:00 before playback begins.
                    case Preparing:
                        if (Audio370754.this.audioService != null) {
                            Audio370754.this.setTrackTitleText(Audio370754.this.audioService.getNowPlayingText());
                        }
                        Audio370754.this.updatePlayPauseButtons(true);
                        Audio370754.this.stopBlinking();
                        if (Audio370754.this.seekBar != null) {
                            Audio370754.this.seekBar.setProgress(0);
                        }
                        Audio370754.this.setCurrentTimeText("0:00");
                        break;
                    // On stop, the position resets and the title is blanked, unless it already
                    // shows no_track.
                    case Stopped:
                        if (Audio370754.this.seekBar == null) {
                            Audio370754.this.seekBar = ((SeekBar)Audio370754.this.findViewById(R.id.seekbar));
                        }
                        if (Audio370754.this.seekBar != null) {
                            Audio370754.this.seekBar.setProgress(0);
                        }

                        Audio370754.this.setCurrentTimeText("0:00");

                        Audio370754.this.updatePlayPauseButtons(false);
                        Audio370754.this.stopBlinking();
                        if ((Audio370754.this.statusText != null) && (!Audio370754.this.statusText.equals(Audio370754.this.getString(R.string.no_track))))
                            Audio370754.this.setTrackTitleText("");
                        break;
                    // Playing goes through refreshPlayerControls, which also restarts the
                    // one-second progress updater.
                    case Playing:
                        Audio370754.this.refreshPlayerControls();
                        Audio370754.this.updatePlayPauseButtons(true);
                        Audio370754.this.stopBlinking();
                        break;
                    case Paused:
                        Audio370754.this.updatePlayPauseButtons(false);
                        if (Audio370754.this.blinkTimer != null) {
                            Audio370754.this.blinkTimer.start();
                        }
                        break;
                    default:
                        break;
                    }

                    // The rows are redrawn after every state change so the playing marker follows
                    // the service.
                    RecyclerView.Adapter adapter = Audio370754.this.trackList.getAdapter();
                    if (adapter != null)
                        adapter.notifyDataSetChanged();
                }
                else if ("com.mivorio.dev710560.app838249.broadcast.POSITION_CHANGED".equals(action)) {
                    if (Audio370754.this.seekBar != null) {
                        // A missing SEEK_POSITION extra moves the bar to 0.
                        int seekPosition = intent.getIntExtra("com.mivorio.dev710560.app838249.extra.SEEK_POSITION", 0);

                        Audio370754.this.seekBar.setProgress(seekPosition);
                        Audio370754.this.setCurrentTimeText(TimeFormatter.format(seekPosition));
                    }
                }
                else if ("com.mivorio.dev710560.app838249.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                    String title = intent.getStringExtra("com.mivorio.dev710560.app838249.extra.NOW_PLAYING_TEXT");
                    // An empty text shows no_track; a new text that arrives while stopped blanks
                    // the title, unless the title shows no_track.
                    if ((title == null) || (title.length() == 0)) {
                        title = Audio370754.this.getString(R.string.no_track);
                    } else if ((Audio370754.this.audioService != null) && (Audio370754.this.audioService.getPlaybackState() == AudioService.PlaybackState.Stopped) && (Audio370754.this.statusText != null) && (!Audio370754.this.statusText.equals(Audio370754.this.getString(R.string.no_track)))) {
                        title = "";
                    }
                    Audio370754.this.setTrackTitleText(title);
                }
                else if ("com.mivorio.dev710560.app838249.broadcast.TRACK_CHANGED".equals(action)) {
                } else if ("com.mivorio.dev710560.app838249.broadcast.ERROR".equals(action)) {
                    String errorString = intent.getStringExtra("com.mivorio.dev710560.app838249.extra.ERROR_MESSAGE");
                    if (errorString != null)
                        Audio370754.this.setTrackTitleText(errorString);
                }
            }
        }
    }

    /**
     * Reconciles the cache service's records with the files on disk and with the player's state
     * for every track, then redraws the list if anything changed. The activity field is used
     * without a check, so it must be set before execute.
     */
    final class CacheSyncTask extends AsyncTask
    {
        Audio370754 activity;

        protected final Object doInBackground(Object[] params) {
            boolean cacheChanged = false;
            AudioItem currentItem;

            if ((activity.playlist != null) && (activity.cacheService != null))
            {
                // Both device flags are read once per run; with storage unavailable, fileExists is
                // false, so every entry marked cached is marked uncached.
                boolean cacheAllowed = DeviceState.isStorageAvailable();
                boolean autoDownload = DeviceState.isDownloadAllowed();

                if (activity.audioService != null) {
                    boolean playingThisPlaylist = activity.playlist.isSamePlaylist(activity.audioService.getPlaylist());
                    // When the service plays another playlist, an empty item is used, so no track
                    // here counts as current.
                    currentItem = playingThisPlaylist ? activity.audioService.getCurrentItem() : AudioItem.empty();

                    int trackCount = activity.playlist.size();
                    for (int i = 0; (i < trackCount) && (!isCancelled()); i++) {
                        AudioItem track = activity.playlist.getItem(i);
                        if (track != null) {
                            String uri = track.uri;
                            boolean currentTrack = track.isSameAs(currentItem);

                            if (activity.cacheService.isAvailable(uri))
                            {
                                CacheItem cacheItem = activity.cacheService.getCacheItem(uri);
                                // A record marked cached whose file is gone is marked uncached. A
                                // finished download is marked cached if its file exists and reset
                                // to NONE if not.
                                if (cacheItem.cached)
                                {
                                    if (!fileExists(cacheAllowed, cacheItem)) {
                                        activity.cacheService.setCached(uri, false);
                                        cacheChanged = true;
                                    }
                                }
                                else {
                                    if (cacheItem.state == CacheItem.CacheState.DOWNLOADED)
                                    {
                                        if (fileExists(cacheAllowed, cacheItem)) {
                                            activity.cacheService.setCached(uri, true);
                                        } else {
                                            activity.cacheService.setStatus(uri, CacheItem.CacheState.NONE);
                                        }
                                        cacheChanged = true;
                                    }

                                }

                                CacheItem.CacheState cacheState = cacheItem.state;
                                // Queued tracks are downloaded only when downloads are allowed and
                                // the track is downloadable and not a live stream. A PLAYING or
                                // STREAMING record on any track other than the current one is set
                                // to STOPPED.
                                if ((autoDownload) && (cacheState == CacheItem.CacheState.QUEUED))
                                {
                                    if ((track.isDownloadable()) && (!track.trackType.isLiveStream()))
                                    {
                                        activity.cacheService.download(track.uri);
                                    }
                                }
                                else if (((cacheState == CacheItem.CacheState.PLAYING) || (cacheState == CacheItem.CacheState.STREAMING)) && ((!playingThisPlaylist) || (!currentTrack)))
                                {
                                    activity.cacheService.setStatus(uri, CacheItem.CacheState.STOPPED);
                                    cacheChanged = true;
                                }

                            }

                            // The current track's record follows the player: STREAMING or PLAYING
                            // while playing, PAUSED while paused, otherwise unchanged.
                            if ((playingThisPlaylist) && (currentTrack))
                            {
                                boolean currentTrackUpdated = true;
                                if (activity.audioService.isPlaying())
                                {
                                    if (activity.audioService.isStreaming()) {
                                        activity.cacheService.setStatus(uri, CacheItem.CacheState.STREAMING);
                                    } else {
                                        activity.cacheService.setStatus(uri, CacheItem.CacheState.PLAYING);
                                    }

                                }
                                else if (activity.audioService.isPaused())
                                {
                                    activity.cacheService.setStatus(uri, CacheItem.CacheState.PAUSED);
                                }
                                else
                                {
                                    currentTrackUpdated = false;
                                }

                                if (currentTrackUpdated)
                                    cacheChanged = true;
                            }
                        }
                    }
                }
                else {
                    // Without a player, only the file checks run; each continue skips the track
                    // without setting cacheChanged.
                    int trackCount = activity.playlist.size();
                    for (int i = 0; (i < trackCount) && (!isCancelled()); i++) {
                        AudioItem track = activity.playlist.getItem(i);
                        if (track != null) {
                            String uri = track.uri;

                            if (activity.cacheService.isAvailable(uri))
                            {
                                CacheItem cacheItem = activity.cacheService.getCacheItem(uri);
                                if (cacheItem.cached)
                                {
                                    boolean fileExists = fileExists(cacheAllowed, cacheItem);

                                    if (fileExists)
                                    {
                                        continue;
                                    }
                                    activity.cacheService.setCached(uri, false);
                                }
                                else {
                                    if (cacheItem.state == CacheItem.CacheState.DOWNLOADED)
                                    {
                                        boolean fileExists = fileExists(cacheAllowed, cacheItem);
                                        if (fileExists) {
                                            activity.cacheService.setCached(uri, true);
                                        } else {
                                            activity.cacheService.setStatus(uri, CacheItem.CacheState.NONE);
                                        }
                                    } else {
                                        continue;
                                    }

                                }

                            }
                            else continue;

                            cacheChanged = true;
                        }
                    }
                }
            }
            else if (activity.playlist != null) {
                AudioCacheService service = activity.cacheService;
            }

            return Boolean.valueOf(cacheChanged);
        }

        protected final void onCancelled() {
        }

        protected final void onPostExecute(Object result) {
            Boolean cacheChanged = (Boolean)result;
            // A cancelled run, or one with no changes, leaves the list as it is.
            if ((!isCancelled()) && (cacheChanged) && (activity.trackList != null)) {
                RecyclerView.Adapter adapter = activity.trackList.getAdapter();
                if (adapter != null)
                    adapter.notifyDataSetChanged();
            }
        }

        /**
         * True only with storage available, a bound cache service, a non-empty file name and an
         * existing file at the path the cache service resolves.
         */
        private boolean fileExists(boolean cacheAllowed, CacheItem cacheItem) {
            return (cacheAllowed) && (activity.cacheService != null) && (cacheItem.fileName != null) && (cacheItem.fileName.length() > 0) && (new File(activity.cacheService.getCachePath(cacheItem.fileName)).exists());
        }
    }
}
