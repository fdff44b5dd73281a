/*
 * Adapts a list of works and their episode rows, matched by index, into SeriesWorkGridView cells
 * for a grid. getView binds each cell to the work and row at its position and attaches the shared
 * click listener. measureItems builds and measures one new cell per work at a fixed width.
 */
package com.cyrelor.reader;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;

import com.idw.transformers.reader.R;
import com.cyrelor.base.EpisodeItem;
import com.cyrelor.base.net.models.Work;
import com.cyrelor.reader.views.SeriesWorkGridView;

import java.util.LinkedList;
import java.util.List;

public class WorkGridAdapter extends BaseAdapter {

    private Context context;

    private List<Work> works;

    /**
     * Read with the same index as works, so it needs at least as many entries as works;
     * LinkedList.get walks the list, making position n cost n steps.
     */
    private LinkedList<EpisodeItem> rows;

    private View.OnClickListener itemClickListener;

    public WorkGridAdapter(Context context, List<Work> works, LinkedList<EpisodeItem> rows,
                           View.OnClickListener itemClickListener) {
        this.context = context;
        this.works = works;
        this.rows = rows;
        this.itemClickListener = itemClickListener;
    }

    /**
     * Each cell is built fresh with no parent, then measured at exactly widthPx wide and at any
     * height; the cells are neither stored nor returned.
     */
    public void measureItems(final int widthPx) {
        final int widthMeasureSpec =
                View.MeasureSpec.makeMeasureSpec(widthPx, View.MeasureSpec.EXACTLY);
        final int heightMeasureSpec = View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED);

        final int n = getCount();
        for (int i = 0; i < n; i++) {
            final SeriesWorkGridView itemView = (SeriesWorkGridView) getView(i, null, null);
            itemView.measure(widthMeasureSpec, heightMeasureSpec);
        }
    }

    @Override
    public int getCount() {
        // The count comes from works alone, not from rows.
        return works.size();
    }

    @Override
    public Object getItem(int position) {
        // Items are not exposed through the adapter; every position gives null here and id 0
        // below.
        return null;
    }

    @Override
    public long getItemId(int position) {
        return 0;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        SeriesWorkGridView itemView;

        final LayoutInflater inflater = LayoutInflater.from(context);

        if (convertView == null) {
            // With a null parent, as measureItems passes, the inflated root gets no layout
            // parameters from a parent.
            itemView = (SeriesWorkGridView) inflater.inflate(R.layout.view_series_work_grid,
                    parent, false);
        } else {
            itemView = (SeriesWorkGridView) convertView;
        }

        // A new view and a reused convertView alike are bound to the work and episode of this
        // position.
        itemView.bind(works.get(position), rows.get(position));

        itemView.setOnClickListener(itemClickListener);

        return itemView;
    }
}
