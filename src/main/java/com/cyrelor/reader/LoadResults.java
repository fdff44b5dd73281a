/*
 * Turns a collection into two row lists, one for portrait and one for landscape. For each section
 * that has objects, it takes the section's own layout, or else one from
 * CollectionBuilder.createLayout. addRows then cuts the section's objects into rows, each as long
 * as the layout's slot list. When the layout gives no slots, rows use 3 or 5 default slots built
 * from COVER_ASPECT.
 */
package com.cyrelor.reader;

import com.cyrelor.base.net.models.Category;
import com.cyrelor.base.net.models.Collection;
import com.cyrelor.base.net.models.Item;
import com.cyrelor.base.net.models.Layout;
import com.cyrelor.base.net.models.LayoutDetail;
import com.cyrelor.base.net.models.Slot;
import com.cyrelor.reader.BaseItemsLoader.ItemsLoadResult;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedList;
import java.util.List;

/** Builds list rows from a collection: each section's items in rows laid out by its Layout. */
public class LoadResults {

    /** Cells of a section whose layout sets none: covers, three a row in portrait, five in landscape. */
    private static final float COVER_ASPECT = 1.5f;

    /** One list row: a section's title (items null), or items with the slots they fill. */
    public static class Row {
        /**
         * All rows of one section in one orientation share a single slots list, and the last row
         * may hold fewer items than it has slots.
         */
        public final Category section;
        public final List<Item> items;
        public final List<Slot> slots;

        Row(Category section, List<Item> items, List<Slot> slots) {
            this.section = section;
            this.items = items;
            this.slots = slots;
        }
    }

    /**
     * The rows of a collection (null: none). A section without a layout gets
     * CollectionBuilder.createLayout's, else plain cover rows; withTitles puts each section's
     * title row before its items. Empty sections are left out.
     */
    public static ItemsLoadResult create(Collection collection, boolean withTitles) {
        ItemsLoadResult result = new ItemsLoadResult();
        // No collection or no sections gives a result with empty lists and no error.
        if (collection == null || collection.sections == null) {
            return result;
        }
        for (Category section : collection.sections) {
            if (section.objects == null || section.objects.isEmpty()) {
                continue;
            }
            Layout layout = section.layout != null ? section.layout : CollectionBuilder.createLayout(section);
            // Portrait rows use the layout's portraitTablet detail, landscape rows its landscape
            // detail; a null layout gives default slots for both.
            addRows(result.portraitItems, section, layout != null ? layout.portraitTablet : null, 3, withTitles);
            addRows(result.landscapeItems, section, layout != null ? layout.landscape : null, 5, withTitles);
        }
        return result;
    }

    private static void addRows(LinkedList<Row> rows, Category section, LayoutDetail detail, int perRow,
                                boolean withTitles) {
        List<Slot> slots = detail != null && detail.slots != null && !detail.slots.isEmpty()
                ? detail.slots : Collections.nCopies(perRow, new Slot(1f / perRow, COVER_ASPECT, null));
        if (withTitles) {
            rows.add(new Row(section, null, null));
        }
        // With 7 objects and 3 slots, start takes the values 0, 3 and 6, giving rows of 3, 3 and 1
        // items.
        for (int start = 0; start < section.objects.size(); start += slots.size()) {
            int end = Math.min(start + slots.size(), section.objects.size());
            // The subList is copied, so a row does not depend on later changes to section.objects.
            rows.add(new Row(section, new ArrayList<>(section.objects.subList(start, end)), slots));
        }
    }
}
