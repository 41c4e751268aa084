package com.dorvezo.sia;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

/**
 * The playlist rows of the audio screens. Row i shows the playlist's item i; the current row is
 * marked with a play or pause icon. A tap goes to OnItemClickListener, a long press opens the
 * row's context menu: the playback and download items that fit the row's state are added here,
 * then OnItemContextMenuListener adds the screen's own items.
 */
public class AudioListAdapter extends RecyclerView.Adapter<AudioListAdapter.RowHolder> {

    public interface OnItemClickListener {
        void onItemClick(int position);
    }

    public interface OnItemContextMenuListener {
        void onItemContextMenu(ContextMenu menu, int position);
    }

    static final class RowHolder extends RecyclerView.ViewHolder {
        final TextView title;
        final ImageView indicator;

        RowHolder(View row) {
            super(row);
            title = (TextView) row.findViewById(R.id.row_title);
            indicator = (ImageView) row.findViewById(R.id.row_indicator);
        }
    }

    private final LayoutInflater inflater;
    private final OnItemClickListener clickListener;
    private final OnItemContextMenuListener contextMenuListener;
    private final int rowLayout;
    private Playlist playlist;

    public AudioListAdapter(Context context, OnItemClickListener clickListener, OnItemContextMenuListener contextMenuListener, Playlist playlist, int rowLayout) {
        this.inflater = LayoutInflater.from(context);
        this.clickListener = clickListener;
        this.contextMenuListener = contextMenuListener;
        this.playlist = playlist;
        this.rowLayout = rowLayout;
    }

    /**
     * The item shown in the row, or null for a position outside the playlist.
     */
    public AudioItem getItem(int position) {
        return playlist != null ? playlist.getItem(position) : null;
    }

    public void setPlaylist(Playlist playlist) {
        this.playlist = playlist;
        // Rebinds every row, including the current-row marks.
        notifyDataSetChanged();
    }

    @Override
    public int getItemCount() {
        return playlist != null ? playlist.getTrackCount() : 0;
    }

    @Override
    public RowHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        final RowHolder holder = new RowHolder(inflater.inflate(rowLayout, parent, false));
        holder.itemView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (clickListener != null) {
                    // getAdapterPosition is -1 while the row is removed or waiting for layout; the
                    // listener must accept it.
                    clickListener.onItemClick(holder.getAdapterPosition());
                }
            }
        });
        holder.itemView.setOnCreateContextMenuListener(new View.OnCreateContextMenuListener() {
            @Override
            public void onCreateContextMenu(ContextMenu menu, View view, ContextMenu.ContextMenuInfo menuInfo) {
                // May be -1 here too; addRowActions then adds nothing when getItem gives null.
                int position = holder.getAdapterPosition();
                addRowActions(menu, position);
                if (contextMenuListener != null) {
                    contextMenuListener.onItemContextMenu(menu, position);
                }
            }
        });
        return holder;
    }

    @Override
    public void onBindViewHolder(RowHolder holder, int position) {
        AudioItem item = getItem(position);
        if (holder.title != null) {
            String title = "";
            if (item != null) {
                // An empty or null title shows the location instead.
                title = item.title != null && item.title.length() > 0 ? item.title : item.location;
            }
            holder.title.setText(title);
        }
        boolean current = playlist != null && playlist.isCurrentIndex(position);
        // The activated state lets the row's background mark the current track.
        holder.itemView.setActivated(current);
        if (holder.indicator != null) {
            if (current) {
                // Any other state of the current row, including Preparing, shows the play icon.
                boolean paused = playlist.playerState == AudioService.State.Paused;
                holder.indicator.setImageResource(paused ? android.R.drawable.ic_media_pause : android.R.drawable.ic_media_play);
                holder.indicator.setVisibility(View.VISIBLE);
            } else {
                holder.indicator.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Group ids are the actions the screens' onContextItemSelected handles; the item id is the
     * row. A current row that plays offers pause, stop and rewind; a paused one play, stop and
     * rewind; any other row play, or stream when it could be downloaded and is not, and rewind
     * when the cache keeps a playback position for it. Download items follow the row's record in
     * the shared audio cache.
     */
    private void addRowActions(ContextMenu menu, int position) {
        AudioItem item = getItem(position);
        if (item == null) {
            return;
        }
        // The shared cache is looked up by this file name; when it is not loaded, every row counts
        // as not downloaded and not downloading.
        AudioCacheMap cache = AudioCacheService.getCache("audio_cache.dat");
        boolean downloaded = cache != null && cache.isDownloaded(item.location);
        CacheItem cacheItem = cache != null ? cache.getItem(item.location) : null;
        CacheItem.State cacheState = cacheItem != null ? cacheItem.state : CacheItem.State.NONE;
        boolean downloading = cacheState == CacheItem.State.QUEUED || cacheState == CacheItem.State.DOWNLOADING;
        boolean downloadable = item.isDownloadable() && !item.type.isLiveStream();
        // Rows other than the current one always count as Stopped.
        AudioService.State state = playlist.isCurrentIndex(position) ? playlist.playerState : AudioService.State.Stopped;
        // Preparing counts as playing, so pause is offered before sound starts.
        if (state == AudioService.State.Playing || state == AudioService.State.Preparing) {
            // Group ids 11 to 19 must match the screens' onContextItemSelected; all use order 0,
            // so items show in the order added.
            menu.add(16, position, 0, R.string.audio_context_menu_pause);
        } else if (downloadable && !downloaded && state != AudioService.State.Paused) {
            menu.add(15, position, 0, R.string.audio_context_menu_stream);
        } else {
            menu.add(14, position, 0, R.string.audio_context_menu_play);
        }
        if (state != AudioService.State.Stopped) {
            menu.add(17, position, 0, R.string.audio_context_menu_stop);
        }
        // A stopped row offers rewind only when the cache keeps a position above 0 for it.
        if (state != AudioService.State.Stopped || (cacheItem != null && cacheItem.playbackPosition > 0)) {
            menu.add(18, position, 0, R.string.audio_context_menu_rewind);
        }
        if (downloadable) {
            // Downloaded offers delete, a queued or running download offers cancel, anything else
            // offers both download items.
            if (downloaded) {
                menu.add(19, position, 0, R.string.audio_context_menu_delete_download);
            } else if (downloading) {
                menu.add(13, position, 0, R.string.audio_context_menu_cancel_download);
            } else {
                menu.add(11, position, 0, R.string.audio_context_menu_download_and_play);
                menu.add(12, position, 0, R.string.audio_context_menu_download);
            }
        }
    }
}
