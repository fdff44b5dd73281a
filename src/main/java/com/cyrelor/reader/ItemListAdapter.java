/*
 * Adapts a list of LoadResults.Row to a ListView with two view types. A row whose items are null
 * becomes a TextView section title; any other row becomes a GroupingView bound with the row, its
 * position, this adapter and the click listener. Selection is kept by item id, and the adapter is
 * also the list's RecyclerListener, recycling GroupingViews that scroll off.
 */
package com.cyrelor.reader;

import android.content.Context;
import android.util.TypedValue;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.cyrelor.base.net.models.Item;
import com.cyrelor.reader.views.GroupingView;

import java.util.HashMap;
import java.util.LinkedList;
import java.util.Map;

/**
 * The rows of a list screen (LoadResults.Row): section titles and GroupingView rows of cells. A
 * tap on a cell, or with sectionLinks on a section title, goes to the ItemClickListener. An
 * editable list has an edit mode in which cells are selected.
 */
public class ItemListAdapter extends BaseAdapter implements AbsListView.RecyclerListener {

    public interface ItemClickListener {
        void onItemClick(Item item, int position, int index);
    }

    /**
     * ListView needs each type to be below getViewTypeCount, which is 2, so these must stay 0 and
     * 1.
     */
    private static final int TYPE_TITLE = 0;
    private static final int TYPE_ROW = 1;

    private final Context context;
    private final boolean sectionLinks;
    private final boolean editable;
    private final ItemClickListener listener;
    private LinkedList<LoadResults.Row> rows = new LinkedList<>();
    private boolean editing;
    /**
     * Keyed by item id, so an item that appears in two cells is selected or cleared in both at
     * once.
     */
    private final Map<String, Item> selectedItems = new HashMap<>();

    public ItemListAdapter(Context context, boolean sectionLinks, boolean editable, ItemClickListener listener) {
        this.context = context;
        this.sectionLinks = sectionLinks;
        this.editable = editable;
        this.listener = listener;
    }

    public void setItems(LinkedList<LoadResults.Row> rows) {
        // Null becomes an empty list, so getCount and getItem never see null; the given list
        // itself is kept, not copied.
        this.rows = rows != null ? rows : new LinkedList<LoadResults.Row>();
        notifyDataSetChanged();
    }

    @Override
    public int getCount() {
        return rows.size();
    }

    @Override
    public LoadResults.Row getItem(int position) {
        return rows.get(position);
    }

    @Override
    public long getItemId(int position) {
        // Ids are positions, so they change with every setItems.
        return position;
    }

    @Override
    public int getViewTypeCount() {
        return 2;
    }

    @Override
    public int getItemViewType(int position) {
        // Uses the same null test as getView, so a recycled convertView always has the class
        // getView casts it to.
        return getItem(position).items == null ? TYPE_TITLE : TYPE_ROW;
    }

    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {
        final LoadResults.Row row = getItem(position);
        if (row.items != null) {
            // ListView recycles by view type, so a convertView for a row is always a GroupingView.
            GroupingView view = convertView != null ? (GroupingView) convertView : new GroupingView(context);
            view.bind(row, position, this, listener);
            return view;
        }
        TextView title = (TextView) convertView;
        if (title == null) {
            title = new TextView(context);
            // 12 dp converted to pixels: on a density-2 screen this is 24 px, with 12 px at the
            // bottom.
            int padding = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 12,
                    context.getResources().getDisplayMetrics());
            title.setPadding(padding, padding, padding, padding / 2);
            title.setTextSize(TypedValue.COMPLEX_UNIT_SP, 18);
        }
        title.setText(row.section.name);
        // The listener is set or cleared on every bind because a recycled title may still carry an
        // earlier one; a title tap passes the section as the item with index -1.
        title.setOnClickListener(!sectionLinks ? null : new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                listener.onItemClick(row.section, position, -1);
            }
        });
        return title;
    }

    /** A row leaving the screen stops loading its covers. */
    @Override
    public void onMovedToScrapHeap(View view) {
        if (view instanceof GroupingView) {
            ((GroupingView) view).recycle();
        }
    }

    public boolean isEditing() {
        return editing;
    }

    /** Turns edit mode on or off (leaving it clears the selection). */
    public void toggleEditing() {
        // Lists made with editable false never enter edit mode.
        if (!editable) {
            return;
        }
        editing = !editing;
        if (!editing) {
            selectedItems.clear();
        }
        // Forces every visible cell to redraw its selection state.
        notifyDataSetChanged();
    }

    public void toggleSelection(Item item, int position, int index) {
        // The check goes by position and index but the change goes by item.id, so the given item
        // must be the one in that cell.
        if (isItemSelected(position, index)) {
            selectedItems.remove(item.id);
        } else {
            selectedItems.put(item.id, item);
        }
    }

    public boolean isItemSelected(int position, int index) {
        LoadResults.Row row = getItem(position);
        // A title row or an out-of-range index counts as unselected instead of throwing.
        return row.items != null && index >= 0 && index < row.items.size()
                && selectedItems.containsKey(row.items.get(index).id);
    }

    public Map<String, Item> getSelectedItems() {
        // The live map is returned, so the caller's changes alter the selection directly.
        return selectedItems;
    }

    public void removeSelection(String itemId) {
        selectedItems.remove(itemId);
    }
}
