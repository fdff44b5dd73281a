/*
 * Binds a series' EpisodeItem list to SeriesWorkGridView cells inflated from one layout; the grid
 * subclass passes its own layout through the package-private constructor. Each cell gets the
 * episode's Work and the episode itself, and follows the episode from then on.
 */
package com.cyrelor.reader.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.ViewGroup;

import androidx.recyclerview.widget.RecyclerView;

import com.cyrelor.base.EpisodeItem;
import com.cyrelor.reader.views.SeriesWorkGridView;
import com.idw.transformers.reader.R;

import java.util.LinkedList;

/** The episodes of a series as a list, one row each. */
public class SeriesListAdapter extends RecyclerView.Adapter<SeriesListAdapter.Holder> {

    /**
     * Holds nothing extra; binding goes straight to the cell view.
     */
    static class Holder extends RecyclerView.ViewHolder {
        Holder(SeriesWorkGridView cell) {
            super(cell);
        }
    }

    private final Context context;
    /**
     * Held by reference, not copied. It may be null, which counts as no items.
     */
    private LinkedList<EpisodeItem> items;
    private final int layoutId;

    public SeriesListAdapter(Context context, LinkedList<EpisodeItem> items) {
        this(context, items, R.layout.view_series_episode_row);
    }

    SeriesListAdapter(Context context, LinkedList<EpisodeItem> items, int layoutId) {
        this.context = context;
        this.items = items;
        this.layoutId = layoutId;
    }

    public void setItems(LinkedList<EpisodeItem> items) {
        this.items = items;
        // Sends the full onChanged notice, which also updates SeriesRecyclerView's empty view.
        notifyDataSetChanged();
    }

    @Override
    public Holder onCreateViewHolder(ViewGroup parent, int viewType) {
        // The layout's root must be a SeriesWorkGridView, or this cast throws.
        return new Holder((SeriesWorkGridView) LayoutInflater.from(context).inflate(layoutId, parent, false));
    }

    @Override
    public void onBindViewHolder(Holder holder, int position) {
        EpisodeItem episode = items.get(position);
        ((SeriesWorkGridView) holder.itemView).bind(episode.item, episode);
    }

    @Override
    public int getItemCount() {
        return items == null ? 0 : items.size();
    }
}
