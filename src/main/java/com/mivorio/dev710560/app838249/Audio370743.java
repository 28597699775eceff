/*
 * Runs a playlist screen that lists audio tracks in a RecyclerView and controls a bound
 * AudioService. It sends play, pause, stop and skip requests to the service as action intents and
 * calls the service directly to seek. The service's state comes back into the seek bar, time
 * labels, title and play/pause buttons through local broadcasts and a one-second polling runnable.
 * The playlist is either built straight from resource arrays in onCreate or, when it is
 * expandable, produced by Audio370743_PlaylistManager from LOAD, EXPAND and SAVE intents, and
 * handed over through its static getLoadedPlaylist/setLoadedPlaylist slot. Shuffle and repeat
 * modes are persisted in shared preferences and pushed to both the local and the service playlist.
 * Track details are fetched by background tasks behind managed dialog 3 and shown in managed
 * dialog 2, while setting a track as a ringtone passes through write-settings and storage
 * permission checks before SetRingtoneService is started.
 */
package com.mivorio.dev710560.app838249;

import android.Manifest;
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
 * Acts as the click listener for the transport buttons and the shuffle/repeat indicators wired up
 * in onCreate. It also implements both PlaylistAdapter listener interfaces, so row taps reach
 * onTrackClick and row context menus are built by onCreateTrackContextMenu.
 */
public class Audio370743 extends MivorioActivity implements View.OnClickListener, PlaylistAdapter.TrackClickListener, PlaylistAdapter.ContextMenuListener {
	private static boolean initialized = true;

	/**
	 * Shared by every instance; only isParentReachable uses it.
	 */
	private static MivorioActivity.ActivityHelper activityHelper = new MivorioActivity.ActivityHelper();

	/**
	 * The trackInfo* fields hold the text shown by dialog 2. showTrackInfo fills them,
	 * onSaveInstanceState and onCreate carry them across recreation, and onPrepareDialog shows
	 * each section only when its text is non-empty.
	 */
	String trackInfoAlbum;

	String trackInfoArtist;

	String trackInfoDescription;

	String trackInfoShoutcast;

	/**
	 * Vertical scroll offset of the track info ScrollView. It is read from the view in
	 * onSaveInstanceState, reset to 0 whenever new info is shown, and applied in a posted runnable
	 * after layout.
	 */
	int trackInfoScrollY;

	String trackInfoTitle;

	String trackInfoYear;

	/** The audio item whose track info is being fetched; it is kept in the saved instance state. */
	AudioItem pendingTrackInfoItem;

	/** Simple flag to store whether the Track Info page is being shown. */
	boolean showingTrackInfo;

	/**
	 * The running metadata or stream status task. It is cancelled when the progress dialog is
	 * cancelled or the activity is destroyed, and cleared by showTrackInfo and clearTrackInfoTask.
	 */
	InfoLoadTask trackInfoTask;

	/** The URL of the last stream whose status page could not be parsed or whose URL was malformed; it is not requested again. */
	volatile String lastBadStatusUrl;

	/**
	 * The refresh item from the options menu. It is null until onCreateOptionsMenu runs, and stays
	 * null when the refresh item is removed.
	 */
	private MenuItem refreshMenuItem;

	/**
	 * Set when showRefreshProgress is called before the menu exists, so onCreateOptionsMenu can
	 * replay the request. It is saved under "StartProgressWhenActionReady".
	 */
	private boolean refreshProgressVisible;

	/**
	 * Decides whether onCreateOptionsMenu keeps the refresh item; it is set only when the playlist
	 * is expandable.
	 */
	private boolean needRefreshAction;

	private ImageButton playButton;

	private ImageButton pauseButton;

	protected LinearLayoutManager layoutManager;

	protected RecyclerView recyclerView;

	/**
	 * The playlist shown in the list. onServiceConnected can swap it for the service's own
	 * instance when both describe the same playlist, and PlaylistManagerReceiver replaces it with
	 * each loaded or expanded playlist.
	 */
	private Playlist playlist;

	/**
	 * Last text passed to setTrackTitleText, saved in instance state. Several places compare it
	 * with the no_track string to decide whether the title may be cleared.
	 */
	private String statusText;

	/**
	 * Resource id handed to AudioText.getText when a share action would otherwise have no text.
	 */
	int fallbackStringResId = -1;

	/**
	 * Together with pendingPermissionTrackIndex, this remembers which ringtone action (1 ringtone,
	 * 2 notification, 3 alarm) and which track wait for a permission answer. Both are -1 when
	 * nothing is pending and are reset to -1 once the answer is handled or the request is
	 * declined.
	 */
	private int pendingPermissionRequestCode = -1;

	private int pendingPermissionTrackIndex = -1;

	private PlayerType playerType = PlayerType.STREAM;

	/**
	 * A single Toast reused by showToast, so a new mode message replaces the text of the current
	 * toast rather than queueing another one.
	 */
	private Toast toast = null;

	private int toolbarColor;

	/**
	 * Initial value until applyToolbarColors reads the toolbar theme; it tints the active icons
	 * and the title and time text.
	 */
	private int defaultIconColor = -536870913;

	/**
	 * Tint for shuffle and repeat indicators when their mode is off; it is derived from the
	 * theme's secondary colour in applyToolbarColors.
	 */
	private int inactiveColor = -536870913;

	/**
	 * True once bindService for the cache service has been requested. It is cleared on disconnect
	 * and in onStop.
	 */
	private boolean cacheBound;

	/**
	 * serviceBindPending covers the gap between bindService and onServiceConnected, so onStart
	 * does not bind twice and onStop still unbinds a connection that has not yet completed.
	 */
	private boolean serviceBindPending = false;

	private boolean serviceBound = false;

	/**
	 * These flags start false, so the matching context menu entries are not added and their
	 * handlers do nothing until the flags are set.
	 */
	private boolean ringtoneAllowed = false;

	private boolean notificationSoundAllowed = false;

	private boolean alarmSoundAllowed = false;

	/**
	 * shareAllowed gates the per-track Share entry; shareActionVisible decides whether the toolbar
	 * share item is kept.
	 */
	private boolean shareAllowed = true;

	private boolean shareActionVisible = true;

	/**
	 * Phase of the blinking current-time label. The blink runnable flips it on every tick.
	 */
	private boolean titleVisibilityToggle = false;

	private SeekBar seekBar;

	private TextView currentTimeView;

	private TextView totalTimeView;

	private TextView trackTitleView;

	/**
	 * Created with the constructing thread's looper, normally the main thread, so runnables posted
	 * from task callbacks touch views on the UI thread.
	 */
	private final Handler uiHandler = new Handler();

	private View trackInfoView;

	/**
	 * Display rotation captured at the end of onCreate.
	 */
	private int lastRotation = -1;

	private AudioService audioService;

	private LocalBroadcastManager localBroadcastManager;

	private AudioServiceReceiver audioServiceReceiver;

	private SetRingtoneReceiver setRingtoneReceiver;

	private PlaylistManagerReceiver playlistManagerReceiver;

	/**
	 * Auto-play requests are consumed once, by whichever of onServiceConnected or
	 * refreshPlaylistAdapter first finds both a playlist and a service.
	 */
	private boolean autoPlayPending;

	/**
	 * Track index from the "AutoPlayTrack" launch extra; -1 means none. It takes priority over
	 * autoPlayPending.
	 */
	private int autoPlayTrackIndex = -1;

	/**
	 * True from onRetainCustomNonConfigurationInstance until the next onPause.
	 */
	private boolean retainingInstance;

	/**
	 * True when the playlist is managed by Audio370743_PlaylistManager (load, expand, save) rather
	 * than built directly from resources; onStop and onRestart act only in that case.
	 */
	private boolean playlistExpandable;

	private AudioCacheApi cacheApi;

	/**
	 * Reconciles this screen with the playback service once the binding completes.
	 */
	private ServiceConnection audioServiceConnection = new ServiceConnection() {
		@Override
		public final void onServiceConnected(ComponentName className, IBinder service) {
			// audioService is checked for null below before it is used.
			ServiceBinder binder = (ServiceBinder)service;
			audioService = (AudioService)binder.serviceRef.get();
			serviceBound = true;
			updateControls();

			// If the service is paused on this playlist, the time label starts blinking right
			// away, just as a Paused broadcast would make it blink.
			if ((audioService != null) && isPlayingPlaylist()) {
				if (audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
					if (blinkTimer != null) {
						blinkTimer.start();
					}
				}
			}

			// If the service holds no playlist, it is given ours. If it holds the same playlist,
			// ours is replaced by the service's instance so both share one current index and
			// state, and the adapter is pointed at it. A different playlist on the service is left
			// alone.
			if ((playlist != null) && (audioService != null)) {
				Playlist servicePlaylist = audioService.getPlaylist();
				if ((servicePlaylist == null) || (servicePlaylist.size() == 0)) {
					audioService.setPlaylist(playlist);
					audioService.playerType = 0;
					audioService.setResumeOnStart(false);
				}
				else if (playlist.isSamePlaylist(servicePlaylist)) {
					// Adopt the playlist instance that the audio service is holding.
					playlist = servicePlaylist;
					// Player type 0 is the one used everywhere on this screen.
					audioService.playerType = 0;
					audioService.setResumeOnStart(false);
					PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
					if (adapter != null) {
						adapter.setPlaylist(servicePlaylist);
					}
				}

				// The explicit index wins over the plain pending flag. Both are cleared afterwards
				// so the launch request plays only once.
				if (autoPlayTrackIndex >= 0) {
					playTrack(autoPlayTrackIndex);
					autoPlayTrackIndex = -1;
					autoPlayPending = false;
				}
				else if (autoPlayPending) {
					playTrack(0);
					autoPlayPending = false;
				}
			}

			// Both icons are refreshed here because getPlaylistMode and getRepeatMode can fall
			// back to the service's values when preferences are unavailable.
			updatePlaylistModeIcon(getPlaylistMode());
			updateRepeatModeIcon(getRepeatMode());
		}

		@Override
		public final void onServiceDisconnected(ComponentName arg0) {
			serviceBound = false;
		}
	};

	/**
	 * Polls the service for the playback position while it plays. It re-posts itself every 1000 ms
	 * only while isPlaying() is true, so it stops on pause or stop and updateControls starts it
	 * again.
	 */
	private Runnable progressRunnable = new Runnable() {
		@Override
		public final void run() {
			if (audioService == null) {
				return;
			}

			if (seekBar != null) {
				// -1 means the service has no position. setProgress(-1) is clamped to the bar's
				// minimum, and the label shows "0:00".
				int pos = audioService.getCurrentPosition();
				if (pos != -1) {
					seekBar.setProgress(pos);
					setCurrentTimeText(TimeFormatter.format(pos));
				}
				else {
					seekBar.setProgress(pos);
					setCurrentTimeText("0:00");
				}
				if (audioService.isPlaying()) {
					seekBar.postDelayed(progressRunnable, 1000L);
				}
			}
		}
	};

	/** Blinker to toggle the display of the CurrentTimeText field. */
	private BlinkTimer blinkTimer = new BlinkTimer(new Runnable() {
		@Override
		public final void run() {
			// Each tick shows or hides the label by the current phase, so the label alternates
			// between visible and invisible on every tick.
			if (currentTimeView != null) {
				currentTimeView.setVisibility(titleVisibilityToggle ? View.VISIBLE : View.INVISIBLE);

				// Alternate visibility status for next time.
				titleVisibilityToggle = !titleVisibilityToggle;
			}
		}
	});

	/**
	 * Started elsewhere; onStop cancels it and drops the reference.
	 */
	private CacheSyncTask cacheSyncTask;

	private AudioCacheService cacheService;

	/**
	 * Once connected, the cache service is told which cache data files to use, one general and one
	 * for this screen.
	 */
	private ServiceConnection cacheServiceConnection = new ServiceConnection() {
		@Override
		public final void onServiceConnected(ComponentName className, IBinder service) {
			ServiceBinder binder = (ServiceBinder)service;
			cacheService = (AudioCacheService)binder.serviceRef.get();
			cacheBound = true;
			cacheService.setCurrentFile("audio_cache.dat");
			cacheService.preloadCache("Audio370743_cache.dat");
		}

		@Override
		public final void onServiceDisconnected(ComponentName arg0) {
			cacheBound = false;
			// cacheApi is dropped together with the binding so no stale reference is used.
			cacheApi = null;
		}
	};

	/**
	 * These static helpers let code holding an Audio370743 reference update its track info state
	 * and show the dialog without touching the fields directly.
	 */
	static void showStreamTrackInfo(Audio370743 audio, AudioItem item, AudioItemResult result) {
		audio.showTrackInfo(item, result);
	}

	static void resetTrackInfoScroll(Audio370743 audio) {
		audio.trackInfoScrollY = 0;
	}

	static void clearTrackInfoItem(Audio370743 audio) {
		audio.pendingTrackInfoItem = null;
	}

	static void clearTrackInfoTask(Audio370743 audio) {
		audio.trackInfoTask = null;
	}

	/**
	 * Title string used by the analytics hooks of the superclass.
	 */
	@Override
	protected String getActivityTitleForAnalytics() {
		return getString(R.string.Audio370743_activity_title);
	}

	/**
	 * Generates a string describing the audio item for use in context sensitive operations such as the 'Share' action.
	 */
	private String describeTrack(AudioItem audioItem) {
		// Builds "title (artist, album, year)" with only the non-empty parts, then appends the URI
		// when it is shareable. For example, title "Song", artist "Band", empty album and year
		// gives "Song (Band)". With no title the bare URI is used, and if everything is empty the
		// method returns "" instead of a listening_to sentence.
		String trackDescription = "";

		if (audioItem != null) {
			String title = audioItem.title;
			if ((title != null) && (title.length() > 0)) {
				String artist = audioItem.artist;
				String album = audioItem.album;
				String year = audioItem.year;

				boolean hasArtist = (artist != null) && (artist.length() > 0);
				boolean hasAlbum = (album != null) && (album.length() > 0);
				boolean hasYear = (year != null) && (year.length() > 0);

				// The parenthesis is added only if at least one of artist, album or year is
				// present, so a lone title stays unadorned.
				if (hasArtist || hasAlbum || hasYear) {
					title += " (";
					if (hasArtist) {
						title += artist;
						if (hasAlbum) {
							title += ", " + album;
						}
						if (hasYear) {
							title += ", " + year;
						}
					}
					else if (hasAlbum) {
						title += album;
						if (hasYear) {
							title += ", " + year;
						}
					}
					else if (hasYear) {
						title += year;
					}
					title += ")";
				}

				if (audioItem.hasShareableUri()) {
					if (title.length() > 0) {
						title += " ";
					}
					title += audioItem.uri;
				}

				trackDescription = title;
			}
			else {
				// With no title, the URI alone describes the track, even if it would not count as
				// shareable above.
				String uri = audioItem.uri;
				if ((uri != null) && (uri.length() > 0)) {
					trackDescription = audioItem.uri;
				}
			}
		}

		// Add the resource message to show how this track is being shared.
		return trackDescription.length() > 0 ? getString(R.string.listening_to, trackDescription) : "";
	}

	/** Returns the type of application component. */
	@Override
	protected String getActivityTypeForAnalytics() {
		return "Audio";
	}

	@Override
	protected boolean getHandleCustomWindowColor() {
		return false;
	}

	/**
	 * Lower-cases the type, so the result is "audio_event".
	 */
	private static String getEventName() {
		return "Audio".toLowerCase() + "_event";
	}

	/** Get an array of class names that are possible as this activity's parents in an Android parent-child relationship. */
	@Override
	public String[] getParentClassNamesArray() {
		return getResources().getStringArray(R.array.activity_000_classes);
	}

	/**
	 * Maps the three RingtoneManager types to their labels. Any other value throws
	 * IllegalArgumentException, so callers must pass one of those three.
	 */
	private String getRingtoneTypeName(int ringtoneType) {
		switch (ringtoneType) {
			case RingtoneManager.TYPE_RINGTONE:
				return getString(R.string.ringtone);

			case RingtoneManager.TYPE_NOTIFICATION:
				return getString(R.string.notification_sound);

			case RingtoneManager.TYPE_ALARM:
				return getString(R.string.alarm_sound);

			default:
				throw new IllegalArgumentException("Invalid type: " + ringtoneType);
		}
	}

	/**
	 * Second permission step, after write-settings: the request code and track are stored in
	 * fields first, because the answer may come back asynchronously in onRequestPermissionsResult.
	 */
	private void requestRingtonePermission(int requestCode, int trackIndex) {
		pendingPermissionRequestCode = requestCode;
		pendingPermissionTrackIndex = trackIndex;

		// Without WRITE_EXTERNAL_STORAGE, a rationale dialog is shown first if the platform asks
		// for one; otherwise the system request starts directly. Either way the result comes back
		// through onRequestPermissionsResult with the same code.
		if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
			if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
				showPermissionDialog(getString(R.string.file_save_permission_request), new DialogInterface.OnClickListener() {
					@Override
					public final void onClick(DialogInterface dialogInterface, int i) {
						switch (i) {
							case DialogInterface.BUTTON_POSITIVE:
								// Uses the stored field, which equals requestCode at this point,
								// to keep the request code and pending state in step.
								ActivityCompat.requestPermissions(Audio370743.this, new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE }, pendingPermissionRequestCode);
								break;

							case DialogInterface.BUTTON_NEGATIVE:
								pendingPermissionRequestCode = -1;
								pendingPermissionTrackIndex = -1;
								break;

							default:
								pendingPermissionRequestCode = -1;
								pendingPermissionTrackIndex = -1;
								break;
						}
					}
				}, new DialogInterface.OnCancelListener() {
					@Override
					public final void onCancel(DialogInterface dialog) {
						pendingPermissionRequestCode = -1;
						pendingPermissionTrackIndex = -1;
					}
				});
			}
			else {
				ActivityCompat.requestPermissions(this, new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE }, requestCode);
			}
		}
		else {
			// Permission is already held, so the action runs at once using the code just stored: 1
			// ringtone, 2 notification sound, 3 alarm.
			switch (pendingPermissionRequestCode) {
				case 1:
					setRingtoneOfType(pendingPermissionTrackIndex, RingtoneManager.TYPE_RINGTONE);
					break;

				case 2:
					setRingtoneOfType(pendingPermissionTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
					break;

				case 3:
					setRingtoneOfType(pendingPermissionTrackIndex, RingtoneManager.TYPE_ALARM);
					break;

				default:
					break;
			}

			pendingPermissionRequestCode = -1;
			pendingPermissionTrackIndex = -1;
		}
	}

	/**
	 * Sends the chosen track to SetRingtoneService after several checks. Each failure shows a long
	 * toast: no mounted external storage, no playlist, an index that yields no item, a live
	 * stream, or a phone ringtone on a device without telephony.
	 */
	private void setRingtoneOfType(int trackIndex, int ringtoneType) {
		// "mounted" is the string value of Environment.MEDIA_MOUNTED.
		if ("mounted".equals(Environment.getExternalStorageState())) {
			if (playlist != null) {
				AudioItem audioItem = null;
				if (playlist.isValidIndex(trackIndex)) {
					audioItem = playlist.getItem(trackIndex);
				}

				if (audioItem != null) {
					// A live stream has no fixed file that could become a sound.
					if (audioItem.trackType.isLiveStream()) {
						Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getRingtoneTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
					}
					else if (!hasTelephony() && (ringtoneType == RingtoneManager.TYPE_RINGTONE)) {
						Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
					}
					else {
						// The item, the playlist's asset folder and the type travel as extras;
						// success or error is reported back as a local broadcast to
						// SetRingtoneReceiver.
						Intent intent = new Intent(this, SetRingtoneService.class);
						intent.putExtra("com.mivorio.dev710560.app838249.SetRingtoneService.AUDIO_ITEM", audioItem);
						intent.putExtra("com.mivorio.dev710560.app838249.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
						intent.putExtra("com.mivorio.dev710560.app838249.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
						startService(intent);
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
			Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getRingtoneTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
		}
	}

	/**
	 * Resolves the icon colours from the toolbar theme and applies them to the control views.
	 */
	private void applyToolbarColors(int textColor) {
		// -1 means no text colour was supplied, so the theme's text colour is used. If the theme
		// attribute does not resolve, defaultIconColor keeps its previous value.
		if (textColor == -1) {
			int themeAttr = ThemeAttrs.resolveResourceId(this, R.attr.toolbar_theme);
			if (themeAttr != 0) {
				// Get the theme.
				Context themedContext = ThemeAttrs.getThemedContext(this, themeAttr);

				// Find out what the default icon colour is.
				defaultIconColor = ThemeAttrs.getTextColor(themedContext);
			}

		}
		else {
			defaultIconColor = textColor;
		}
		// inactiveColor starts equal to the default and is replaced by the theme's secondary
		// colour when the theme resolves.
		inactiveColor = defaultIconColor;
		int themeAttr = ThemeAttrs.resolveResourceId(this, R.attr.toolbar_theme);
		if (themeAttr != 0) {
			// Get the theme.
			Context themedContext = ThemeAttrs.getThemedContext(this, themeAttr);

			// Find out what the active icon colour is.
			inactiveColor = ThemeAttrs.getSecondaryColor(themedContext, defaultIconColor);
		}

		// Change the color of the icons that are colored.
		ImageView playImageView = (ImageView)this.findViewById(R.id.play);
		// Play, pause, previous and next icons and the title and time labels get the default
		// colour; the shuffle and repeat indicators start in the inactive colour until their
		// update methods recolour them.
		if (playImageView != null) {
			playImageView.setColorFilter(defaultIconColor, android.graphics.PorterDuff.Mode.SRC_IN);
		}

		ImageView pauseImageView = (ImageView)this.findViewById(R.id.pause);
		if (pauseImageView != null) {
			pauseImageView.setColorFilter(defaultIconColor, android.graphics.PorterDuff.Mode.SRC_IN);
		}

		TextView trackTitleView = (TextView)this.findViewById(R.id.track_title);
		if (trackTitleView != null) {
			trackTitleView.setTextColor(defaultIconColor);
		}

		TextView currentTimeView = (TextView)this.findViewById(R.id.time_current);
		if (currentTimeView != null) {
			currentTimeView.setTextColor(defaultIconColor);
		}

		ImageView prevImageView = (ImageView)this.findViewById(R.id.prev);
		if (prevImageView != null) {
			prevImageView.setColorFilter(defaultIconColor, android.graphics.PorterDuff.Mode.SRC_IN);
		}

		ImageView nextImageView = (ImageView)this.findViewById(R.id.next);
		if (nextImageView != null) {
			nextImageView.setColorFilter(defaultIconColor, android.graphics.PorterDuff.Mode.SRC_IN);
		}

		ImageView shuffleImageView = (ImageView)this.findViewById(R.id.indicator_shuffle);
		if (shuffleImageView != null) {
			shuffleImageView.setColorFilter(inactiveColor, android.graphics.PorterDuff.Mode.SRC_IN);
		}

		ImageView repeatImageView = (ImageView)this.findViewById(R.id.indicator_repeat);
		if (repeatImageView != null) {
			repeatImageView.setColorFilter(inactiveColor, android.graphics.PorterDuff.Mode.SRC_IN);
		}

		TextView totalTimeView = (TextView)this.findViewById(R.id.time_total);
		if (totalTimeView != null) {
			totalTimeView.setTextColor(defaultIconColor);
		}
	}

	/**
	 * Null or empty messages are ignored, which is how callers that pass null skip the toast.
	 */
	private void showToast(String message) {
		if ((message != null) && (message.length() > 0)) {
			// The Toast is created once with empty text and reused afterwards, so only its text
			// changes between calls.
			if (toast == null) {
				toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
			}

			if (toast != null) {
				toast.setText(message);
				toast.show();
			}
		}
	}

	/**
	 * SEQUENTIAL resets the drawable and tints it inactive. SHUFFLE keeps the current drawable and
	 * tints it with the default colour. Any other value resets the icon to inactive and returns
	 * early.
	 */
	private void updatePlaylistModeIcon(Playlist.ShuffleMode playlistMode) {
		ImageButton shuffleIcon = (ImageButton)this.findViewById(R.id.indicator_shuffle);
		if (shuffleIcon != null) {
			int color;
			switch (playlistMode) {
				case SEQUENTIAL:
					shuffleIcon.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
					color = inactiveColor;
					break;

				case SHUFFLE:
					color = defaultIconColor;
					break;

				default:
					shuffleIcon.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
					shuffleIcon.setColorFilter(inactiveColor, android.graphics.PorterDuff.Mode.SRC_IN);
					return;
			}
			shuffleIcon.setColorFilter(color, android.graphics.PorterDuff.Mode.SRC_IN);
		}
	}

	/**
	 * OFF shows the plain repeat icon in the inactive colour, ONE_TRACK the repeat-one icon and
	 * ALL_TRACKS the plain icon, both in the default colour. The tint applied after the switch is
	 * the one that remains.
	 */
	private void updateRepeatModeIcon(Playlist.RepeatMode repeatMode) {
		ImageView repeatIcon = (ImageView)this.findViewById(R.id.indicator_repeat);
		if (repeatIcon != null) {
			int color;
			switch (repeatMode) {
				case OFF:
					repeatIcon.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
					color = inactiveColor;
					break;

				case ONE_TRACK:
					repeatIcon.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
					color = defaultIconColor;
					break;

				case ALL_TRACKS:
					repeatIcon.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
					repeatIcon.setColorFilter(ThemeAttrs.resolveColor(this, R.attr.colorPrimary));
					color = defaultIconColor;
					break;

				default:
					repeatIcon.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
					repeatIcon.setColorFilter(inactiveColor, android.graphics.PorterDuff.Mode.SRC_IN);
					return;
			}
			repeatIcon.setColorFilter(color, android.graphics.PorterDuff.Mode.SRC_IN);
		}
	}

	/**
	 * Applies the mode to the service, the local playlist and the icon, then stores it under
	 * "REPEAT_MODE", which getRepeatMode reads back.
	 */
	private void setRepeatMode(Playlist.RepeatMode repeatMode, String userNotification) {
		if (audioService != null) {
			audioService.setRepeatMode(repeatMode);
		}

		if (playlist != null) {
			playlist.repeatMode = repeatMode;
		}

		updateRepeatModeIcon(repeatMode);

		// commit() writes synchronously, so the next getRepeatMode call already sees the new
		// value.
		SharedPreferences prefs = getPrefs();

		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString("REPEAT_MODE", repeatMode.name());
				editor.commit();
			}
		}

		// Menu selections pass null here, so only indicator clicks show a toast.
		if ((userNotification != null) && (userNotification.length() > 0)) {
			showToast(userNotification);
		}
	}

	/**
	 * Asks the playlist manager to load the saved playlist file. The answer arrives as
	 * PLAYLIST_LOADED, or as PLAYLIST_NOT_LOADED, which triggers a fresh expand in
	 * PlaylistManagerReceiver.
	 */
	private void startPlaylistLoad(long expiryConstraint) {
		Intent intent = new Intent("com.mivorio.dev710560.app838249.Audio370743.PlaylistManager.action.LOAD", null, this, Audio370743_PlaylistManager.class);
		intent.putExtra("com.mivorio.dev710560.app838249.PlaylistManager.extra.FILENAME", "Audio370743_playlist.json");

		// Maximum age in milliseconds of the saved file that the load will accept; callers pass
		// 86400000 (24 hours) or 0 when restoring state.
		intent.putExtra("com.mivorio.dev710560.app838249.PlaylistManager.extra.MAX_AGE_MILLISECS", expiryConstraint);
		startService(intent);
	}

	/**
	 * Shows the track info page for the item, adding the stream status when one is available.
	 */
	private void showTrackInfo(final AudioItem item, final AudioItemResult audioInfo) {
		// Clearing these first marks the fetch as finished, so onSaveInstanceState no longer saves
		// a pending item and a recreated activity does not start the fetch again.
		trackInfoTask = null;
		pendingTrackInfoItem = null;

		if (uiHandler != null) {
			// Posted to the UI handler because this can run from a task callback; the progress
			// dialog is removed before the info dialog is shown.
			uiHandler.post(new Runnable() {
				@Override
				public final void run() {
					removeDialog(3);

					String statusText = "";

					// A null result and the shared empty result both mean no stream status, so
					// only the title and description are shown.
					if ((audioInfo != null) && (audioInfo != AudioItemResult.empty())) {
						String line;
						String lineSeparator = System.getProperty("line.separator");

						// A non-empty stream title is placed under the item title after a blank
						// line; for example, item "Radio" with stream title "News" gives "Radio",
						// an empty line, then "News".
						String streamTitle = audioInfo.getStreamTitle();
						if (streamTitle.length() > 0) {
							trackInfoTitle = item.title + lineSeparator + lineSeparator + streamTitle;
						}
						else {
							trackInfoTitle = item.title;
						}

						// Status text is five lines: online or offline, current and unique
						// listeners, peak, maximum and bitrate, separated by the platform line
						// separator.
						int statusLine = audioInfo.online != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline;
						line = getString(statusLine) + lineSeparator;

						line += getString(R.string.metadata_current_listeners, audioInfo.currentListeners, audioInfo.uniqueListeners) + lineSeparator;

						line += getString(R.string.metadata_peak_listeners, audioInfo.peakListeners) + lineSeparator;

						line += getString(R.string.metadata_max_listeners, audioInfo.maxListeners) + lineSeparator;

						line += getString(R.string.metadata_bitrate, audioInfo.bitrate);

						statusText = line;
					}
					else {
						trackInfoTitle = item.title;
					}

					// Artist, album and year are set to empty strings, so onPrepareDialog hides
					// those sections.
					trackInfoShoutcast = statusText;
					trackInfoArtist = "";
					trackInfoAlbum = "";
					trackInfoYear = "";
					trackInfoDescription = item.description;
					trackInfoScrollY = 0;

					showingTrackInfo = true;
					showDialog(2);

					differsFromLastBad(item.uri);
				}
			});
		}
	}

	/**
	 * Request code 50 comes from the system write-settings screen opened in
	 * requestWriteSettingsPermission.
	 */
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		if (requestCode == 50) {
			if (canWriteSettings()) {
				// If the user granted write-settings and an action is still pending, the flow
				// moves on to the storage permission step; otherwise the pending action is
				// dropped.
				if ((pendingPermissionRequestCode != -1) && (pendingPermissionTrackIndex != -1)) {
					requestRingtonePermission(pendingPermissionRequestCode, pendingPermissionTrackIndex);
				}
			}
			else {
				pendingPermissionRequestCode = -1;
				pendingPermissionTrackIndex = -1;
			}
		}

		super.onActivityResult(requestCode, resultCode, data);
	}

	/**
	 * Delegates the back button behaviour to the common implementation.
	 */
	@Override
	public void onBackPressed() {
		super.onBackPressed();
	}

	/**
	 * Handles the transport buttons and the mode indicators wired up in onCreate.
	 */
	@Override
	public void onClick(View view) {
		if (view != null) {
			int viewId = view.getId();
			// Play hands our playlist to the service and starts its play action at the playlist's
			// current index, or 0 when there is no playlist.
			if (viewId == R.id.play) {
				if (audioService != null) {
					audioService.setPlaylist(playlist);
					audioService.playerType = 0;

					Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
					int playlistTrackIndex = playlist != null ? playlist.getCurrentIndex() : 0;
					intent.putExtra("com.mivorio.dev710560.app838249.extra.TRACK_INDEX", playlistTrackIndex);
					intent.putExtra("com.mivorio.dev710560.app838249.extra.PLAYER_TYPE", 0);
					startService(intent);
					getEventName();
					getActivityTitleForAnalytics();
				}
			}
			else if (viewId == R.id.pause) {
				if (audioService != null) {
					Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
					startService(intent);
				}
			}
			else if (viewId == R.id.stop) {
				if (audioService != null) {
					Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
					startService(intent);
				}
			}
			else if (viewId == R.id.prev) {
				// When the service is playing this playlist, rewind and skip go to the service;
				// otherwise only the local current index moves and the list is redrawn to show it.
				if (isPlayingPlaylist()) {
					Intent intent = new Intent(audioService.getRewindAction(), null, this, audioService.getClass());
					startService(intent);
				}
				else if (playlist != null) {
					playlist.previous();
					RecyclerView.Adapter adapter = recyclerView.getAdapter();
					if (adapter != null) {
						adapter.notifyDataSetChanged();
					}
				}
				else {
					Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
				}
			}
			else if (viewId == R.id.next) {
				if (isPlayingPlaylist()) {
					Intent intent = new Intent(audioService.getSkipAction(), null, this, audioService.getClass());
					startService(intent);
				}
				else if (playlist != null) {
					playlist.next(Playlist.AdvanceReason.MANUAL);
					RecyclerView.Adapter adapter = recyclerView.getAdapter();
					if (adapter != null) {
						adapter.notifyDataSetChanged();
					}
				}
				else {
					Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
				}
			}
			else if (viewId == R.id.indicator_shuffle) {
				// Shuffle toggles between SEQUENTIAL and SHUFFLE and shows a toast naming the new
				// state.
				Playlist.ShuffleMode playlistMode = getPlaylistMode();
				if (playlistMode == Playlist.ShuffleMode.SEQUENTIAL) {
					setPlaylistMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
				}
				else {
					setPlaylistMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
				}
			}
			else if (viewId == R.id.indicator_repeat) {
				// Repeat cycles OFF, then ONE_TRACK, then ALL_TRACKS, then back to OFF, with a
				// toast at each step.
				Playlist.RepeatMode repeatMode = getRepeatMode();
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
	}

	/**
	 * Each entry's group id names the action and its item id carries the track position;
	 * onContextItemSelected decodes both.
	 */
	@Override
	public final void onCreateTrackContextMenu(ContextMenu contextMenu, int position) {
		if (playlist != null) {
			// Get the audio item at the supplied index.
			if (playlist.isValidIndex(position)) {
				AudioItem item = playlist.getItem(position);
				if (item != null) {
					String title = item.title;
					contextMenu.setHeaderTitle(title);

					// Group 6: track info.
					contextMenu.add(6, position, 0, R.string.audio_context_menu_track_info);
				}
				else {
					contextMenu.setHeaderTitle(R.string.audio_context_menu_title);
				}
				// The ringtone entry additionally needs a telephony-capable device, the same check
				// setRingtoneOfType makes.
				if (ringtoneAllowed && hasTelephony()) {
					contextMenu.add(1, position, 0, R.string.audio_context_menu_ringtone);
				}
				if (notificationSoundAllowed) {
					contextMenu.add(2, position, 0, R.string.audio_context_menu_notification_sound);
				}
				if (alarmSoundAllowed) {
					contextMenu.add(3, position, 0, R.string.audio_context_menu_alarm_sound);
				}
				if (shareAllowed) {
					contextMenu.add(4, position, 0, R.string.audio_context_menu_share);
				}
			}
		}
	}

	/**
	 * Dispatches on the group id set when the menu was built; the item id is the track position.
	 */
	@Override
	public boolean onContextItemSelected(MenuItem item) {
		int itemId = item.getItemId();
		// Item id -1 cannot be a track position, so the item is left to the superclass.
		if (itemId == -1) {
			return super.onContextItemSelected(item);
		}

		boolean handled = true;
		boolean showShareScreen = false;

		switch (item.getGroupId()) {
			case 1: // Set as ringtone.
				if (ringtoneAllowed) {
					// Sound actions check write-settings first. Without it, the system settings
					// screen is opened, and onActivityResult later continues to the storage step
					// with the same code and track.
					if (canWriteSettings()) {
						requestRingtonePermission(1, itemId);
					}
					else {
						requestWriteSettingsPermission(1, itemId);
					}
				}
				break;

			case 2: // Set as notification sound.
				if (notificationSoundAllowed) {
					if (canWriteSettings()) {
						requestRingtonePermission(2, itemId);
					}
					else {
						requestWriteSettingsPermission(2, itemId);
					}
				}
				break;

			case 3: // Set as alarm sound.
				if (alarmSoundAllowed) {
					if (canWriteSettings()) {
						requestRingtonePermission(3, itemId);
					}
					else {
						requestWriteSettingsPermission(3, itemId);
					}
				}
				break;

			case 6: // Track info.
				// The item is stored before showDialog(3) because onPrepareDialog for dialog 3
				// reads pendingTrackInfoItem to decide which task to start.
				if (playlist != null) {
					AudioItem audioItem = playlist.getItem(itemId);

					if (audioItem != null) {
						audioItem.trackType.isLiveStream();
						pendingTrackInfoItem = audioItem;
						showDialog(3);
					}
				}
				break;

			case 4: // Share.
				if (shareAllowed) {
					Intent shareIntent = null;

					if (playlist != null) {
						AudioItem audioItem = playlist.getItem(itemId);
						if (audioItem != null) {
							String text = describeTrack(audioItem);
							// describeTrack returns "" for an item with no title and no URI, so a
							// fallback sentence is shared instead.
							if (text.length() == 0) {
								// There is nothing to share, so use the default value.
								text = getString(R.string.listening_to, AudioText.getText(this, fallbackStringResId));
							}

							// Create an intent for sharing the audio information.
							shareIntent = new Intent(Intent.ACTION_SEND);
							shareIntent.setType("text/plain");
							shareIntent.putExtra(Intent.EXTRA_TEXT, text);
							showShareScreen = true;
						}
						else {
							Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
						}
					}
					else {
						Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
					}

					if (showShareScreen) {
						if (shareIntent != null) {
							// Show the Share screen.
							startActivity(shareIntent);
						}
					}
				}
				break;

			// Cache and play: downloads the track, then starts playback at this index through a
			// PendingIntent that the cache service fires when the download finishes.
			case 11: // Cache and play.
				if (playlist != null) {
					AudioItem audioItem = playlist.getItem(itemId);
					if ((audioItem != null) && audioItem.isDownloadable() && !audioItem.trackType.isLiveStream()) {
						// Each PendingIntent gets its own request code from IdGenerator, so a new
						// request does not match and reuse an earlier PendingIntent.
						int requestCode = IdGenerator.next();

						String title = audioItem.title;

						// Create a pending intent that will be used to return control to the audio service once the
						// download has completed.
						Intent playIntent = new Intent("com.mivorio.dev710560.app838249.audio.action.PLAY", null, this, AudioService.class);
						// The play intent names the track index, player type, playlist id,
						// playlist manager prefix and, if present, the title.
						playIntent.putExtra("com.mivorio.dev710560.app838249.extra.TRACK_INDEX", itemId);
						playIntent.putExtra("com.mivorio.dev710560.app838249.extra.PLAYER_TYPE", 0);

						if (playlist != null) {
							playIntent.putExtra("com.mivorio.dev710560.app838249.extra.PLAYLIST_ID", playlist.id);
						}

						playIntent.putExtra("com.mivorio.dev710560.app838249.extra.PLAYLIST_MANAGER_PREFIX", Audio370743_PlaylistManager.getPrefix());

						if ((title != null) && !title.isEmpty()) {
							playIntent.putExtra("com.mivorio.dev710560.app838249.extra.TITLE", title);
						}

						// A PendingIntent for reloading the saved playlist file rides inside the
						// play intent.
						Intent loadIntent = Audio370743_PlaylistManager.createLoadIntent(this, "Audio370743_playlist.json");
						PendingIntent pendingLoadIntent = PendingIntent.getService(this, IdGenerator.next(), loadIntent, 0);
						playIntent.putExtra("com.mivorio.dev710560.app838249.extra.PLAYLIST_LOAD_INTENT", pendingLoadIntent);

						PendingIntent pendingIntent = PendingIntent.getService(this, requestCode, playIntent, 0);

						if (pendingIntent != null) {
							// When the cache service is bound it is called directly; otherwise a
							// DOWNLOAD intent with autoplay set starts it.
							if (cacheService != null) {
								cacheService.startDownload(audioItem.uri, false, true, pendingIntent);
							}
							else {
								Intent autoDownloadIntent = new Intent("com.mivorio.dev710560.app838249.AudioCache.action.DOWNLOAD", null, this.getApplicationContext(), AudioCacheService.class);
								autoDownloadIntent.putExtra("com.mivorio.dev710560.app838249.extra.FROM_URI", audioItem.uri);
								autoDownloadIntent.putExtra("com.mivorio.dev710560.app838249.extra.AUTOPLAY", true);
								autoDownloadIntent.putExtra("com.mivorio.dev710560.app838249.extra.AUTOPLAY_INTENT", pendingIntent);

								this.startService(autoDownloadIntent);
							}

							getEventName();
							getActivityTitleForAnalytics();
						}
						else {
							Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
						}
					}
				}
				break;

			case 12: // Cache.
				if (playlist != null) {
					AudioItem audioItem = playlist.getItem(itemId);
					if ((audioItem != null) && audioItem.isDownloadable() && !audioItem.trackType.isLiveStream()) {
						// Plain caching uses the same direct-call or DOWNLOAD-intent route, with
						// autoplay false and no PendingIntent.
						if (cacheService != null) {
							cacheService.download(audioItem.uri);
						}
						else {
							Intent downloadIntent = new Intent("com.mivorio.dev710560.app838249.AudioCache.action.DOWNLOAD", null, this.getApplicationContext(), AudioCacheService.class);
							downloadIntent.putExtra("com.mivorio.dev710560.app838249.extra.FROM_URI", audioItem.uri);
							downloadIntent.putExtra("com.mivorio.dev710560.app838249.extra.AUTOPLAY", false);
							this.startService(downloadIntent);
						}
					}
				}
				break;

			case 13: // Cancel caching.
				// Cancelling requires a bound cache service; there is no intent fallback.
				if ((playlist != null) && (cacheService != null)) {
					AudioItem audioItem = playlist.getItem(itemId);
					if (audioItem != null) {
						cacheService.cancelDownload(audioItem.uri);
					}
				}
				break;

			case 19: // Clear cache.
				if (playlist != null) {
					AudioItem audioItem = playlist.getItem(itemId);
					if (audioItem != null) {
						// Clearing the cache uses the bound service, or starts it with a DELETE
						// intent.
						if (cacheService != null) {
							cacheService.deleteCache(audioItem.uri);
						}
						else {
							Intent clearIntent = new Intent("com.mivorio.dev710560.app838249.AudioCache.action.DELETE", null, this.getApplicationContext(), AudioCacheService.class);
							clearIntent.putExtra("com.mivorio.dev710560.app838249.extra.FROM_URI", audioItem.uri);
							this.startService(clearIntent);
						}
					}
				}
				break;

			case 14: // Play and cache.
				// Groups 14 and 15 both start the track through playTrack.
				playTrack(itemId);

				getEventName();
				getActivityTitleForAnalytics();
				break;

			case 15: // Play.
				playTrack(itemId);

				getEventName();
				getActivityTitleForAnalytics();
				break;

			case 16: // Pause.
				if ((audioService != null) && (playlist != null)) {
					// Pause and stop act only on the track the service is currently playing from
					// this playlist; any other row is ignored.
					if (playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(itemId)) {
						audioService.playerType = 0;
						audioService.setResumeOnStart(false);

						Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
						startService(intent);
					}
				}
				break;

			case 17: // Stop.
				if ((audioService != null) && (playlist != null)) {
					if (playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(itemId)) {
						audioService.playerType = 0;
						audioService.setResumeOnStart(false);

						Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
						startService(intent);
					}
				}
				break;

			case 18: // Mark as unplayed.
				if ((audioService != null) && (playlist != null)) {
					boolean updated = false;
					// Mark as unplayed rewinds the service when the row is the current track and
					// resets the stored position in the cache service. If the row is not current,
					// only the cache record is reset.
					if (playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(itemId)) {
						audioService.playerType = 0;
						audioService.setResumeOnStart(false);
						audioService.seekTo(0);

						if (cacheService != null) {
							cacheService.setPlaybackPosition(playlist.getUri(itemId), 0);
						}
						updated = true;
					}
					else if (cacheService != null) {
						cacheService.setPlaybackPosition(playlist.getUri(itemId), 0);
						updated = true;
					}

					// The list is redrawn only when a position was actually reset.
					if (updated) {
						RecyclerView.Adapter adapter = recyclerView.getAdapter();
						if (adapter != null) {
							adapter.notifyDataSetChanged();
						}
					}
				}
				break;

			default:
				return super.onContextItemSelected(item);
		}

		// Every recognised group reports handled, even when a disabled flag stopped the action.
		return handled;
	}

	/**
	 * Called when the activity is first created.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		// Wires the controls, restores saved state and chooses where the playlist comes from.
		super.onCreate(savedInstanceState);

		localBroadcastManager = LocalBroadcastManager.getInstance(this);

		setToolbarTitle(R.string.Audio370743_activity_title);
		// The music controls come from a ViewStub inflated at runtime.
		ViewStub musicControlsStub = (ViewStub)findViewById(R.id.music_controls);
		if (musicControlsStub != null) {
			musicControlsStub.setLayoutResource(R.layout.music_controls);
			// -1 is View.NO_ID, so the inflated view keeps the id from its own layout.
			musicControlsStub.setInflatedId(-1);
			View inflated = musicControlsStub.inflate();
			if (inflated == null) {
				musicControlsStub.setVisibility(View.GONE);
			}
		}

		// Buttons are looked up only if not yet cached, then registered with this activity as
		// click listener.
		if (playButton == null) {
			playButton = (ImageButton)this.findViewById(R.id.play);
		}
		if (playButton != null) {
			playButton.setOnClickListener(this);
		}

		if (pauseButton == null) {
			pauseButton = (ImageButton)this.findViewById(R.id.pause);
		}
		if (pauseButton != null) {
			pauseButton.setOnClickListener(this);
		}

		ImageButton prevButton = (ImageButton)this.findViewById(R.id.prev);
		if (prevButton != null) {
			prevButton.setOnClickListener(this);
		}

		ImageButton nextButton = (ImageButton)this.findViewById(R.id.next);
		if (nextButton != null) {
			nextButton.setOnClickListener(this);
		}

		ImageButton shuffleIndicator = (ImageButton)this.findViewById(R.id.indicator_shuffle);
		if (shuffleIndicator != null) {
			shuffleIndicator.setOnClickListener(this);
		}

		ImageButton repeatIndicator = (ImageButton)this.findViewById(R.id.indicator_repeat);
		if (repeatIndicator != null) {
			repeatIndicator.setOnClickListener(this);
		}

		// Fixed size tells the RecyclerView that item changes do not resize the view itself.
		recyclerView = (RecyclerView)findViewById(R.id.recycler);
		recyclerView.setHasFixedSize(true);
		layoutManager = new LinearLayoutManager(this);
		recyclerView.setLayoutManager(layoutManager);

		// True when track info was being shown or fetched before recreation; in that case the
		// playlist load below accepts no cached age.
		boolean isSavedInstanceState = false;
		if (savedInstanceState != null) {
			showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
			isSavedInstanceState = showingTrackInfo;
			// These keys must match those written in onSaveInstanceState.
			lastBadStatusUrl = savedInstanceState.getString("LastBad7Html");
			pendingTrackInfoItem = (AudioItem)savedInstanceState.getParcelable("GettingTrackInfo");

			// A saved pending item means a fetch was interrupted; onPrepareDialog for dialog 3
			// restarts it.
			if (pendingTrackInfoItem != null) {
				isSavedInstanceState = true;
			}

			trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
			trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
			trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
			trackInfoYear = savedInstanceState.getString("TrackInfoYear");
			trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
			trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
			trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);

			// The saved title text is shown again right away.
			statusText = savedInstanceState.getString("StatusText");
			if (statusText != null) {
				setTrackTitleText(statusText);
			}

			refreshProgressVisible = savedInstanceState.getBoolean("StartProgressWhenActionReady");

			// Restore the flag that indicates whether the refresh action should be shown or not.
			needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
			playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
		}

		Intent intent = getIntent();
		if (null != intent) {
			// A launch extra can request a specific track to auto-play once the playlist and
			// service are both ready.
			autoPlayTrackIndex = intent.getIntExtra("AutoPlayTrack", -1);
			intent.getBooleanExtra("fromNotification", false);
		}

		// autoPlayPending is cleared here, so only an explicit index can trigger auto-play from
		// this start.
		autoPlayPending = false;

		// If the manager is not already busy, this decides between a managed playlist and one
		// built in place. If it is busy, its broadcast will deliver the playlist later.
		if (!Audio370743_PlaylistManager.isLoadingOrExpanding(this)) {
			// Expandability is decided from the track type and file resource arrays.
			playlistExpandable = Playlist.isExpandable(this, R.array.Audio370743_track_types, R.array.Audio370743_track_files);
			if (playlistExpandable) {
				needRefreshAction = true;
				// Load the saved playlist, allowing it to be up to a day old unless state is being restored.
				startPlaylistLoad(!showingTrackInfo && !isSavedInstanceState ? 86400000L : 0L);
			}
			else {
				// A non-expandable playlist is built synchronously from the four resource arrays
				// with the stored modes and handed to the adapter at once.
				Playlist.PlaylistBuilder expander = new Playlist.PlaylistBuilder(this);
				expander.folder = "Audio370743/playlist_838249_710560_370743";
				Playlist.PlaylistBuilder resourceExpander = expander.withResources(this, R.array.Audio370743_track_files, R.array.Audio370743_track_titles, R.array.Audio370743_track_descriptions, R.array.Audio370743_track_types);
				resourceExpander.source = Playlist.PlaylistSource.AUTOMATIC;
				resourceExpander.shuffleMode = getPlaylistMode();
				resourceExpander.repeatMode = getRepeatMode();
				resourceExpander.activityClassName = getClass().getName();

				// build() produces the playlist that refreshPlaylistAdapter then puts into the
				// list.
				playlist = resourceExpander.build();
				refreshPlaylistAdapter();
			}
		}
		else {
			// On a fresh start the flags are recomputed; after recreation the saved values from
			// above are kept.
			if (savedInstanceState == null) {
				playlistExpandable = Playlist.isExpandable(this, R.array.Audio370743_track_types, R.array.Audio370743_track_files);
				needRefreshAction = playlistExpandable;
			}

			// Restore the refresh progress if a playlist is still being expanded.
			if (Audio370743_PlaylistManager.isExpanding(this)) {
				// If an expand is running, the refresh progress is shown again; before the menu
				// exists this only sets the flag that onCreateOptionsMenu replays.
				showRefreshProgress();
			}
		}

		setVolumeControlStream(AudioManager.STREAM_MUSIC);

		// The content ad loads into its layout here and again in onDelayedAdLoad.
		LinearLayout contentAdLayout = (LinearLayout)findViewById(R.id.contentAdLayout);
		AdHelper.loadContentAd(this, contentAdLayout);

		// Get the current rotation.
		Display defaultDisplay = ((WindowManager)getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
		// getDefaultDisplay can return null, so the rotation is read only when a display exists.
		if (defaultDisplay != null) {
			lastRotation = defaultDisplay.getRotation();
		}

		// -1 makes applyToolbarColors use the theme's text colour until onToolbarSwatchReady
		// supplies one.
		applyToolbarColors(-1);

	}

	/**
	 * Called when requesting a dialog to be created.
	 */
	@Override
	protected Dialog onCreateDialog(int id) {
		// Managed dialogs: 3 is the progress shown during a fetch, 2 is the track info view. The
		// activity recreates managed dialogs after a configuration change, which is why their
		// state is saved.
		switch (id) {
			case 3:
				// Progress shown while the track info is being fetched.
				ProgressDialog dialog;

				// Indeterminate because the tasks report no progress.
				dialog = new ProgressDialog(this);
				dialog.setMessage(this.getString(R.string.getting_track_info));
				dialog.setIndeterminate(true);
				// Cancelling the progress dialog cancels the running task and forgets the pending
				// item, so a recreated activity will not restart the fetch.
				dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
					@Override
					public final void onCancel(DialogInterface dialogInterface) {
						if (trackInfoTask != null) {
							trackInfoTask.cancel(true);
							trackInfoTask = null;
							pendingTrackInfoItem = null;
							removeDialog(3);
						}
					}
				});
				return dialog;

			case 2:
				// Track info dialog.
				LayoutInflater factory = LayoutInflater.from(this);
				// The inflated view is kept in trackInfoView so onPrepareDialog can fill it and
				// onSaveInstanceState can read its scroll offset.
				trackInfoView = factory.inflate(R.layout.audio_track_info, null);

				// Both OK and cancel clear showingTrackInfo, so the saved state no longer asks for
				// the dialog.
				return new AlertDialog.Builder(this).setTitle(R.string.track_info_dialog_title).setView(trackInfoView).setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
					@Override
					public final void onClick(DialogInterface dialogInterface, int whichButton) {
						showingTrackInfo = false;
					}
				}).setOnCancelListener(new DialogInterface.OnCancelListener() {
					@Override
					public final void onCancel(DialogInterface dialogInterface) {
						showingTrackInfo = false;
					}
				}).create();
		}

		return super.onCreateDialog(id);
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Inflates the menu, then adjusts the share and refresh items before handing the menu to
		// the superclass.
		MenuInflater menuInflater = getMenuInflater();
		menuInflater.inflate(R.menu.audio_list_options_menu, menu);

		MenuItem share = null;
		// The share item is forced into the toolbar with its icon, or removed entirely when
		// shareActionVisible is false.
		if (shareActionVisible) {
			share = menu.findItem(R.id.share);
			if (share != null) {
				share.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);

				if (share != null) {
					share.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
					share.setIcon(R.drawable.ic_share_black_24dp);
				}
			}
		}
		else {
			menu.removeItem(R.id.share);
		}

		// The refresh item is kept only for managed playlists; a progress request made before the
		// menu existed is replayed now that the item can be found.
		if (needRefreshAction) {
			refreshMenuItem = menu.findItem(R.id.refresh);
			// Show the refresh progress that was requested before the menu existed.
			if (refreshProgressVisible) {
				showRefreshProgress();
			}

		}
		else {
			refreshMenuItem = null;
			menu.removeItem(R.id.refresh);
		}

		// Passes false to the superclass's three-argument overload.
		return super.onCreateOptionsMenu(menuInflater, menu, false);
	}

	/**
	 * Delayed ad load.
	 */
	@Override
	public void onDelayedAdLoad() {
		// Reloads the content ad after the superclass's delayed handling.
		super.onDelayedAdLoad();
		LinearLayout contentAdLayout = (LinearLayout)findViewById(R.id.contentAdLayout);
		AdHelper.loadContentAd(this, contentAdLayout);
	}

	@Override
	protected void onDestroy() {
		// cancel(true) keeps onPostExecute from running, so a finished fetch does not post track
		// info to a destroyed activity.
		if (trackInfoTask != null) {
			trackInfoTask.cancel(true);
			trackInfoTask = null;
		}
		pendingTrackInfoItem = null;
		// The service reference is dropped without unbinding; onStop has already unbound.
		audioService = null;
		super.onDestroy();
	}

	@Override
	public final void onTrackClick(int position) {
		// Negative positions, such as a row that no longer has an adapter position, are ignored.
		if (position < 0) {
			return;
		}

		playTrack(position);
		getEventName();
		getActivityTitleForAnalytics();
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean handled = false;

		// Items left unhandled fall through to the superclass below.
		switch (item.getItemId()) {
			// Refresh saves the scroll position first, then re-expands the playlist from
			// resources.
			case R.id.refresh:
				savePreferences();
				startPlaylistExpand();
				getEventName();
				getActivityTitleForAnalytics();
				handled = true;
				break;

			case R.id.stop:
				if (audioService != null) {
					Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
					startService(intent);
				}
				handled = true;
				break;

			case R.id.share:
				String text = "";

				// Sharing prefers the service's now-playing text, unless it is the no_track
				// string, plus the current item's URI when it is shareable. Without a current
				// service track it describes the local current item instead.
				if ((audioService != null) && audioService.hasCurrentTrack()) {
					String title = audioService.getNowPlayingText();
					if ((title != null) && (title.length() > 0) && !title.equals(getString(R.string.no_track))) {
						text = getString(R.string.listening_to, title);
					}
					AudioItem currentItem = audioService.getCurrentItem();
					if ((currentItem != null) && currentItem.hasShareableUri()) {
						if (text.length() > 0) {
							text += " ";
						}
						text += currentItem.uri;
					}
				}
				else if ((playlist != null) && (playlist.getCurrentIndex() != -1)) {
					// describeTrack handles a null item by returning "".
					text = describeTrack(playlist.getCurrentItem());
				}
				// An empty text falls back to a listening_to sentence built around the fallback
				// resource.
				if (text.length() == 0) {
					// There is nothing to share, so use the default value.
					text = getString(R.string.listening_to, AudioText.getText(this, fallbackStringResId));
				}

				// Create an intent for sharing the audio information.
				Intent shareIntent = new Intent(Intent.ACTION_SEND);
				shareIntent.setType("text/plain");
				shareIntent.putExtra(Intent.EXTRA_TEXT, text);

				// Show the Share screen.
				startActivity(shareIntent);

				handled = true;
				break;

			// The shuffle items leave handled false, so the superclass also sees them.
			case R.id.shuffle_mode_on:
				setPlaylistMode(Playlist.ShuffleMode.SHUFFLE, null);
				break;

			case R.id.shuffle_mode_off:
				setPlaylistMode(Playlist.ShuffleMode.SEQUENTIAL, null);
				break;

			case R.id.repeat_mode_off:
				if (playlist != null) {
					setRepeatMode(Playlist.RepeatMode.OFF, null);
					handled = true;
				}
				break;

			case R.id.repeat_mode_single:
				if (playlist != null) {
					setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
					handled = true;
				}
				break;

			case R.id.repeat_mode_all:
				if (playlist != null) {
					setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
					handled = true;
				}
				break;

			// Scrolls to the current track if there is one; otherwise a toast says there is none.
			// Both paths count as handled.
			case R.id.goto_current_track:
				if ((playlist != null) && (playlist.getCurrentIndex() != -1)) {
					layoutManager.scrollToPosition(playlist.getCurrentIndex());
					handled = true;
					break;
				}
				Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
				handled = true;
				break;

			default:
				break;
		}

		// Unhandled items return whatever the superclass decides.
		if (!handled) {
			if (super.onOptionsItemSelected(item)) {
				return true;
			}

			return false;
		}

		return true;
	}

	@Override
	protected void onPause() {
		super.onPause();
		// Preferences are saved on every pause so the list position and current track survive even
		// if the process ends.
		savePreferences();
		retainingInstance = false;
	}

	@Override
	protected void onPrepareDialog(int id, Dialog dialog) {
		super.onPrepareDialog(id, dialog);

		// Fills dialog 2 from the trackInfo fields, or starts the fetch for dialog 3.
		switch (id) {
			case 2:
				// Runs only while the info is meant to be visible and the view exists; dialog 2
				// must have been created first.
				if (showingTrackInfo && (trackInfoView != null)) {
					TextView textView;

					textView = (TextView)trackInfoView.findViewById(R.id.title_text);
					if (textView != null) {
						String title = trackInfoTitle;
						// An empty or null title shows the track_has_no_title string.
						textView.setText((title != null) && (title.length() > 0) ? title : getString(R.string.track_has_no_title));
					}

					// Artist, album, year, stream status and description each have a heading, a
					// divider line and a text view; all three are shown or hidden together
					// depending on whether the text is empty.
					View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
					View artistLine = trackInfoView.findViewById(R.id.artist_line);
					textView = (TextView)trackInfoView.findViewById(R.id.artist_text);
					String artist = trackInfoArtist;
					if ((artist != null) && (artist.length() > 0)) {
						if (artistHeading != null) {
							artistHeading.setVisibility(View.VISIBLE);
						}
						if (artistLine != null) {
							artistLine.setVisibility(View.VISIBLE);
						}
						if (textView != null) {
							textView.setText(artist);
							textView.setVisibility(View.VISIBLE);
						}
					}
					else {
						if (artistHeading != null) {
							artistHeading.setVisibility(View.GONE);
						}
						if (artistLine != null) {
							artistLine.setVisibility(View.GONE);
						}
						if (textView != null) {
							textView.setVisibility(View.GONE);
						}
					}

					View albumHeading = trackInfoView.findViewById(R.id.album_heading);
					View albumLine = trackInfoView.findViewById(R.id.album_line);
					textView = (TextView)trackInfoView.findViewById(R.id.album_text);
					String album = trackInfoAlbum;
					if ((album != null) && (album.length() > 0)) {
						if (albumHeading != null) {
							albumHeading.setVisibility(View.VISIBLE);
						}
						if (albumLine != null) {
							albumLine.setVisibility(View.VISIBLE);
						}
						if (textView != null) {
							textView.setText(album);
							textView.setVisibility(View.VISIBLE);
						}
					}
					else {
						if (albumHeading != null) {
							albumHeading.setVisibility(View.GONE);
						}
						if (albumLine != null) {
							albumLine.setVisibility(View.GONE);
						}
						if (textView != null) {
							textView.setVisibility(View.GONE);
						}
					}

					View yearHeading = trackInfoView.findViewById(R.id.year_heading);
					View yearLine = trackInfoView.findViewById(R.id.year_line);
					textView = (TextView)trackInfoView.findViewById(R.id.year_text);
					String year = trackInfoYear;
					if ((year != null) && (year.length() > 0)) {
						if (yearHeading != null) {
							yearHeading.setVisibility(View.VISIBLE);
						}
						if (yearLine != null) {
							yearLine.setVisibility(View.VISIBLE);
						}
						if (textView != null) {
							textView.setText(year);
							textView.setVisibility(View.VISIBLE);
						}
					}
					else {
						if (yearHeading != null) {
							yearHeading.setVisibility(View.GONE);
						}
						if (yearLine != null) {
							yearLine.setVisibility(View.GONE);
						}
						if (textView != null) {
							textView.setVisibility(View.GONE);
						}
					}

					View shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
					View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
					textView = (TextView)trackInfoView.findViewById(R.id.shoutcast_text);
					String shoutcast = trackInfoShoutcast;
					if ((shoutcast != null) && (shoutcast.length() > 0)) {
						if (shoutcastHeading != null) {
							shoutcastHeading.setVisibility(View.VISIBLE);
						}
						if (shoutcastLine != null) {
							shoutcastLine.setVisibility(View.VISIBLE);
						}
						if (textView != null) {
							textView.setText(shoutcast);
							textView.setVisibility(View.VISIBLE);
						}
					}
					else {
						if (shoutcastHeading != null) {
							shoutcastHeading.setVisibility(View.GONE);
						}
						if (shoutcastLine != null) {
							shoutcastLine.setVisibility(View.GONE);
						}
						if (textView != null) {
							textView.setVisibility(View.GONE);
						}
					}

					View descriptionHeading = trackInfoView.findViewById(R.id.description_heading);
					View descriptionLine = trackInfoView.findViewById(R.id.description_line);
					textView = (TextView)trackInfoView.findViewById(R.id.description_text);
					String description = trackInfoDescription;
					if ((description != null) && (description.length() > 0)) {
						if (descriptionHeading != null) {
							descriptionHeading.setVisibility(View.VISIBLE);
						}
						if (descriptionLine != null) {
							descriptionLine.setVisibility(View.VISIBLE);
						}
						if (textView != null) {
							textView.setText(description);
							textView.setVisibility(View.VISIBLE);

							// Scroll the dialog to the correct position.
							final ScrollView scroll = (ScrollView)trackInfoView.findViewById(R.id.scrollview);
							// The scroll is posted so it runs after the new text has been laid
							// out; otherwise there would be nothing yet to scroll.
							if (scroll != null) {
								scroll.post(new Runnable() {
									@Override
									public final void run() {
										scroll.scrollTo(0, trackInfoScrollY);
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
						if (textView != null) {
							textView.setVisibility(View.GONE);
						}
					}
				}
				break;

			case 3:
				// Picks the fetch strategy for the pending item; each task reports back through a
				// callback object built around this activity and the item.
				if (pendingTrackInfoItem != null) {
					final AudioItem item = pendingTrackInfoItem;

					// Live streams query a status page by URI.
					if (item.trackType.isLiveStream()) {
						// A URI that failed before is not fetched again; the dialog opens with the
						// empty result, so only title and description show.
						if (differsFromLastBad(item.uri)) {
							pendingTrackInfoItem = item;
							Audio370743Closure16 callback = new Audio370743Closure16(this, item);

							// The task is stored so that cancelling the dialog or destroying the
							// activity can cancel it.
							StreamStatusTask task = new StreamStatusTask(callback);
							trackInfoTask = task;
							task.execute(new String[] { item.uri });
						}
						else {
							showTrackInfo(item, AudioItemResult.empty());
						}
					}
					else {
						// Files and assets are read for embedded metadata instead.
						pendingTrackInfoItem = item;
						Audio370743Closure17 callback = new Audio370743Closure17(this, item);

						// Assets are opened through the AssetManager. The path is the playlist
						// folder plus the item URI; for example, URI "a.mp3" becomes
						// "Audio370743/playlist_838249_710560_370743/a.mp3" when the playlist uses
						// that folder.
						if (item.isAsset()) {
							AssetMetadataTask task = new AssetMetadataTask(callback);
							trackInfoTask = task;
							try {
								String uri = item.uri;
								String prefix = playlist != null ? playlist.folder : "Audio370743/playlist_838249_710560_370743";
								if ((prefix != null) && !"".equals(prefix)) {
									uri = prefix + "/" + uri;
								}

								// openFd throws IOException if the asset cannot be opened as a
								// file descriptor, for example when it is stored compressed.
								task.execute(new AssetFileDescriptor[] { getAssets().openFd(uri) });
							}
							catch (IOException e) {
								// On failure the fetch state is cleared and a follow-up runnable
								// for this item is posted to the UI thread.
								e.printStackTrace();
								trackInfoTask = null;
								pendingTrackInfoItem = null;
								if (uiHandler != null) {
									uiHandler.post(new Audio370743Closure18(this, item));
								}
							}
						}
						else {
							LocalMetadataTask task = new LocalMetadataTask(callback);
							trackInfoTask = task;
							task.execute(new String[] { item.uri });
						}
					}
				}
				else if (uiHandler != null) {
					// Dialog 3 was prepared with no pending item, for example after a fetch
					// finished during recreation, so a follow-up runnable is posted.
					uiHandler.post(new Audio370743Closure19(this));
				}
		}

	}

	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		// Checks the radio items that match the stored shuffle and repeat modes each time the menu
		// opens.
		MenuItem shuffle = menu.findItem(R.id.shuffle_mode);
		if (shuffle != null) {
			SubMenu shuffleMenu = shuffle.getSubMenu();
			if (shuffleMenu != null) {
				// Any mode other than SEQUENTIAL checks the shuffle-on item.
				MenuItem mode = shuffleMenu.findItem(getPlaylistMode() == Playlist.ShuffleMode.SEQUENTIAL ? R.id.shuffle_mode_off : R.id.shuffle_mode_on);
				if (mode != null) {
					mode.setChecked(true);
				}
			}
		}

		MenuItem repeat = menu.findItem(R.id.repeat_mode);
		if (repeat != null) {
			SubMenu repeatMenu = repeat.getSubMenu();
			if (repeatMenu != null) {
				Playlist.RepeatMode repeatMode = getRepeatMode();
				int checkedItem = R.id.repeat_mode_off;
				// OFF, and any value not listed, checks repeat_mode_off.
				switch (repeatMode) {
					case ONE_TRACK:
						checkedItem = R.id.repeat_mode_single;
						break;

					case ALL_TRACKS:
						checkedItem = R.id.repeat_mode_all;
						break;

					default:
						// Leave checkedItem as repeat_mode_off.
						break;
				}

				repeat = repeatMenu.findItem(checkedItem);
				if (repeat != null) {
					repeat.setChecked(true);
				}
			}

		}

		return super.onPrepareOptionsMenu(menu);
	}

	/**
	 * Handler for the result of the permission request.
	 */
	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
		// Codes 1 to 3 are the ringtone, notification and alarm requests from
		// requestRingtonePermission; the action runs only if the first result is a grant.
		switch (requestCode) {
			case 1:
				// An empty grantResults array, which is returned when the request is interrupted,
				// counts as a refusal.
				if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
					setRingtoneOfType(pendingPermissionTrackIndex, RingtoneManager.TYPE_RINGTONE);
				}
				break;
			case 2:
				if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
					setRingtoneOfType(pendingPermissionTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
				}
				break;
			case 3:
				if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
					setRingtoneOfType(pendingPermissionTrackIndex, RingtoneManager.TYPE_ALARM);
				}
				break;
			default:
				super.onRequestPermissionsResult(requestCode, permissions, grantResults);
				break;
		}

		// The pending action is cleared after every result, including codes passed to the
		// superclass.
		pendingPermissionRequestCode = -1;
		pendingPermissionTrackIndex = -1;
	}

	@Override
	protected void onRestart() {
		super.onRestart();
		// Returning to a managed playlist reacts to the manager's stored status: EXPANDED
		// re-expands from resources, SAVED reloads the file if it is less than a day old.
		if (playlistExpandable) {
			AdHelper.onRestart();
			PlaylistStatus status = Audio370743_PlaylistManager.readStatus(this);
			if (status == PlaylistStatus.EXPANDED) {
				startPlaylistExpand();
			}
			else if (status == PlaylistStatus.SAVED) {
				startPlaylistLoad(86400000L);
			}
		}
	}

	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState) {
		super.onRestoreInstanceState(savedInstanceState);
	}

	@Override
	protected void onResume() {
		super.onResume();
	}

	@Override
	public Object onRetainCustomNonConfigurationInstance() {
		// Marks that the activity is being recreated for a configuration change; onPause resets
		// the flag.
		retainingInstance = true;
		return super.onRetainCustomNonConfigurationInstance();
	}

	/** Copies the state of the track info to the saved instance data object. */
	@Override
	public void onSaveInstanceState(Bundle outState) {
		// Writes the track info state, refresh flags and title text under the keys onCreate reads
		// back.
		super.onSaveInstanceState(outState);

		// The pending item is written only while a fetch is in progress.
		if (pendingTrackInfoItem != null) {
			outState.putParcelable("GettingTrackInfo", pendingTrackInfoItem);
		}

		outState.putString("LastBad7Html", lastBadStatusUrl);
		outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
		// The scroll offset is taken from the live view only while the dialog is shown; otherwise
		// no offset is stored.
		if (showingTrackInfo && (trackInfoView != null)) {
			View scroll = trackInfoView.findViewById(R.id.scrollview);
			if (scroll != null) {
				trackInfoScrollY = scroll.getScrollY();
				outState.putInt("TrackInfoScrollY", trackInfoScrollY);
			}
		}

		outState.putString("TrackInfoTitle", trackInfoTitle);
		outState.putString("TrackInfoAlbum", trackInfoAlbum);
		outState.putString("TrackInfoArtist", trackInfoArtist);
		outState.putString("TrackInfoYear", trackInfoYear);
		outState.putString("TrackInfoShoutcast", trackInfoShoutcast);
		outState.putString("TrackInfoDescription", trackInfoDescription);

		// Store the state of the 'show refresh progress after action bar is ready' flag. If this is true, the method
		// showRefreshProgress() was called before the action bar was ready, and the progress bar should be re-shown
		// once the action bar is created.
		outState.putBoolean("StartProgressWhenActionReady", refreshProgressVisible);
		outState.putBoolean("NeedRefreshAction", needRefreshAction);
		outState.putBoolean("PlaylistIsExpandable", playlistExpandable);

		// Lets onCreate restore the title shown before recreation.
		outState.putString("StatusText", statusText);
	}

	@Override
	protected void onStart() {
		super.onStart();

		// Reads the player type from PodcastPreferences on every start.
		playerType = PodcastPreferences.getPlayerType(this);

		// Binds the playback service with a START action and player type 0. BIND_AUTO_CREATE
		// creates the service if needed, and the reconciliation happens in onServiceConnected.
		if (!serviceBound && !serviceBindPending) {
			serviceBindPending = true;
			Intent intent = new Intent("com.mivorio.dev710560.app838249.audio.action.START", null, this, AudioService.class);
			intent.putExtra("com.mivorio.dev710560.app838249.extra.PLAYER_TYPE", 0);
			bindService(intent, audioServiceConnection, Context.BIND_AUTO_CREATE);
		}
		if (!cacheBound) {
			// bindService returns whether the binding was requested, so cacheBound stays false if
			// the cache service cannot be bound.
			cacheBound = bindService(new Intent(this, AudioCacheService.class), cacheServiceConnection, Context.BIND_AUTO_CREATE);
		}

		// Each receiver is created and registered only if its field is null; onStop unregisters
		// them and nulls the fields, so each start registers a fresh set.
		if (audioServiceReceiver == null) {
			IntentFilter intentFilter = new IntentFilter("com.mivorio.dev710560.app838249.broadcast.STATE_CHANGED");
			intentFilter.addAction("com.mivorio.dev710560.app838249.broadcast.NOW_PLAYING_TEXT_CHANGED");
			intentFilter.addAction("com.mivorio.dev710560.app838249.broadcast.POSITION_CHANGED");
			intentFilter.addAction("com.mivorio.dev710560.app838249.broadcast.TRACK_CHANGED");
			intentFilter.addAction("com.mivorio.dev710560.app838249.broadcast.ERROR");
			intentFilter.addCategory(Intent.CATEGORY_DEFAULT);

			audioServiceReceiver = new AudioServiceReceiver();
			if (audioServiceReceiver != null) {
				localBroadcastManager.registerReceiver(audioServiceReceiver, intentFilter);
			}
		}

		if (setRingtoneReceiver == null) {
			IntentFilter intentFilter = new IntentFilter("com.mivorio.dev710560.app838249.SetRingtoneService.RINGTONE_SET");
			intentFilter.addAction("com.mivorio.dev710560.app838249.SetRingtoneService.ERROR");
			intentFilter.addCategory(Intent.CATEGORY_DEFAULT);

			setRingtoneReceiver = new SetRingtoneReceiver();
			if (setRingtoneReceiver != null) {
				localBroadcastManager.registerReceiver(setRingtoneReceiver, intentFilter);
			}
		}

		if (playlistManagerReceiver == null) {
			IntentFilter intentFilter = new IntentFilter("com.mivorio.dev710560.app838249.Audio370743.PlaylistManager.broadcast.PLAYLIST_LOADED");
			intentFilter.addAction("com.mivorio.dev710560.app838249.Audio370743.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			intentFilter.addAction("com.mivorio.dev710560.app838249.Audio370743.PlaylistManager.broadcast.PLAYLIST_SAVED");
			intentFilter.addAction("com.mivorio.dev710560.app838249.Audio370743.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			intentFilter.addAction("com.mivorio.dev710560.app838249.Audio370743.PlaylistManager.broadcast.ERROR");
			intentFilter.addCategory(Intent.CATEGORY_DEFAULT);

			playlistManagerReceiver = new PlaylistManagerReceiver();
			if (playlistManagerReceiver != null) {
				localBroadcastManager.registerReceiver(playlistManagerReceiver, intentFilter);
			}
		}

		// Shows the current state straight away. Until onServiceConnected runs, the controls show
		// no track.
		updateControls();
	}

	@Override
	protected void onStop() {
		super.onStop();

		// A managed playlist is saved on stop, unless the manager is already saving or expanding.
		if (playlistExpandable && !Audio370743_PlaylistManager.isSavingOrExpanding(this)) {
			savePlaylist();
		}

		// The cache sync task is cancelled so it stops between tracks.
		if (cacheSyncTask != null) {
			cacheSyncTask.cancel(true);
			cacheSyncTask = null;
		}

		// Unbinds even if the binding is still pending, then resets both flags so onStart binds
		// again.
		if (serviceBound || serviceBindPending) {
			unbindService(audioServiceConnection);
			serviceBound = false;
			serviceBindPending = false;
		}
		if (cacheBound) {
			unbindService(cacheServiceConnection);
			cacheBound = false;
		}

		// The broadcast receivers are unregistered and nulled, so onStart registers new ones.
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

		// Dropping the view references makes the next updateControls look them up again, and a
		// null trackTitleView also makes it reload the now-playing text.
		trackTitleView = null;
		seekBar = null;

		// Collapses any refresh progress; a running expand shows it again in onCreate or
		// onCreateOptionsMenu.
		hideRefreshProgress();
	}

	@Override
	protected void onToolbarSwatchReady(int backgroundColor, int textColor) {
		// A background of -1 leaves the controls' background unchanged; the text colour, possibly
		// -1, goes to applyToolbarColors.
		if (backgroundColor != -1) {
			toolbarColor = backgroundColor;
			LinearLayout controls = (LinearLayout)this.findViewById(R.id.music_controls);
			if (controls != null) {
				controls.setBackgroundColor(toolbarColor);
			}
		}

		applyToolbarColors(textColor);
	}

	@Override
	protected boolean isDetailActivity() {
		return false;
	}

	/**
	 * Tests to see if the app is able to navigate to its parent.
	 */
	@Override
	protected boolean isParentReachable() {
		// Reachability is decided by the shared helper with the "material" key.
		return activityHelper.isReachable(this, "material");
	}

	@Override
	protected boolean isToolbarEnabled() {
		return true;
	}

	@Override
	protected void onUserLeaveHint() {
	}

	/** Sets the main activity content view. */
	@Override
	protected void setContentView() {
		// The layout set here must contain the music_controls stub, the recycler and the
		// contentAdLayout used in onCreate.
		this.setContentView(R.layout.audio_main);
	}

	private boolean hasTelephony() {
		TelephonyManager telephonyManager = (TelephonyManager)getSystemService(Context.TELEPHONY_SERVICE);
		// Returns true when no TelephonyManager is available, so only a reported PHONE_TYPE_NONE
		// counts as a device without telephony.
		return telephonyManager == null || telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
	}

	private SharedPreferences getPrefs() {
		// Named preferences for shuffle and repeat modes, separate from the activity-private
		// preferences that savePreferences uses.
		return getSharedPreferences("com.mivorio.dev710560.app838249.AudioActivity", MODE_PRIVATE);
	}

	private void setPlaylistMode(Playlist.ShuffleMode playlistMode, String userNotification) {
		// The local playlist takes the mode first, and SHUFFLE reshuffles it so its order can be
		// copied below.
		if (playlist != null) {
			playlist.shuffleMode = playlistMode;
			if (playlistMode == Playlist.ShuffleMode.SHUFFLE) {
				playlist.shuffle();
			}
		}

		// The service's playlist, which may be a different instance, also gets the mode.
		Playlist servicePlaylist = null;
		if (audioService != null) {
			servicePlaylist = audioService.getPlaylist();
		}
		if (servicePlaylist != null) {
			servicePlaylist.shuffleMode = playlistMode;

			// In SHUFFLE the service playlist tries to copy the local shuffle order and shuffles
			// itself only when there is no local playlist or the copy fails.
			if ((playlistMode == Playlist.ShuffleMode.SHUFFLE) && (playlist != null ? !servicePlaylist.takeShuffleOrderFrom(playlist) : true)) {
				servicePlaylist.shuffle();
			}
		}

		// The icon is updated and the mode stored under "PLAYLIST_MODE" with a synchronous commit,
		// so getPlaylistMode reads the new value.
		updatePlaylistModeIcon(playlistMode);

		SharedPreferences prefs = getPrefs();

		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString("PLAYLIST_MODE", playlistMode.name());
				editor.commit();
			}
		}

		if ((userNotification != null) && (userNotification.length() > 0)) {
			showToast(userNotification);
		}
	}

	private void playTrack(int trackIndex) {
		// Marks the track as current locally before asking the service to play it, so the list
		// reflects the choice.
		if (playlist != null) {
			playlist.setCurrentIndex(trackIndex);
		}

		// The item is looked up through the adapter. Nothing is played if there is no adapter, no
		// item at that index, or no service.
		PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
		AudioItem audioItem = adapter != null ? (AudioItem)adapter.getItem(trackIndex) : null;
		if (audioItem != null) {
			// The service is handed our playlist and a play action for the index.
			if (audioService != null) {
				audioService.setPlaylist(playlist);
				audioService.playerType = 0;
				audioService.setResumeOnStart(false);

				Intent serviceIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
				serviceIntent.putExtra("com.mivorio.dev710560.app838249.extra.TRACK_INDEX", trackIndex);

				startService(serviceIntent);

				// Dropping the title view makes updateControls reload the now-playing text.
				trackTitleView = null;
				// If the binding was lost, the same intent is used to bind again, and the controls
				// update in onServiceConnected.
				if (!serviceBound) {
					serviceBindPending = true;
					bindService(serviceIntent, audioServiceConnection, Context.BIND_AUTO_CREATE);
				}
				else {
					updateControls();
				}
			}
		}
	}

	private void savePlaylist() {
		// Saving goes through the manager service; the playlist travels through the static
		// setLoadedPlaylist slot rather than in the intent.
		Intent saveIntent = new Intent("com.mivorio.dev710560.app838249.Audio370743.PlaylistManager.action.SAVE", null, this, Audio370743_PlaylistManager.class);
		saveIntent.putExtra("com.mivorio.dev710560.app838249.PlaylistManager.extra.FILENAME", "Audio370743_playlist.json");

		Audio370743_PlaylistManager.setLoadedPlaylist(playlist);
		this.startService(saveIntent);
	}

	private void savePreferences() {
		// Stores the first fully visible row, with -1 (no fully visible row) stored as 0, and the
		// playlist's playback state and current index in the activity's private preferences.
		// refreshPlaylistAdapter reads "listIndex" back.
		if (layoutManager != null) {
			int listIndex = layoutManager.findFirstCompletelyVisibleItemPosition();
			if (listIndex == -1) {
				listIndex = 0;
			}

			SharedPreferences prefs = getPreferences(MODE_PRIVATE);
			if (prefs != null) {
				SharedPreferences.Editor editor = prefs.edit();
				if (editor != null) {
					editor.putInt("listIndex", listIndex);

					if (playlist != null) {
						editor.putString("playerState", playlist.playbackState.name());
						editor.putInt("currentTrack", playlist.getCurrentIndex());
					}

					editor.commit();
				}
			}
		}
	}

	private boolean isPlayingPlaylist() {
		// True only when a bound service holds a playlist that isSamePlaylist matches with ours;
		// most controls act on the service only in that case.
		boolean result = false;

		if ((audioService != null) && (playlist != null)) {
			result = playlist.isSamePlaylist(audioService.getPlaylist());
		}

		return result;
	}

	private Playlist.ShuffleMode getPlaylistMode() {
		// Reads "PLAYLIST_MODE", defaulting to SEQUENTIAL. valueOf throws IllegalArgumentException
		// for a stored name that is not a mode.
		Playlist.ShuffleMode playlistMode = null;

		SharedPreferences prefs = getPrefs();

		if (prefs != null) {
			String name = prefs.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name());
			playlistMode = Playlist.ShuffleMode.valueOf(name);
		}

		// Reached only when preferences are unavailable; then the playlist's mode, the service's
		// mode or SEQUENTIAL is used, in that order.
		if (playlistMode == null) {
			if (playlist != null) {
				playlistMode = playlist.shuffleMode;
			}
			else if (audioService != null) {
				playlistMode = audioService.getShuffleMode();
			}
			else {
				playlistMode = Playlist.ShuffleMode.SEQUENTIAL;
			}
		}

		return playlistMode;
	}

	private Playlist.RepeatMode getRepeatMode() {
		// Same pattern for "REPEAT_MODE", defaulting to OFF, with the same fallback order.
		Playlist.RepeatMode repeatMode = null;

		SharedPreferences prefs = getPrefs();

		if (prefs != null) {
			String name = prefs.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name());
			repeatMode = Playlist.RepeatMode.valueOf(name);
		}

		if (repeatMode == null) {
			if (playlist != null) {
				repeatMode = playlist.repeatMode;
			}
			else if (audioService != null) {
				repeatMode = audioService.getRepeatMode();
			}
			else {
				repeatMode = Playlist.RepeatMode.OFF;
			}
		}

		return repeatMode;
	}

	private void requestWriteSettingsPermission(int requestCode, int trackIndex) {
		// First permission step: the code and track are stored so onActivityResult can continue
		// once the user returns from system settings.
		pendingPermissionRequestCode = requestCode;
		pendingPermissionTrackIndex = trackIndex;

		showPermissionDialog(getString(R.string.write_settings_permission_request), new DialogInterface.OnClickListener() {
			@Override
			public final void onClick(DialogInterface dialogInterface, int i) {
				switch (i) {
					case DialogInterface.BUTTON_POSITIVE:
						// Opens the system write-settings screen for this package; result code 50
						// leads back to onActivityResult.
						Intent configIntent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
						configIntent.setData(Uri.parse("package:com.mivorio.dev710560.app838249"));
						startActivityForResult(configIntent, 50);
						break;

					case DialogInterface.BUTTON_NEGATIVE:
						pendingPermissionRequestCode = -1;
						pendingPermissionTrackIndex = -1;
						break;

					default:
						pendingPermissionRequestCode = -1;
						pendingPermissionTrackIndex = -1;
						break;
				}
			}
		}, new DialogInterface.OnCancelListener() {
			@Override
			public final void onCancel(DialogInterface dialog) {
				pendingPermissionRequestCode = -1;
				pendingPermissionTrackIndex = -1;
			}
		});
	}

	private boolean canWriteSettings() {
		// Before API 23 there is no write-settings permission to grant, so writing is always
		// allowed.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
			return Settings.System.canWrite(this);
		}
		else {
			return true;
		}

	}

	private void showRefreshProgress() {
		// With the refresh item present, its action view is expanded at once. Otherwise the
		// request is remembered until onCreateOptionsMenu runs.
		if (refreshMenuItem != null) {
			MenuItemCompat.expandActionView(refreshMenuItem);
			refreshProgressVisible = false;
		}
		else {
			refreshProgressVisible = true;
		}
	}

	private void hideRefreshProgress() {
		if (refreshMenuItem != null) {
			// Collapses the item if it exists and always clears the replay flag.
			MenuItemCompat.collapseActionView(refreshMenuItem);
		}
		refreshProgressVisible = false;
	}

	private void updatePlayPauseButtons(boolean playing) {
		// Pause is shown only while playing and the service plays this playlist; otherwise play is
		// shown. Exactly one of the two buttons is visible when both exist.
		boolean showPause = playing && isPlayingPlaylist();
		if (playButton == null) {
			playButton = (ImageButton)this.findViewById(R.id.play);
		}
		if (playButton != null) {
			if (showPause) {
				playButton.setVisibility(View.GONE);
			}
			else {
				playButton.setVisibility(View.VISIBLE);
			}
		}

		if (pauseButton == null) {
			pauseButton = (ImageButton)this.findViewById(R.id.pause);
		}
		if (pauseButton != null) {
			if (showPause) {
				pauseButton.setVisibility(View.VISIBLE);
			}
			else {
				pauseButton.setVisibility(View.GONE);
			}
		}
	}

	private boolean differsFromLastBad(String uri) {
		// Returns false for a null URI or for the URI whose status last failed, so that stream is
		// not queried again.
		return (uri != null) && !uri.equals(lastBadStatusUrl);
	}

	private boolean isCachedFileAvailable(String path) {
		// Needs a bound cache service and a non-empty path, then checks that the resolved cache
		// file exists on disk.
		return (cacheService != null) && (path != null) && (path.length() > 0) && new File(cacheService.getCachePath(path)).exists();
	}

	private void stopBlinking() {
		// Stopping leaves the time label visible whichever phase the blink was in.
		if ((blinkTimer != null) && (currentTimeView != null)) {
			blinkTimer.stop();
			currentTimeView.setVisibility(View.VISIBLE);
		}
	}

	private void updateControls() {
		// The seek bar is looked up again on each call because onStop drops the reference.
		seekBar = (SeekBar)this.findViewById(R.id.seekbar);
		if (seekBar != null) {
			// With the service playing this playlist, the bar is enabled, sized to the duration
			// and positioned, and polling starts if playback is running.
			if ((audioService != null) && isPlayingPlaylist()) {
				seekBar.setEnabled(true);
				if (audioService.hasCurrentTrack()) {
					seekBar.setMax(audioService.getDuration());
					// The title is reloaded from the service only when the view reference was
					// dropped, no text was set yet, or it still shows no_track, so an error
					// message or other text is not overwritten.
					if ((trackTitleView == null) || (statusText == null) || statusText.equals(getString(R.string.no_track))) {
						setTrackTitleText(audioService.getNowPlayingText());
					}

					String position;
					int pos = audioService.getCurrentPosition();
					// -1 means no known position, so the bar and label reset to zero.
					if (pos != -1) {
						seekBar.setProgress(pos);
						position = TimeFormatter.format(pos);
					}
					else {
						seekBar.setProgress(0);
						position = "0:00";
					}
					setCurrentTimeText(position);

					String total;
					int duration = audioService.getDuration();
					if (duration != -1) {
						total = TimeFormatter.format(duration);
					}
					else {
						total = "0:00";
					}

					setTotalTimeText(total);

					// The polling runnable is started only while playing; it keeps going on its
					// own until playback stops.
					if (audioService.isPlaying()) {
						seekBar.postDelayed(progressRunnable, 1000L);
					}
				}
				else {
					seekBar.setProgress(0);
				}

				// Only user drags seek, and only when the service plays this playlist. The label
				// follows the drag in either case.
				seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
					@Override
					public final void onStopTrackingTouch(SeekBar seekBar) {
					}

					@Override
					public final void onStartTrackingTouch(SeekBar seekBar) {
					}

					@Override
					public final void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
						if (fromUser && (audioService != null)) {
							if (isPlayingPlaylist()) {
								audioService.seekTo(progress);
							}
							setCurrentTimeText(TimeFormatter.format(progress));
						}
					}
				});
				updatePlayPauseButtons(audioService.isPlaying());
			}
			else {
				// Otherwise everything resets to an idle display: disabled bar, play button, zero
				// times, no_track title, no blinking, and the list is redrawn.
				seekBar.setEnabled(false);
				seekBar.setProgress(0);
				updatePlayPauseButtons(false);
				String zeroTime = "0:00";
				setCurrentTimeText(zeroTime);
				setTotalTimeText(zeroTime);
				setTrackTitleText(getString(R.string.no_track));
				stopBlinking();

				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			}
		}
	}

	private void setTrackTitleText(String titleText) {
		// The text is stored even if the view is missing, so it is saved and can be restored.
		statusText = titleText;
		if (trackTitleView == null) {
			trackTitleView = (TextView)this.findViewById(R.id.track_title);
		}
		if (trackTitleView != null)
			trackTitleView.setText(titleText);
	}

	private void setCurrentTimeText(String timeText) {
		// Both time labels are looked up lazily and kept afterwards.
		if (currentTimeView == null) {
			currentTimeView = (TextView)this.findViewById(R.id.time_current);
		}
		if (currentTimeView != null) {
			currentTimeView.setText(timeText);
		}
	}

	private void setTotalTimeText(String timeText) {
		if (totalTimeView == null) {
			totalTimeView = (TextView)this.findViewById(R.id.time_total);
		}
		if (totalTimeView != null) {
			totalTimeView.setText(timeText);
		}
	}

	/* Sets up the adapter if the playlist has changed, or forces a refresh if it hasn't */
	private void refreshPlaylistAdapter() {
		// Puts the current playlist into the list, restores the saved scroll position and runs any
		// pending auto-play.
		if (recyclerView == null) {
			return;
		}

		// The first call creates the adapter with this activity as all three listeners; later
		// calls only swap the playlist.
		if (recyclerView.getAdapter() == null) {
			recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_audio370743));
		}
		else {
			PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
			if (adapter != null) {
				adapter.setPlaylist(playlist);
			}
		}

		// Scrolls to the row saved by savePreferences, or 0.
		SharedPreferences tabPreferences = this.getPreferences(MODE_PRIVATE);
		if (tabPreferences != null) {
			int scrollIndex = tabPreferences.getInt("listIndex", 0);
			if (layoutManager != null) {
				layoutManager.scrollToPosition(scrollIndex);
			}
		}

		if ((playlist != null) && (audioService != null)) {
			// Auto-play starts only when the service is stopped, or paused on a different
			// playlist, so it does not interrupt playback of this one. The request is cleared
			// either way.
			if (autoPlayTrackIndex >= 0) {
				boolean playingPlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
				if (audioService.isStopped() || (audioService.isPaused() && !playingPlaylist)) {
					playTrack(autoPlayTrackIndex);
				}
				autoPlayTrackIndex = -1;
				autoPlayPending = false;
			}
			else if (autoPlayPending) {
				boolean playingPlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
				if (audioService.isStopped() || (audioService.isPaused() && !playingPlaylist)) {
					playTrack(0);
				}
				autoPlayPending = false;
			}
		}
	}

	/** Initiates loading all playlist data. */
	private void startPlaylistExpand() {
		// Asks the playlist manager to build the playlist from resource arrays and save it
		// afterwards.
		Intent intent = new Intent("com.mivorio.dev710560.app838249.Audio370743.PlaylistManager.action.EXPAND", null, this.getApplicationContext(), Audio370743_PlaylistManager.class);

		// An empty template with the folder, modes and activity class is placed in the manager's
		// static slot for the manager to fill.
		Playlist.PlaylistBuilder playlistTemplate = new Playlist.PlaylistBuilder(this);
		playlistTemplate.folder = "Audio370743/playlist_838249_710560_370743";
		playlistTemplate.source = Playlist.PlaylistSource.AUTOMATIC;
		playlistTemplate.shuffleMode = getPlaylistMode();
		playlistTemplate.repeatMode = getRepeatMode();
		playlistTemplate.activityClassName = getClass().getName();
		Audio370743_PlaylistManager.setLoadedPlaylist(playlistTemplate.build());

		// The manager receives resource ids, not the arrays themselves.
		intent.putExtra("com.mivorio.dev710560.app838249.PlaylistManager.extra.FILES_RES_ID", R.array.Audio370743_track_files);
		intent.putExtra("com.mivorio.dev710560.app838249.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio370743_track_titles);
		intent.putExtra("com.mivorio.dev710560.app838249.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio370743_track_descriptions);
		intent.putExtra("com.mivorio.dev710560.app838249.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio370743_track_types);
		intent.putExtra("com.mivorio.dev710560.app838249.PlaylistManager.extra.FILENAME", "Audio370743_playlist.json");
		// Because the manager saves after expanding, the EXPANDED handler does not save again.
		intent.putExtra("com.mivorio.dev710560.app838249.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);

		startService(intent);

		// Progress stays visible until PLAYLIST_EXPANDED or an ERROR_EXPANDING status hides it.
		showRefreshProgress();
	}

	private void showPermissionDialog(String requestMessage, DialogInterface.OnClickListener buttonClickListener, DialogInterface.OnCancelListener cancelListener) {
		// OK and Cancel share one listener, which tells them apart by the button constant;
		// dismissing the dialog goes to the cancel listener.
		AlertDialog dialog = new AlertDialog.Builder(this).setMessage(requestMessage).setPositiveButton(android.R.string.ok, buttonClickListener).setNegativeButton(android.R.string.cancel, buttonClickListener).setOnCancelListener(cancelListener).create();
		dialog.show();
	}

	/** Carries the service's current track and state over to the newly loaded playlist, then hands it to the service. */
	private void syncServicePlaylist(Playlist newPlaylist) {
		// With no service playlist, the new playlist is handed over directly. Otherwise the
		// current track is carried over before the handover.
		if ((audioService != null) && (newPlaylist != null)) {
			Playlist servicePlaylist = audioService.getPlaylist();
			if (servicePlaylist != null) {
				Playlist.checkConsistency();

				// When the service still holds our previous playlist, no index is transferred.
				// When it holds a different playlist altogether, the method returns without
				// handing anything over.
				if (!servicePlaylist.equalsPlaylist(playlist)) {
					if (!servicePlaylist.isSamePlaylist(newPlaylist)) {
						return;
					}

					// Get the current index from the service playlist so that it can be set on the loaded playlist.
					int index = servicePlaylist.getCurrentIndex();
					// The service's current index is kept if that slot still holds the track the
					// service is playing. Otherwise the track is searched in the new playlist by
					// item, then by URI. For example, index 3 holding the current track sets index
					// 3 on the new playlist, if 3 is valid there.
					if ((index == -1) || !AudioItem.isSameTrack(servicePlaylist.getItem(index), audioService.getCurrentItem())) {
						// Try to find track in the playlist.
						AudioItem item = audioService.getCurrentItem();
						if (item != null) {
							index = newPlaylist.indexOf(item);
							if (index == -1) {
								index = newPlaylist.indexOfUri(item.uri);
							}
						}
						else {
							index = -1;
						}
					}

					// An invalid or -1 index leaves the new playlist's current index unchanged.
					if (newPlaylist.isValidIndex(index)) {
						newPlaylist.setCurrentIndex(index);
					}
				}

				// The playback state is copied so the new playlist shows the same state as the
				// player.
				newPlaylist.playbackState = audioService.getPlaybackState();
			}

			// The new playlist is handed to the service with player type 0.
			audioService.setPlaylist(newPlaylist);
			audioService.playerType = 0;
		}
	}

	public class AudioCacheServiceReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
		}
	}

	/**
	 * Applies the service's local broadcasts to the controls.
	 */
	public class AudioServiceReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();

			// Broadcasts are ignored unless the service is playing this playlist, so another
			// screen's playback does not change these controls.
			if (!isPlayingPlaylist()) {
				return;
			}

			if ("com.mivorio.dev710560.app838249.broadcast.STATE_CHANGED".equals(action)) {
				String stateName = intent.getStringExtra("com.mivorio.dev710560.app838249.extra.STATE");
				intent.getIntExtra("com.mivorio.dev710560.app838249.extra.PLAYER_TYPE", 0);
				// valueOf throws if the STATE extra is missing or not a PlaybackState name.
				AudioService.PlaybackState state = AudioService.PlaybackState.valueOf(stateName);
				switch (state) {
					// Stopped resets the bar and time and shows play without blinking; the title
					// is cleared unless it already shows no_track.
					case Stopped:
						if (seekBar == null) {
							seekBar = (SeekBar)Audio370743.this.findViewById(R.id.seekbar);
						}
						if (seekBar != null) {
							seekBar.setProgress(0);
						}
						setCurrentTimeText("0:00");
						updatePlayPauseButtons(false);
						stopBlinking();
						String noTrack = getString(R.string.no_track);
						if ((statusText != null) && !statusText.equals(noTrack)) {
							setTrackTitleText("");
						}
						break;

					// Playing refreshes everything through updateControls, which also restarts
					// polling.
					case Playing:
						updateControls();
						updatePlayPauseButtons(true);
						stopBlinking();
						break;

					// Paused shows play and starts blinking the time label.
					case Paused:
						updatePlayPauseButtons(false);
						if (blinkTimer != null) {
							blinkTimer.start();
						}
						break;

					// Preparing shows the upcoming title, the pause button and a zero position.
					case Preparing:
						if (audioService != null) {
							setTrackTitleText(audioService.getNowPlayingText());
						}
						updatePlayPauseButtons(true);
						stopBlinking();
						if (seekBar != null) {
							seekBar.setProgress(0);
						}
						setCurrentTimeText("0:00");
						break;

					default:
						break;
				}
				// The list is redrawn after every state change so row states follow the player.
				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			}
			else if ("com.mivorio.dev710560.app838249.broadcast.POSITION_CHANGED".equals(action)) {
				// Position updates from the service move the bar and label directly.
				if (seekBar != null) {
					int position = intent.getIntExtra("com.mivorio.dev710560.app838249.extra.SEEK_POSITION", 0);
					seekBar.setProgress(position);
					setCurrentTimeText(TimeFormatter.format(position));
				}
			}
			else if ("com.mivorio.dev710560.app838249.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
				String nowPlayingText = intent.getStringExtra("com.mivorio.dev710560.app838249.extra.NOW_PLAYING_TEXT");
				// An empty text shows no_track. While stopped, any other text blanks the title,
				// unless it currently shows no_track.
				if ((nowPlayingText == null) || (nowPlayingText.length() == 0)) {
					nowPlayingText = getString(R.string.no_track);
				}
				else if (audioService != null) {
					if (audioService.getPlaybackState() == AudioService.PlaybackState.Stopped) {
						String noTrack = getString(R.string.no_track);
						if ((statusText != null) && !statusText.equals(noTrack)) {
							nowPlayingText = "";
						}
					}
				}
				setTrackTitleText(nowPlayingText);

			}
			else if ("com.mivorio.dev710560.app838249.broadcast.TRACK_CHANGED".equals(action)) {
			}
			else if ("com.mivorio.dev710560.app838249.broadcast.ERROR".equals(action)) {
				// Errors replace the title text; a null message is ignored.
				String errorMessage = intent.getStringExtra("com.mivorio.dev710560.app838249.extra.ERROR_MESSAGE");
				if (errorMessage != null) {
					setTrackTitleText(errorMessage);
				}
			}
		}
	}

	public class SetRingtoneReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();

			if ("com.mivorio.dev710560.app838249.SetRingtoneService.RINGTONE_SET".equals(action)) {
			}
			else if ("com.mivorio.dev710560.app838249.SetRingtoneService.ERROR".equals(action)) {
			}
		}
	}

	/**
	 * Background pass that reconciles the cache service's records with the files on disk and the
	 * player's state. It ends by redrawing the list if anything changed.
	 */
	final class CacheSyncTask extends AsyncTask<Object, Object, Object> {
		/**
		 * Must be set before execute(); the task reads the playlist, services and views through
		 * it.
		 */
		Audio370743 activity;

		@Override
		protected final Object doInBackground(Object[] params) {
			boolean updateViews = false;
			if ((activity.playlist != null) && (activity.cacheService != null)) {
				// Storage and download availability are read once for the whole pass.
				boolean allowCaching = DeviceState.isStorageAvailable();
				boolean allowDownloadQueue = DeviceState.isDownloadAllowed();

				// With a service bound, downloads are also queued and playback states corrected.
				// Without one, only the file checks below run.
				if (activity.audioService != null) {
					boolean syncedWithPlaylist = activity.playlist.isSamePlaylist(activity.audioService.getPlaylist());
					// When the service plays another playlist, AudioItem.empty() is the comparison
					// item, and the PLAYING/STREAMING branch treats every row as not current
					// because syncedWithPlaylist is false.
					AudioItem currentItem = syncedWithPlaylist ? activity.audioService.getCurrentItem() : AudioItem.empty();

					int count = activity.playlist.size();
					for (int i = 0; i < count; i++) {
						if (this.isCancelled()) {
							break;
						}

						AudioItem item = activity.playlist.getItem(i);
						if (item != null) {
							String fromUri = item.uri;
							boolean isCurrentItem = item.isSameAs(currentItem);
							// Records marked cached whose file is gone, or that cannot be checked
							// because storage is unavailable, are marked uncached.
							if (activity.cacheService.isAvailable(fromUri)) {
								CacheItem c = activity.cacheService.getCacheItem(fromUri);
								if (c.cached) {
									boolean fileExists = allowCaching && activity.isCachedFileAvailable(c.fileName);
									if (!fileExists) {
										activity.cacheService.setCached(fromUri, false);
										updateViews = true;
									}
								}
								else if (c.state == CacheItem.CacheState.DOWNLOADED) {
									// A DOWNLOADED record becomes cached if its file exists, or is
									// reset to NONE if not; either way the list needs a redraw.
									boolean fileExists = allowCaching && activity.isCachedFileAvailable(c.fileName);
									if (fileExists) {
										activity.cacheService.setCached(fromUri, true);
									}
									else {
										activity.cacheService.setStatus(fromUri, CacheItem.CacheState.NONE);
									}
									updateViews = true;
								}

								CacheItem.CacheState state = c.state;

								// Queued downloads start only when downloads are allowed, and only
								// for downloadable, non-live tracks.
								if (allowDownloadQueue && (state == CacheItem.CacheState.QUEUED)) {
									if (item.isDownloadable() && !item.trackType.isLiveStream()) {
										activity.cacheService.download(item.uri);
									}
								}
								else if (state == CacheItem.CacheState.PLAYING || state == CacheItem.CacheState.STREAMING) {
									// If the audio service is also around then the track may be playing.
									if (!syncedWithPlaylist || !isCurrentItem) {
										activity.cacheService.setStatus(fromUri, CacheItem.CacheState.STOPPED);
										updateViews = true;
									}
								}

							}

							// For the track the service is playing, the record follows the player:
							// STREAMING or PLAYING while playing, PAUSED when paused. Other rows
							// left in a playing state were set to STOPPED above.
							if (syncedWithPlaylist && isCurrentItem) {
								// Check the status of the player state.
								if (activity.audioService.isPlaying()) {
									// Set the state to either PLAYING or STREAMING depending on the track type.
									if (activity.audioService.isStreaming()) {
										activity.cacheService.setStatus(fromUri, CacheItem.CacheState.STREAMING);
									}
									else {
										activity.cacheService.setStatus(fromUri, CacheItem.CacheState.PLAYING);
									}
									updateViews = true;
								}
								else if (activity.audioService.isPaused()) {
									activity.cacheService.setStatus(fromUri, CacheItem.CacheState.PAUSED);
									updateViews = true;
								}
							}

						}
					}
				}
				else {
					// Without a service, only the cached-file consistency checks run for each
					// track.
					int count = activity.playlist.size();

					for (int i = 0; i < count; i++) {
						if (this.isCancelled()) {
							break;
						}

						AudioItem item = activity.playlist.getItem(i);
						if (item != null) {
							String fromUri = item.uri;
							if (activity.cacheService.isAvailable(fromUri)) {
								CacheItem c = activity.cacheService.getCacheItem(fromUri);
								if (c.cached) {
									boolean fileExists = allowCaching && activity.isCachedFileAvailable(c.fileName);
									if (!fileExists) {
										activity.cacheService.setCached(fromUri, false);
										updateViews = true;
									}
								}
								else if (c.state == CacheItem.CacheState.DOWNLOADED) {
									boolean fileExists = allowCaching && activity.isCachedFileAvailable(c.fileName);
									if (fileExists) {
										activity.cacheService.setCached(fromUri, true);
									}
									else {
										activity.cacheService.setStatus(fromUri, CacheItem.CacheState.NONE);
									}
									updateViews = true;
								}
							}
						}
					}
				}
			}
			else if (activity.playlist != null) {
				AudioCacheService service = activity.cacheService;
			}

			return new Boolean(updateViews);
		}

		@Override
		protected final void onCancelled() {
		}

		@Override
		protected final void onPostExecute(Object result) {
			// The Boolean from doInBackground tells whether any record changed.
			Boolean updateViews = (Boolean)result;

			// A cancelled task leaves the list as it is.
			if (!this.isCancelled()) {
				if (updateViews) {
					if (activity.recyclerView != null) {
						RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
						if (adapter != null) {
							adapter.notifyDataSetChanged();
						}
					}
				}
			}
		}
	}

	/**
	 * Handles the playlist manager's broadcasts: loaded, not loaded, expanded, saved and error.
	 */
	public class PlaylistManagerReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();

			// A loaded playlist replaces ours, takes the stored modes, is reconciled with the
			// service, shown, saved again, and given to the service if the service was showing our
			// old playlist.
			if ("com.mivorio.dev710560.app838249.Audio370743.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
				// Computed before the playlist is replaced, so it compares against the old
				// playlist. It is false without a service, which keeps the later audioService call
				// from running on null.
				boolean playerIsShowingPlaylist = audioService == null ? false : audioService.getPlaylist() == null || audioService.getPlaylist().isSamePlaylist(playlist);

				Playlist.RepeatMode repeatMode = getRepeatMode();
				Playlist.ShuffleMode playlistMode = getPlaylistMode();
				// The manager hands the playlist back through its static slot; if the slot is
				// empty, nothing changes.
				Playlist loadedPlaylist = Audio370743_PlaylistManager.getLoadedPlaylist();
				if (loadedPlaylist != null) {
					playlist = loadedPlaylist;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = playlistMode;
					// syncServicePlaylist runs before the adapter refresh so the carried-over
					// current index is already set when the list is drawn.
					syncServicePlaylist(playlist);

					refreshPlaylistAdapter();
					updatePlaylistModeIcon(getPlaylistMode());
					updateRepeatModeIcon(getRepeatMode());

					// Re-save the loaded playlist.
					savePlaylist();

					// Handed over again only if the service had no playlist or was showing ours.
					if (playerIsShowingPlaylist) {
						audioService.setPlaylist(playlist);
						audioService.playerType = 0;
					}
					// The controls refresh, and the time label blinks again if the service is
					// paused on this playlist.
					updateControls();

					if (audioService != null) {
						if (isPlayingPlaylist()) {
							if (audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
								if (blinkTimer != null) {
									blinkTimer.start();
								}
							}
						}
					}
				}
			}
			else if ("com.mivorio.dev710560.app838249.Audio370743.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
				// No usable saved playlist, so it is rebuilt from resources.
				startPlaylistExpand();
			}
			else if ("com.mivorio.dev710560.app838249.Audio370743.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
				// Expanded works like loaded, but skips the save because the manager saves after
				// expanding, and it hides the refresh progress.
				boolean playerIsShowingPlaylist = audioService == null ? false : audioService.getPlaylist() == null || audioService.getPlaylist().isSamePlaylist(playlist);
				Playlist.RepeatMode repeatMode = getRepeatMode();
				Playlist.ShuffleMode playlistMode = getPlaylistMode();
				Playlist loadedPlaylist = Audio370743_PlaylistManager.getLoadedPlaylist();

				if (loadedPlaylist != null) {
					playlist = loadedPlaylist;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = playlistMode;
					syncServicePlaylist(playlist);

					refreshPlaylistAdapter();
					updatePlaylistModeIcon(getPlaylistMode());
					updateRepeatModeIcon(getRepeatMode());
					if (playerIsShowingPlaylist) {
						audioService.setPlaylist(playlist);
						audioService.playerType = 0;
					}
				}

				// Progress is hidden even when the slot was empty.
				hideRefreshProgress();
			}
			else if ("com.mivorio.dev710560.app838249.Audio370743.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
			}
			else if ("com.mivorio.dev710560.app838249.Audio370743.PlaylistManager.broadcast.ERROR".equals(action)) {
				PlaylistStatus status = null;
				// The error kind arrives as a PlaylistStatus name; valueOf throws for a name that
				// does not match.
				String statusName = intent.getStringExtra("com.mivorio.dev710560.app838249.PlaylistManager.extra.STATUS");
				if (statusName != null) {
					status = PlaylistStatus.valueOf(statusName);
					switch (status) {
						case ERROR_LOADING:
							break;

						case ERROR_EXPANDING:
							// Only an expand error changes the display, by hiding the refresh
							// progress started for it.
							hideRefreshProgress();
							break;

						case ERROR_SAVING:
							break;

						default:
							break;
					}
				}
			}
		}
	}
}
