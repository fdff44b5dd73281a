/*
 * Lays out a row's cells side by side from its Slot list. bind reuses, adds or removes
 * GroupingItemView children to match the row's items, binds each one and sets its edit state;
 * onMeasure and onLayout then size and place the cells from the same slots. bind must run before
 * the first measure, since measuring reads slots.
 */
package com.cyrelor.reader.views;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;

import com.cyrelor.base.net.models.Item;
import com.cyrelor.base.net.models.Slot;
import com.cyrelor.reader.ItemListAdapter;
import com.cyrelor.reader.LoadResults;

import java.util.List;

/**
 * One list row: a GroupingItemView per item, left to right, each as wide as its slot's share of
 * the row and as high as the slot's aspect makes it.
 */
public class GroupingView extends ViewGroup {

    private List<Slot> slots;

    public GroupingView(Context context) {
        super(context);
    }

    public void bind(LoadResults.Row row, final int position, ItemListAdapter adapter,
                     final ItemListAdapter.ItemClickListener listener) {
        slots = row.slots;
        // Children are trimmed or added rather than rebuilt, so a recycled row keeps the cells it
        // already has.
        while (getChildCount() > row.items.size()) {
            removeViewAt(getChildCount() - 1);
        }
        while (getChildCount() < row.items.size()) {
            addView(new GroupingItemView(getContext()));
        }
        for (int i = 0; i < row.items.size(); i++) {
            final Item item = row.items.get(i);
            final int index = i;
            GroupingItemView cell = (GroupingItemView) getChildAt(i);
            cell.bind(item, slots.get(i));
            cell.setEditing(adapter.isEditing());
            cell.setEditingModeSelected(adapter.isItemSelected(position, i));
            // position and index are captured for each cell, so a click reports the row and the
            // cell within it.
            cell.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    listener.onItemClick(item, position, index);
                }
            });
        }
        // The new slots may change the cell sizes, so a new measure is requested.
        requestLayout();
    }

    public void recycle() {
        for (int i = 0; i < getChildCount(); i++) {
            ((GroupingItemView) getChildAt(i)).recycle();
        }
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int width = MeasureSpec.getSize(widthMeasureSpec);
        int height = 0;
        for (int i = 0; i < getChildCount(); i++) {
            Slot slot = slots.get(i);
            // With a width of 1000 and slots of 0.6 and 0.4, both at aspect 1.5, the cells are
            // 600×900 and 400×600; the row takes the tallest, 900.
            int cellWidth = Math.round(width * slot.widthFraction);
            int cellHeight = Math.round(cellWidth * slot.aspect);
            getChildAt(i).measure(MeasureSpec.makeMeasureSpec(cellWidth, MeasureSpec.EXACTLY),
                    MeasureSpec.makeMeasureSpec(cellHeight, MeasureSpec.EXACTLY));
            height = Math.max(height, cellHeight);
        }
        setMeasuredDimension(width, height);
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        int x = 0;
        for (int i = 0; i < getChildCount(); i++) {
            View child = getChildAt(i);
            // Placed from x 0 at the top, each one after the last, so shorter cells sit aligned to
            // the top.
            child.layout(x, 0, x + child.getMeasuredWidth(), child.getMeasuredHeight());
            x += child.getMeasuredWidth();
        }
    }
}
