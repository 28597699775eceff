/*
 * Runs the five audio screens through the same tests, each screen launched from its launcher
 * intent, with the real AudioService and AudioCacheService bound through the shadow application. A
 * test drives the screen with clicks, options-menu items and context-menu items, then calls pump.
 * pump idles the main looper and dispatches the services the screen started: AudioService start
 * commands and each playlist manager's onHandleIntent run in-process, while SetRingtoneService and
 * FileDownloader intents are collected in sent. Assertions read both the views and the bound
 * service's state. setUp must run before start, because it fixes every track's duration and binds
 * the services; a loopback HTTP server serves a feed and a stream status page only when the
 * screen's track files name it.
 */
package com.mivorio.dev710560.app838249;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.app.PendingIntent;
import android.app.Service;
import android.content.ComponentName;
import android.content.Intent;
import android.content.res.AssetFileDescriptor;
import android.media.MediaMetadataRetriever;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.MenuItem;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.SeekBar;
import android.widget.TextView;

import com.android.internal.view.menu.ContextMenuBuilder;
import com.sun.net.httpserver.HttpServer;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.net.InetSocketAddress;
import java.time.Duration;
import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.ParameterizedRobolectricTestRunner;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;
import org.robolectric.util.ReflectionHelpers;

/**
 * The jobs of the five audio screens, each run on every screen from its launcher intent, with the real AudioService
 * bound and the screen's playlist manager running.
 */
@RunWith(ParameterizedRobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h800dp")
public class AudioScreensTest {
	private static final String PKG = "com.mivorio.dev710560.app838249";
	/**
	 * Prefix of the extra keys that FileDownloader and play intents carry, such as X + "FROM_URI".
	 */
	private static final String X = PKG + ".extra.";

	/**
	 * The name pattern labels each run with its screen's class name, which is also the prefix of
	 * that screen's resource names.
	 */
	@ParameterizedRobolectricTestRunner.Parameters(name = "{0}")
	public static List<Object[]> screens() {
		List<Object[]> screens = new ArrayList<>();
		for (String name : new String[] {"Audio370743", "Audio370746", "Audio370748", "Audio370751", "Audio370754"}) {
			screens.add(new Object[] {name});
		}
		return screens;
	}

	private final String screen;
	private final Application app = RuntimeEnvironment.getApplication();
	/**
	 * Synchronized because HttpServer handler threads append to it while the test thread reads it.
	 */
	private final List<String> requests = Collections.synchronizedList(new ArrayList<>());
	// what the screen started on SetRingtoneService and FileDownloader
	private final List<Intent> sent = new ArrayList<>();
	/**
	 * Keyed by the manager's full class name; each manager is created on its first intent and
	 * reused for later ones within the test, so its state carries from one intent to the next.
	 */
	private final Map<String, Service> managers = new HashMap<>();
	/**
	 * Read with types from the screen's arrays; index i of files and of types describes the same
	 * playlist entry.
	 */
	private String[] files;
	private String[] types;
	private ServiceController<AudioService> audioController;
	private AudioService audio;
	private ServiceController<AudioCacheService> cacheController;
	private AudioCacheService cache;
	private ActivityController<? extends Activity> controller;
	private Activity activity;
	private HttpServer server;

	public AudioScreensTest(String screen) {
		this.screen = screen;
	}

	@Before
	public void setUp() throws Exception {
		// LocalBroadcastManager keeps a static singleton; clearing it here and in tearDown gives
		// each test a fresh one, so receivers registered during an earlier test are not reached.
		ReflectionHelpers.setStaticField(LocalBroadcastManager.class, "mInstance", null);
		// every track lasts 10 s and is prepared at once; an asset's data source is told by its offset in the APK
		ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(10000, 0));
		// The transform makes an asset's data source key depend only on its offset;
		// trackInfoShowsTagsStreamStatusOrFailure builds the same key from openFd, so the metadata
		// it adds matches what the screen reads.
		DataSource.setFileDescriptorTransform((fd, offset) -> "asset@" + offset);
		audioController = Robolectric.buildService(AudioService.class).create();
		audio = audioController.get();
		// Binding AudioService hands the screen the binder of this same instance, so the screen's
		// controls and the test's assertions on audio act on one service.
		shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, AudioService.class), audio.onBind(null));
		cacheController = Robolectric.buildService(AudioCacheService.class).create();
		cache = cacheController.get();
		shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(new Intent(app, AudioCacheService.class), new ComponentName(app, AudioCacheService.class), cache.onBind(null));
		files = array("_track_files");
		types = array("_track_types");
		// The server starts only for screens whose track files point at the loopback address; the
		// port is fixed because the arrays name it.
		if (String.join(" ", files).contains("//127.0.0.1:8765/")) {
			server = HttpServer.create(new InetSocketAddress("127.0.0.1", 8765), 0);
			// The feed lists two tracks: one titled by its EXTINF line, given by a relative path,
			// and one given by a bare absolute URL with no title.
			serve("/feed.m3u", "#EXTM3U\n#EXTINF:60,Episode one\none.mp3\nhttp://127.0.0.1:8765/two.mp3\n");
			// Per the trackInfo assertion, these comma-separated values are read as 12 listeners,
			// status online, peak 30, max 100, 9 unique, 128 kbps, and the current song title
			// last.
			serve("/stream/7.html", "<html><body>12,1,30,100,9,128,Song of the hour</body></html>");
			server.start();
		}
	}

	@After
	public void tearDown() {
		// server stays null for screens without loopback tracks.
		if (server != null) {
			server.stop(0);
		}
		audioController.destroy();
		cacheController.destroy();
		// Undoes the file descriptor transform set in setUp.
		DataSource.reset();
		ReflectionHelpers.setStaticField(LocalBroadcastManager.class, "mInstance", null);
	}

	private void serve(String path, String body) {
		// Each path is recorded before the response is written, so a test can count how many times
		// the feed was fetched; the content length is the UTF-8 byte count, not the character
		// count.
		server.createContext(path, exchange -> {
			requests.add(path);
			byte[] bytes = body.getBytes("UTF-8");
			exchange.sendResponseHeaders(200, bytes.length);
			exchange.getResponseBody().write(bytes);
			exchange.close();
		});
	}

	private String[] array(String suffix) {
		// getIdentifier returns 0 for a missing name, and getStringArray then throws, so a screen
		// without the array fails in setUp.
		return app.getResources().getStringArray(app.getResources().getIdentifier(screen + suffix, "array", PKG));
	}

	private void start() throws Exception {
		Intent launcher = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setClassName(app, PKG + "." + screen);
		// setup takes the activity through create, start and resume and makes it visible.
		controller = Robolectric.buildActivity(Class.forName(PKG + "." + screen).asSubclass(Activity.class), launcher).setup();
		activity = controller.get();
		// Pumped so the services started during launch, such as the playlist load, have run before
		// the first assertion.
		pump();
	}

	// Runs the main looper and hands the services what the screen started: AudioService and the playlist manager run
	// for real, what was started on SetRingtoneService and FileDownloader is kept in sent, the rest is dropped. A bind
	// is recorded as a start too; it does not start the service.
	private void pump() throws Exception {
		// Idling first runs posted work; handling an intent may post more work or start more
		// services, so the loop repeats until no started service is left.
		for (Intent intent; ; ) {
			shadowOf(Looper.getMainLooper()).idle();
			if ((intent = shadowOf(app).getNextStartedService()) == null) {
				return;
			}
			String name = intent.getComponent().getClassName();
			if (name.equals(AudioService.class.getName())) {
				// An intent whose action ends in .START is not passed to onStartCommand; any other
				// action reaches the bound instance with flags 0 and start id 1.
				if (!intent.getAction().endsWith(".START")) {
					audio.onStartCommand(intent, 0, 1);
				}
			} else if (name.endsWith("_PlaylistManager")) {
				Service manager = managers.get(name);
				if (manager == null) {
					managers.put(name, manager = Robolectric.buildService(Class.forName(name).asSubclass(Service.class)).create().get());
				}
				// getDeclaredMethod finds only methods declared by the manager's own class;
				// invoking it on the test thread finishes the manager's work before the looper is
				// idled again.
				Method handle = manager.getClass().getDeclaredMethod("onHandleIntent", Intent.class);
				handle.setAccessible(true);
				handle.invoke(manager, intent);
			} else if (name.equals(SetRingtoneService.class.getName()) || name.equals(FileDownloader.class.getName())) {
				// Any other started service is dropped here.
				sent.add(intent);
			}
		}
	}

	private void idleFor(long millis) throws Exception {
		// Advances the looper clock, running tasks that fall due, then delivers what they started.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
		pump();
	}

	// for the screen's AsyncTasks, which run on a worker thread
	private void waitFor(BooleanSupplier done) throws Exception {
		// Polls every 10 ms for up to 10 s, pumping each round so results posted from the worker
		// thread reach the screen; it fails with "timed out" when the limit passes.
		for (long end = System.currentTimeMillis() + 10000; !done.getAsBoolean(); Thread.sleep(10)) {
			assertTrue("timed out", System.currentTimeMillis() < end);
			pump();
		}
	}

	private View view(int id) {
		return activity.findViewById(id);
	}

	private String text(int id) {
		return ((TextView) view(id)).getText().toString();
	}

	private void click(int id) throws Exception {
		// performClick returns true only when the view has a click listener, so a view with no
		// listener fails here.
		assertTrue(view(id).performClick());
		pump();
	}

	private void menu(int id) throws Exception {
		shadowOf(activity).clickMenuItem(id);
		pump();
	}

	private RecyclerView list() {
		return (RecyclerView) view(R.id.recycler);
	}

	// The shown rows' titles, "*" after the one with the current-track marker.
	private String rows() {
		StringBuilder rows = new StringBuilder();
		// getChildCount counts only laid-out rows, so the comparison with expectedRows holds only
		// while every row fits on the screen.
		for (int i = 0; i < list().getChildCount(); i++) {
			View row = list().getChildAt(i);
			// isShown is true only when the marker and all its ancestors are visible.
			rows.append(((TextView) row.findViewById(R.id.title)).getText()).append(row.findViewById(R.id.play_marker).isShown() ? "*|" : "|");
		}
		return rows.toString();
	}

	// The rows the screen's arrays give: a playlist entry is replaced by the feed's episode and its own title.
	private String expectedRows(int marked) {
		String[] titles = array("_track_titles");
		List<String> rows = new ArrayList<>();
		// For a first entry of another type titled "Tone A", then a playlist entry with an empty
		// title, the rows are "Tone A", "Episode one", "" and the result is "Tone A|Episode
		// one|Track 3|".
		for (int i = 0; i < files.length; i++) {
			if (types[i].equals("PLAYLIST_URL")) {
				rows.add("Episode one");
			}
			rows.add(titles[i]);
		}
		StringBuilder expected = new StringBuilder();
		for (int i = 0; i < rows.size(); i++) {
			// The number in "Track n" and the marked index both count rows after the feed is
			// expanded, not entries of the arrays.
			expected.append(rows.get(i).isEmpty() ? "Track " + (i + 1) : rows.get(i)).append(i == marked ? "*|" : "|");
		}
		return expected.toString();
	}

	private void tap(int row) throws Exception {
		// findViewHolderForAdapterPosition gives null for a row that is not laid out, so tapping
		// one fails with a NullPointerException.
		assertTrue(list().findViewHolderForAdapterPosition(row).itemView.performClick());
		pump();
	}

	private void assertPlaying(AudioService.PlaybackState state, int track) {
		assertEquals(state, audio.getPlaybackState());
		assertEquals(track, audio.getPlaylist().getCurrentIndex());
		// play must show exactly when the state is not Playing, and pause exactly when it is.
		boolean playing = state == AudioService.PlaybackState.Playing;
		assertEquals(!playing, view(R.id.play).isShown());
		assertEquals(playing, view(R.id.pause).isShown());
	}

	// The context menu the screen builds for a row, and the item of that group selected on it.
	private void contextItem(int group, int row) {
		ContextMenuBuilder menu = new ContextMenuBuilder(activity);
		// createContextMenu lets the row's own listener fill the menu, as a long press would.
		list().findViewHolderForAdapterPosition(row).itemView.createContextMenu(menu);
		MenuItem item = null;
		// When a group holds several items, the last one found is used.
		for (int i = 0; i < menu.size(); i++) {
			if (menu.getItem(i).getGroupId() == group) {
				item = menu.getItem(i);
			}
		}
		// When the row's menu has no item in the group, an item with that group and the row as its
		// id is added and selected, so handlers the screen does not offer are still reached.
		assertTrue(activity.onContextItemSelected(item != null ? item : menu.add(group, row, 0, "not offered")));
	}

	private boolean timeBlinks() throws Exception {
		Set<Integer> seen = new HashSet<>();
		// Samples the current time's visibility four times, 500 ms apart; blinking means at least
		// two different values were seen.
		for (int i = 0; i < 4; i++) {
			idleFor(500);
			seen.add(view(R.id.time_current).getVisibility());
		}
		return seen.size() > 1;
	}

	private int firstVisibleRow() {
		return ((LinearLayoutManager) list().getLayoutManager()).findFirstVisibleItemPosition();
	}

	private int repeatIcon() {
		// getCreatedFromResId gives the resource the indicator's drawable was loaded from.
		return shadowOf(((ImageView) view(R.id.indicator_repeat)).getDrawable()).getCreatedFromResId();
	}

	@Test
	public void opensWithTitleTracksAndControls() throws Exception {
		start();
		// The expected title comes from the string "<screen>_activity_title".
		assertEquals(app.getString(app.getResources().getIdentifier(screen + "_activity_title", "string", PKG)), activity.getTitle().toString());
		assertEquals(expectedRows(-1), rows());
		for (int id : new int[] {R.id.track_title, R.id.time_current, R.id.seekbar, R.id.time_total, R.id.indicator_shuffle, R.id.prev, R.id.play, R.id.next, R.id.indicator_repeat}) {
			assertTrue(view(id).isShown());
		}
		// Before anything plays, the header shows no track and a zero length.
		assertEquals("No track", text(R.id.track_title));
		assertEquals("0:00", text(R.id.time_total));
		if (Arrays.asList(types).contains("PLAYLIST_URL")) {
			// expanded from the loopback feed and saved; the next start loads the saved playlist without asking again
			assertEquals(Arrays.asList("/feed.m3u"), requests);
			// The whole activity is torn down and launched again; the request list staying at one
			// fetch shows the second start did not ask the server.
			controller.pause().stop().destroy();
			start();
			assertEquals(expectedRows(-1), rows());
			assertEquals(Arrays.asList("/feed.m3u"), requests);
		}
	}

	@Test
	public void tappingATrackPlaysItAndTheControlsFollow() throws Exception {
		start();
		tap(0);
		assertPlaying(AudioService.PlaybackState.Playing, 0);
		// The header joins the title with the description in parentheses; the info dialog shows
		// them apart as "Tone A" and "A short tone".
		assertEquals("Tone A (A short tone)", text(R.id.track_title));
		assertEquals("0:10", text(R.id.time_total));
		assertEquals(expectedRows(0), rows());
		// After 3.5 s the time reads 0:03; the seek bar's max is the 10000 ms duration set in
		// setUp, and its progress divided by 1000 is 3.
		idleFor(3500);
		assertEquals("0:03", text(R.id.time_current));
		SeekBar seekBar = (SeekBar) view(R.id.seekbar);
		assertEquals(10000, seekBar.getMax());
		assertEquals(3, seekBar.getProgress() / 1000);
		tap(1);
		assertPlaying(AudioService.PlaybackState.Playing, 1);
		assertEquals(expectedRows(1), rows());
	}

	@Test
	public void controlsAndModesDriveTheServiceAndSurviveRecreation() throws Exception {
		start();
		// Counts adapter rows, so an expanded feed adds to it.
		int last = list().getAdapter().getItemCount() - 1;
		tap(0);
		click(R.id.pause);
		assertPlaying(AudioService.PlaybackState.Paused, 0);
		// A paused screen blinks its current time; a playing one does not.
		assertTrue(timeBlinks());
		click(R.id.play);
		assertPlaying(AudioService.PlaybackState.Playing, 0);
		assertFalse(timeBlinks());
		click(R.id.next);
		assertPlaying(AudioService.PlaybackState.Playing, 1);
		assertEquals(expectedRows(1), rows());
		click(R.id.prev);
		assertPlaying(AudioService.PlaybackState.Playing, 0);
		menu(R.id.stop);
		// Stopping keeps the current index and resets the time to 0:00.
		assertPlaying(AudioService.PlaybackState.Stopped, 0);
		assertEquals("0:00", text(R.id.time_current));

		// repeat: the indicator steps through the modes with a toast, the menu sets them; the service follows
		click(R.id.indicator_repeat);
		assertEquals("Repeating the current track", ShadowToast.getTextOfLatestToast());
		assertEquals(R.drawable.ic_repeat_one_black_24dp, repeatIcon());
		tap(0);
		// 10.5 s runs past the 10 s track end; with repeat-one the same track plays again.
		idleFor(10500);
		assertPlaying(AudioService.PlaybackState.Playing, 0);
		menu(R.id.repeat_mode_all);
		assertEquals(Playlist.RepeatMode.ALL_TRACKS, audio.getRepeatMode());
		assertEquals(R.drawable.ic_repeat_black_24dp, repeatIcon());
		tap(last);
		// With repeat-all, the end of the last row wraps to row 0; with repeat off, it stops.
		idleFor(10500);
		assertPlaying(AudioService.PlaybackState.Playing, 0);
		menu(R.id.repeat_mode_off);
		tap(last);
		idleFor(10500);
		assertEquals(AudioService.PlaybackState.Stopped, audio.getPlaybackState());

		// shuffle: the service plays every track once before any again
		click(R.id.indicator_shuffle);
		assertEquals("Shuffle is on", ShadowToast.getTextOfLatestToast());
		menu(R.id.shuffle_mode_off);
		assertEquals(Playlist.ShuffleMode.SEQUENTIAL, audio.getShuffleMode());
		menu(R.id.shuffle_mode_on);
		assertEquals(Playlist.ShuffleMode.SHUFFLE, audio.getShuffleMode());
		tap(0);
		Set<Integer> played = new HashSet<>();
		// Records the index and then clicks next, last + 1 times; last + 1 distinct indices mean
		// every row played once before any repeated.
		for (int i = 0; i <= last; i++, click(R.id.next)) {
			played.add(audio.getPlaylist().getCurrentIndex());
		}
		assertEquals(last + 1, played.size());

		// go to current track: a list one pixel high shows just the row it is scrolled to
		int current = audio.getPlaylist().getCurrentIndex();
		LinearLayout.LayoutParams params = (LinearLayout.LayoutParams) list().getLayoutParams();
		// A weight of 0 makes the LinearLayout honour the 1 pixel height.
		params.height = 1;
		params.weight = 0;
		// Scrolling to the end opposite the current row makes the menu item move the list.
		list().scrollToPosition(current == 0 ? last : 0);
		pump();
		assertEquals(current == 0 ? last : 0, firstVisibleRow());
		menu(R.id.goto_current_track);
		assertEquals(current, firstVisibleRow());

		// Recreation makes a new activity while the service keeps playing; the test checks that
		// the new screen's menu checks follow the service's modes.
		controller.recreate();
		activity = controller.get();
		pump();
		assertPlaying(AudioService.PlaybackState.Playing, current);
		assertEquals(Playlist.ShuffleMode.SHUFFLE, audio.getShuffleMode());
		assertEquals(Playlist.RepeatMode.OFF, audio.getRepeatMode());
		assertTrue(shadowOf(activity).getOptionsMenu().findItem(R.id.shuffle_mode_on).isChecked());
		assertTrue(shadowOf(activity).getOptionsMenu().findItem(R.id.repeat_mode_off).isChecked());
	}

	@Test
	public void trackInfoShowsTagsStreamStatusOrFailure() throws Exception {
		start();
		// substring(5) drops the leading "Audio" of the screen name to build the folder name.
		AssetFileDescriptor asset = app.getAssets().openFd(screen + "/playlist_838249_710560_" + screen.substring(5) + "/tone_a.ogg");
		DataSource source = DataSource.toDataSource(asset.getFileDescriptor(), asset.getStartOffset(), asset.getLength());
		asset.close();
		ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_ARTIST, "Mivorio");
		ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_ALBUM, "Tones");
		ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_DATE, "2017");
		// Context group 6 asks for track info; dialog 3 is the progress dialog and dialog 2 the
		// info dialog.
		Dialog info = trackInfo(0);
		assertEquals("Tone A|Mivorio|Tones|2017|A short tone", dialogText(info, R.id.title_text, R.id.artist_text, R.id.album_text, R.id.year_text, R.id.description_text));
		assertFalse(info.findViewById(R.id.shoutcast_text).isShown());

		int stream = Arrays.asList(types).indexOf("STREAM_URL");
		if (stream >= 0) {
			// Robolectric prepares a managed dialog only when it creates it: remove the one shown
			activity.removeDialog(2);
			info = trackInfo(stream);
			// The stream row shows its title and the current song, and the status page values in
			// place of tags.
			assertEquals("Live stream\n\nSong of the hour|Status: online\nListeners: 12 (9 unique)\nPeak listeners: 30\nMax listeners: 100\nBitrate: 128 kbps",
					dialogText(info, R.id.title_text, R.id.shoutcast_text));
			assertFalse(info.findViewById(R.id.artist_text).isShown());
		}

		// the progress dialog with no request behind it (e.g. restored after the request went away)
		info.dismiss();
		// The progress dialog shown with no request behind it gives a toast and is removed.
		activity.showDialog(3);
		pump();
		assertEquals("Unable to get the track info", ShadowToast.getTextOfLatestToast());
		assertNull(shadowOf(activity).getDialogById(3));
	}

	@Test
	public void trackInfoOfAnAssetSurvivesRotationBeforeThePlaylistIsBack() throws Exception {
		start();
		// Asks for row 0's info, which shows the progress dialog before the rotation.
		contextItem(6, 0);
		// rotated while the progress dialog shows: the new screen's playlist (re)load has not run yet
		controller.recreate();
		activity = controller.get();
		// Robolectric restores no managed dialog: show the progress dialog as the restore does
		activity.showDialog(3);
		// The result must still reach the recreated screen's info dialog.
		waitFor(() -> shadowOf(activity).getDialogById(3) == null);
		assertEquals("Tone A", dialogText(shadowOf(activity).getDialogById(2), R.id.title_text));
	}

	private Dialog trackInfo(int row) throws Exception {
		contextItem(6, row);
		waitFor(() -> shadowOf(activity).getDialogById(3) == null);
		Dialog info = shadowOf(activity).getDialogById(2);
		assertTrue(info.isShowing());
		return info;
	}

	private static String dialogText(Dialog dialog, int... ids) {
		StringBuilder text = new StringBuilder();
		for (int id : ids) {
			// Fields are joined with "|", with none before the first.
			text.append(text.length() > 0 ? "|" : "").append(((TextView) dialog.findViewById(id)).getText());
		}
		return text.toString();
	}

	@Test
	public void sharesFromTheContextMenuAndTheActionBar() throws Exception {
		start();
		// Before any track plays, the action bar shares the generic "Program" text.
		menu(R.id.share);
		assertShared("Listening to Program");
		// Context group 4 shares the row; a stream row adds its URL.
		contextItem(4, 0);
		assertShared("Listening to Tone A");
		int stream = Arrays.asList(types).indexOf("STREAM_URL");
		if (stream >= 0) {
			contextItem(4, stream);
			assertShared("Listening to Live stream " + files[stream]);
		}
		tap(0);
		menu(R.id.share);
		assertShared("Listening to Tone A (A short tone)");
	}

	private void assertShared(String text) {
		// getNextStartedActivity removes the activity it returns, so each call checks the next
		// share in order.
		Intent share = shadowOf(activity).getNextStartedActivity();
		assertEquals(Intent.ACTION_SEND, share.getAction());
		assertEquals("text/plain", share.getType());
		assertEquals(text, share.getStringExtra(Intent.EXTRA_TEXT));
	}

	@Test
	public void soundAndCacheHandlersHandTheRightIntentsOn() throws Exception {
		// Mounted storage and the write permission let the ringtone handlers go on.
		ShadowEnvironment.setExternalStorageState("mounted");
		shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
		start();
		// the screens do not offer these items; switched on here to reach the handlers
		for (Field flag : activity.getClass().getDeclaredFields()) {
			// Every boolean field whose name contains ringtone, notification or alarm, in any
			// case, is set true.
			if (flag.getType() == boolean.class && flag.getName().toLowerCase().matches(".*(ringtone|notification|alarm).*")) {
				flag.setAccessible(true);
				flag.setBoolean(activity, true);
			}
		}
		String folder = screen + "/playlist_838249_710560_" + screen.substring(5);
		// Groups 1, 2 and 3 on row 0 each start SetRingtoneService once, in that order.
		for (int group = 1; group <= 3; group++) {
			contextItem(group, 0);
		}
		pump();
		assertEquals(3, sent.size());
		for (int i = 0; i < 3; i++) {
			Intent intent = sent.get(i);
			assertEquals(SetRingtoneService.class.getName(), intent.getComponent().getClassName());
			assertEquals("tone_a.ogg", ((AudioItem) intent.getParcelableExtra(PKG + ".SetRingtoneService.AUDIO_ITEM")).uri);
			assertEquals(folder, intent.getStringExtra(PKG + ".SetRingtoneService.AUDIO_FOLDER"));
			// The ringtone type expected for groups 1, 2 and 3 is 1, 2 and 4.
			assertEquals(new int[] {1, 2, 4}[i], intent.getIntExtra(PKG + ".SetRingtoneService.RINGTONE_TYPE", 0));
		}

		// the bound AudioCacheService hands a download, or its cancel, to FileDownloader and deletes a cached file
		sent.clear();
		Playlist playlist = audio.getPlaylist();
		List<Integer> rows = new ArrayList<>();
		for (int row = 0; row < playlist.size(); row++) {
			// Only downloadable rows that are not live streams are taken.
			if (playlist.getItem(row).isDownloadable() && !playlist.getItem(row).trackType.isLiveStream()) {
				rows.add(row);
			}
		}
		// The download checks need two such rows; with fewer they are skipped, and sent must still
		// be empty.
		if (rows.size() >= 2) {
			String uri = playlist.getUri(rows.get(0));
			// Group 12 downloads row rows[0] without autoplay; group 13 then cancels that
			// download.
			contextItem(12, rows.get(0));
			pump();
			Intent download = assertDownloader(null, uri);
			assertFalse(download.getBooleanExtra(X + "AUTOPLAY", true));
			contextItem(13, rows.get(0));
			pump();
			assertDownloader(PKG + ".FileDownloader.action.CANCEL", uri);
			// The file is created at the download's target path and marked cached, so that group
			// 19's delete has something to remove.
			File file = new File(download.getStringExtra(X + "TO_PATH"));
			assertTrue(file.getParentFile().isDirectory() && file.createNewFile());
			cache.setCached(uri, true);
			contextItem(19, rows.get(0));
			// Waited for because the delete finishes off the test thread.
			waitFor(() -> !cache.isInCache(uri));
			assertFalse(file.exists());

			contextItem(11, rows.get(1));
			pump();
			// Group 11 downloads rows[1] and plays it: the saved intent of the autoplay
			// PendingIntent must carry the service's play action, that row and the playlist id.
			Intent play = shadowOf((PendingIntent) assertDownloader(null, playlist.getUri(rows.get(1))).getParcelableExtra(X + "AUTOPLAY_INTENT")).getSavedIntent();
			assertEquals(audio.getPlayAction(), play.getAction());
			assertEquals((int) rows.get(1), play.getIntExtra(X + "TRACK_INDEX", -1));
			assertEquals(playlist.id, play.getStringExtra(X + "PLAYLIST_ID"));
		}
		assertTrue(sent.isEmpty());

		// play, pause, mark as unplayed and stop a track
		contextItem(15, 1);
		pump();
		idleFor(3000);
		contextItem(16, 1);
		pump();
		assertPlaying(AudioService.PlaybackState.Paused, 1);
		assertTrue(audio.getCurrentPosition() >= 3000);
		contextItem(18, 1);
		pump();
		assertEquals(0, audio.getCurrentPosition());
		contextItem(17, 1);
		pump();
		assertPlaying(AudioService.PlaybackState.Stopped, 1);
	}

	private Intent assertDownloader(String action, String uri) {
		// Takes the oldest intent, so calls check downloads in the order they were sent.
		Intent intent = sent.remove(0);
		assertEquals(FileDownloader.class.getName(), intent.getComponent().getClassName());
		assertEquals(action, intent.getAction());
		assertEquals(uri, intent.getStringExtra(X + "FROM_URI"));
		return intent;
	}
}
