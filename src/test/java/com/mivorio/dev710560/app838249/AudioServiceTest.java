/*
 * Drives AudioService under Robolectric by calling onStartCommand directly with action intents and
 * then running the main looper, so that MediaPlayer shadows, timers and local broadcasts settle
 * before each assertion. setUp makes every shadowed track last 10 s. It also registers a receiver
 * that collects the STATE extra of each STATE_CHANGED broadcast into states, and it builds the
 * shared playlist from resource arrays. Each test builds a fresh service and hands it a playlist
 * with setPlaylist before sending any action. The tests then check the service's playback state
 * together with the current index of the playlist object the test still holds.
 */
package com.mivorio.dev710560.app838249;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.NotificationManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.media.MediaPlayer;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;

@RunWith(RobolectricTestRunner.class)
public class AudioServiceTest {
	/**
	 * Prefix of the extras the service reads and writes; "TRACK_INDEX" and "STATE" are appended to
	 * it.
	 */
	private static final String EXTRA = "com.mivorio.dev710560.app838249.extra.";
	/**
	 * The STATE extra of every STATE_CHANGED broadcast, in arrival order; the assertions read only
	 * the last entry.
	 */
	private final List<String> states = new ArrayList<>();
	private AudioService service;
	private Playlist playlist;

	@Before
	public void setUp() {
		// every track lasts 10 s and is prepared at once
		ShadowMediaPlayer.setMediaInfoProvider(dataSource -> new ShadowMediaPlayer.MediaInfo(10000, 0));
		// The receiver sits on the application's LocalBroadcastManager, so it sees only broadcasts
		// sent in-process through that manager.
		LocalBroadcastManager.getInstance(RuntimeEnvironment.getApplication()).registerReceiver(new BroadcastReceiver() {
			@Override
			public void onReceive(Context context, Intent intent) {
				states.add(intent.getStringExtra(EXTRA + "STATE"));
			}
		}, category(new IntentFilter("com.mivorio.dev710560.app838249.broadcast.STATE_CHANGED")));
		Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder("Audio370748", "com.mivorio.dev710560.app838249.Audio370748");
		builder.folder = "Audio370748/playlist_838249_710560_370748";
		playlist = builder.withResources(RuntimeEnvironment.getApplication(), R.array.Audio370748_track_files,
				R.array.Audio370748_track_titles, R.array.Audio370748_track_descriptions, R.array.Audio370748_track_types).build();
	}

	/**
	 * Adds CATEGORY_DEFAULT and returns the same filter so it can be built inline;
	 * PlaylistManagerTest reuses it for its own receiver.
	 */
	static IntentFilter category(IntentFilter filter) {
		filter.addCategory(Intent.CATEGORY_DEFAULT);
		return filter;
	}

	/**
	 * Start id 1 is passed on every call because onStartCommand is invoked by hand, not through
	 * the framework; idle(0) then runs whatever the service posted for the current time.
	 */
	private void send(String action, int trackIndex) {
		Intent intent = new Intent(action);
		intent.putExtra(EXTRA + "TRACK_INDEX", trackIndex);
		service.onStartCommand(intent, 0, 1);
		idle(0);
	}

	/**
	 * Moves the paused main looper's clock forward by millis and runs every task due by then,
	 * which is how a track is made to play on or reach its end.
	 */
	private static void idle(long millis) {
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
	}

	/**
	 * The service moves the index of the playlist passed to setPlaylist, so the test's own
	 * reference shows the current track.
	 */
	private void assertTrack(AudioService.PlaybackState state, int index) {
		assertEquals(state, service.getPlaybackState());
		assertEquals(index, playlist.getCurrentIndex());
	}

	@Test
	public void playsPausesSkipsRewindsAndStops() {
		service = Robolectric.buildService(AudioService.class).create().get();
		service.setPlaylist(playlist);
		// With -1 as the track index, play starts at index 0 here.
		send(service.getPlayAction(), -1);
		assertTrack(AudioService.PlaybackState.Playing, 0);
		assertTrue(service.isPlaying());
		assertEquals("tone_a.ogg", service.getCurrentItem().uri);
		assertEquals("Playing", states.get(states.size() - 1));

		send(service.getPauseAction(), -1);
		assertTrack(AudioService.PlaybackState.Paused, 0);
		// Skipping while paused moves to track 1 but leaves the state Paused until the next play.
		send(service.getSkipAction(), -1);
		assertTrack(AudioService.PlaybackState.Paused, 1);
		send(service.getPlayAction(), -1);
		assertTrack(AudioService.PlaybackState.Playing, 1);
		assertEquals("tone_b.ogg", service.getCurrentItem().uri);

		// near the start REWIND goes back a track, later it restarts the track
		send(service.getRewindAction(), -1);
		assertTrack(AudioService.PlaybackState.Playing, 0);
		// After 3 s the position is past the start, so the next rewind restarts track 0 instead of
		// stepping back.
		idle(3000);
		assertTrue(service.getCurrentPosition() >= 3000);
		send(service.getRewindAction(), -1);
		assertTrack(AudioService.PlaybackState.Playing, 0);
		assertTrue(service.getCurrentPosition() < 1000);

		// Stop keeps the playlist index at 0, while the service reports -1 as its position.
		send(service.getStopAction(), -1);
		assertTrack(AudioService.PlaybackState.Stopped, 0);
		assertEquals(-1, service.getCurrentPosition());
	}

	@Test
	public void advancesAtTheEndOfATrackByRepeatMode() {
		service = Robolectric.buildService(AudioService.class).create().get();
		service.setPlaylist(playlist);
		// Playback starts at index 1, the last of this two-track playlist; the repeat mode is set
		// only after that.
		send(service.getPlayAction(), 1);
		service.setRepeatMode(Playlist.RepeatMode.ALL_TRACKS);
		// 10500 ms passes the 10 s end of the track: ALL_TRACKS wraps 1 to 0, ONE_TRACK then stays
		// on 0, OFF moves 0 to 1, and OFF at the last track stops with index -1.
		idle(10500);
		assertTrack(AudioService.PlaybackState.Playing, 0);

		service.setRepeatMode(Playlist.RepeatMode.ONE_TRACK);
		idle(10500);
		assertTrack(AudioService.PlaybackState.Playing, 0);

		service.setRepeatMode(Playlist.RepeatMode.OFF);
		idle(10500);
		assertTrack(AudioService.PlaybackState.Playing, 1);
		idle(10500);
		assertTrack(AudioService.PlaybackState.Stopped, -1);
	}

	/**
	 * Counts the notifications currently posted, as recorded by the shadowed NotificationManager.
	 */
	private static int notificationCount() {
		return shadowOf((NotificationManager) RuntimeEnvironment.getApplication().getSystemService(Context.NOTIFICATION_SERVICE)).size();
	}

	@Test
	public void aTrackThatFailsWhilePreparingDropsItsNotification() {
		final List<ShadowMediaPlayer> players = new ArrayList<>();
		// Keeps the shadow of each MediaPlayer created, so the test can fire an error on the
		// newest one.
		ShadowMediaPlayer.setCreateListener((player, shadow) -> players.add(shadow));
		// prepared only after 1 s: the error comes while preparing
		ShadowMediaPlayer.setMediaInfoProvider(dataSource -> new ShadowMediaPlayer.MediaInfo(10000, 1000));
		service = Robolectric.buildService(AudioService.class).create().get();
		service.setPlaylist(playlist);
		send(service.getPlayAction(), -1);
		assertTrack(AudioService.PlaybackState.Preparing, 0);
		assertEquals(1, notificationCount());

		// Fires the error while the player is still inside its 1 s preparation, before it reports
		// prepared.
		players.get(players.size() - 1).invokeErrorListener(MediaPlayer.MEDIA_ERROR_UNKNOWN, 0);
		idle(0);
		assertEquals(AudioService.PlaybackState.Stopped, service.getPlaybackState());
		assertEquals(0, notificationCount());
	}

	@Test
	public void skippingToAMissingAssetDropsTheNotification() {
		// A two-track playlist whose second asset does not exist, in the same folder as setUp's
		// playlist.
		Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder("Audio370748", "com.mivorio.dev710560.app838249.Audio370748");
		builder.folder = playlist.folder;
		playlist = builder.addTracks(new String[] {"tone_a.ogg", "missing.ogg"}, new String[] {"A", "Missing"},
				new String[] {"", ""}, new String[] {"ASSET", "ASSET"}).build();
		service = Robolectric.buildService(AudioService.class).create().get();
		service.setPlaylist(playlist);
		send(service.getPlayAction(), -1);
		assertTrack(AudioService.PlaybackState.Playing, 0);

		// Skipping to the missing asset ends Stopped on index 1, with the notification removed and
		// the foreground state dropped.
		send(service.getSkipAction(), -1);
		assertTrack(AudioService.PlaybackState.Stopped, 1);
		assertEquals(0, notificationCount());
		assertTrue(shadowOf(service).isForegroundStopped());
	}
}
