/*
 * Renders PlaylistAdapter rows inside a real RecyclerView laid out at 480 by 800 in a Robolectric
 * activity, then reads the title, description and marker views of each row. The test class is
 * itself both listener the adapter calls. It logs each click and context-menu request into calls
 * as text, so a whole sequence is compared in one assertion. A last test checks that
 * ColumnGridLayoutManager sets its span count anew each time its RecyclerView is attached.
 */
package com.mivorio.dev710560.app838249;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.ContextMenu;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
public class PlaylistAdapterTest implements PlaylistAdapter.TrackClickListener, PlaylistAdapter.ContextMenuListener {
	/**
	 * Entries read "click n" or "menu n", in the order the adapter reports them.
	 */
	private final List<String> calls = new ArrayList<>();
	private RecyclerView list;

	public void onTrackClick(int position) { calls.add("click " + position); }
	public void onCreateTrackContextMenu(ContextMenu menu, int position) { calls.add("menu " + position); }

	/**
	 * Takes title and description pairs, so two arguments make one track; an odd trailing argument
	 * is dropped by the division. Every track is an ASSET named tone_i.ogg.
	 */
	private Playlist playlist(String... titlesAndDescriptions) {
		int n = titlesAndDescriptions.length / 2;
		String[] files = new String[n], titles = new String[n], descriptions = new String[n], types = new String[n];
		for (int i = 0; i < n; i++) {
			files[i] = "tone_" + i + ".ogg";
			titles[i] = titlesAndDescriptions[2 * i];
			descriptions[i] = titlesAndDescriptions[2 * i + 1];
			types[i] = "ASSET";
		}
		return new Playlist.PlaylistBuilder("id", "Audio370743").addTracks(files, titles, descriptions, types).build();
	}

	/**
	 * The first call builds the activity, list and adapter, and later calls swap the playlist into
	 * the same adapter, so the rows of one test come from one list. Measuring and laying out by
	 * hand makes the RecyclerView create its rows now, without waiting for a frame.
	 */
	private View row(Playlist playlist, int position) {
		if (list == null) {
			Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
			list = new RecyclerView(activity);
			list.setLayoutManager(new LinearLayoutManager(activity));
			list.setAdapter(new PlaylistAdapter(activity, this, this, playlist, R.layout.audio_list_row_audio370743));
			activity.setContentView(list);
		} else {
			((PlaylistAdapter) list.getAdapter()).setPlaylist(playlist);
		}
		list.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
		list.layout(0, 0, 480, 800);
		return list.getLayoutManager().findViewByPosition(position);
	}

	/**
	 * A hidden view reads as "(hidden)", so a hidden description and an empty visible one can be
	 * told apart in the joined strings.
	 */
	private static String text(View row, int id) {
		TextView view = (TextView) row.findViewById(id);
		return view.getVisibility() == View.VISIBLE ? view.getText().toString() : "(hidden)";
	}

	/**
	 * Returns the drawable resource id the marker image was created from, or 0 when the marker is
	 * not visible.
	 */
	private static int marker(View row) {
		ImageView view = (ImageView) row.findViewById(R.id.play_marker);
		return view.getVisibility() == View.VISIBLE ? shadowOf(view.getDrawable()).getCreatedFromResId() : 0;
	}

	@Test
	public void rowsShowTheTracksMarkTheCurrentOneAndPassClicksAndMenusOn() {
		// The second track has an empty title and description: it shows as "Track 2" with its
		// description hidden.
		Playlist playlist = playlist("Tone A", "The first tone", "", "");
		playlist.setCurrentIndex(1);
		playlist.playbackState = AudioService.PlaybackState.Playing;
		View first = row(playlist, 0);
		View second = row(playlist, 1);
		assertEquals(2, list.getAdapter().getItemCount());
		assertEquals("Tone A|The first tone|0", text(first, R.id.title) + "|" + text(first, R.id.description) + "|" + marker(first));
		assertEquals("Track 2|(hidden)", text(second, R.id.title) + "|" + text(second, R.id.description));
		assertEquals(R.drawable.indicator_playing, marker(second));

		// Clicking the second row reports position 1, and long-clicking the first opens a menu for
		// position 0.
		second.performClick();
		first.performLongClick();
		assertEquals("[click 1, menu 0]", calls.toString());
	}

	@Test
	public void markerFollowsThePlaybackStateAndALoneUntitledTrackGetsTheDefaultTitle() {
		// With a single untitled track, the default title carries no number.
		Playlist playlist = playlist("", "");
		playlist.setCurrentIndex(0);
		assertEquals("Track", text(row(playlist, 0), R.id.title));
		assertEquals(R.drawable.indicator_current_track, marker(row(playlist, 0)));
		playlist.playbackState = AudioService.PlaybackState.Paused;
		assertEquals(R.drawable.indicator_paused, marker(row(playlist, 0)));
	}

	@Test
	@Config(qualifiers = "w800dp-h400dp-mdpi")
	public void columnGridKeepsItsColumnsOnEveryAttach() {
		Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
		FrameLayout root = new FrameLayout(activity);
		activity.setContentView(root);
		RecyclerView grid = new RecyclerView(activity);
		ColumnGridLayoutManager manager = new ColumnGridLayoutManager(activity, 2);
		grid.setLayoutManager(manager);
		// twice as wide as the reference width (the screen's narrow side): twice the columns, each time
		for (int attach = 0; attach < 3; attach++) {
			// Each pass attaches the same grid again; idling the main looper lets the attach-time
			// layout run before the span count is read.
			root.addView(grid, new FrameLayout.LayoutParams(800, 400));
			shadowOf(Looper.getMainLooper()).idle();
			assertEquals(4, manager.getSpanCount());
			// Removing the grid makes the next addView a fresh attach.
			root.removeView(grid);
		}
	}
}
