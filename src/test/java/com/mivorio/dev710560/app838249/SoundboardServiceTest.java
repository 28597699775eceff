/*
 * Drives SoundboardService through its command intents and checks its playback state, current item
 * and position after each one. The test gives every media file a fake duration, builds a two-track
 * asset playlist, creates the service and hands it that playlist. Each command then goes through
 * send. The steps depend on their order: the pause, resume and stop checks assume the replayed
 * second track is already playing.
 */
package com.mivorio.dev710560.app838249;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;

import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;

@RunWith(RobolectricTestRunner.class)
public class SoundboardServiceTest {
	private static final String ACTION = "com.mivorio.dev710560.app838249.soundboard.action.";
	private SoundboardService service;

	/**
	 * Delivers the intent straight to onStartCommand, then idles the main looper so any work the
	 * service posted has run before the caller asserts.
	 */
	private void send(Intent intent) {
		service.onStartCommand(intent, 0, 1);
		shadowOf(Looper.getMainLooper()).idle();
	}

	@Test
	public void playsReplaysPausesResumesAndStopsASound() {
		// Every data source reports 5000 ms of media, so the 2000 ms advance below stays inside
		// the track and never reaches completion.
		ShadowMediaPlayer.setMediaInfoProvider(dataSource -> new ShadowMediaPlayer.MediaInfo(5000, 0));
		Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder("sounds", "sounds");
		builder.folder = "Audio370743/playlist_838249_710560_370743";
		Playlist sounds = builder.addTracks(new String[] {"tone_a.ogg", "tone_b.ogg"}, new String[] {"A", "B"},
				new String[] {"", ""}, new String[] {"ASSET", "ASSET"}).build();
		service = Robolectric.buildService(SoundboardService.class).create().get();
		service.setPlaylist(sounds);

		send(new Intent(ACTION + "PLAY").putExtra("com.mivorio.dev710560.app838249.extra.TRACK_INDEX", 1));
		assertEquals(AudioService.PlaybackState.Playing, service.getPlaybackState());
		assertEquals("tone_b.ogg", service.getCurrentItem().uri);
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(2000));
		assertTrue(service.getCurrentPosition() >= 2000);

		// Playing the same index again restarts the track: its position falls from at least 2000
		// back below 500 instead of continuing.
		send(new Intent(ACTION + "PLAY").putExtra("com.mivorio.dev710560.app838249.extra.TRACK_INDEX", 1));
		assertEquals(AudioService.PlaybackState.Playing, service.getPlaybackState());
		assertTrue(service.isPlaying());
		assertTrue(service.getCurrentPosition() < 500);

		send(new Intent(ACTION + "PAUSE_IF_PLAYING"));
		assertEquals(AudioService.PlaybackState.Paused, service.getPlaybackState());
		// Item 0 is not the paused item (item 1), so the service refuses to resume and the state
		// stays Paused; only the matching item resumes.
		send(new Intent(ACTION + "PLAY_IF_PAUSED").putExtra("com.mivorio.dev710560.app838249.extra.AUDIO_ITEM", sounds.getItem(0)));
		assertEquals(AudioService.PlaybackState.Paused, service.getPlaybackState());
		send(new Intent(ACTION + "PLAY_IF_PAUSED").putExtra("com.mivorio.dev710560.app838249.extra.AUDIO_ITEM", sounds.getItem(1)));
		assertEquals(AudioService.PlaybackState.Playing, service.getPlaybackState());
		assertTrue(service.isPlaying());

		send(new Intent(ACTION + "STOP"));
		assertEquals(AudioService.PlaybackState.Stopped, service.getPlaybackState());
		assertEquals(-1, service.getCurrentPosition());
	}
}
