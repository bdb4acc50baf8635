/*
 * Binds a Playlist to a RecyclerView, one row per item, with the row at the playlist's current
 * index shown bold and activated. Each row's ItemHolder passes taps and context-menu creation to
 * the two listeners given at construction, with the row's adapter position at the time of the
 * event. Replacing the playlist through setPlaylist redraws every row, and a null playlist shows
 * no rows.
 */
package com.renvafen.maqaril1;

import android.content.Context;
import android.graphics.Typeface;
import android.support.v7.widget.RecyclerView;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

/**
 * Shows a playlist's tracks, one row each, with the current track marked. A tap and a long press
 * on a row go to the two listeners.
 */
public class PlaylistAdapter extends RecyclerView.Adapter<PlaylistAdapter.ItemHolder> {

    /**
     * Receives the adapter position of the tapped row.
     */
    public interface OnItemClickListener {
        void onItemClick(int position);
    }

    /**
     * Fills the menu for a long-pressed row; index is that row's adapter position.
     */
    public interface OnItemContextMenuListener {
        void onCreateItemContextMenu(ContextMenu menu, int index);
    }

    private final LayoutInflater inflater;
    private final OnItemClickListener clickListener;
    private final OnItemContextMenuListener contextMenuListener;
    /**
     * Assigning this field directly does not redraw the rows; setPlaylist does.
     */
    public Playlist playlist;

    public PlaylistAdapter(Context context, OnItemClickListener clickListener,
                           OnItemContextMenuListener contextMenuListener, Playlist playlist) {
        this.inflater = LayoutInflater.from(context);
        this.clickListener = clickListener;
        this.contextMenuListener = contextMenuListener;
        this.playlist = playlist;
    }

    public void setPlaylist(Playlist playlist) {
        this.playlist = playlist;
        // Every row is redrawn, since any item and the current index may have changed.
        notifyDataSetChanged();
    }

    @Override
    public int getItemCount() {
        // With a null playlist the count is 0, so onBindViewHolder never reads it.
        return playlist != null ? playlist.size() : 0;
    }

    @Override
    public ItemHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return new ItemHolder(inflater.inflate(R.layout.audio_list_item, parent, false));
    }

    @Override
    public void onBindViewHolder(ItemHolder holder, int position) {
        // position is expected to lie in 0 to playlist.size() - 1.
        AudioItem item = playlist.getItem(position);
        // With current index 2, row 2 turns bold and activated and every other row is reset to
        // normal, which recycled holders need.
        boolean current = position == playlist.getCurrentIndex();
        holder.title.setText(item.title);
        holder.title.setTypeface(null, current ? Typeface.BOLD : Typeface.NORMAL);
        holder.description.setText(item.description);
        // The activated state lets a state-list background mark the current row.
        holder.itemView.setActivated(current);
    }

    class ItemHolder extends RecyclerView.ViewHolder implements View.OnClickListener, View.OnCreateContextMenuListener {
        final TextView title;
        final TextView description;

        ItemHolder(View view) {
            super(view);
            title = (TextView) view.findViewById(R.id.item_title);
            description = (TextView) view.findViewById(R.id.item_description);
            view.setOnClickListener(this);
            view.setOnCreateContextMenuListener(this);
        }

        @Override
        public void onClick(View v) {
            // getAdapterPosition is NO_POSITION (-1) while the row is being removed.
            clickListener.onItemClick(getAdapterPosition());
        }

        @Override
        public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
            contextMenuListener.onCreateItemContextMenu(menu, getAdapterPosition());
        }
    }
}
