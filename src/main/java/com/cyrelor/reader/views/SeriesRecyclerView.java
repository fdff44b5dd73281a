/*
 * Keeps an optional empty view in step with its adapter. An observer on the current adapter
 * re-checks the item count on each onChanged, and setting either the adapter or the empty view
 * checks it at once, so the two can be set in either order.
 */
package com.cyrelor.reader.views;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;

import androidx.recyclerview.widget.RecyclerView;

/** The episodes of a series; its empty view shows instead while its adapter has no item. */
public class SeriesRecyclerView extends RecyclerView {

    private View emptyView;

    private final AdapterDataObserver observer = new AdapterDataObserver() {
        @Override
        public void onChanged() {
            updateEmptyView();
        }
    };

    public SeriesRecyclerView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setEmptyView(View emptyView) {
        this.emptyView = emptyView;
        updateEmptyView();
    }

    @Override
    public void setAdapter(Adapter adapter) {
        if (getAdapter() != null) {
            // Unregistered from the old adapter, so that adapter no longer toggles this view's
            // empty view.
            getAdapter().unregisterAdapterDataObserver(observer);
        }
        super.setAdapter(adapter);
        if (adapter != null) {
            adapter.registerAdapterDataObserver(observer);
        }
        updateEmptyView();
    }

    private void updateEmptyView() {
        if (emptyView != null) {
            emptyView.setVisibility(getAdapter() != null && getAdapter().getItemCount() == 0 ? VISIBLE : GONE);
        }
    }
}
