/*
 * Binds each track of the held playlist to a row inflated from the given layout, and shows the
 * playlist's current index in bold on a tinted background. getItemCount and getItem both read the
 * same playlist field, and setPlaylist swaps that field before every row is redrawn. Each row's
 * holder passes taps and context-menu requests to the two listeners with the row's adapter
 * position. The listeners then look up the track themselves through getItem.
 */
package com.galdaza.slowremix.dj;

import android.content.Context;
import android.graphics.Typeface;
import android.support.v4.content.ContextCompat;
import android.support.v7.widget.RecyclerView;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

/**
 * Shows a playlist's tracks, one row each, with the current track marked. A tap on a row selects
 * its track and a long press opens its context menu.
 */
public class PlaylistAdapter extends RecyclerView.Adapter<PlaylistAdapter.TrackViewHolder> {

    /**
     * Receives the adapter position of the row that was tapped.
     */
    public interface PlaylistItemListener {
        void onTrackSelected(int position);
    }

    /**
     * Fills the menu being built for the row at the given adapter position.
     */
    public interface PlaylistContextListener {
        void onCreateTrackContextMenu(ContextMenu menu, int position);
    }

    private final LayoutInflater inflater;
    private final PlaylistItemListener itemListener;
    private final PlaylistContextListener contextListener;
    private final int rowLayoutResId;
    /**
     * The color is resolved once, in the constructor, so that binding a row does not look it up
     * again each time.
     */
    private final int currentTrackColor;
    private Playlist playlist;

    public PlaylistAdapter(Context context, PlaylistItemListener itemListener,
                           PlaylistContextListener contextListener, Playlist playlist, int rowLayoutResId) {
        this.inflater = LayoutInflater.from(context);
        this.itemListener = itemListener;
        this.contextListener = contextListener;
        this.playlist = playlist;
        this.rowLayoutResId = rowLayoutResId;
        this.currentTrackColor = ContextCompat.getColor(context, R.color.current_track);
    }

    /**
     * notifyDataSetChanged rebinds every row, because any track, or which index is current, may
     * differ in the new playlist.
     */
    public void setPlaylist(Playlist playlist) {
        this.playlist = playlist;
        notifyDataSetChanged();
    }

    /**
     * A null playlist gives no item here and a count of zero below, so the list shows no rows.
     */
    public AudioItem getItem(int position) {
        return playlist != null ? playlist.getItem(position) : null;
    }

    @Override
    public int getItemCount() {
        return playlist != null ? playlist.size() : 0;
    }

    @Override
    public TrackViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return new TrackViewHolder(inflater.inflate(rowLayoutResId, parent, false));
    }

    @Override
    public void onBindViewHolder(TrackViewHolder holder, int position) {
        AudioItem item = getItem(position);
        // The current flag drives both the bold title and the tint set below.
        boolean current = playlist.isCurrentIndex(position);

        holder.title.setText(item.title);
        holder.title.setTypeface(null, current ? Typeface.BOLD : Typeface.NORMAL);
        holder.description.setText(item.description);
        // A null or empty description is hidden, so a row with only a title takes no space for it.
        holder.description.setVisibility(item.description != null && item.description.length() > 0 ?
                View.VISIBLE : View.GONE);
        // Color 0 is transparent. It clears a tint that a recycled holder may still carry from a
        // current row, just as the typeface is reset to NORMAL above.
        holder.itemView.setBackgroundColor(current ? currentTrackColor : 0);
    }

    final class TrackViewHolder extends RecyclerView.ViewHolder
            implements View.OnClickListener, View.OnCreateContextMenuListener {
        final TextView title;
        final TextView description;

        TrackViewHolder(View view) {
            super(view);
            title = (TextView)view.findViewById(R.id.row_title);
            description = (TextView)view.findViewById(R.id.row_description);
            view.setOnClickListener(this);
            view.setOnCreateContextMenuListener(this);
        }

        @Override
        public void onClick(View view) {
            // getAdapterPosition is read at tap time, so it follows the row's position at that
            // moment rather than when the row was bound.
            itemListener.onTrackSelected(getAdapterPosition());
        }

        @Override
        public void onCreateContextMenu(ContextMenu menu, View view, ContextMenu.ContextMenuInfo menuInfo) {
            contextListener.onCreateTrackContextMenu(menu, getAdapterPosition());
        }
    }
}
