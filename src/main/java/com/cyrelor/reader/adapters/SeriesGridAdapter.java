/*
 * Keeps SeriesListAdapter's binding and counting and only swaps in the grid cell layout, whose
 * root must also be a SeriesWorkGridView.
 */
package com.cyrelor.reader.adapters;

import android.content.Context;

import com.cyrelor.base.EpisodeItem;
import com.idw.transformers.reader.R;

import java.util.LinkedList;

/** The episodes of a series as grid cells. */
public class SeriesGridAdapter extends SeriesListAdapter {

    public SeriesGridAdapter(Context context, LinkedList<EpisodeItem> items) {
        super(context, items, R.layout.view_series_work_grid);
    }
}
