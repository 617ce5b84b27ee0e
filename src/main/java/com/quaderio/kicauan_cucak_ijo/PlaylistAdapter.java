/*
 * Builds RecyclerView rows for a Playlist: each row is inflated from the given layout and filled
 * from the playlist's item at its position. Taps and long presses are reported to the two
 * listeners by the row's adapter position at the time of the event. Highlight and bold title come
 * from the playlist's current index and playback state when a row is bound, so they change only
 * when rows are rebound, as setPlaylist does for every row.
 */
package com.quaderio.kicauan_cucak_ijo;

import android.content.Context;
import android.graphics.Typeface;
import android.support.v7.widget.RecyclerView;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

/**
 * Rows of a playlist: a tap plays the row's track, a long press opens its context menu. The
 * current track's row is highlighted, and its title is bold while it plays.
 */
public class PlaylistAdapter extends RecyclerView.Adapter<PlaylistAdapter.RowHolder> {

    public interface ItemClickListener {
        void onItemClick(int index);
    }

    public interface ItemContextMenuListener {
        void onCreateContextMenu(ContextMenu menu, int index);
    }

    private final Context context;
    private final ItemClickListener clickListener;
    private final ItemContextMenuListener contextMenuListener;
    private final int rowLayoutId;
    /**
     * May be null, which shows an empty list: the count is 0 and getItem returns null.
     */
    private Playlist playlist;

    public PlaylistAdapter(Context context, ItemClickListener clickListener,
                           ItemContextMenuListener contextMenuListener, Playlist playlist,
                           int rowLayoutId) {
        this.context = context;
        this.clickListener = clickListener;
        this.contextMenuListener = contextMenuListener;
        this.playlist = playlist;
        this.rowLayoutId = rowLayoutId;
    }

    public void setPlaylist(Playlist playlist) {
        this.playlist = playlist;
        // Rebinds every row, which also refreshes the highlight and bold title.
        notifyDataSetChanged();
    }

    public Object getItem(int index) {
        return playlist != null ? playlist.getItem(index) : null;
    }

    @Override
    public int getItemCount() {
        return playlist != null ? playlist.getSize() : 0;
    }

    @Override
    public RowHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return new RowHolder(LayoutInflater.from(context).inflate(rowLayoutId, parent, false));
    }

    @Override
    public void onBindViewHolder(RowHolder holder, int index) {
        // Only indexes below getItemCount are bound, so the playlist is non-null here and the
        // index is valid.
        AudioItem item = playlist.getItem(index);
        holder.title.setText(item.title);
        holder.description.setText(item.description);
        boolean current = index == playlist.getCurrentIndex();
        // With current index 2 and state Playing, row 2 is activated and bold; when paused it
        // stays activated with a normal title.
        boolean playing = current && playlist.playbackState == AudioService.PlaybackState.Playing;
        // Both branches are set on every bind because rows are recycled; otherwise a reused row
        // would keep an old highlight or bold title.
        holder.itemView.setActivated(current);
        holder.title.setTypeface(null, playing ? Typeface.BOLD : Typeface.NORMAL);
    }

    class RowHolder extends RecyclerView.ViewHolder
            implements View.OnClickListener, View.OnCreateContextMenuListener {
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
        public void onClick(View view) {
            // The position is read at click time and can be -1 (NO_POSITION) while the list is
            // changing; it is passed on unchanged.
            clickListener.onItemClick(getAdapterPosition());
        }

        @Override
        public void onCreateContextMenu(ContextMenu menu, View view,
                                        ContextMenu.ContextMenuInfo menuInfo) {
            contextMenuListener.onCreateContextMenu(menu, getAdapterPosition());
        }
    }
}
