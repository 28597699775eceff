/*
 * Runs a playlist screen: a scrolling track list with a bar of play, pause, seek, shuffle and
 * repeat controls that drive a separately bound AudioService, plus an AudioCacheService for
 * downloads. The playlist is either built at once from resource arrays or, when it can be
 * expanded, loaded and expanded in the background by Audio370748_PlaylistManager, which reports
 * back through local broadcasts. onStart binds both services and registers the receivers, and
 * onStop saves the playlist and undoes all of that. AudioService broadcasts then keep the seek
 * bar, the times, the title and the list rows in step. Ringtone, notification and alarm requests
 * wait in pendingType and pendingIndex while the write-settings and storage permissions are
 * obtained. Track info is looked up behind progress dialog 3 and then shown in dialog 2.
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

/**
 * Activity that owns one Playlist and keeps it in step with the AudioService's playlist. It is
 * also the click and context-menu listener for both the control bar and the rows of the
 * PlaylistAdapter, so every user action arrives through onClick, onTrackClick or
 * onContextItemSelected.
 */
public class Audio370748 extends MivorioActivity
		implements View.OnClickListener, PlaylistAdapter.TrackClickListener, PlaylistAdapter.ContextMenuListener {
	protected LinearLayoutManager layoutManager;
	protected RecyclerView recyclerView;
	private String statusText;
	private Playlist playlist;
	/**
	 * Resource selector handed to AudioText.getText; the text it returns is used as share text
	 * when no track text can be built. At -1 it is never changed in this class.
	 */
	int sharedTextId = -1;
	private PlayerType playerType = PlayerType.STREAM;
	private int toolbarColor;
	private boolean retainingInstance;
	private Toast toast = null;
	private ImageButton playButton;
	private ImageButton pauseButton;
	private SeekBar seekBar;
	private TextView currentTimeView;
	private TextView totalTimeView;
	private TextView trackTitleView;
	/**
	 * Starting value for both colours; applyToolbarColors, which onCreate calls, replaces them
	 * from the toolbar theme or from the palette swatch.
	 */
	private int activeColor = -536870913;
	private int inactiveColor = -536870913;
	/**
	 * Track index taken from the launching intent's "AutoPlayTrack" extra, with -1 meaning none.
	 * It is consumed once, by onServiceConnected or by refreshList, and then reset so that a later
	 * reconnect does not start the track again.
	 */
	private int autoPlayTrack = -1;
	private boolean autoPlayFirst;
	private MenuItem refreshItem;
	/**
	 * Set when refresh progress was asked for before the refresh menu item existed;
	 * onCreateOptionsMenu starts the spinner when it sees this set. It is saved in the instance
	 * state so a rotation keeps the spinner going.
	 */
	private boolean startProgressWhenReady;
	/**
	 * Decides whether onCreateOptionsMenu keeps the refresh item, which is only wanted when the
	 * playlist is expandable.
	 */
	private boolean needRefreshAction;
	/**
	 * True when the resource track list needs the playlist manager to build it. This turns on the
	 * background load and save in onCreate, onStop and onRestart.
	 */
	private boolean playlistExpandable;

	private static boolean defaultEnabled = true;
	private static MivorioActivity.ActivityHelper activityHelper = new MivorioActivity.ActivityHelper();
	private AudioCacheService audioCacheService;
	boolean showingTrackInfo;
	private ServiceConnection audioServiceConnection;
	private ServiceConnection cacheServiceConnection;
	private AudioService audioService;
	private AudioCacheApi cacheApi;
	private boolean cacheBound;
	/**
	 * serviceBinding is set as soon as bindService is called and stays set until onStop. It keeps
	 * onStart from binding twice while the connection is pending, and lets onStop unbind a
	 * connection that never completed.
	 */
	private boolean serviceBound = false;
	private boolean serviceBinding = false;
	private final Handler handler;
	private boolean blinkVisible = false;
	private Runnable progressUpdater;
	private int displayRotation = -1;
	private BlinkTimer blinkTimer;
	/**
	 * Capability switches that decide which context-menu entries appear and whether
	 * onContextItemSelected acts on groups 1 to 4. The ringtone-type entries start disabled;
	 * sharing starts enabled.
	 */
	private boolean canSetRingtone = false;
	private boolean canSetNotification = false;
	private boolean canSetAlarm = false;
	private boolean canShare = true;
	private boolean showShareAction = true;
	private AudioServiceReceiver audioServiceReceiver;
	private SetRingtoneReceiver setRingtoneReceiver;
	private PlaylistManagerReceiver playlistManagerReceiver;
	private CacheSyncTask cacheSyncTask;

	private LocalBroadcastManager localBroadcastManager;

	/**
	 * State of one track-info lookup. infoItem is the track being examined and infoTask is the
	 * running metadata task; both are cleared when the result is shown or the progress dialog is
	 * cancelled. infoItem is also saved, so a recreated activity resumes the lookup.
	 */
	AudioItem infoItem;
	InfoLoadTask infoTask;
	/**
	 * URI whose status lookup last came back bad. differsFromLastBad compares against it so the
	 * same stream is not queried again; it is volatile because the lookup tasks run off the main
	 * thread.
	 */
	volatile String lastBadStatusUrl;
	private View trackInfoView;
	/**
	 * Text shown in the track-info dialog. onPrepareDialog copies these fields into the view and
	 * onSaveInstanceState keeps them, so the dialog can be rebuilt after recreation without a
	 * second lookup.
	 */
	String trackInfoTitle;
	String trackInfoAlbum;
	String trackInfoArtist;
	String trackInfoYear;
	String trackInfoShoutcast;
	String trackInfoDescription;
	int trackInfoScrollY;
	/**
	 * Ringtone operation waiting on a permission. The type codes are 1 ringtone, 2 notification
	 * and 3 alarm; they are the same numbers as the context-menu group ids and the permission
	 * request codes. -1 in either field means nothing is pending.
	 */
	private int pendingType = -1;
	private int pendingIndex = -1;

	public Audio370748() {
		// Handler() takes the Looper of the constructing thread, which for an activity is the main
		// thread, so the Runnables posted later run on the UI thread.
		handler = new Handler();

		// When the audio service connects: keep the service reference, refresh the control bar,
		// and reconcile playlists so the activity and the service share one Playlist object where
		// they can.
		audioServiceConnection = new ServiceConnection() {
			@Override
			public final void onServiceConnected(ComponentName name, IBinder service) {
				// serviceRef.get() can yield null, which is why each later step checks
				// audioService before using it.
				ServiceBinder binder = (ServiceBinder)service;
				audioService = (AudioService)binder.serviceRef.get();
				serviceBound = true;

				updateServiceState();

				// Blinking is local UI state that the service does not keep, so it is restarted
				// here if the service is already paused on this activity's playlist.
				if(audioService != null && isCurrentPlaylistPlaying() && audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
					if(blinkTimer != null)
						blinkTimer.start();
				}

				// Three outcomes. If the service holds the same tracks, the activity switches to
				// the service's instance so indexes and modes are shared. If the service holds
				// nothing, it is given this playlist. If it holds a different non-empty playlist,
				// that playlist is left alone.
				if(playlist != null && audioService != null) {
					Playlist serviceList = audioService.getPlaylist();
					if(serviceList != null && serviceList.size() != 0) {
						// If the service already has the same playlist, use the service's instance
						if(playlist.isSamePlaylist(serviceList)) {
							playlist = serviceList;
							audioService.playerType = 0;
							audioService.setResumeOnStart(false);
							PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
							if(adapter != null)
								adapter.setPlaylist(serviceList);
						}
					} else {
						audioService.setPlaylist(playlist);
						audioService.playerType = 0;
						audioService.setResumeOnStart(false);
					}

					// Autoplay runs only after a connection exists, because playTrack needs the
					// service. Example: an intent with AutoPlayTrack=3 plays track 3, then the
					// field is reset to -1.
					if(autoPlayTrack >= 0) {
						playTrack(autoPlayTrack);
						autoPlayTrack = -1;
						autoPlayFirst = false;
					} else if(autoPlayFirst) {
						playTrack(0);
						autoPlayFirst = false;
					}
				}

				updateModeIndicators();
			}

			@Override
			public final void onServiceDisconnected(ComponentName name) {
				// Only the flag is cleared; the audioService reference stays, so calls made after
				// a disconnect still reach the old object.
				serviceBound = false;
			}
		};

		// Cache connection: storing the service here turns on the direct-call branches in
		// onContextItemSelected and CacheSyncTask. While it is null, those paths start
		// AudioCacheService with intents instead.
		cacheServiceConnection = new ServiceConnection() {
			@Override
			public final void onServiceConnected(ComponentName name, IBinder service) {
				ServiceBinder binder = (ServiceBinder)service;
				audioCacheService = (AudioCacheService)binder.serviceRef.get();
				cacheBound = true;

				// Get our stream and data caches ready
				audioCacheService.setCurrentFile("audio_cache.dat");
				audioCacheService.preloadCache("Audio370748_cache.dat");
			}

			@Override
			public final void onServiceDisconnected(ComponentName name) {
				// cacheApi is cleared together with the flag so nothing keeps a handle into a dead
				// connection.
				cacheBound = false;
				cacheApi = null;
			}
		};

		// Each tick flips the current-time view between visible and invisible, which makes paused
		// playback blink. Pause handling starts it, and hideCurrentTimeBlink stops it and forces
		// the view back to visible.
		blinkTimer = new BlinkTimer(new Runnable() {
			@Override
			public final void run() {
				if(currentTimeView != null) {
					currentTimeView.setVisibility(blinkVisible ? View.VISIBLE : View.INVISIBLE);
					blinkVisible = !blinkVisible;
				}
			}
		});

		// Moves the seek bar and the current-time text once a second, rescheduling itself on the
		// seek bar only while the service reports playing. The loop therefore ends by itself on
		// pause or stop, and updateServiceState restarts it.
		progressUpdater = new Runnable() {
			@Override
	        public final void run() {
				if(audioService == null)
					return;

				if(seekBar != null) {
					int msecs = audioService.getCurrentPosition();
					// A position of -1 means the service has none; the text then shows "0:00"
					// instead of a formatted negative time.
					if(msecs != -1) {
						seekBar.setProgress(msecs);
						setCurrentTime(TimeFormatter.format(msecs));
					} else {
						seekBar.setProgress(msecs);
						setCurrentTime("0:00");
					}

					if(audioService.isPlaying())
						seekBar.postDelayed(progressUpdater, 1000L);
				}
	        }
	    };
	}

	/**
	 * Static entry points that take the activity explicitly, giving other classes of this package
	 * access to private track-info state (showTrackInfo and the info fields).
	 */
	static void showStreamTrackInfo(Audio370748 audio, AudioItem item, AudioItemResult result) {
		audio.showTrackInfo(item, result);
	}

	static void resetTrackInfoScroll(Audio370748 audio) {
		audio.trackInfoScrollY = 0;
	}

	static void clearTrackInfoItem(Audio370748 audio) {
		audio.infoItem = null;
	}

	static void clearTrackInfoTask(Audio370748 audio) {
		audio.infoTask = null;
	}

	/**
	 * @param item An AudioItem instance
	 * @return String containing text to put in message for sharing
	 */
	private String getNowPlayingText(AudioItem item) {
		// Builds share text as "[title] ([album], [artist], [year])" from whichever parts are
		// non-empty, then adds the URI when the item says it is shareable. Example: title "Song",
		// album empty, artist "Band", year "1999" gives "Song (Band, 1999)". With no title the
		// bare URI is used instead, without the shareable check. A null item, or one with no title
		// and no URI, gives "".
		String playing = "";
		if(item != null) {
			String title = item.title;
			if(title != null && title.length() > 0) {
				// Add album, etc.
				String albumTitle = item.album;
				String artist = item.artist;
				String year = item.year;
				boolean showAlbum = false;
				if(albumTitle != null && albumTitle.length() > 0)
					showAlbum = true;
				boolean showArtist = false;
				if(artist != null && artist.length() > 0)
					showArtist = true;
				boolean showYear = false;
				if(year != null && year.length() > 0)
					showYear = true;
				
				if(showAlbum || showArtist || showYear) {
					// Build up the following string out of available parts:
					// [title] ([album], [artist], [year])
					title = title + " (";
					// The first part present opens the list without a leading comma, and each
					// later part adds ", ". So album plus year gives "(Album, 1999)" and year
					// alone gives "(1999)".
					if(showAlbum) {
						title = title + albumTitle;
						if(showArtist)
							title = title + ", " + artist;
						if(showYear)
							title = title + ", " + year;
					} else if(showArtist) {
						title = title + artist;
						if(showYear)
							title = title + ", " + year;
					} else {
						title = title + year;
					}
					title = title + ")";
				}
				
				StringBuilder sb = new StringBuilder(title);
				// A space separates title and URI only when the title is non-empty, so the text
				// never starts with a space.
				if(item.hasShareableUri()) {
					if(title.length() > 0)
						sb.append(" ");
					sb.append(item.uri);
				}
				playing = sb.toString();
			} else {
				// Fall back to the URI if there's no title
				String uri = item.uri;
				if(uri != null && uri.length() > 0)
					playing = item.uri;
			}
		}

		// Empty text is returned as "" rather than wrapped in the listening_to format, so callers
		// can test length() == 0 and use their own fallback.
		return playing.length() > 0 ? getString(R.string.listening_to, playing) : "";
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Request 50 is the system write-settings screen opened by requestWriteSettings. The
		// result code is not relied on; the permission is queried again with canWriteSettings, and
		// the waiting ringtone request resumes only if it is now granted.
		switch (requestCode) {
			case 50:
				if(canWriteSettings()) {
					// Check if we have a pending ringtone operation
					if(pendingType != -1 && pendingIndex != -1) {
						setRingtoneWithPermission(pendingType, pendingIndex);
					}
				} else {
					// Not allowed to write system settings so clear out pending data
					pendingType = -1;
					pendingIndex = -1;
				}
		}
		super.onActivityResult(requestCode, resultCode, data);
	}

	@Override
	public void onBackPressed() {
		super.onBackPressed();
	}

	@Override
	public void onClick(View v) {
		if (v == null)
			return;

		// Play, pause and stop do nothing until the service is connected. Prev and next fall back
		// to moving the local playlist cursor when the service is playing some other playlist.
		switch (v.getId()) {
			case R.id.play:
				if (audioService == null)
					return;
				// Play always hands the service this activity's playlist and starts at the
				// playlist's current index, or at 0 when there is no playlist.
				audioService.setPlaylist(playlist);
				audioService.playerType = 0;
				Intent startIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
				int trackIndex = 0;
				if (playlist != null)
					trackIndex = playlist.getCurrentIndex();
				startIntent.putExtra("com.mivorio.dev710560.app838249.extra.TRACK_INDEX", trackIndex);
				startIntent.putExtra("com.mivorio.dev710560.app838249.extra.PLAYER_TYPE", 0);
				startService(startIntent);

				getEventName();
				getActivityTitleForAnalytics();
				break;
			case R.id.pause:
				if (audioService == null)
					return;

				Intent pauseIntent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
				startService(pauseIntent);
				break;
			case R.id.stop:
				if (audioService == null)
					return;

				Intent stopIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
				startService(stopIntent);
				break;
			// If the service is on this playlist the service changes track. Otherwise only the
			// local cursor moves and the list is redrawn, so the highlighted row changes without
			// starting playback.
			case R.id.prev:
				if (isCurrentPlaylistPlaying()) {
					Intent previousIntent = new Intent(audioService.getRewindAction(), null, this, audioService.getClass());
					startService(previousIntent);
				} else if (playlist != null) {
					playlist.previous();
					RecyclerView.Adapter adapter = recyclerView.getAdapter();
					if (adapter != null)
						adapter.notifyDataSetChanged();
				} else {
					Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
				}
				break;
			case R.id.next:
				if (isCurrentPlaylistPlaying()) {
					Intent nextIntent = new Intent(audioService.getSkipAction(), null, this, audioService.getClass());
					startService(nextIntent);
				} else if (playlist != null) {
					playlist.next(Playlist.AdvanceReason.MANUAL);
					RecyclerView.Adapter adapter = recyclerView.getAdapter();
					if (adapter != null)
						adapter.notifyDataSetChanged();
				} else {
					Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
				}
				break;
			case R.id.indicator_shuffle:
				if(getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL)
					setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
				else
					setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
				break;
			// Each tap moves to the next mode: OFF goes to ONE_TRACK, ONE_TRACK to ALL_TRACKS, and
			// ALL_TRACKS back to OFF, with a toast naming the new mode.
			case R.id.indicator_repeat:
				Playlist.RepeatMode repeatMode = getRepeatMode();
				switch(repeatMode) {
					case OFF:
						setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
						break;
					case ONE_TRACK:
						setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
						break;
					case ALL_TRACKS:
						setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
						break;
				}
				break;
		}
	}

	@Override
	public boolean onContextItemSelected(MenuItem item) {
		// Menu entries are added with the track index as the item id and an action code as the
		// group id (see onCreateTrackContextMenu). An id of -1 carries no track and goes to the
		// superclass.
		int index = item.getItemId();
		if (index != -1) {
			int groupId = item.getGroupId();
			// Group codes: 1 ringtone, 2 notification sound, 3 alarm, 4 share, 6 track info, 11
			// download then play, 12 download, 13 cancel download, 14 and 15 play, 16 pause, 17
			// stop, 18 rewind, 19 delete cached copy. Any other group goes to the superclass.
			switch(groupId) {
				case 1:
					// Setting a sound needs two grants in order: the write-settings permission
					// first, then storage through setRingtoneWithPermission. Without the first,
					// requestWriteSettings records the request and sends the user to the system
					// screen.
					if(canSetRingtone) {
						if(canWriteSettings())
							setRingtoneWithPermission(1, index);
						else
							requestWriteSettings(1, index);
					}
					break;
				case 2:
					if(canSetNotification) {
						if(canWriteSettings())
							setRingtoneWithPermission(2, index);
						else
							requestWriteSettings(2, index);
					}
					break;
				case 3:
					if(canSetAlarm) {
						if(canWriteSettings())
							setRingtoneWithPermission(3, index);
						else
							requestWriteSettings(3, index);
					}
					break;
				// Shares the chosen track rather than the playing one. If getNowPlayingText gives
				// nothing, the AudioText fallback is wrapped in the same listening_to format.
				case 4:
					if(canShare) {
						int stringId;
						Intent chooserIntent = null;
						if(playlist != null) {
							AudioItem audioItem = playlist.getItem(index);

							if((audioItem != null)) {
								String tempPlaying = getNowPlayingText(audioItem);
								if(tempPlaying.length() == 0) {
									String tempText = AudioText.getText(this, sharedTextId);
									tempPlaying = getString(R.string.listening_to, tempText);
								}

								chooserIntent = new Intent(Intent.ACTION_SEND);
								chooserIntent.setType("text/plain");
								chooserIntent.putExtra(Intent.EXTRA_TEXT, tempPlaying);
							} else {
								stringId = R.string.error_could_not_get_selected_item;
								Toast.makeText(this, stringId, Toast.LENGTH_LONG).show();
							}
						} else {
							stringId = R.string.error_no_playlist;
							Toast.makeText(this, stringId, Toast.LENGTH_LONG).show();
						}

						if(chooserIntent != null) {
							startActivity(chooserIntent);
							break;
						}
					}
					break;
				// Only records the item and shows progress dialog 3; the lookup itself starts in
				// onPrepareDialog for id 3, which reads infoItem.
				case 6:
					if(playlist != null) {
						AudioItem audioItem = playlist.getItem(index);

						if(audioItem != null) {
							audioItem.trackType.isLiveStream();
							infoItem = audioItem;
							showDialog(3);
						}
					}
					break;
				// The play intent is wrapped in a PendingIntent and handed to the cache service,
				// which fires it when the download completes. It carries the playlist id, the
				// manager's action prefix and a second PendingIntent that reloads the saved
				// playlist file.
				case 11:
					// Download the track and play it when done
					if(playlist != null) {
						AudioItem audioItem = playlist.getItem(index);

						if(audioItem != null && audioItem.isDownloadable() && !audioItem.trackType.isLiveStream()) {
							// Separate IdGenerator request codes keep the play and load
							// PendingIntents apart, because PendingIntents for the same component
							// with equal request codes can be matched to one existing instance.
							int requestCode = IdGenerator.next();
							Playlist currentPlaylist = playlist;
							String tempTitle = audioItem.title;
							Intent playIntent = new Intent("com.mivorio.dev710560.app838249.audio.action.PLAY", null, this, AudioService.class);
							playIntent.putExtra("com.mivorio.dev710560.app838249.extra.TRACK_INDEX", index);
							playIntent.putExtra("com.mivorio.dev710560.app838249.extra.PLAYER_TYPE", 0);
							if(currentPlaylist != null)
								playIntent.putExtra("com.mivorio.dev710560.app838249.extra.PLAYLIST_ID", currentPlaylist.id);
							playIntent.putExtra("com.mivorio.dev710560.app838249.extra.PLAYLIST_MANAGER_PREFIX", Audio370748_PlaylistManager.getActionPrefix());

							if(tempTitle != null && !tempTitle.isEmpty())
								playIntent.putExtra("com.mivorio.dev710560.app838249.extra.TITLE", tempTitle);

							// Put in the load intent
							Intent loadIntent = Audio370748_PlaylistManager.createLoadIntent(this, "Audio370748_playlist.json");
							playIntent.putExtra("com.mivorio.dev710560.app838249.extra.PLAYLIST_LOAD_INTENT", PendingIntent.getService(this, IdGenerator.next(), loadIntent, 0));

							PendingIntent pendingIntent = PendingIntent.getService(this, requestCode, playIntent, 0);
							if(pendingIntent != null) {
								// With the cache service bound the download is started by a direct
								// call; otherwise an explicit DOWNLOAD intent is sent with the
								// same autoplay PendingIntent, so the result is the same either
								// way.
								if(audioCacheService != null) {
									audioCacheService.startDownload(audioItem.uri, false, true, pendingIntent);
								} else {
									Intent downloadIntent = new Intent("com.mivorio.dev710560.app838249.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
									downloadIntent.putExtra("com.mivorio.dev710560.app838249.extra.FROM_URI", audioItem.uri);
									downloadIntent.putExtra("com.mivorio.dev710560.app838249.extra.AUTOPLAY", true);
									downloadIntent.putExtra("com.mivorio.dev710560.app838249.extra.AUTOPLAY_INTENT", pendingIntent);
									startService(downloadIntent);
								}
								getEventName();
								getActivityTitleForAnalytics();
							} else {
								Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
							}
						}
					}
					break;
				case 12:
					// Download the track without playing it
					if(playlist != null) {
						AudioItem audioItem = playlist.getItem(index);

						if(audioItem != null && audioItem.isDownloadable() && !audioItem.trackType.isLiveStream()) {
							if(audioCacheService != null) {
								audioCacheService.download(audioItem.uri);
							} else {
								Intent intent = new Intent("com.mivorio.dev710560.app838249.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
								intent.putExtra("com.mivorio.dev710560.app838249.extra.FROM_URI", audioItem.uri);
								intent.putExtra("com.mivorio.dev710560.app838249.extra.AUTOPLAY", false);
								startService(intent);
							}
						}
					}
					break;
				// Cancelling needs the bound cache service; unlike download and delete there is no
				// intent route here, so nothing happens while it is unbound.
				case 13:
					// Cancel the download
					if(playlist != null && audioCacheService != null) {
						AudioItem audioItem = playlist.getItem(index);

						if(audioItem != null)
							audioCacheService.cancelDownload(audioItem.uri);
					}
					break;
				// Both group codes behave the same: play that index, which also sends the playlist
				// to the service.
				case 14:
				case 15:
					playTrack(index);
					getEventName();
					getActivityTitleForAnalytics();
					break;
				// Pause, and stop below, act only when the service is playing this playlist and
				// the chosen row is its current track; for any other row they do nothing.
				case 16:
					if(audioService != null) {
						if(playlist != null) {
							// isSamePlaylist compares this list with the service's list, so a
							// different playlist in the service makes isCurrentTrack false.
							boolean isCurrentlyPlaying = playlist.isSamePlaylist(audioService.getPlaylist());
							boolean isCurrentTrack = isCurrentlyPlaying && playlist.isCurrentIndex(index);
							if(isCurrentTrack) {
								audioService.playerType = 0;
								audioService.setResumeOnStart(false);
								Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
								startService(intent);
							}
						}
					}
					break;
				case 17:
					if(audioService != null) {
						if(playlist != null) {
							boolean isCurrentlyPlaying = playlist.isSamePlaylist(audioService.getPlaylist());
							boolean isCurrentTrack = isCurrentlyPlaying && playlist.isCurrentIndex(index);
							if(isCurrentTrack) {
								audioService.playerType = 0;
								audioService.setResumeOnStart(false);
								Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
								startService(intent);
							}
						}
					}
					break;
				// Rewind: the current track also seeks the player to 0. Any track, current or not,
				// gets its cached playback position reset when the cache service is bound. The
				// list is redrawn only when something changed.
				case 18:
					if(audioService != null) {
						if(playlist != null) {
							// Rewind the track in the player if it's the current one, and in the cache
							boolean updated = false;
							boolean isCurrentlyPlaying = playlist.isSamePlaylist(audioService.getPlaylist());
							boolean isCurrentTrack = isCurrentlyPlaying && playlist.isCurrentIndex(index);
							if(isCurrentTrack) {
								audioService.playerType = 0;
								audioService.setResumeOnStart(false);
								audioService.seekTo(0);
								if(audioCacheService != null)
									audioCacheService.setPlaybackPosition(playlist.getUri(index), 0);
								updated = true;
							} else {
								if(audioCacheService != null) {
									audioCacheService.setPlaybackPosition(playlist.getUri(index), 0);
									updated = true;
								}
							}
							if(updated) {
								RecyclerView.Adapter adapter = recyclerView.getAdapter();
								if(adapter != null) {
									adapter.notifyDataSetChanged();
								}
							}
						}
					}
					break;
				// Deleting a cached copy goes to the cache service directly when bound, and
				// otherwise through a DELETE intent with the track URI.
				case 19:
					// Delete the cached track
					if(playlist != null) {
						AudioItem audioItem = playlist.getItem(index);

						if(audioItem != null) {
							if(audioCacheService != null) {
								audioCacheService.deleteCache(audioItem.uri);
							} else {
								Intent intent = new Intent("com.mivorio.dev710560.app838249.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
								intent.putExtra("com.mivorio.dev710560.app838249.extra.FROM_URI", audioItem.uri);
								startService(intent);
							}
						}
					}
					break;
				default:
					return super.onContextItemSelected(item);
			}
		} else {
			return super.onContextItemSelected(item);
		}
		// Every handled group ends here with true, including groups whose capability flag or null
		// check made them do nothing, so the superclass never sees those selections.
		return true;
	}

	@Override
	protected String getActivityTitleForAnalytics() {
		return getString(R.string.Audio370748_activity_title);
	}

	@Override
	protected String getActivityTypeForAnalytics() {
		return "Audio";
	}

	@Override
	public String[] getParentClassNamesArray() {
		return getResources().getStringArray(R.array.activity_000_classes);
	}

	@Override
	protected boolean getHandleCustomWindowColor() {
		return false;
	}

	@Override
	protected boolean isDetailActivity() {
		return false;
	}

	@Override
	protected boolean isToolbarEnabled() {
		return true;
	}

	/**
	 * Whether the parent screen can be reached is delegated to the shared static ActivityHelper
	 * with the "material" key.
	 */
	@Override
	protected boolean isParentReachable() {
		return activityHelper.isReachable(this, "material");
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// Fetched first because onStart, which follows onCreate, registers every receiver through
		// it.
		localBroadcastManager = LocalBroadcastManager.getInstance(this);

		setToolbarTitle(R.string.Audio370748_activity_title);

		// The control bar is a ViewStub inflated from music_controls. With NO_ID as the inflated
		// id, the inflated view keeps the id set in its own layout. A null result hides the stub.
		ViewStub stub = (ViewStub)findViewById(R.id.music_controls);
		if (stub != null) {
			stub.setLayoutResource(R.layout.music_controls);
			// Inflate layout
			stub.setInflatedId(View.NO_ID);
			View v = stub.inflate();
			
			if (v == null) {
				stub.setVisibility(View.GONE);
			}
		}
		
		// The buttons are looked up only if not already cached; updatePlayPauseButtons later
		// relies on the same cached fields.
		if (playButton == null)
			playButton = (ImageButton) findViewById(R.id.play);

		if (playButton != null) {
			playButton.setOnClickListener(this);
		}

		if (pauseButton == null)
			pauseButton = (ImageButton) findViewById(R.id.pause);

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

		ImageButton shuffleButton = (ImageButton) findViewById(R.id.indicator_shuffle);
		if (shuffleButton != null) {
			shuffleButton.setOnClickListener(this);
		}

		ImageButton repeatButton = (ImageButton) findViewById(R.id.indicator_repeat);
		if (repeatButton != null) {
			repeatButton.setOnClickListener(this);
		}

		// Fixed size tells the RecyclerView that content changes do not resize it, so it can skip
		// some layout work on notifyDataSetChanged.
		recyclerView = (RecyclerView) findViewById(R.id.recycler);
		recyclerView.setHasFixedSize(true);

		layoutManager = new LinearLayoutManager(this);
		recyclerView.setLayoutManager(layoutManager);

		boolean trackInfoPending;
		// Restoring state: trackInfoPending becomes true if the dialog was open or a lookup was
		// running (infoItem saved). That choice affects the playlist cache age below.
		if(savedInstanceState != null) {
			trackInfoPending = savedInstanceState.getBoolean("ShowingTrackInfo");
			showingTrackInfo = trackInfoPending;
			// The key must match the one written in onSaveInstanceState exactly.
			lastBadStatusUrl = savedInstanceState.getString("LastBad7Html");
			infoItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
			if(infoItem != null)
				trackInfoPending = true;
			trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
			trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
			trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
			trackInfoYear = savedInstanceState.getString("TrackInfoYear");
			trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
			trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
			trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
			statusText = savedInstanceState.getString("StatusText");
			if(statusText != null)
				setTrackTitle(statusText);
			startProgressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
			needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
			playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
		} else {
			trackInfoPending = false;
		}

		Intent intent = getIntent();
		if(intent != null) {
			// The AutoPlayTrack extra picks a track to start once both the playlist and the
			// service are ready; -1 means none.
			autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
			intent.getBooleanExtra("fromNotification", false);
		}
		autoPlayFirst = false;

		// If the manager is already loading or expanding, no new request is sent; the running one
		// ends with a broadcast that PlaylistManagerReceiver handles.
		boolean managerIsLoading = Audio370748_PlaylistManager.isLoadingOrExpanding(this);
		if(!managerIsLoading) {
			// Expandable lists load from the saved JSON file. The maximum age is 1000*60*60*24 =
			// 86,400,000 ms, or 0 when track info is showing or pending.
			playlistExpandable = Playlist.isExpandable(this, R.array.Audio370748_track_types, R.array.Audio370748_track_files);
			if(playlistExpandable) {
				needRefreshAction = true;
				boolean useMaxAge = false;

				if(!showingTrackInfo && !trackInfoPending) {
					// Use a one-day maximum age unless track info is being shown
					useMaxAge = true;
				}

				long maxAge = 0;
				if(useMaxAge)
					maxAge = 1000 * 60 * 60 * 24;
				loadPlaylist(maxAge);
			} else {
				// Grab the local audio playlist
				Playlist.PlaylistBuilder playlistBuilder = new Playlist.PlaylistBuilder(this);
				// Non-expandable lists are built at once from the resource arrays, using the
				// stored shuffle and repeat modes, and shown through refreshList without any
				// manager.
				playlistBuilder.folder = "Audio370748/playlist_838249_710560_370748";
				playlistBuilder = playlistBuilder.withResources(this, R.array.Audio370748_track_files, R.array.Audio370748_track_titles, R.array.Audio370748_track_descriptions, R.array.Audio370748_track_types);
				playlistBuilder.source = Playlist.PlaylistSource.AUTOMATIC;
				playlistBuilder.shuffleMode = getShuffleMode();
				playlistBuilder.repeatMode = getRepeatMode();
				playlistBuilder.activityClassName = getClass().getName();
				playlist = playlistBuilder.build();
				refreshList();
			}
		} else {
			// With saved state the restored flags stand; only a fresh start works out
			// expandability while the manager is busy.
			if(savedInstanceState == null) {
				playlistExpandable = Playlist.isExpandable(this, R.array.Audio370748_track_types, R.array.Audio370748_track_files);
				needRefreshAction = playlistExpandable;
			}
			// A running expansion gets its spinner back; if the menu is not built yet,
			// startRefreshProgress just records startProgressWhenReady.
			if(Audio370748_PlaylistManager.isExpanding(this))
				startRefreshProgress();
		}

		// Hardware volume keys adjust the music stream while this screen is showing, even when
		// nothing is playing.
		setVolumeControlStream(AudioManager.STREAM_MUSIC);

		// Load ad(s)
		AdHelper.loadContentAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));

		// Get display rotation
		WindowManager wm = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
		Display display = wm.getDefaultDisplay();
		if (display != null)
			displayRotation = display.getRotation();

		// -1 selects the toolbar theme's text colour until onToolbarSwatchReady provides a palette
		// colour.
		applyToolbarColors(-1);
	}

	@Override
	protected Dialog onCreateDialog(int id) {
		// Managed dialogs: id 2 is the track-info result and id 3 the indeterminate progress shown
		// during a lookup. Each is built once here, and onPrepareDialog fills it every time
		// showDialog is called.
		switch(id) {
		case 2:
			LayoutInflater trackInfoInflater = LayoutInflater.from(this);
			// The inflated view is kept in a field because onPrepareDialog fills its children and
			// onSaveInstanceState reads its scroll position.
			trackInfoView = trackInfoInflater.inflate(R.layout.audio_track_info, null);
			return new android.support.v7.app.AlertDialog.Builder(this)
					.setTitle(R.string.track_info_dialog_title)
					.setView(trackInfoView)
					.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							showingTrackInfo = false;
						}
					})
					.setOnCancelListener(new DialogInterface.OnCancelListener() {
						@Override
						public void onCancel(DialogInterface dialog) {
							showingTrackInfo = false;
						}
					})
					.create();
		// Cancelling the progress dialog stops the lookup and calls removeDialog(3), so the next
		// lookup builds a fresh dialog and runs onPrepareDialog again.
		case 3:
			ProgressDialog progressDialog = new ProgressDialog(this);
			progressDialog.setMessage(getString(R.string.getting_track_info));
			progressDialog.setIndeterminate(true);
			progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
				@Override
				public void onCancel(DialogInterface dialog) {
					if(infoTask != null) {
						infoTask.cancel(true);
						infoTask = null;
						infoItem = null;
						removeDialog(3);
					}
				}
			});
			return progressDialog;
		default:
			return super.onCreateDialog(id);
		}
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.audio_list_options_menu, menu);
		// The share item is pinned to the action bar. The refresh item is kept only when the
		// playlist is expandable; keeping its reference lets startRefreshProgress and
		// stopRefreshProgress expand and collapse its action view.
		if(showShareAction) {
			MenuItem shareItem = menu.findItem(R.id.share);
			if(shareItem != null) {
				shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
				if(shareItem != null) {
					shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
					shareItem.setIcon(R.drawable.ic_share_black_24dp);
				}
			}
		} else {
			menu.removeItem(R.id.share);
		}
		// A spinner asked for before the menu existed is started now, because startRefreshProgress
		// could not reach the item earlier.
		if(needRefreshAction) {
			refreshItem = menu.findItem(R.id.refresh);
			if(startProgressWhenReady)
				startRefreshProgress();
		} else {
			refreshItem = null;
			menu.removeItem(R.id.refresh);
		}

		return super.onCreateOptionsMenu(inflater, menu, false);
	}

	@Override
	public void onDelayedAdLoad() {
		super.onDelayedAdLoad();
		AdHelper.loadContentAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
	}

	@Override
	protected void onDestroy() {
		// The lookup task is cancelled so it cannot report into a destroyed activity; the service
		// reference is dropped for the same reason.
		if(infoTask != null) {
			infoTask.cancel(true);
			infoTask = null;
		}
		infoItem = null;
		audioService = null;
		super.onDestroy();
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean handled = false;
		
		// Shuffle items change the mode but leave handled false, so the superclass also receives
		// them. Repeat items count as handled only when a playlist exists; otherwise they go to
		// the superclass with no change.
		switch (item.getItemId()) {
			case R.id.shuffle_mode_off:
				setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
				break;
			case R.id.shuffle_mode_on:
				setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
				break;
			case R.id.repeat_mode_off:
				if(playlist != null) {
					setRepeatMode(Playlist.RepeatMode.OFF, null);
					handled = true;
				}
				break;
			case R.id.repeat_mode_single:
				if(playlist != null) {
					setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
					handled = true;
				}
				break;
			case R.id.repeat_mode_all:
				if(playlist != null) {
					setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
					handled = true;
				}
				break;
			// Scrolls so the current track is visible; with no playlist or no current index (-1),
			// a toast says there is no track.
			case R.id.goto_current_track:
				if(playlist != null && playlist.getCurrentIndex() != -1) {
					layoutManager.scrollToPosition(playlist.getCurrentIndex());
					handled = true;
					break;
				}
				Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
				handled = true;
				break;
			case R.id.stop:
				if(audioService != null) {
					Intent stopIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
					startService(stopIntent);
				}
				handled = true;
				break;
			// The share text prefers the service's now-playing text, unless it is the no_track
			// placeholder, plus the shareable URI. Without a service track it uses the local
			// current item. If still empty, the AudioText fallback is wrapped in listening_to.
			case R.id.share:
				String playing = "";
				if(audioService != null && audioService.hasCurrentTrack()) {
					String tempPlaying = audioService.getNowPlayingText();
					if(tempPlaying != null) {
						if(tempPlaying.length() > 0) {
							if(!tempPlaying.equals(getString(R.string.no_track)))
								playing = getString(R.string.listening_to, tempPlaying);
						}
					}
					AudioItem audioItem = audioService.getCurrentItem();
					if(audioItem != null) {
						if(audioItem.hasShareableUri()) {
							if(playing.length() > 0)
								playing = playing + " ";
							playing = playing + audioItem.uri;
						}
					}
				} else {
					if(playlist != null) {
						int trackNum = playlist.getCurrentIndex();
						if(trackNum != -1) {
							playing = getNowPlayingText(playlist.getCurrentItem());
						}
					}
				}

				if(playing.length() == 0) {
					String tempText = AudioText.getText(this, sharedTextId);
					playing = getString(R.string.listening_to, tempText);
				}

				Intent chooserIntent = new Intent(Intent.ACTION_SEND);
				chooserIntent.setType("text/plain");
				chooserIntent.putExtra(Intent.EXTRA_TEXT, playing);

				startActivity(chooserIntent);
				handled = true;
				break;
			// The list position is saved before expanding, so refreshList can scroll back to it
			// when the expanded list arrives.
			case R.id.refresh:
				savePreferencesState();
				expandPlaylist();

				getEventName();
				getActivityTitleForAnalytics();
				handled = true;
				break;
			default:
				break;
		}

		// An unhandled item returns exactly what the superclass returns.
		if(!handled) {
			if(super.onOptionsItemSelected(item))
				return true;
			else
				return false;
		} else {
			return true;
		}
	}

	@Override
	protected void onPause() {
		super.onPause();

		// Saved on every pause, so the list position, playback state and current index survive
		// even if the process is later killed.
		savePreferencesState();

		retainingInstance = false;
	}

	@Override
	protected void onPrepareDialog(int id, Dialog dialog) {
		super.onPrepareDialog(id, dialog);
		// Dialog 2 is filled from the trackInfo fields. Dialog 3 starts the lookup for infoItem: a
		// stream status task for live streams, an asset or file metadata task for local tracks.
		switch(id) {
			case 2:
				if(showingTrackInfo && trackInfoView != null) {
					TextView view = (TextView)trackInfoView.findViewById(R.id.title_text);
					// A missing or empty title is replaced with the track_has_no_title string so
					// the dialog never shows a blank title.
					if(view != null)
						view.setText(trackInfoTitle != null && trackInfoTitle.length() > 0 ? trackInfoTitle : getString(R.string.track_has_no_title));

					// Each optional section is a heading, a divider line and a text view, shown or
					// hidden together. An empty artist, album, year, status or description removes
					// the whole section.
					View heading = trackInfoView.findViewById(R.id.artist_heading);
					View line = trackInfoView.findViewById(R.id.artist_line);
					view = (TextView)trackInfoView.findViewById(R.id.artist_text);
					if(trackInfoArtist != null && trackInfoArtist.length() > 0) {
						if(heading != null)
							heading.setVisibility(View.VISIBLE);
						if(line != null)
							line.setVisibility(View.VISIBLE);
						if(view != null) {
							view.setText(trackInfoArtist);
							view.setVisibility(View.VISIBLE);
						}
					} else {
						if(heading != null)
							heading.setVisibility(View.GONE);
						if(line != null)
							line.setVisibility(View.GONE);
						if(view != null)
							view.setVisibility(View.GONE);
					}

					heading = trackInfoView.findViewById(R.id.album_heading);
					line = trackInfoView.findViewById(R.id.album_line);
					view = (TextView)trackInfoView.findViewById(R.id.album_text);
					if(trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
						if(heading != null)
							heading.setVisibility(View.VISIBLE);
						if(line != null)
							line.setVisibility(View.VISIBLE);
						if(view != null) {
							view.setText(trackInfoAlbum);
							view.setVisibility(View.VISIBLE);
						}
					} else {
						if(heading != null)
							heading.setVisibility(View.GONE);
						if(line != null)
							line.setVisibility(View.GONE);
						if(view != null)
							view.setVisibility(View.GONE);
					}

					heading = trackInfoView.findViewById(R.id.year_heading);
					line = trackInfoView.findViewById(R.id.year_line);
					view = (TextView)trackInfoView.findViewById(R.id.year_text);
					if(trackInfoYear != null && trackInfoYear.length() > 0) {
						if(heading != null)
							heading.setVisibility(View.VISIBLE);
						if(line != null)
							line.setVisibility(View.VISIBLE);
						if(view != null) {
							view.setText(trackInfoYear);
							view.setVisibility(View.VISIBLE);
						}
					} else {
						if(heading != null)
							heading.setVisibility(View.GONE);
						if(line != null)
							line.setVisibility(View.GONE);
						if(view != null)
							view.setVisibility(View.GONE);
					}

					heading = trackInfoView.findViewById(R.id.shoutcast_heading);
					line = trackInfoView.findViewById(R.id.shoutcast_line);
					view = (TextView)trackInfoView.findViewById(R.id.shoutcast_text);
					if(trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
						if(heading != null)
							heading.setVisibility(View.VISIBLE);
						if(line != null)
							line.setVisibility(View.VISIBLE);
						if(view != null) {
							view.setText(trackInfoShoutcast);
							view.setVisibility(View.VISIBLE);
						}
					} else {
						if(heading != null)
							heading.setVisibility(View.GONE);
						if(line != null)
							line.setVisibility(View.GONE);
						if(view != null)
							view.setVisibility(View.GONE);
					}

					heading = trackInfoView.findViewById(R.id.description_heading);
					line = trackInfoView.findViewById(R.id.description_line);
					TextView descriptionView = (TextView)trackInfoView.findViewById(R.id.description_text);
					if(trackInfoDescription != null && trackInfoDescription.length() > 0) {
						if(heading != null)
							heading.setVisibility(View.VISIBLE);
						if(line != null)
							line.setVisibility(View.VISIBLE);
						if(descriptionView != null) {
							descriptionView.setText(trackInfoDescription);
							descriptionView.setVisibility(View.VISIBLE);

							// The saved scroll position is applied in a posted Runnable, which
							// runs after the dialog has laid out its text; scrolling earlier would
							// have no content height to scroll into.
							final ScrollView scrollView = (ScrollView)trackInfoView.findViewById(R.id.scrollview);
							if(scrollView != null) {
								scrollView.post(new Runnable() {
									@Override
									public void run() {
										scrollView.scrollTo(0, trackInfoScrollY);
									}
								});
							}
						}
					} else {
						if(heading != null)
							heading.setVisibility(View.GONE);
						if(line != null)
							line.setVisibility(View.GONE);
						if(descriptionView != null)
							descriptionView.setVisibility(View.GONE);
					}
				}
				break;
			// The lookup key is infoItem. When it is missing, for example after a cancel cleared
			// it, an error runnable is posted instead.
			case 3:
				if(infoItem != null) {
					AudioItem audioItem = infoItem;
					if(audioItem.trackType.isLiveStream()) {
						// Internet stream
						boolean needToGetInfo = differsFromLastBad(audioItem.uri);
						// A stream whose URI matches lastBadStatusUrl is not queried again and
						// goes straight to showTrackInfo with an empty result. Any other URI
						// starts a StreamStatusTask whose listener reports back.
						if(needToGetInfo) {
							infoItem = audioItem;
							Audio370748ItemListener listener = new Audio370748ItemListener(this, audioItem);
							StreamStatusTask task = new StreamStatusTask(listener);
							infoTask = task;
							task.execute(new String[]{audioItem.uri});
						} else {
							showTrackInfo(audioItem, AudioItemResult.empty());
						}
					} else {
						// Local track
						infoItem = audioItem;
						// Local tracks use asset metadata when the file is bundled and file
						// metadata otherwise. Both listeners are built around this activity and
						// the item.
						Audio370748TrackInfoListener listener = new Audio370748TrackInfoListener(this, audioItem);
						if(audioItem.isAsset()) {
							AssetMetadataTask task = new AssetMetadataTask(listener);
							infoTask = task;

							// Get path on assets for the track
							try {
								String filename = audioItem.uri;
								// The asset path is the playlist folder plus the file name.
								// Example: folder "Audio370748/playlist_838249_710560_370748" and
								// uri "a.mp3" give that folder followed by "/a.mp3"; an empty
								// folder leaves just "a.mp3".
								String folder = playlist != null ? playlist.folder : "Audio370748/playlist_838249_710560_370748";
								String path;
								if(folder != null && !"".equals(folder))
									path = folder + "/" + filename;
								else
									path = filename;
								AssetFileDescriptor afd = getAssets().openFd(path);
								task.execute(new AssetFileDescriptor[]{afd});
							} catch (IOException ex) {
								ex.printStackTrace();
								infoTask = null;
								infoItem = null;
								if(handler != null)
									handler.post(new Audio370748PrepareRunnable(this, audioItem));
							}
						} else {
							LocalMetadataTask task = new LocalMetadataTask(listener);
							infoTask = task;
							task.execute(new String[]{audioItem.uri});
						}
					}
				} else {
					if(handler != null)
						handler.post(new Audio370748TrackInfoErrorRunnable(this));
				}
				break;
		}
	}

	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		// The submenu radio items are checked from the stored modes each time the menu opens, so
		// the checks follow changes made from the control bar.
		MenuItem item = menu.findItem(R.id.shuffle_mode);
		if(item != null) {
			SubMenu subMenu = item.getSubMenu();
			if(subMenu != null) {
				MenuItem menuItem = subMenu.findItem(getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL ? R.id.shuffle_mode_off : R.id.shuffle_mode_on);
				if(menuItem != null)
					menuItem.setChecked(true);
			}
		}

		item = menu.findItem(R.id.repeat_mode);
		if(item != null) {
			SubMenu subMenu = item.getSubMenu();
			if(subMenu != null) {
				int itemId = R.id.repeat_mode_off;
				Playlist.RepeatMode repeatMode = getRepeatMode();
				switch(repeatMode) {
					case ONE_TRACK:
						itemId = R.id.repeat_mode_single;
						break;
					case ALL_TRACKS:
						itemId = R.id.repeat_mode_all;
						break;
					default:
						break;
				}
				MenuItem menuItem = subMenu.findItem(itemId);
				if(menuItem != null)
					menuItem.setChecked(true);
			}
		}

		return super.onPrepareOptionsMenu(menu);
	}

	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
		// Request codes are the pending types 1, 2 and 3, mapped to RingtoneManager types.
		// Example: code 2 with grantResults[0] granted calls setRingtone(pendingIndex,
		// TYPE_NOTIFICATION). A denial or an empty result does nothing.
		switch(requestCode) {
			case 1:
				if(grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
					setRingtone(pendingIndex, RingtoneManager.TYPE_RINGTONE);
				break;
			case 2:
				if(grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
					setRingtone(pendingIndex, RingtoneManager.TYPE_NOTIFICATION);
				break;
			case 3:
				if(grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
					setRingtone(pendingIndex, RingtoneManager.TYPE_ALARM);
				break;
			default:
				super.onRequestPermissionsResult(requestCode, permissions, grantResults);
				break;
		}
		// Pending state is cleared for every request code, including ones handled by the
		// superclass, so a ringtone request never outlives one permission round.
		pendingType = -1;
		pendingIndex = -1;
	}

	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState) {
		super.onRestoreInstanceState(savedInstanceState);
	}

	@Override
	public Object onRetainCustomNonConfigurationInstance() {
		// Only records that a configuration change is retaining the instance; onPause clears the
		// flag again.
		retainingInstance = true;

		return super.onRetainCustomNonConfigurationInstance();
	}

	@Override
	public void onSaveInstanceState(Bundle savedInstanceState) {
		super.onSaveInstanceState(savedInstanceState);

		// infoItem is saved only while a lookup is running; onCreate treats its presence as a
		// lookup to resume.
		if(infoItem != null)
			savedInstanceState.putParcelable("GettingTrackInfo", infoItem);

		savedInstanceState.putString("LastBad7Html", lastBadStatusUrl);
		savedInstanceState.putBoolean("ShowingTrackInfo", showingTrackInfo);
		// The scroll offset is read from the live dialog only while it is showing; otherwise
		// trackInfoScrollY is not written and onCreate reads 0.
		if(showingTrackInfo && trackInfoView != null) {
			View scrollView = trackInfoView.findViewById(R.id.scrollview);
			if(scrollView != null) {
				trackInfoScrollY = scrollView.getScrollY();
				savedInstanceState.putInt("TrackInfoScrollY", trackInfoScrollY);
			}
		}
		savedInstanceState.putString("TrackInfoTitle", trackInfoTitle);
		savedInstanceState.putString("TrackInfoAlbum", trackInfoAlbum);
		savedInstanceState.putString("TrackInfoArtist", trackInfoArtist);
		savedInstanceState.putString("TrackInfoYear", trackInfoYear);
		savedInstanceState.putString("TrackInfoShoutcast", trackInfoShoutcast);
		savedInstanceState.putString("TrackInfoDescription", trackInfoDescription);
		savedInstanceState.putBoolean("StartProgressWhenActionReady", startProgressWhenReady);
		savedInstanceState.putBoolean("NeedRefreshAction", needRefreshAction);
		savedInstanceState.putBoolean("PlaylistIsExpandable", playlistExpandable);
		savedInstanceState.putString("StatusText", statusText);
	}

	@Override
	protected void onStart() {
		super.onStart();

		// The player type preference is reread on each start, so a change made elsewhere takes
		// effect when returning to this screen.
		playerType = PodcastPreferences.getPlayerType(this);

		// The audio service is bound with a START action and player type 0. serviceBinding blocks
		// a second bind while the first is still pending.
		if(!serviceBound && !serviceBinding) {
			serviceBinding = true;
			Intent intent = new Intent("com.mivorio.dev710560.app838249.audio.action.START", null, this, AudioService.class);
			intent.putExtra("com.mivorio.dev710560.app838249.extra.PLAYER_TYPE", 0);
			bindService(intent, audioServiceConnection, Context.BIND_AUTO_CREATE);
		}
		if (!cacheBound) {
			// cacheBound takes bindService's return value straight away, so a failed bind leaves
			// it false and onStop skips the unbind.
			cacheBound = bindService(new Intent(this, AudioCacheService.class), cacheServiceConnection, Context.BIND_AUTO_CREATE);
		}

		// Each receiver is registered only when its field is null, and onStop unregisters it and
		// nulls the field, so registrations are paired one-to-one across start and stop.
		if(audioServiceReceiver == null) {
			IntentFilter audioServiceIntentFilter = new IntentFilter("com.mivorio.dev710560.app838249.broadcast.STATE_CHANGED");
			audioServiceIntentFilter.addAction("com.mivorio.dev710560.app838249.broadcast.NOW_PLAYING_TEXT_CHANGED");
			audioServiceIntentFilter.addAction("com.mivorio.dev710560.app838249.broadcast.POSITION_CHANGED");
			audioServiceIntentFilter.addAction("com.mivorio.dev710560.app838249.broadcast.TRACK_CHANGED");
			audioServiceIntentFilter.addAction("com.mivorio.dev710560.app838249.broadcast.ERROR");
			audioServiceIntentFilter.addCategory(Intent.CATEGORY_DEFAULT);
			audioServiceReceiver = new AudioServiceReceiver();
			if(audioServiceReceiver != null)
				localBroadcastManager.registerReceiver(audioServiceReceiver, audioServiceIntentFilter);
		}

		if(setRingtoneReceiver == null) {
			IntentFilter setRingtoneServiceIntentFilter = new IntentFilter("com.mivorio.dev710560.app838249.SetRingtoneService.RINGTONE_SET");
			setRingtoneServiceIntentFilter.addAction("com.mivorio.dev710560.app838249.SetRingtoneService.ERROR");
			setRingtoneServiceIntentFilter.addCategory(Intent.CATEGORY_DEFAULT);
			setRingtoneReceiver = new SetRingtoneReceiver();
			if(setRingtoneReceiver != null)
				localBroadcastManager.registerReceiver(setRingtoneReceiver, setRingtoneServiceIntentFilter);
		}

		if(playlistManagerReceiver == null) {
			IntentFilter playlistIntentFilter = new IntentFilter("com.mivorio.dev710560.app838249.Audio370748.PlaylistManager.broadcast.PLAYLIST_LOADED");
			playlistIntentFilter.addAction("com.mivorio.dev710560.app838249.Audio370748.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			playlistIntentFilter.addAction("com.mivorio.dev710560.app838249.Audio370748.PlaylistManager.broadcast.PLAYLIST_SAVED");
			playlistIntentFilter.addAction("com.mivorio.dev710560.app838249.Audio370748.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			playlistIntentFilter.addAction("com.mivorio.dev710560.app838249.Audio370748.PlaylistManager.broadcast.ERROR");
			playlistIntentFilter.addCategory(Intent.CATEGORY_DEFAULT);
			playlistManagerReceiver = new PlaylistManagerReceiver();
			if(playlistManagerReceiver != null) {
				localBroadcastManager.registerReceiver(playlistManagerReceiver, playlistIntentFilter);
			}
		}

		// Run before the service connects, this shows the idle state; onServiceConnected calls it
		// again with a live service.
		updateServiceState();
	}

	@Override
	protected void onStop() {
		super.onStop();

		// An expandable playlist is saved through the manager on every stop, unless the manager is
		// already saving or expanding, which would write the file itself.
		if(playlistExpandable) {
			boolean isSaving = Audio370748_PlaylistManager.isSavingOrExpanding(this);
			if(!isSaving)
				saveToPlaylistManager();
		}

		// Stop and clear out the cache sync task, if it exists
		if(cacheSyncTask != null) {
			// The cache sync task is cancelled so its loops stop at the next isCancelled check and
			// onPostExecute skips the redraw.
			cacheSyncTask.cancel(true);
			cacheSyncTask = null;
		}

		// Unbinds when bound or still binding, and clears both flags so the next onStart binds
		// again.
		if (serviceBound || serviceBinding) {
			unbindService(audioServiceConnection);
			serviceBound = false;
			serviceBinding = false;
		}
		if (cacheBound) {
			unbindService(cacheServiceConnection);
			cacheBound = false;
		}

		if(audioServiceReceiver != null) {
			localBroadcastManager.unregisterReceiver(audioServiceReceiver);
			audioServiceReceiver = null;
		}

		if(setRingtoneReceiver != null) {
			localBroadcastManager.unregisterReceiver(setRingtoneReceiver);
			setRingtoneReceiver = null;
		}

		if(playlistManagerReceiver != null) {
			localBroadcastManager.unregisterReceiver(playlistManagerReceiver);
			playlistManagerReceiver = null;
		}

		// Dropping the cached views makes the next updateServiceState look them up again and,
		// because trackTitleView is null, refresh the title from the service.
		trackTitleView = null;
		seekBar = null;

		stopRefreshProgress();
	}

	@Override
	protected void onRestart() {
		super.onRestart();

		// On return, the manager's recorded status decides the next step: EXPANDED starts a new
		// expansion, SAVED reloads the file with a one-day maximum age, and any other status does
		// nothing.
		if(playlistExpandable) {
			AdHelper.onRestart();

			PlaylistStatus status = Audio370748_PlaylistManager.readStatus(this);
			if(status == PlaylistStatus.EXPANDED)
				expandPlaylist();
			else if(status == PlaylistStatus.SAVED)
				loadPlaylist(1000 * 60 * 60 * 24);
		}
	}

	@Override
	protected void onResume() {
		super.onResume();

	}

	@Override
	protected void onToolbarSwatchReady(int backgroundColor, int titleColor) {
		// A background of -1 means no swatch colour; otherwise the control bar takes the toolbar
		// background so the two match.
		if(backgroundColor != -1) {
			// Remember the toolbar background color
			toolbarColor = backgroundColor;

			LinearLayout controls = (LinearLayout)findViewById(R.id.music_controls);
			if(controls != null) {
				controls.setBackgroundColor(toolbarColor);
			}
		}

		// titleColor may itself be -1, in which case applyToolbarColors falls back to the toolbar
		// theme's text colour.
		applyToolbarColors(titleColor);
	}

	@Override
	protected void onUserLeaveHint() {
	}

	@Override
	protected void setContentView() {
		setContentView(R.layout.audio_main);
	}

	@Override
	public void onTrackClick(int index) {
		// Negative indexes, such as an adapter's "no position", are ignored.
		if (index < 0)
			return;

		playTrack(index);

		getEventName();
		getActivityTitleForAnalytics();
	}

	@Override
	public void onCreateTrackContextMenu(ContextMenu menu, int index) {
		// Entries use the track index as item id and the action code as group id, matching
		// onContextItemSelected. The ringtone entry also requires telephony, since a device
		// without a phone radio cannot use a ringtone.
		if (playlist != null) {
			if (playlist.isValidIndex(index)) {
				AudioItem audioItem = playlist.getItem(index);
				String menuText;
				if (audioItem != null) {
					menu.setHeaderTitle(audioItem.title);
					menuText = getString(R.string.audio_context_menu_track_info);
					// Track info is offered for any valid item, independent of the capability
					// flags.
					menu.add(6, index, 0, menuText);
				} else {
					menu.setHeaderTitle(R.string.audio_context_menu_title);
				}

				if(canSetRingtone && hasTelephony()) {
					menuText = getString(R.string.audio_context_menu_ringtone);
					menu.add(1, index, 0, menuText);
				}
				if(canSetNotification) {
					menuText = getString(R.string.audio_context_menu_notification_sound);
					menu.add(2, index, 0, menuText);
				}
				if(canSetAlarm) {
					menuText = getString(R.string.audio_context_menu_alarm_sound);
					menu.add(3, index, 0, menuText);
				}
				if(canShare) {
					menuText = getString(R.string.audio_context_menu_share);
					menu.add(4, index, 0, menuText);
				}
			}
		}
	}

	/**
	 * The mode goes to both the activity's playlist and the service's playlist, is stored under
	 * PLAYLIST_MODE, and the toast appears only when a message is given; the menu passes null and
	 * stays silent.
	 */
	private void setShuffleMode(Playlist.ShuffleMode shuffleMode, String message) {
		if(playlist != null) {
			playlist.shuffleMode = shuffleMode;
			if(shuffleMode == Playlist.ShuffleMode.SHUFFLE)
				playlist.shuffle();
		}

		Playlist serviceList = null;
		if(audioService != null)
			serviceList = audioService.getPlaylist();

		if(serviceList != null) {
			serviceList.shuffleMode = shuffleMode;
			if(shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
				if(playlist != null) {
					// The service list tries to copy the activity list's shuffle order so both
					// show the same sequence, and shuffles on its own only if the copy is refused.
					if(!serviceList.takeShuffleOrderFrom(playlist))
						serviceList.shuffle();
				} else {
					serviceList.shuffle();
				}
			}
		}

		updateShuffleIndicator(shuffleMode);

		// commit() writes synchronously, so getShuffleMode reads the new value straight
		// afterwards.
		SharedPreferences prefs = getPrefs();
		if(prefs != null) {
			SharedPreferences.Editor prefsEditor = prefs.edit();
			if(prefsEditor != null) {
				prefsEditor.putString("PLAYLIST_MODE", shuffleMode.name());
				prefsEditor.commit();
			}
		}

		if(message != null && message.length() > 0) {
			showToast(message);
		}
	}

	/**
	 * Repeat mode goes to the service through its setter and to the local playlist directly, and
	 * is stored under REPEAT_MODE in the same preferences file as the shuffle mode.
	 */
	private void setRepeatMode(Playlist.RepeatMode repeatMode, String message) {
		if(audioService != null)
			audioService.setRepeatMode(repeatMode);
		if(playlist != null)
			playlist.repeatMode = repeatMode;

		updateRepeatIndicator(repeatMode);

		SharedPreferences prefs = getPrefs();
		if(prefs != null) {
			SharedPreferences.Editor prefsEditor = prefs.edit();
			if(prefsEditor != null) {
				prefsEditor.putString("REPEAT_MODE", repeatMode.name());
				prefsEditor.commit();
			}
		}

		if(message != null && message.length() > 0) {
			showToast(message);
		}
	}

	/**
	 * The stored preference wins over any playlist value. The stored string must be a ShuffleMode
	 * constant name, which setShuffleMode guarantees by writing name(); a missing value defaults
	 * to SEQUENTIAL.
	 */
	private Playlist.ShuffleMode getShuffleMode() {
		Playlist.ShuffleMode ret = null;

		SharedPreferences prefs = getPrefs();
		if(prefs != null)
			ret = Playlist.ShuffleMode.valueOf(prefs.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name()));

		// ret can only be null here when getPrefs returned null; the fallback chain then asks the
		// local playlist, then the service, then uses SEQUENTIAL.
		if(ret == null) {
			if(playlist != null)
				ret = playlist.shuffleMode;
			else if(audioService != null)
				ret = audioService.getShuffleMode();
			else
				ret = Playlist.ShuffleMode.SEQUENTIAL;
		}

		return ret;
	}

	/**
	 * Same lookup order as getShuffleMode: the REPEAT_MODE preference, defaulting to OFF, then the
	 * playlist, the service and OFF.
	 */
	private Playlist.RepeatMode getRepeatMode() {
		Playlist.RepeatMode ret = null;

		SharedPreferences prefs = getPrefs();
		if(prefs != null)
			ret = Playlist.RepeatMode.valueOf(prefs.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name()));

		if(ret == null) {
			if(playlist != null)
				ret = playlist.repeatMode;
			else if(audioService != null)
				ret = audioService.getRepeatMode();
			else
				ret = Playlist.RepeatMode.OFF;
		}

		return ret;
	}

	/**
	 * Redraws both indicators from the stored modes; called after colours change or a new playlist
	 * arrives.
	 */
	private void updateModeIndicators() {
		updateShuffleIndicator(getShuffleMode());
		updateRepeatIndicator(getRepeatMode());
	}

	/**
	 * The time views are found lazily and cached; onStop does not clear these two caches.
	 */
	private void setTotalTime(String time) {
		if(totalTimeView == null)
			totalTimeView = (TextView)findViewById(R.id.time_total);

		if(totalTimeView != null)
			totalTimeView.setText(time);
	}

	private void setCurrentTime(String time) {
		if(currentTimeView == null)
			currentTimeView = (TextView)findViewById(R.id.time_current);

		if(currentTimeView != null)
			currentTimeView.setText(time);
	}

	/**
	 * statusText holds the last title even when no view is attached. It is saved in the instance
	 * state and compared against no_track by updateServiceState and AudioServiceReceiver.
	 */
	private void setTrackTitle(String trackTitle) {
		statusText = trackTitle;

		if(trackTitleView == null)
			trackTitleView = (TextView)findViewById(R.id.track_title);

		if(trackTitleView != null)
			trackTitleView.setText(trackTitle);
	}

	/**
	 * The active colour comes from the argument, or from the toolbar theme when given -1. The
	 * inactive colour is a secondary colour derived from it, falling back to the active colour
	 * when the theme attribute is not resolved.
	 */
	private void applyToolbarColors(int toolbarTextColor) {
		if(toolbarTextColor == -1) {
			// Use the toolbar theme's text color
			int resId = ThemeAttrs.resolveResourceId(this, R.attr.toolbar_theme);
			if(resId != 0) {
				activeColor = ThemeAttrs.getTextColor(ThemeAttrs.getThemedContext(this, resId));
			}
		} else {
			activeColor = toolbarTextColor;
		}

		// Play, pause, prev, next, title and times get the active colour; shuffle and repeat get
		// the inactive colour until their update methods recolour them for the current mode.
		inactiveColor = activeColor;
		int resId = ThemeAttrs.resolveResourceId(this, R.attr.toolbar_theme);
		if(resId != 0) {
			inactiveColor = ThemeAttrs.getSecondaryColor(ThemeAttrs.getThemedContext(this, resId), activeColor);
		}

		ImageView view = (ImageView)findViewById(R.id.play);
		if(view != null)
			view.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);

		view = (ImageView)findViewById(R.id.pause);
		if(view != null)
			view.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);

		TextView view2 = (TextView)findViewById(R.id.track_title);
		if(view2 != null)
			view2.setTextColor(activeColor);

		view2 = (TextView)findViewById(R.id.time_current);
		if(view2 != null)
			view2.setTextColor(activeColor);

		view = (ImageView)findViewById(R.id.prev);
		if(view != null)
			view.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);

		view = (ImageView)findViewById(R.id.next);
		if(view != null)
			view.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);

		view = (ImageView)findViewById(R.id.indicator_shuffle);
		if(view != null)
			view.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);

		view = (ImageView)findViewById(R.id.indicator_repeat);
		if(view != null)
			view.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);

		view2 = (TextView)findViewById(R.id.time_total);
		if(view2 != null)
			view2.setTextColor(activeColor);
	}

	private void saveToPlaylistManager() {
		// Start the playlist manager to save the current playlist
		Intent saveIntent = new Intent("com.mivorio.dev710560.app838249.Audio370748.PlaylistManager.action.SAVE", null, this, Audio370748_PlaylistManager.class);
		saveIntent.putExtra("com.mivorio.dev710560.app838249.PlaylistManager.extra.FILENAME", "Audio370748_playlist.json");

		Audio370748_PlaylistManager.setCurrentPlaylist(playlist);

		startService(saveIntent);
	}

	/**
	 * Asks the manager to read the JSON file. The result arrives as PLAYLIST_LOADED, or as
	 * PLAYLIST_NOT_LOADED, which leads to expandPlaylist.
	 */
	private void loadPlaylist(long maxAge) {
		// Start the playlist manager to load the playlist async
		Intent loadIntent = new Intent("com.mivorio.dev710560.app838249.Audio370748.PlaylistManager.action.LOAD", null, this, Audio370748_PlaylistManager.class);
		loadIntent.putExtra("com.mivorio.dev710560.app838249.PlaylistManager.extra.FILENAME", "Audio370748_playlist.json");
		// Passed through unchanged; onCreate passes 0 or one day, and onRestart one day.
		loadIntent.putExtra("com.mivorio.dev710560.app838249.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);

		startService(loadIntent);
	}

	/**
	 * Seeds the manager with an empty playlist carrying the folder, modes and activity class, then
	 * sends the resource array ids to expand from. With SAVE_AFTER_EXPANDING set, the
	 * PLAYLIST_EXPANDED handler does not save again.
	 */
	private void expandPlaylist() {
		// Start the playlist manager to expand the playlist async
		Intent loadIntent = new Intent("com.mivorio.dev710560.app838249.Audio370748.PlaylistManager.action.EXPAND", null, getApplicationContext(), Audio370748_PlaylistManager.class);
		Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
		builder.folder = "Audio370748/playlist_838249_710560_370748";
		builder.source = Playlist.PlaylistSource.AUTOMATIC;
		builder.shuffleMode = getShuffleMode();
		builder.repeatMode = getRepeatMode();
		builder.activityClassName = getClass().getName();
		Audio370748_PlaylistManager.setCurrentPlaylist(builder.build());
		loadIntent.putExtra("com.mivorio.dev710560.app838249.PlaylistManager.extra.FILES_RES_ID", R.array.Audio370748_track_files);
		loadIntent.putExtra("com.mivorio.dev710560.app838249.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio370748_track_titles);
		loadIntent.putExtra("com.mivorio.dev710560.app838249.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio370748_track_descriptions);
		loadIntent.putExtra("com.mivorio.dev710560.app838249.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio370748_track_types);
		loadIntent.putExtra("com.mivorio.dev710560.app838249.PlaylistManager.extra.FILENAME", "Audio370748_playlist.json");
		loadIntent.putExtra("com.mivorio.dev710560.app838249.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);

		startService(loadIntent);

		// The spinner runs until PLAYLIST_EXPANDED, an ERROR_EXPANDING status or onStop collapses
		// it.
		startRefreshProgress();
	}

	/**
	 * Creates the adapter on first use and afterwards only swaps its playlist. It then restores
	 * the scroll position and runs any waiting autoplay.
	 */
	private void refreshList() {
		if(recyclerView == null)
			return;

		if(recyclerView.getAdapter() == null) {
			recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_audio370748));
		} else {
			PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
			if(adapter != null)
				adapter.setPlaylist(playlist);
		}

		// Reads the activity-private preferences written by savePreferencesState, not the shared
		// file used for modes; 0 is the default.
		SharedPreferences prefs = getPreferences(MODE_PRIVATE);
		if(prefs != null) {
			int listIndex = prefs.getInt("listIndex", 0);
			if(layoutManager != null)
				layoutManager.scrollToPosition(listIndex);
		}

		if(playlist != null && audioService != null) {
			// Autoplay only starts when the service is stopped, or paused on a different playlist,
			// so opening the screen never interrupts current playback. autoPlayTrack is consumed
			// either way.
			if(autoPlayTrack >= 0) {
				boolean isCurrentlyPlaying = playlist.isSamePlaylist(audioService.getPlaylist());
				if(audioService.isStopped() || (audioService.isPaused() && !isCurrentlyPlaying)) {
					playTrack(autoPlayTrack);
				}
				autoPlayTrack = -1;
			} else if(autoPlayFirst) {
				boolean isCurrentlyPlaying = playlist.isSamePlaylist(audioService.getPlaylist());
				if(audioService.isStopped() || (audioService.isPaused() && !isCurrentlyPlaying)) {
					playTrack(0);
				}
			}
			autoPlayFirst = false;
		}
	}

	/**
	 * Only compares playlists: a service that is paused or stopped on this playlist still counts,
	 * and a null service or playlist gives false.
	 */
	private boolean isCurrentPlaylistPlaying() {
		if((audioService != null) && (playlist != null)) {
			if(playlist.isSamePlaylist(audioService.getPlaylist()))
				return true;
		}

		return false;
	}

	/**
	 * Plays a track at a given index in the playlist.
	 *
	 * @param index The index of the track to play
	 */
	private void playTrack(int index) {
		// The index is set on the playlist first, then validated through the adapter. If the
		// adapter has no item there, nothing is sent to the service, though the playlist index has
		// already changed.
		if (playlist != null)
			playlist.setCurrentIndex(index);

		boolean itemOk = false;
		PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
		AudioItem item = null;
		if (adapter != null)
			item = (AudioItem) adapter.getItem(index);
		if (item != null)
			itemOk = true;

		// The service is given the current playlist before the play intent so TRACK_INDEX is read
		// against the right list.
		if (itemOk && audioService != null) {
			audioService.setPlaylist(playlist);
			audioService.playerType = 0;
			audioService.setResumeOnStart(false);

			Intent startIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
			startIntent.putExtra("com.mivorio.dev710560.app838249.extra.TRACK_INDEX", index);

			startService(startIntent);

			// Clearing the cached title view makes the next updateServiceState refresh the title
			// for the new track.
			trackTitleView = null;
			
			// After a disconnect, serviceBound is false while audioService is still set, so the
			// service is bound again with the same intent.
			if(!serviceBound) {
				serviceBinding = true;
				bindService(startIntent, audioServiceConnection, Context.BIND_AUTO_CREATE);
			} else {
				updateServiceState();
			}
		}
	}

	/**
	 * Returns true if the URI differs from the one last found to have bad HTML.
	 */
	private boolean differsFromLastBad(String uri) {
		// A null URI gives false. Example: with lastBadStatusUrl "u1", "u2" gives true and "u1"
		// gives false.
		return uri != null && !uri.equals(lastBadStatusUrl);
	}

	/**
	 * A file counts only when the cache service is bound, the name is non-empty and the path the
	 * service gives for it exists.
	 */
	private boolean cachedFileExists(String fileName) {
		return audioCacheService != null && fileName != null && fileName.length() > 0
				&& new File(audioCacheService.getCachePath(fileName)).exists();
	}

	/**
	 * The task and item are cleared at once so a cancel of dialog 3 no longer finds a running
	 * lookup. The UI work is posted to the handler so it runs on the main thread whatever thread
	 * called this.
	 */
	private void showTrackInfo(final AudioItem audioItem, final AudioItemResult streamStatus) {
		infoTask = null;
		infoItem = null;

		if(handler != null) {
			handler.post(new Runnable() {
				@Override
				public void run() {
					removeDialog(3);

					String shoutcast = "";

					// A null result, or one that is the same object as AudioItemResult.empty(),
					// shows only the item title; any other result adds the stream title and a
					// status block.
					if (streamStatus == null
							|| streamStatus == AudioItemResult.empty()) {
						trackInfoTitle = audioItem.title;
					} else {
						String lineSep = System.getProperty("line.separator");

						// The stream title goes below the item title after two line separators.
						// Example: "Radio" and "Now: X" become "Radio", a blank line, then "Now:
						// X".
						if (streamStatus.getStreamTitle().length() > 0) {
							trackInfoTitle = audioItem.title + lineSep + lineSep + streamStatus.getStreamTitle();
						} else {
							trackInfoTitle = audioItem.title;
						}

						// The status block has five lines: online or offline, current and unique
						// listeners, peak, maximum and bitrate.
						shoutcast = getString(streamStatus.online != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline) + lineSep;
						shoutcast = shoutcast + getString(R.string.metadata_current_listeners, streamStatus.currentListeners, streamStatus.uniqueListeners) + lineSep;
						shoutcast = shoutcast + getString(R.string.metadata_peak_listeners, streamStatus.peakListeners) + lineSep;
						shoutcast = shoutcast + getString(R.string.metadata_max_listeners, streamStatus.maxListeners) + lineSep;
						shoutcast = shoutcast + getString(R.string.metadata_bitrate, streamStatus.bitrate);
					}

					trackInfoShoutcast = shoutcast;
					// Artist, album and year are blanked, so onPrepareDialog hides those sections
					// for this result.
					trackInfoArtist = "";
					trackInfoAlbum = "";
					trackInfoYear = "";
					trackInfoDescription = audioItem.description;
					trackInfoScrollY = 0;

					showingTrackInfo = true;

					showDialog(2);

					differsFromLastBad(audioItem.uri);
				}
			});
		}
	}

	/**
	 * Hands a newly loaded playlist to the service while keeping the service's current track. Both
	 * call sites have already set the playlist field to newPlaylist, so equalsPlaylist compares
	 * the service list with the new one.
	 */
	private void syncServicePlaylist(Playlist newPlaylist) {
		if(audioService != null && newPlaylist != null) {
			Playlist servicePlaylist = audioService.getPlaylist();
			if(servicePlaylist != null) {
				Playlist.checkConsistency();
				// When the lists differ, indexes carry over only if they hold the same tracks;
				// otherwise the method returns and the service keeps its own playlist.
				if(!servicePlaylist.equalsPlaylist(playlist)) {
					// The indexes are only meaningful if both lists hold the same tracks
					if(!servicePlaylist.isSamePlaylist(newPlaylist))
						return;

					// The service list's index is used when its item matches the service's current
					// item. Otherwise the new list is searched by item and then by URI; -1 means
					// no match, and the new list's index is left as it is.
					int loadedIndex = servicePlaylist.getCurrentIndex();
					if(loadedIndex == -1 || !AudioItem.isSameTrack(servicePlaylist.getItem(loadedIndex), audioService.getCurrentItem())) {
						AudioItem serviceItem = audioService.getCurrentItem();
						if(serviceItem != null) {
							loadedIndex = newPlaylist.indexOf(serviceItem);
							if(loadedIndex == -1) {
								loadedIndex = newPlaylist.indexOfUri(serviceItem.uri);
							}
						} else {
							loadedIndex = -1;
						}
					}

					if(newPlaylist.isValidIndex(loadedIndex)) {
						newPlaylist.setCurrentIndex(loadedIndex);
					}
				}
				// The playback state is copied so the new list shows the service's playing, paused
				// or stopped state in its rows.
				newPlaylist.playbackState = audioService.getPlaybackState();
			}
			audioService.setPlaylist(newPlaylist);
			audioService.playerType = 0;
		}
	}

	/**
	 * OK and Cancel share one listener, which tells them apart by the which argument
	 * (BUTTON_POSITIVE or otherwise); a dismissal goes to the separate cancel listener.
	 */
	private void showConfirmDialog(String message, DialogInterface.OnClickListener listener, DialogInterface.OnCancelListener cancelListener) {
		new android.support.v7.app.AlertDialog.Builder(this)
				.setMessage(message)
				.setPositiveButton(android.R.string.ok, listener)
				.setNegativeButton(android.R.string.cancel, listener)
				.setOnCancelListener(cancelListener)
				.create()
				.show();
	}

	private boolean canWriteSettings() {
		boolean ret = true;
		// Before API 23 (M) there is no runtime check for system settings, so writing is treated
		// as allowed.
		if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
			ret = Settings.System.canWrite(this);
		}
		return ret;
	}

	/**
	 * Without a TelephonyManager the device is assumed to have telephony; only PHONE_TYPE_NONE
	 * gives false.
	 */
	private boolean hasTelephony() {
		boolean ret = true;
		TelephonyManager manager = (TelephonyManager)getSystemService(Context.TELEPHONY_SERVICE);
		if(manager != null) {
			int type = manager.getPhoneType();
			if(type == TelephonyManager.PHONE_TYPE_NONE)
				ret = false;
		}
		return ret;
	}

	private static String getEventName() {
		return "Audio".toLowerCase() + "_event";
	}

	/**
	 * Second permission step, for storage. The request is recorded first so it survives the
	 * asynchronous permission flow. Whether asked directly or after the rationale dialog, the
	 * request code is the type, so onRequestPermissionsResult can map it back.
	 */
	private void setRingtoneWithPermission(int type, int index) {
		pendingType = type;
		pendingIndex = index;
		if(ContextCompat.checkSelfPermission(this, "android.permission.WRITE_EXTERNAL_STORAGE") != PackageManager.PERMISSION_GRANTED) {
			// When Android says a rationale is due, the user confirms first; declining or
			// cancelling clears the pending request.
			if(ActivityCompat.shouldShowRequestPermissionRationale(this, "android.permission.WRITE_EXTERNAL_STORAGE")) {
				showConfirmDialog(getString(R.string.file_save_permission_request), new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						switch(which) {
							case DialogInterface.BUTTON_POSITIVE:
								ActivityCompat.requestPermissions(Audio370748.this,
										new String[]{"android.permission.WRITE_EXTERNAL_STORAGE"}, pendingType);
								break;
							default:
								pendingType = -1;
								pendingIndex = -1;
						}
					}
				}, new DialogInterface.OnCancelListener() {
					@Override
					public void onCancel(DialogInterface dialog) {
						pendingType = -1;
						pendingIndex = -1;
					}
				});
				return;
			}
			ActivityCompat.requestPermissions(this, new String[]{"android.permission.WRITE_EXTERNAL_STORAGE"}, type);
			return;
		}

		// Permission already held: the type is mapped to a RingtoneManager type and applied at
		// once, and the pending request is cleared.
		switch(type) {
			case 1:
				setRingtone(index, RingtoneManager.TYPE_RINGTONE);
				break;
			case 2:
				setRingtone(index, RingtoneManager.TYPE_NOTIFICATION);
				break;
			case 3:
				setRingtone(index, RingtoneManager.TYPE_ALARM);
				break;
			default:
				break;
		}
		pendingType = -1;
		pendingIndex = -1;
	}

	/**
	 * Opens the system write-settings screen for this package and waits for request 50 in
	 * onActivityResult. Declining or cancelling the confirm dialog clears the pending request.
	 */
	private void requestWriteSettings(int type, int index) {
		pendingType = type;
		pendingIndex = index;
		showConfirmDialog(getString(R.string.write_settings_permission_request), new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				switch(which) {
					case DialogInterface.BUTTON_POSITIVE:
						Intent intent = new Intent(android.provider.Settings.ACTION_MANAGE_WRITE_SETTINGS);
						intent.setData(Uri.parse("package:com.mivorio.dev710560.app838249"));
						startActivityForResult(intent, 50);
						break;
					default:
						pendingType = -1;
						pendingIndex = -1;
				}
			}
		}, new DialogInterface.OnCancelListener() {
			@Override
			public void onCancel(DialogInterface dialog) {
				pendingType = -1;
				pendingIndex = -1;
			}
		});
	}

	/**
	 * Maps a RingtoneManager type to its label for messages; any other type throws
	 * IllegalArgumentException.
	 */
	private String getRingtoneTypeName(int type) {
		int labelId;

		switch(type) {
			case RingtoneManager.TYPE_RINGTONE:
				labelId = R.string.ringtone;
				break;
			case RingtoneManager.TYPE_NOTIFICATION:
				labelId = R.string.notification_sound;
				break;
			case RingtoneManager.TYPE_ALARM:
				labelId = R.string.alarm_sound;
				break;
			default:
				throw new IllegalArgumentException("Invalid type: " + type);
		}

		return getString(labelId);
	}

	/**
	 * Checks in order: external storage mounted, playlist present, valid index, not a live stream,
	 * and for the ringtone type a phone radio. Each failure shows its own toast; success hands the
	 * item, folder and type to SetRingtoneService.
	 */
	private void setRingtone(int index, int type) {
		String storageState = Environment.getExternalStorageState();
		if (Environment.MEDIA_MOUNTED.equals(storageState)) {
			if (playlist != null) {
				AudioItem track = null;
				if (playlist.isValidIndex(index))
					track = playlist.getItem(index);

				if (track != null) {
					if (track.trackType.isLiveStream()) {
						// Internet stream
						String message = getString(R.string.unable_to_set_live_stream, getRingtoneTypeName(type));
						Toast.makeText(this, message, Toast.LENGTH_LONG).show();
					} else {
						if(!hasTelephony() && type == RingtoneManager.TYPE_RINGTONE) {
							Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
						} else {
							// Local track
							Intent setRingtoneIntentService = new Intent(this, SetRingtoneService.class);
							// The folder travels with the item, presumably so the service can find
							// bundled files stored under the playlist folder.
							setRingtoneIntentService.putExtra("com.mivorio.dev710560.app838249.SetRingtoneService.AUDIO_ITEM", track);
							setRingtoneIntentService.putExtra("com.mivorio.dev710560.app838249.SetRingtoneService.AUDIO_FOLDER", (playlist.folder));
							setRingtoneIntentService.putExtra("com.mivorio.dev710560.app838249.SetRingtoneService.RINGTONE_TYPE", type);
							startService(setRingtoneIntentService);
						}
					}
				} else {
					String message = getString(R.string.error_could_not_get_selected_item);
					Toast.makeText(this, message, Toast.LENGTH_LONG).show();
				}
			} else {
				String message = getString(R.string.error_no_playlist);
				Toast.makeText(this, message, Toast.LENGTH_LONG).show();
			}
		} else {
			String message = getString(R.string.unable_to_set_no_external_storage, getRingtoneTypeName(type));
			Toast.makeText(this, message, Toast.LENGTH_LONG).show();
		}
	}

	/**
	 * If the menu is not built yet, the request is remembered in startProgressWhenReady and
	 * replayed by onCreateOptionsMenu.
	 */
	private void startRefreshProgress() {
		boolean waitingForActionReadyInMainThread = false;

		if(refreshItem != null)
			android.support.v4.view.MenuItemCompat.expandActionView(refreshItem);
		else
			waitingForActionReadyInMainThread = true;

		startProgressWhenReady = waitingForActionReadyInMainThread;
	}

	/**
	 * Always clears the remembered request, so a spinner stopped before the menu existed never
	 * appears.
	 */
	private void stopRefreshProgress() {
		if(refreshItem != null)
			android.support.v4.view.MenuItemCompat.collapseActionView(refreshItem);
		startProgressWhenReady = false;
	}

	/**
	 * Shared preferences file for the shuffle and repeat modes, separate from the activity-private
	 * file holding the list position.
	 */
	private SharedPreferences getPrefs() {
		return getSharedPreferences("com.mivorio.dev710560.app838249.AudioActivity", MODE_PRIVATE);
	}

	/**
	 * One Toast is reused, so quick mode changes replace the text instead of queueing several
	 * toasts; empty messages are ignored.
	 */
	private void showToast(String message) {
		if(message != null && message.length() > 0) {
			if(toast == null)
				toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
			if(toast != null) {
				toast.setText(message);
				toast.show();
			}
		}
	}

	/**
	 * The pause button shows only when playing and the service is on this playlist; exactly one of
	 * the two buttons is visible at a time.
	 */
	private void updatePlayPauseButtons(boolean playing) {
		boolean showPause = false;
		if(playing && isCurrentPlaylistPlaying())
			showPause = true;

		if(playButton == null)
			playButton = (ImageButton) findViewById(R.id.play);
		if(playButton != null) {
			if(showPause)
				playButton.setVisibility(View.GONE);
			else
				playButton.setVisibility(View.VISIBLE);
		}
		if(pauseButton == null)
			pauseButton = (ImageButton) findViewById(R.id.pause);

		if(pauseButton != null) {
			if(showPause)
				pauseButton.setVisibility(View.VISIBLE);
			else
				pauseButton.setVisibility(View.GONE);
		}
	}

	/**
	 * Nothing happens until the current-time view has been found, so blinking can only stop on a
	 * resolved view, which is then forced visible.
	 */
	private void hideCurrentTimeBlink() {
		if(blinkTimer != null) {
			if(currentTimeView != null) {
				blinkTimer.stop();
				currentTimeView.setVisibility(View.VISIBLE);
			}
		}
	}

	/**
	 * OFF shows the plain repeat icon in the inactive colour, ONE_TRACK the repeat-one icon in the
	 * active colour, and ALL_TRACKS the plain icon in the active colour; the colour filter set
	 * last decides the tint.
	 */
	private void updateRepeatIndicator(Playlist.RepeatMode repeatMode) {
		ImageView view = (ImageView)findViewById(R.id.indicator_repeat);
		if(view != null) {
			int color = inactiveColor;
			switch (repeatMode) {
				case OFF:
					view.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
					color = inactiveColor;
					break;
				case ONE_TRACK:
					view.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
					color = activeColor;
					break;
				case ALL_TRACKS:
					view.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
					view.setColorFilter(ThemeAttrs.resolveColor(this, R.attr.colorPrimary));
					color = activeColor;
					break;
				default:
					view.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
					break;
			}
			view.setColorFilter(color, PorterDuff.Mode.SRC_IN);
		}
	}

	/**
	 * SHUFFLE leaves the current icon in place and only switches to the active colour; SEQUENTIAL
	 * resets the icon and uses the inactive colour.
	 */
	private void updateShuffleIndicator(Playlist.ShuffleMode shuffleMode) {
		ImageButton view = (ImageButton)findViewById(R.id.indicator_shuffle);
		if(view != null) {
			int color = inactiveColor;
			switch (shuffleMode) {
				case SEQUENTIAL:
					view.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
					color = inactiveColor;
					break;
				case SHUFFLE:
					color = activeColor;
					break;
				default:
					view.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
					break;
			}
			view.setColorFilter(color, PorterDuff.Mode.SRC_IN);
		}
	}

	/**
	 * Stores the list position, playback state and current track index in the activity-private
	 * preferences; nothing is written before the layout manager exists.
	 */
	private void savePreferencesState() {
		if(layoutManager != null) {
			// Save list position, player state and current track
			int listIndex = layoutManager.findFirstCompletelyVisibleItemPosition();
			// -1 means no row is fully visible, for example in an empty list; it is stored as 0 so
			// refreshList scrolls to the top.
			if(listIndex == -1)
				listIndex = 0;

			SharedPreferences prefs = getPreferences(MODE_PRIVATE);
			if(prefs != null) {
				SharedPreferences.Editor prefsEditor = prefs.edit();
				if(prefsEditor != null) {
					prefsEditor.putInt("listIndex", listIndex);
					if(playlist != null) {
						String rpt = playlist.playbackState.name();
						prefsEditor.putString("playerState", rpt);

						int current = playlist.getCurrentIndex();
						prefsEditor.putInt("currentTrack", current);
					}
					prefsEditor.commit();
				}
			}
		}
	}

	/**
	 * Rebuilds the control bar from the service. The seek bar is looked up every time because
	 * onStop clears it, and without it nothing else is updated.
	 */
	private void updateServiceState() {
		
		seekBar = (SeekBar) findViewById(R.id.seekbar);
		
		if (seekBar == null)
			return;

		// The service drives the bar only while it holds this playlist; otherwise the bar is reset
		// to the disabled idle state with the no_track title.
		if ((audioService != null) && isCurrentPlaylistPlaying()) {
				seekBar.setEnabled(true);

				if (audioService.hasCurrentTrack()) {
					// The seek bar's maximum is the track duration, so progress and seekTo share
					// one millisecond scale.
					seekBar.setMax(audioService.getDuration());

					// The title is taken from the service only when no title view is cached, no
					// status is stored or the status is the no_track placeholder; a stream title
					// already shown is left alone.
					if ((trackTitleView == null) || (statusText == null) || (statusText.equals(getString(R.string.no_track))))
						setTrackTitle(audioService.getNowPlayingText());
					int currentPosition = audioService.getCurrentPosition();
					String timeText = "0:00";
					if (currentPosition != -1) {
						seekBar.setProgress(currentPosition);
						timeText = TimeFormatter.format(currentPosition);
					} else {
						seekBar.setProgress(0);
					}
					setCurrentTime(timeText);
					int duration = audioService.getDuration();
					if (duration != -1)
						timeText = TimeFormatter.format(duration);
					else
						timeText = "0:00";
					setTotalTime(timeText);

					// Starts the once-a-second update loop; progressUpdater keeps rescheduling
					// itself while the service plays.
					if(audioService.isPlaying()) {
						int delay = 1000;
						seekBar.postDelayed(progressUpdater, delay);
					}
				} else {
					seekBar.setProgress(0);
				}

				// Only user drags seek, and only while the service is on this playlist; changes
				// made by the code (fromUser false) do nothing.
				seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
					@Override
					public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                            
						if (fromUser && (audioService != null)) {
							if(isCurrentPlaylistPlaying()) {
								audioService.seekTo(progress);
							}
							setCurrentTime(TimeFormatter.format(progress));
						}
					}

					@Override
					public void onStartTrackingTouch(SeekBar seekBar) {}

					@Override
					public void onStopTrackingTouch(SeekBar seekBar) {}
				});

				updatePlayPauseButtons(audioService.isPlaying());

            } else {
				// In the idle state the list is redrawn too, so rows drop any playing marker.
				seekBar.setEnabled(false);
				seekBar.setProgress(0);
				updatePlayPauseButtons(false);
				setCurrentTime("0:00");
				setTotalTime("0:00");
				setTrackTitle(getString(R.string.no_track));
				hideCurrentTimeBlink();
			RecyclerView.Adapter adapter = recyclerView.getAdapter();
			if(adapter != null)
				adapter.notifyDataSetChanged();
		}
	}

	public class SetRingtoneReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if("com.mivorio.dev710560.app838249.SetRingtoneService.RINGTONE_SET".equals(action)) {
			} else if("com.mivorio.dev710560.app838249.SetRingtoneService.ERROR".equals(action)) {
			}
		}
	}

	public class AudioCacheServiceReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
		}
	}

	/**
	 * Turns AudioService broadcasts into control-bar updates. Every broadcast is ignored unless
	 * the service holds this activity's playlist, so another screen's playback does not change
	 * this bar.
	 */
	public class AudioServiceReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			String stateString;
			int seek;
			String title;
			AudioService.PlaybackState state;
			
			boolean isCurrentPlaylistPlaying = isCurrentPlaylistPlaying();
			
			if(!isCurrentPlaylistPlaying)
				return;

			// The STATE extra must be a PlaybackState constant name. After the state branch the
			// list is redrawn so row markers follow the new state.
			if("com.mivorio.dev710560.app838249.broadcast.STATE_CHANGED".equals(action)) {
				stateString = intent.getStringExtra("com.mivorio.dev710560.app838249.extra.STATE");
				intent.getIntExtra("com.mivorio.dev710560.app838249.extra.PLAYER_TYPE", 0);

				state = AudioService.PlaybackState.valueOf(stateString);
				switch (state) {
					// Preparing shows the new title and the pause button and resets the position
					// to 0 before any progress arrives.
					case Preparing:
						if(audioService != null)
							setTrackTitle(audioService.getNowPlayingText());

						updatePlayPauseButtons(true);

						hideCurrentTimeBlink();

						if(seekBar != null)
							seekBar.setProgress(0);
						setCurrentTime("0:00");
						break;
					// Stopped resets the position and clears the title to "", except when it
					// already shows the no_track placeholder.
					case Stopped:
						if(seekBar == null)
							seekBar = (SeekBar) findViewById(R.id.seekbar);
						if(seekBar != null)
							seekBar.setProgress(0);
						setCurrentTime("0:00");
						updatePlayPauseButtons(false);
						hideCurrentTimeBlink();
						if((statusText != null) && (!statusText.equals(getString(R.string.no_track)))) {
							setTrackTitle("");
						}
						break;
					case Playing:
						updateServiceState();
						updatePlayPauseButtons(true);
						hideCurrentTimeBlink();
						break;
					// Paused shows the play button and starts the blink; Playing stops it through
					// hideCurrentTimeBlink.
					case Paused:
						updatePlayPauseButtons(false);
						if(blinkTimer != null)
							blinkTimer.start();
						break;
					default:
						break;
				}
				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if(adapter != null)
					adapter.notifyDataSetChanged();
			} else if("com.mivorio.dev710560.app838249.broadcast.POSITION_CHANGED".equals(action)) {
				// Position updates are dropped while onStop has cleared the seek bar.
				if(seekBar != null) {
					seek = intent.getIntExtra("com.mivorio.dev710560.app838249.extra.SEEK_POSITION", 0);
					seekBar.setProgress(seek);
					setCurrentTime(TimeFormatter.format(seek));
				}
			} else if("com.mivorio.dev710560.app838249.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
				title = intent.getStringExtra("com.mivorio.dev710560.app838249.extra.NOW_PLAYING_TEXT");
				if((title != null) && (title.length() != 0)) {
					// Keep the title cleared while the player is stopped
					if(audioService != null && audioService.getPlaybackState() == AudioService.PlaybackState.Stopped
							&& (statusText != null) && (!statusText.equals(getString(R.string.no_track)))) {
						title = "";
					}
				} else {
					// An empty or missing now-playing text shows the no_track placeholder.
					title = getString(R.string.no_track);
				}
				setTrackTitle(title);
			} else if("com.mivorio.dev710560.app838249.broadcast.TRACK_CHANGED".equals(action)) {
			} else if("com.mivorio.dev710560.app838249.broadcast.ERROR".equals(action)) {
				// Errors are shown in the title line, not as a dialog or toast.
				String errorMessage = intent.getStringExtra("com.mivorio.dev710560.app838249.extra.ERROR_MESSAGE");
				if(errorMessage != null)
					setTrackTitle(errorMessage);
			}
	    }
	}

	/**
	 * Handles the playlist manager's results: load, not loaded, expand, save and error.
	 */
	public class PlaylistManagerReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if("com.mivorio.dev710560.app838249.Audio370748.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
				// Whether the service holds this activity's list, or nothing, is decided before
				// the playlist field is replaced; afterwards the field points at the loaded list
				// and the comparison would be meaningless.
				boolean serviceListIsOurList = false;
				if(audioService == null) {
					serviceListIsOurList = false;
				} else {
					Playlist serviceList = audioService.getPlaylist();
					if(serviceList == null) {
						serviceListIsOurList = true;
					} else if(!serviceList.isSamePlaylist(playlist)) {
						serviceListIsOurList = false;
					} else {
						serviceListIsOurList = true;
					}
				}

				// The stored modes overwrite whatever modes the loaded file held, so the
				// preferences stay authoritative.
				Playlist.RepeatMode repeatMode = getRepeatMode();
				Playlist.ShuffleMode shuffleMode = getShuffleMode();

				Playlist loadedPlaylist = Audio370748_PlaylistManager.getCurrentPlaylist();
				if(loadedPlaylist != null) {
					playlist = loadedPlaylist;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;

					// Sync comes before refreshList so the service's current index is in the list
					// before rows and autoplay use it.
					syncServicePlaylist(playlist);

					refreshList();

					updateModeIndicators();

					// The loaded list is saved back through the manager, so the file carries the
					// modes and index just applied.
					saveToPlaylistManager();

					if(serviceListIsOurList) {
						audioService.setPlaylist(playlist);
						audioService.playerType = 0;
					}

					updateServiceState();

					// Blinking restarts if the service is paused on this list, the same as after a
					// service connection.
					if(audioService != null && isCurrentPlaylistPlaying() && audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
						if(blinkTimer != null)
							blinkTimer.start();
					}
				}
			} else if("com.mivorio.dev710560.app838249.Audio370748.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
				// A missing or stale file falls back to building the list from resources.
				expandPlaylist();
			} else if("com.mivorio.dev710560.app838249.Audio370748.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
				// Same steps as PLAYLIST_LOADED, except that it does not save, since the expansion
				// was asked to save itself, and it always stops the spinner, even when no playlist
				// came back.
				boolean serviceListIsOurList = false;
				if(audioService == null) {
					serviceListIsOurList = false;
				} else {
					Playlist serviceList = audioService.getPlaylist();
					if(serviceList == null) {
						serviceListIsOurList = true;
					} else if(!serviceList.isSamePlaylist(playlist)) {
						serviceListIsOurList = false;
					} else {
						serviceListIsOurList = true;
					}
				}

				Playlist.RepeatMode repeatMode = getRepeatMode();
				Playlist.ShuffleMode shuffleMode = getShuffleMode();

				Playlist loadedPlaylist = Audio370748_PlaylistManager.getCurrentPlaylist();
				if(loadedPlaylist != null) {
					playlist = loadedPlaylist;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;

					syncServicePlaylist(playlist);

					refreshList();

					updateModeIndicators();

					if(serviceListIsOurList) {
						audioService.setPlaylist(playlist);
						audioService.playerType = 0;
					}
				}
				stopRefreshProgress();
			} else if("com.mivorio.dev710560.app838249.Audio370748.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
			} else if("com.mivorio.dev710560.app838249.Audio370748.PlaylistManager.broadcast.ERROR".equals(action)) {
				// The STATUS extra must be a PlaylistStatus constant name; only ERROR_EXPANDING
				// needs a UI change, to stop the spinner.
				String statusString = intent.getStringExtra("com.mivorio.dev710560.app838249.PlaylistManager.extra.STATUS");
				if(statusString != null) {
					PlaylistStatus status = PlaylistStatus.valueOf(statusString);
					switch (status) {
						case ERROR_LOADING:
							break;
						case ERROR_EXPANDING:
							stopRefreshProgress();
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

	/**
	 * Background reconciliation between the cache service's records, the cache files on disk and
	 * the player's current track. The activity field must be set before execute; doInBackground
	 * reads the activity's fields from the worker thread.
	 */
	final class CacheSyncTask extends AsyncTask {
		Audio370748 activity;

		@Override
		protected final Object doInBackground(Object[] args) {
			boolean changed = false;

			// With no bound cache service nothing is checked and the result is false.
			if ((activity.playlist != null) && (activity.audioCacheService != null)) {
				// When storage is unavailable every cached flag below is cleared, because
				// cachedFileExists is only trusted with cacheFolder true.
				boolean cacheFolder = DeviceState.isStorageAvailable();
				boolean autoCache = DeviceState.isDownloadAllowed();

				if (activity.audioService != null) {
					// Per-track player states are written only when the service holds this
					// playlist. Otherwise an empty item stands in, and isServiceItem is only used
					// together with isServicePlaylist.
					boolean isServicePlaylist = activity.playlist.isSamePlaylist(activity.audioService.getPlaylist());
					AudioItem serviceItem = isServicePlaylist ? activity.audioService.getCurrentItem() : AudioItem.empty();
					int size = activity.playlist.size();

					for (int i = 0; (i < size) && !isCancelled(); i++) {
						AudioItem audioItem = activity.playlist.getItem(i);
                        
						if (audioItem != null) {
							String filename = audioItem.uri;
							boolean isServiceItem = audioItem.isSameAs(serviceItem);

							// Only tracks the cache service knows are reconciled: a cached flag
							// without a file is cleared, and DOWNLOADED becomes cached when the
							// file exists or goes back to NONE when it does not.
							if (activity.audioCacheService.isAvailable(filename)) {
								CacheItem cacheItem = activity.audioCacheService.getCacheItem(filename);
								if (cacheItem.cached) {
									// Clear the cached flag unless the cached file exists in the cache folder
									if (!(cacheFolder && activity.cachedFileExists(cacheItem.fileName))) {
										activity.audioCacheService.setCached(filename, false);
										changed = true;
									}
								} else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
									if (cacheFolder && activity.cachedFileExists(cacheItem.fileName)) {
										activity.audioCacheService.setCached(filename, true);
									} else {
										activity.audioCacheService.setStatus(filename, CacheItem.CacheState.NONE);
									}
									changed = true;
								}

								CacheItem.CacheState cacheState = cacheItem.state;
								// QUEUED tracks start downloading only when downloads are allowed
								// and the track is a downloadable non-live file. PLAYING or
								// STREAMING records of any track other than the service's current
								// one are reset to STOPPED.
								if (autoCache && (cacheState == CacheItem.CacheState.QUEUED)) {
									if (audioItem.isDownloadable() && !audioItem.trackType.isLiveStream()) {
										activity.audioCacheService.download(audioItem.uri);
									}
								} else if ((cacheState == CacheItem.CacheState.PLAYING) || (cacheState == CacheItem.CacheState.STREAMING)) {
									if (!isServicePlaylist || !isServiceItem) {
										activity.audioCacheService.setStatus(filename, CacheItem.CacheState.STOPPED);
										changed = true;
									}
								}
							}

							// The service's current track gets STREAMING, PLAYING or PAUSED from
							// the live player. A stopped player writes nothing, so the record
							// keeps whatever the block above left.
							if (isServicePlaylist && isServiceItem) {
								CacheItem.CacheState cacheState;

								if (activity.audioService.isPlaying()) {
									if (activity.audioService.isStreaming()) {
										cacheState = CacheItem.CacheState.STREAMING;
									} else {
										cacheState = CacheItem.CacheState.PLAYING;
									}
								} else {
									if (!activity.audioService.isPaused())
										continue;
									cacheState = CacheItem.CacheState.PAUSED;
								}

								activity.audioCacheService.setStatus(filename, cacheState);
								changed = true;
							}
						}
                    }
				} else {
					// Without an audio service only the file checks run; player states are left
					// alone.
					int size = activity.playlist.size();
					for (int i = 0; (i < size) && !isCancelled(); i++) {
						AudioItem audioItem = activity.playlist.getItem(i);

						if (audioItem != null) {
							String filename = audioItem.uri;

							if (activity.audioCacheService.isAvailable(filename)) {
								CacheItem cacheItem = activity.audioCacheService.getCacheItem(filename);
								if (cacheItem.cached) {
									if (cacheFolder && activity.cachedFileExists(cacheItem.fileName))
										continue;
									activity.audioCacheService.setCached(filename, false);
								} else {
									// A track that is neither cached nor DOWNLOADED is skipped
									// before changed is set, so only real updates trigger a
									// redraw.
									if (cacheItem.state != CacheItem.CacheState.DOWNLOADED)
										continue;
									if (cacheFolder && activity.cachedFileExists(cacheItem.fileName)) {
										activity.audioCacheService.setCached(filename, true);
									} else {
										activity.audioCacheService.setStatus(filename, CacheItem.CacheState.NONE);
									}
								}
								changed = true;
							}
						}
					}
				}
			} else if (activity.playlist != null) {
				AudioCacheService cacheService = activity.audioCacheService;
			}
			
            return new Boolean(changed);
        }

		@Override
		protected final void onPostExecute(Object result) {
			// onPostExecute runs on the main thread, where the adapter may be touched. The list is
			// redrawn only if a record changed and the task was not cancelled.
			Boolean changed = (Boolean)result;
			if (!isCancelled() && changed && (activity.recyclerView != null)) {
				RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			}
		}

		@Override
		protected final void onCancelled() {
		}
	}
}
