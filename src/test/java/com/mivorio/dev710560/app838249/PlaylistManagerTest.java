/*
 * Exercises Audio370743_PlaylistManager by calling onHandleIntent on the test thread, idling the
 * main looper, and reading the last local broadcast it sent. The loaded playlist is held through
 * static setLoadedPlaylist and getLoadedPlaylist, so tearDown clears it and stops any HttpServer
 * to keep tests independent. The tests cover load and save through a JSON file with a maximum age.
 * They also cover EXPAND, which replaces a PLAYLIST_URL entry with the tracks of an M3U feed
 * served on a local port. Finally they cover CANCEL, sent through onStartCommand either during a
 * download or before the EXPAND is handled.
 */
package com.mivorio.dev710560.app838249;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import com.sun.net.httpserver.HttpServer;

import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class PlaylistManagerTest {
	/**
	 * P prefixes action and broadcast names, and X prefixes extras.
	 */
	private static final String P = "com.mivorio.dev710560.app838249.Audio370743.PlaylistManager.";
	private static final String X = "com.mivorio.dev710560.app838249.PlaylistManager.extra.";
	private static final String FILE = "Audio370743_playlist.json";
	/**
	 * Every outcome broadcast, in arrival order.
	 */
	private final List<Intent> received = new ArrayList<>();
	private final Application app = RuntimeEnvironment.getApplication();
	private Audio370743_PlaylistManager manager;
	private HttpServer server;

	@Before
	public void setUp() {
		manager = Robolectric.buildService(Audio370743_PlaylistManager.class).create().get();
		IntentFilter filter = new IntentFilter();
		// All five outcome broadcasts go to one receiver, so the last entry of received is
		// whatever the manager sent last.
		for (String name : new String[] {"PLAYLIST_LOADED", "PLAYLIST_NOT_LOADED", "PLAYLIST_EXPANDED", "PLAYLIST_SAVED", "ERROR"}) {
			filter.addAction(P + "broadcast." + name);
		}
		LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver() {
			@Override
			public void onReceive(Context context, Intent intent) {
				received.add(intent);
			}
		}, AudioServiceTest.category(filter));
	}

	@After
	public void tearDown() {
		Audio370743_PlaylistManager.setLoadedPlaylist(null);
		if (server != null) {
			server.stop(0);
		}
	}

	/**
	 * Runs the intent synchronously, then idles so the posted local broadcasts are delivered. The
	 * get throws if nothing has been received yet.
	 */
	private Intent handle(Intent intent) {
		manager.onHandleIntent(intent);
		shadowOf(Looper.getMainLooper()).idle();
		return received.get(received.size() - 1);
	}

	/**
	 * A null status skips the STATUS extra check, for broadcasts that carry none.
	 */
	private static void assertBroadcast(Intent intent, String name, PlaylistStatus status) {
		assertEquals(P + "broadcast." + name, intent.getAction());
		if (status != null) {
			assertEquals(status.name(), intent.getStringExtra(X + "STATUS"));
		}
	}

	// The template a screen hands over before EXPAND (Audio370743.startPlaylistExpand)
	private static Playlist template() {
		Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder("Audio370743", "com.mivorio.dev710560.app838249.Audio370743");
		builder.folder = "Audio370743/playlist_838249_710560_370743";
		builder.shuffleMode = Playlist.ShuffleMode.SHUFFLE;
		builder.repeatMode = Playlist.RepeatMode.ALL_TRACKS;
		return builder.build();
	}

	/**
	 * EXPAND names only the four resource arrays; the playlist set before it through
	 * setLoadedPlaylist supplies the id, folder and modes.
	 */
	private Intent expandIntent() {
		return new Intent(P + "action.EXPAND").putExtra(X + "FILES_RES_ID", R.array.Audio370743_track_files)
				.putExtra(X + "TITLES_RES_ID", R.array.Audio370743_track_titles)
				.putExtra(X + "DESCRIPTIONS_RES_ID", R.array.Audio370743_track_descriptions)
				.putExtra(X + "TRACK_TYPES_RES_ID", R.array.Audio370743_track_types);
	}

	@Test
	public void loadReportsMissingFileThenRoundTripsASavedPlaylistAndFindsItStale() throws Exception {
		// Allows a file up to 60000 ms old; no file has been written yet, so the first load
		// reports NOT_FOUND.
		Intent load = Audio370743_PlaylistManager.createLoadIntent(app, FILE).putExtra(X + "MAX_AGE_MILLISECS", 60000L);
		assertBroadcast(handle(load), "PLAYLIST_NOT_LOADED", PlaylistStatus.NOT_FOUND);

		Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder("Audio370743", "com.mivorio.dev710560.app838249.Audio370743");
		builder.folder = "Audio370743/playlist_838249_710560_370743";
		builder.shuffleMode = Playlist.ShuffleMode.SHUFFLE;
		builder.repeatMode = Playlist.RepeatMode.ONE_TRACK;
		Playlist saved = builder.withResources(app, R.array.Audio370743_track_files, R.array.Audio370743_track_titles,
				R.array.Audio370743_track_descriptions, R.array.Audio370743_track_types).build();
		// Shuffling and moving to index 2 before saving gives the file a non-default order and
		// index, which the loaded copy is compared against with equalsPlaylist.
		saved.shuffle();
		saved.setCurrentIndex(2);
		Audio370743_PlaylistManager.setLoadedPlaylist(saved);
		assertBroadcast(handle(new Intent(P + "action.SAVE").putExtra(X + "FILENAME", FILE)), "PLAYLIST_SAVED", null);

		Audio370743_PlaylistManager.setLoadedPlaylist(null);
		Intent loaded = handle(load);
		assertBroadcast(loaded, "PLAYLIST_LOADED", null);
		assertEquals("Audio370743", loaded.getStringExtra(X + "PLAYLIST_ID"));
		Playlist copy = Audio370743_PlaylistManager.getLoadedPlaylist();
		// The loaded playlist is a new object read back from the file, not the instance that was
		// saved.
		assertTrue(copy != saved && copy.equalsPlaylist(saved));
		assertEquals(4, copy.size());
		// Loading leaves the feed entry unexpanded: four items, the last still PLAYLIST_URL.
		assertEquals(AudioItem.TrackType.PLAYLIST_URL, copy.getItem(3).trackType);

		// After 20 ms the file is older than the new 10 ms limit, so the same load reports STALE;
		// putExtra replaces the earlier value on the reused intent.
		Thread.sleep(20);
		assertBroadcast(handle(load.putExtra(X + "MAX_AGE_MILLISECS", 10L)), "PLAYLIST_NOT_LOADED", PlaylistStatus.STALE);
	}

	@Test
	public void expandReplacesTheFeedEntryWithItsTracksAndCancelStopsIt() throws Exception {
		// requested counts down once per feed request, and the second request blocks on release
		// for up to 10 s so a CANCEL can arrive mid-download.
		final CountDownLatch requested = new CountDownLatch(2);
		final CountDownLatch release = new CountDownLatch(1);
		// the screen's PLAYLIST_URL entry is http://127.0.0.1:8765/feed.m3u
		server = HttpServer.create(new InetSocketAddress("127.0.0.1", 8765), 0);
		server.createContext("/feed.m3u", exchange -> {
			requested.countDown();
			if (requested.getCount() == 0) {
				try {
					release.await(10, TimeUnit.SECONDS);
				} catch (InterruptedException e) {
					Thread.currentThread().interrupt();
				}
			}
			// Two entries: a relative one.mp3 with an #EXTINF title, resolved against the feed
			// URL, and an absolute URL after a blank line.
			byte[] body = "#EXTM3U\n#EXTINF:60,Episode one\none.mp3\n\nhttp://127.0.0.1:8765/two.mp3\n".getBytes("UTF-8");
			exchange.sendResponseHeaders(200, body.length);
			exchange.getResponseBody().write(body);
			exchange.close();
		});
		server.start();

		Audio370743_PlaylistManager.setLoadedPlaylist(template());
		assertBroadcast(handle(expandIntent()), "PLAYLIST_EXPANDED", null);
		Playlist expanded = Audio370743_PlaylistManager.getLoadedPlaylist();
		// Five items: the three entries before the feed entry are kept, and the feed's two tracks
		// take the place of the PLAYLIST_URL entry at index 3.
		assertEquals(5, expanded.size());
		assertEquals("tone_b.ogg", expanded.getUri(1));
		assertEquals(AudioItem.TrackType.STREAM_URL, expanded.getItem(2).trackType);
		assertEquals("http://127.0.0.1:8765/one.mp3", expanded.getUri(3));
		assertEquals("Episode one", expanded.getItem(3).title);
		assertEquals("Podcast", expanded.getItem(4).title);
		assertEquals(AudioItem.TrackType.AUDIO_URL, expanded.getItem(4).trackType);
		// The folder and repeat mode come over from the template unchanged.
		assertEquals("Audio370743/playlist_838249_710560_370743", expanded.folder);
		assertEquals(Playlist.RepeatMode.ALL_TRACKS, expanded.repeatMode);

		// a second EXPAND hangs on the download until CANCEL arrives
		Audio370743_PlaylistManager.setLoadedPlaylist(template());
		// This EXPAND runs on its own thread because it blocks in the download; the test thread
		// waits until the server has seen the request, then sends CANCEL through onStartCommand.
		Thread worker = new Thread(() -> manager.onHandleIntent(expandIntent()));
		worker.start();
		assertTrue(requested.await(10, TimeUnit.SECONDS));
		manager.onStartCommand(new Intent(P + "action.CANCEL"), 0, 2);
		// The download is let go only after CANCEL, yet the outcome must still be
		// CANCELLED_EXPANDING, both in the broadcast and in the status stored for readStatus.
		release.countDown();
		worker.join(10000);
		// The worker thread's broadcasts reach the receiver only once the main looper runs.
		shadowOf(Looper.getMainLooper()).idle();
		assertBroadcast(received.get(received.size() - 1), "ERROR", PlaylistStatus.CANCELLED_EXPANDING);
		assertEquals(PlaylistStatus.CANCELLED_EXPANDING, Audio370743_PlaylistManager.readStatus(app));
	}

	@Test
	public void anExpandQueuedBeforeACancelEndsCancelledWithOneBroadcast() {
		Audio370743_PlaylistManager.setLoadedPlaylist(template());
		// The CANCEL arrives before the EXPAND is handled, and the EXPAND must then end cancelled
		// with exactly one broadcast in total.
		manager.onStartCommand(new Intent(P + "action.CANCEL"), 0, 1);
		assertBroadcast(handle(expandIntent()), "ERROR", PlaylistStatus.CANCELLED_EXPANDING);
		assertEquals(1, received.size());
		assertEquals(PlaylistStatus.CANCELLED_EXPANDING, Audio370743_PlaylistManager.readStatus(app));
	}
}
