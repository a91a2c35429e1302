/*
 * Binds a Playlist to RecyclerView rows. Each RowHolder passes taps and context-menu creation to
 * the two listeners, along with its adapter position. onBindViewHolder fills in the title and
 * description and activates the row at the playlist's current index. setPlaylist swaps the
 * playlist and redraws every row, and while the playlist is null the list is empty.
 */
package com.Daltalin.hatimiraqi2018;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

/**
 * Rows of a playlist: a tap plays the row, a long press opens its context menu, and the current
 * track is marked.
 */
class PlaylistAdapter extends RecyclerView.Adapter<PlaylistAdapter.RowHolder> {

	interface OnTrackClickListener {
		void onTrackClick(int position);
	}

	interface OnTrackContextListener {
		void onCreateTrackContextMenu(ContextMenu menu, int position);
	}

	private final LayoutInflater inflater;
	private final OnTrackClickListener clickListener;
	private final OnTrackContextListener contextListener;
	private final int rowLayoutResId;
	private Playlist playlist;

	PlaylistAdapter(Context context, OnTrackClickListener clickListener, OnTrackContextListener contextListener,
			Playlist playlist, int rowLayoutResId) {
		this.inflater = LayoutInflater.from(context);
		this.clickListener = clickListener;
		this.contextListener = contextListener;
		this.playlist = playlist;
		this.rowLayoutResId = rowLayoutResId;
	}

	/**
	 * notifyDataSetChanged rebinds every row, so sizes, texts and the activated mark all follow
	 * the new playlist's current index.
	 */
	void setPlaylist(Playlist playlist) {
		this.playlist = playlist;
		notifyDataSetChanged();
	}

	AudioItem getItem(int position) {
		return playlist != null ? playlist.getItem(position) : null;
	}

	@Override
	public int getItemCount() {
		return playlist != null ? playlist.size() : 0;
	}

	@Override
	public RowHolder onCreateViewHolder(ViewGroup parent, int viewType) {
		return new RowHolder(inflater.inflate(rowLayoutResId, parent, false));
	}

	@Override
	public void onBindViewHolder(RowHolder holder, int position) {
		// item is not null here because RecyclerView binds only positions below getItemCount,
		// which is 0 while playlist is null.
		AudioItem item = getItem(position);
		holder.title.setText(item.title);
		holder.description.setText(item.description);
		// This is set on every bind, true or false, because holders are recycled and would
		// otherwise keep the mark of the row they showed before.
		holder.itemView.setActivated(position == playlist.getCurrentIndex());
	}

	class RowHolder extends RecyclerView.ViewHolder implements View.OnClickListener, View.OnCreateContextMenuListener {
		final TextView title;
		final TextView description;

		RowHolder(View row) {
			super(row);
			title = (TextView) row.findViewById(R.id.row_title);
			description = (TextView) row.findViewById(R.id.row_description);
			row.setOnClickListener(this);
			row.setOnCreateContextMenuListener(this);
		}

		@Override
		public void onClick(View v) {
			// getAdapterPosition can be RecyclerView.NO_POSITION (-1) while the data has just
			// changed, and it reaches the listener unchecked.
			clickListener.onTrackClick(getAdapterPosition());
		}

		@Override
		public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
			contextListener.onCreateTrackContextMenu(menu, getAdapterPosition());
		}
	}
}
