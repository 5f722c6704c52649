/*
 * The adapter keeps the playlist and cache service by reference, and either may be null or swapped
 * at any time. Each setter calls notifyDataSetChanged() so every visible row rebinds against the
 * new source. Each bind reads the title from the playlist and asks the cache service for the
 * status right then, so labels are only as fresh as the last bind.
 */
package com.mivorio.dev453956.app918959;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

/**
 * One row per playlist item: its title and the cache status label. A click goes to
 * ItemActionListener.onEpisodeClick; a long press opens the context menu that
 * ItemMenuListener.onCreateItemMenu fills, and the chosen entry reaches the activity's
 * onContextItemSelected.
 */
public class EpisodeAdapter extends RecyclerView.Adapter<EpisodeAdapter.ViewHolder> {

    public interface ItemActionListener {
        void onEpisodeClick(int position);
    }

    public interface ItemMenuListener {
        void onCreateItemMenu(ContextMenu menu, int position);
    }

    private final Context context;
    private final ItemActionListener actionListener;
    private final ItemMenuListener menuListener;
    private Playlist playlist;
    /**
     * Null until a cache service is bound; setCacheService() later fills in every row's status.
     */
    private AudioCacheControl cacheService;

    public EpisodeAdapter(Context context, ItemActionListener actionListener, ItemMenuListener menuListener,
                          Playlist playlist, AudioCacheControl cacheService) {
        this.context = context;
        this.actionListener = actionListener;
        this.menuListener = menuListener;
        this.playlist = playlist;
        this.cacheService = cacheService;
    }

    public void setPlaylist(Playlist playlist) {
        this.playlist = playlist;
        // A whole-list refresh is needed because both the row count and every row's content may
        // differ.
        notifyDataSetChanged();
    }

    public void setCacheService(AudioCacheControl cacheService) {
        this.cacheService = cacheService;
        notifyDataSetChanged();
    }

    public AudioItem getItem(int position) {
        // A missing playlist or an out-of-range position gives null, which onBindViewHolder shows
        // as an empty title and status.
        return this.playlist != null && this.playlist.isValidIndex(position) ? this.playlist.getItem(position) : null;
    }

    @Override
    public int getItemCount() {
        // With no playlist the list shows zero rows.
        return this.playlist != null ? this.playlist.size() : 0;
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // attachToRoot is false because RecyclerView attaches the row view itself.
        return new ViewHolder(LayoutInflater.from(this.context).inflate(R.layout.podcast_episode_row, parent, false));
    }

    @Override
    public void onBindViewHolder(ViewHolder holder, int position) {
        AudioItem item = getItem(position);
        holder.titleView.setText(item != null ? item.title : null);

        // Without a bound cache service no status is known, so the label stays empty.
        String label = "";
        if (item != null && this.cacheService != null) {
            CacheItem.Status status = this.cacheService.getStatus(item.uri);
            // NONE is treated like null, so an item the cache knows nothing about shows an empty
            // status rather than a label.
            if (status != null && status != CacheItem.Status.NONE) {
                label = status.getLabel(this.context);
            }
        }
        // The label is always set, even to "", so a recycled holder never keeps the previous row's
        // status text.
        holder.statusView.setText(label);
    }

    class ViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener, View.OnCreateContextMenuListener {

        final TextView titleView;
        final TextView statusView;

        ViewHolder(View itemView) {
            super(itemView);
            this.titleView = (TextView) itemView.findViewById(R.id.title_text);
            this.statusView = (TextView) itemView.findViewById(R.id.status_text);
            itemView.setOnClickListener(this);
            itemView.setOnCreateContextMenuListener(this);
        }

        @Override
        public void onClick(View view) {
            // The position is read at click time and can be RecyclerView.NO_POSITION (-1) while a
            // row is being removed; it is passed on unchecked.
            EpisodeAdapter.this.actionListener.onEpisodeClick(getAdapterPosition());
        }

        @Override
        public void onCreateContextMenu(ContextMenu menu, View view, ContextMenu.ContextMenuInfo menuInfo) {
            // The menu listener gets the same click-time position and must cope with -1 in the
            // same way.
            EpisodeAdapter.this.menuListener.onCreateItemMenu(menu, getAdapterPosition());
        }
    }
}
