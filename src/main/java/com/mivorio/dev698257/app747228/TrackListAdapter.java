/*
 * Binds a Playlist to RecyclerView rows. Each row is inflated from the layout id the caller passes
 * in. When a view holder is created, it gets click and context-menu handlers. These read the row's
 * adapter position only when the event fires, so holders that are recycled for other positions
 * still report the right index. A null playlist shows no rows, and setPlaylist swaps the data and
 * redraws every row. Both listeners must be non-null, because the handlers call them without a
 * check.
 */
package com.mivorio.dev698257.app747228;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

/**
 * One row per track with its title and description. A tap and a long press are reported with
 * the row's position.
 */
public class TrackListAdapter extends RecyclerView.Adapter<TrackListAdapter.ViewHolder> {

    public interface OnItemClickListener {
        void onItemClick(int position);
    }

    public interface OnContextMenuListener {
        void onCreateItemContextMenu(ContextMenu menu, int position);
    }

    /**
     * Looks up the title and description views once per inflated row, so binding never searches
     * the view tree again.
     */
    static final class ViewHolder extends RecyclerView.ViewHolder {
        final TextView title;
        final TextView description;

        ViewHolder(View view) {
            super(view);
            title = (TextView) view.findViewById(R.id.title);
            description = (TextView) view.findViewById(R.id.description);
        }
    }

    private final LayoutInflater inflater;
    private final OnItemClickListener clickListener;
    private final OnContextMenuListener menuListener;
    private final int rowLayoutId;
    /**
     * May be null, and getItemCount then returns 0, so onBindViewHolder is not called while no
     * playlist is set.
     */
    private Playlist playlist;

    TrackListAdapter(Context context, OnItemClickListener clickListener, OnContextMenuListener menuListener,
                     Playlist playlist, int rowLayoutId) {
        this.inflater = LayoutInflater.from(context);
        this.clickListener = clickListener;
        this.menuListener = menuListener;
        this.playlist = playlist;
        this.rowLayoutId = rowLayoutId;
    }

    /**
     * A full data-set notification makes every visible row rebind. Rows are not moved with
     * animation, because the old and new lists are never compared.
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
        // Passing false for attachToRoot is required: RecyclerView attaches the row itself and
        // throws if the row already has a parent.
        final ViewHolder holder = new ViewHolder(inflater.inflate(rowLayoutId, parent, false));
        holder.itemView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The position is read at click time, not captured here, because one holder serves
                // many positions. It can be RecyclerView.NO_POSITION (-1) while a change is still
                // pending.
                clickListener.onItemClick(holder.getAdapterPosition());
            }
        });
        holder.itemView.setOnCreateContextMenuListener(new View.OnCreateContextMenuListener() {
            @Override
            public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo info) {
                // The position is looked up the same way as for clicks, so the menu listener
                // receives the row's current index.
                menuListener.onCreateItemContextMenu(menu, holder.getAdapterPosition());
            }
        });
        return holder;
    }

    @Override
    public void onBindViewHolder(ViewHolder holder, int position) {
        // Reaches the playlist without a null check, which is sound only because a null playlist
        // makes the item count 0.
        AudioItem item = playlist.getItem(position);
        holder.title.setText(item.title);
        holder.description.setText(item.description);
    }
}
