/*
 * Flattens a list screen into what a user reads: cells walks the list with the platform's list id
 * and collects every child of each GroupingView row, and name reads a cell's label text. Both
 * assume that row and cell layout. A GroupingView child that is not a GroupingItemView fails the
 * cast.
 */
package com.cyrelor.reader;

import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.cyrelor.reader.views.GroupingItemView;
import com.cyrelor.reader.views.GroupingView;

import java.util.ArrayList;
import java.util.List;

/** Reads a list screen as a user sees it: the cells of its rows, and their names. */
final class ListRows {

    private ListRows() {
    }

    /**
     * Only rows the ListView has laid out as children are read, so rows scrolled off screen are
     * missing. Rows of any other type, such as section titles, are skipped.
     */
    static List<GroupingItemView> cells(View root) {
        ListView list = root.findViewById(android.R.id.list);
        List<GroupingItemView> cells = new ArrayList<>();
        for (int i = 0; i < list.getChildCount(); i++) {
            if (list.getChildAt(i) instanceof GroupingView) {
                GroupingView row = (GroupingView) list.getChildAt(i);
                for (int j = 0; j < row.getChildCount(); j++) {
                    cells.add((GroupingItemView) row.getChildAt(j));
                }
            }
        }
        return cells;
    }

    /**
     * The cell's child at index 1 must be a TextView. Otherwise the cast fails.
     */
    static String name(GroupingItemView cell) {
        return ((TextView) cell.getChildAt(1)).getText().toString();
    }
}
