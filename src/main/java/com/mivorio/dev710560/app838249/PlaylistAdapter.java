/*
 * Binds each track of a Playlist to a row inflated from the layout passed in, and forwards row
 * taps and context-menu requests to the two listeners with the row's adapter position. A track
 * with no title is shown by its one-based number, or by a default title when it is the only track.
 * Only the current track shows a marker, whose image follows the playlist's playback state.
 * setPlaylist swaps the data and redraws every row; a null playlist shows an empty list.
 */
package com.mivorio.dev710560.app838249;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

// The rows of a screen's track list: title, description and a marker on the current track.
class PlaylistAdapter extends RecyclerView.Adapter<PlaylistAdapter.ViewHolder> {
	interface TrackClickListener {
		void onTrackClick(int position);
	}

	interface ContextMenuListener {
		void onCreateTrackContextMenu(ContextMenu menu, int position);
	}

	private final Context context;
	private final TrackClickListener clickListener;
	private final ContextMenuListener contextMenuListener;
	private final int rowLayoutResId;
	/**
	 * Not final because setPlaylist replaces it, and it may be null, which getItemCount and
	 * getItem turn into an empty list.
	 */
	private Playlist playlist;

	PlaylistAdapter(Context context, TrackClickListener clickListener, ContextMenuListener contextMenuListener, Playlist playlist, int rowLayoutResId) {
		this.context = context;
		this.clickListener = clickListener;
		this.contextMenuListener = contextMenuListener;
		this.playlist = playlist;
		this.rowLayoutResId = rowLayoutResId;
	}

	/**
	 * notifyDataSetChanged redraws every row, since the new playlist may differ in size, order and
	 * current track.
	 */
	void setPlaylist(Playlist playlist) {
		this.playlist = playlist;
		notifyDataSetChanged();
	}

	Object getItem(int position) {
		return playlist != null ? playlist.getItem(position) : null;
	}

	@Override
	public int getItemCount() {
		return playlist != null ? playlist.size() : 0;
	}

	@Override
	public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
		// attachToRoot is false because RecyclerView adds the row itself; the parent only supplies
		// layout parameters.
		return new ViewHolder(LayoutInflater.from(context).inflate(rowLayoutResId, parent, false));
	}

	@Override
	public void onBindViewHolder(ViewHolder holder, int position) {
		AudioItem item = playlist.getItem(position);
		// Title choice, for example: an untitled track at position 0 of a three-track list reads
		// as track_n with 1, but in a one-track list it reads as the single-track default.
		if (item.title.length() > 0) {
			holder.title.setText(item.title);
		} else if (playlist.size() > 1) {
			holder.title.setText(context.getString(R.string.track_n, position + 1));
		} else {
			holder.title.setText(R.string.single_track_default_title);
		}
		holder.description.setText(item.description);
		// GONE, not INVISIBLE, so an empty description takes no space in the row.
		holder.description.setVisibility(item.description.length() > 0 ? View.VISIBLE : View.GONE);
		// Rows are recycled, so both branches set the marker's visibility; otherwise a reused row
		// could keep the marker from an earlier track.
		if (playlist.isCurrentIndex(position)) {
			if (playlist.playbackState == AudioService.PlaybackState.Stopped) {
				holder.playMarker.setImageResource(R.drawable.indicator_current_track);
			} else if (playlist.playbackState == AudioService.PlaybackState.Paused) {
				holder.playMarker.setImageResource(R.drawable.indicator_paused);
			} else {
				holder.playMarker.setImageResource(R.drawable.indicator_playing);
			}
			holder.playMarker.setVisibility(View.VISIBLE);
		} else {
			// INVISIBLE keeps the marker's space in the layout on rows that are not current.
			holder.playMarker.setVisibility(View.INVISIBLE);
		}
	}

	/**
	 * An inner class so that its handlers reach the adapter's listeners; the handlers are
	 * registered on the whole row, not on a single child view.
	 */
	class ViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener, View.OnCreateContextMenuListener {
		final TextView title;
		final TextView description;
		final ImageView playMarker;

		ViewHolder(View row) {
			super(row);
			title = (TextView) row.findViewById(R.id.title);
			description = (TextView) row.findViewById(R.id.description);
			playMarker = (ImageView) row.findViewById(R.id.play_marker);
			row.setOnClickListener(this);
			row.setOnCreateContextMenuListener(this);
		}

		@Override
		public void onClick(View view) {
			clickListener.onTrackClick(getAdapterPosition());
		}

		@Override
		public void onCreateContextMenu(ContextMenu menu, View view, ContextMenu.ContextMenuInfo menuInfo) {
			contextMenuListener.onCreateTrackContextMenu(menu, getAdapterPosition());
		}
	}
}
