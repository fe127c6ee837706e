/*
 * Binds each item of the current Playlist to a row inflated from the given layout. Each row shows
 * the title, the description, whether the item is current, and the cache state that the running
 * AudioCacheService reports for its uri. Clicks and context-menu requests are passed on to the two
 * listeners as row positions. setPlaylist swaps the whole list and redraws every row; a null
 * playlist shows no rows.
 */
package com.lantevel.ilir7band;

import android.content.Context;
import android.graphics.Typeface;
import android.support.v7.widget.RecyclerView;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

/**
 * Shows the tracks of a playlist, one row each; a tap plays a track and a long press opens its
 * context menu.
 */
public class PlaylistAdapter extends RecyclerView.Adapter<PlaylistAdapter.TrackViewHolder> {

    public interface OnTrackClickListener {
        void onTrackClick(int position);
    }

    public interface ContextMenuListener {
        void onCreateTrackContextMenu(ContextMenu menu, int position);
    }

    private final LayoutInflater inflater;
    private final OnTrackClickListener clickListener;
    private final ContextMenuListener contextMenuListener;
    private final int rowLayoutId;
    /**
     * May be null, in which case getItemCount and getItem report nothing.
     */
    private Playlist playlist;

    public PlaylistAdapter(Context context, OnTrackClickListener clickListener, ContextMenuListener contextMenuListener, Playlist playlist, int rowLayoutId) {
        this.inflater = LayoutInflater.from(context);
        this.clickListener = clickListener;
        this.contextMenuListener = contextMenuListener;
        this.playlist = playlist;
        this.rowLayoutId = rowLayoutId;
    }

    public void setPlaylist(Playlist playlist) {
        this.playlist = playlist;
        notifyDataSetChanged();
    }

    /**
     * Gives null for a position outside the playlist, because Playlist.getItem checks the range.
     */
    public Object getItem(int position) {
        return playlist != null ? playlist.getItem(position) : null;
    }

    @Override
    public int getItemCount() {
        return playlist != null ? playlist.getCount() : 0;
    }

    @Override
    public TrackViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // attachToRoot is false because the RecyclerView attaches the row itself.
        return new TrackViewHolder(inflater.inflate(rowLayoutId, parent, false));
    }

    @Override
    public void onBindViewHolder(TrackViewHolder holder, final int position) {
        // Binding happens only for positions below getItemCount, so playlist is not null here.
        AudioItem item = playlist.getItem(position);
        boolean current = playlist.isCurrent(position);
        holder.title.setText(item.title);
        // A bold title together with the visible indicator marks the current track. INVISIBLE
        // keeps the indicator's space, so the rows stay aligned.
        holder.title.setTypeface(null, current ? Typeface.BOLD : Typeface.NORMAL);
        holder.description.setText(item.description);
        // GONE hides a null or empty description and gives up its space.
        holder.description.setVisibility(item.description != null && item.description.length() > 0 ? View.VISIBLE : View.GONE);
        holder.indicator.setVisibility(current ? View.VISIBLE : View.INVISIBLE);
        // When no cache service is running, every row shows no cache state. The state is read at
        // bind time, so a later change only shows after the row is bound again.
        CacheItem.CacheState cacheState = AudioCacheService.running != null ? AudioCacheService.running.getStatus(item.uri) : CacheItem.CacheState.NONE;
        holder.cacheState.setText(cacheState.name());
        holder.cacheState.setVisibility(cacheState != CacheItem.CacheState.NONE ? View.VISIBLE : View.GONE);
        // The listeners capture the position at bind time.
        holder.itemView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                clickListener.onTrackClick(position);
            }
        });
        holder.itemView.setOnCreateContextMenuListener(new View.OnCreateContextMenuListener() {
            @Override
            public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
                contextMenuListener.onCreateTrackContextMenu(menu, position);
            }
        });
    }

    /**
     * Looks up the row's four views once, so later binds do not search the layout again.
     */
    static class TrackViewHolder extends RecyclerView.ViewHolder {
        final TextView title;
        final TextView description;
        final View indicator;
        final TextView cacheState;

        TrackViewHolder(View itemView) {
            super(itemView);
            title = (TextView) itemView.findViewById(R.id.track_row_title);
            description = (TextView) itemView.findViewById(R.id.track_row_description);
            indicator = itemView.findViewById(R.id.track_row_indicator);
            cacheState = (TextView) itemView.findViewById(R.id.track_row_cache_state);
        }
    }
}
