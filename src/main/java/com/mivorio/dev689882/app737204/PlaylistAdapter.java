/*
 * Backs a RecyclerView with a Playlist: the row count and each row's title come from the playlist
 * the adapter holds, and setPlaylist swaps that playlist and redraws every row. The tap and
 * context-menu listeners are attached once per holder in onCreateViewHolder. They read the
 * holder's adapter position only when they fire, so a recycled row reports the track it shows now,
 * not the one it was first bound to. Binding sets the title and activates the row of the current
 * track.
 */
package com.mivorio.dev689882.app737204;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

/**
 * The rows of a playlist, inflated from the row layout given (a TextView with id track_row_title).
 * A tap reaches the click listener; a long press opens a context menu that the long-click
 * listener fills. The current track's row is activated.
 */
public class PlaylistAdapter extends RecyclerView.Adapter<PlaylistAdapter.TrackHolder> {

    public interface OnTrackClickListener {
        void onTrackClick(int index);
    }

    public interface OnTrackLongClickListener {
        void onCreateTrackContextMenu(ContextMenu menu, int index);
    }

    private final LayoutInflater inflater;
    private final OnTrackClickListener clickListener;
    private final OnTrackLongClickListener longClickListener;
    private final int rowLayout;
    /**
     * May be null; getItem then returns null and getItemCount returns 0, so no rows are shown.
     */
    private Playlist playlist;

    public PlaylistAdapter(Context context, OnTrackClickListener clickListener,
            OnTrackLongClickListener longClickListener, Playlist playlist, int rowLayout) {
        this.inflater = LayoutInflater.from(context);
        this.clickListener = clickListener;
        this.longClickListener = longClickListener;
        this.playlist = playlist;
        this.rowLayout = rowLayout;
    }

    public void setPlaylist(Playlist playlist) {
        this.playlist = playlist;
        notifyDataSetChanged();
    }

    public AudioItem getItem(int index) {
        return playlist != null ? playlist.getItem(index) : null;
    }

    @Override
    public int getItemCount() {
        return playlist != null ? playlist.size() : 0;
    }

    @Override
    public TrackHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        final TrackHolder holder = new TrackHolder(inflater.inflate(rowLayout, parent, false));
        holder.itemView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                int index = holder.getAdapterPosition();
                // A holder has NO_POSITION while its row is being removed or the data is changing,
                // so such a tap is dropped.
                if (clickListener != null && index != RecyclerView.NO_POSITION) clickListener.onTrackClick(index);
            }
        });
        holder.itemView.setOnCreateContextMenuListener(new View.OnCreateContextMenuListener() {
            @Override
            public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
                int index = holder.getAdapterPosition();
                if (longClickListener != null && index != RecyclerView.NO_POSITION) {
                    // The listener adds the entries itself; with no listener or no position the
                    // menu stays empty.
                    longClickListener.onCreateTrackContextMenu(menu, index);
                }
            }
        });
        return holder;
    }

    @Override
    public void onBindViewHolder(TrackHolder holder, int position) {
        AudioItem item = getItem(position);
        holder.title.setText(item != null ? item.title : null);
        // Binding only happens for positions below getItemCount, which is 0 without a playlist, so
        // playlist is non-null here.
        holder.itemView.setActivated(playlist.isCurrentIndex(position));
    }

    static class TrackHolder extends RecyclerView.ViewHolder {
        final TextView title;

        TrackHolder(View row) {
            super(row);
            // The row layout must hold a TextView with this id, or title is null and binding
            // fails.
            title = (TextView) row.findViewById(R.id.track_row_title);
        }
    }
}
