/*
 * Static helpers that group works into display sections. groupWorksBySeries looks up each work's
 * series in the local LibraryDatabase. It makes one section per series found there, plus an
 * "Other" section, and gives each a layout from createLayout. buildWorkCollection instead splits
 * works into one section of Series objects built from the works themselves and one section of
 * single works. Both take a sortOrder where 1 means descending by sortableName ignoring case and
 * anything else means ascending.
 */
package com.cyrelor.reader;

import android.content.Context;

import com.idw.transformers.reader.R;
import com.cyrelor.base.core.util.CollectionUtils;
import com.cyrelor.base.data.LibraryDatabase;
import com.cyrelor.base.net.models.Category;
import com.cyrelor.base.net.models.Collection;
import com.cyrelor.base.net.models.Item;
import com.cyrelor.base.net.models.Layout;
import com.cyrelor.base.net.models.LayoutDetail;
import com.cyrelor.base.net.models.Series;
import com.cyrelor.base.net.models.Slot;
import com.cyrelor.base.net.models.Work;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.Map;
import java.util.TreeMap;

public class CollectionBuilder {

    /**
     * Returns an empty Collection, not null, for null or empty input, whereas buildWorkCollection
     * returns null when it yields no sections. Works are keyed by sortableName inside TreeMaps.
     * Two works with the same sortableName in one group therefore keep only the later one, and
     * each group's works come out in the TreeMap's case-sensitive natural key order.
     */
    public static Collection groupWorksBySeries(LinkedList<Work> records, Context context, int sortOrder) {
        if (records == null || records.size() == 0) {
            return new Collection();
        }
        Comparator<Item> comparator = (sortOrder != 1) ? new Comparator<Item>() {
            @Override
            public int compare(Item lhs, Item rhs) {
                return lhs.sortableName.compareToIgnoreCase(rhs.sortableName);
            }
        } : new Comparator<Item>() {
            @Override
            public int compare(Item lhs, Item rhs) {
                return rhs.sortableName.compareToIgnoreCase(lhs.sortableName);
            }
        };
        // The outer key is the series record's sortableName, so two series records sharing a
        // sortableName merge into one section.
        TreeMap<String, TreeMap<String, Work>> seriesToWorks = new TreeMap<>();
        TreeMap<String, Work> otherWorks = new TreeMap<>();
        // Keyed by series sortableName, the same key as seriesToWorks, so the section loop can
        // find the record for each group by its key.
        Map<String, LibraryDatabase.SeriesRecord> seriesInfoById = new HashMap<>();

        for (Work work : records) {
            //works without a series go to the "Other" section
            if ((work.series == null) || (work.series.id == null)) {
                otherWorks.put(work.sortableName, work);
                continue;
            }

            //find work series group and include it
            LibraryDatabase.SeriesRecord seriesInfo =
                    LibraryDatabase.get(context).getSeries(work.series.id);

            if (seriesInfo == null) {
                otherWorks.put(work.sortableName, work);
            } else {
                TreeMap<String, Work> seriesWorksMap = seriesToWorks.get(seriesInfo.sortableName);
                if (seriesWorksMap == null) {
                    seriesWorksMap = new TreeMap<String, Work>();
                    seriesToWorks.put(seriesInfo.sortableName, seriesWorksMap);
                    // Stored only when a group is first created, so the first record seen for a
                    // sortableName supplies the section's id and names.
                    seriesInfoById.put(seriesInfo.sortableName, seriesInfo);
                }
                seriesWorksMap.put(work.sortableName, work);
            }
        }

        // The "Other" section uses this literal for its id and every name field, so the final sort
        // places it by the name "Other" like any series.
        String SERIES_OTHER = "Other";
        Collection collection = new Collection();
        collection.sections = new LinkedList<>();

        for (Map.Entry<String, TreeMap<String, Work>> seriesEntry : seriesToWorks.entrySet()) {
            LibraryDatabase.SeriesRecord seriesInfo = seriesInfoById.get(seriesEntry.getKey());
            Category category = new Category();
            category.id = seriesInfo.id;
            category.name = seriesInfo.name;
            category.subName = seriesInfo.subName;
            category.fullName = seriesInfo.fullName;
            category.sortableName = seriesInfo.sortableName;
            category.objects = new ArrayList<>();
            for (Map.Entry<String, Work> worksEntry : seriesEntry.getValue().entrySet()) {
                category.objects.add(worksEntry.getValue());
            }
            category.layout = createLayout(category);
            collection.sections.add(category);
        }
        if (otherWorks.size() > 0) {
            Category category = new Category();
            category.id = SERIES_OTHER;
            category.name = SERIES_OTHER;
            category.subName = SERIES_OTHER;
            category.fullName = SERIES_OTHER;
            category.sortableName = SERIES_OTHER;
            category.objects = new ArrayList<>();
            for (Map.Entry<String, Work> worksEntry : otherWorks.entrySet()) {
                category.objects.add(worksEntry.getValue());
            }
            category.layout = createLayout(category);
            collection.sections.add(category);
        }

        // The final section order comes from this sort, not from the TreeMap, so direction follows
        // sortOrder. For example, in ascending order, "Other" lands after a series named "Alpha"
        // and before one named "Zeta".
        Collections.sort(collection.sections, comparator);
        return collection;
    }

    /**
     * Groups by the series sortableName carried on each work, with no database lookup. A work
     * without a series or series id goes to the single works, keyed by its own sortableName, so
     * duplicates collapse to the last one.
     */
    public static Collection buildWorkCollection(LinkedList<Work> works, Context context, int sortOrder) {
        Map<String, Series> seriesMap = new HashMap<String, Series>();
        TreeMap<String, Work> singleWorksMap = new TreeMap<String, Work>();
        ArrayList<Work> processedWorks = CollectionUtils.toArrayList(works);
        for (Work work : processedWorks) {
            if ((work.series == null) || (work.series.id == null)) {
                singleWorksMap.put(work.sortableName, work);
                continue;
            }
            Series series = seriesMap.get(work.series.sortableName);
            if (series == null) {
                // The first work of a series is passed to the Series constructor, and later works
                // of the same series are appended to series.works. The put below stores the same
                // object again on each pass.
                series = new Series(work);
            } else {
                series.works.add(work);
            }

            seriesMap.put(work.series.sortableName, series);
        }

        Comparator<Item> comparator = (sortOrder != 1) ? new Comparator<Item>() {
            @Override
            public int compare(Item lhs, Item rhs) {
                return lhs.sortableName.compareToIgnoreCase(rhs.sortableName);
            }
        } : new Comparator<Item>() {
            @Override
            public int compare(Item lhs, Item rhs) {
                return rhs.sortableName.compareToIgnoreCase(lhs.sortableName);
            }
        };

        Collection collection = new Collection();
        collection.sections = new LinkedList<>();
        if (!seriesMap.isEmpty()) {
            Category category = new Category();
            category.id = "my_books_in_cloud_series";
            category.name = context.getString(R.string.work_section_series);
            category.objects = new ArrayList<>();
            for (Map.Entry<String, Series> entry : seriesMap.entrySet()) {
                Series series = entry.getValue();
                // openItem in InCloudBooksFragment matches this type ignoring case to open the
                // series screen for these entries.
                series.type = "series";
                category.objects.add(series);
            }
            // This sort sets the final order, so neither the HashMap iteration order above nor the
            // TreeMap order of single works affects what is shown.
            Collections.sort(category.objects, comparator);
            collection.sections.add(category);
        }
        if (!singleWorksMap.isEmpty()) {
            Category category = new Category();
            category.id = "my_books_in_cloud_single_issue_works";
            category.name = context.getString(R.string.single_issue_label);
            category.objects = new ArrayList<>();
            for (Map.Entry<String, Work> entry : singleWorksMap.entrySet()) {
                category.objects.add(entry.getValue());
            }
            Collections.sort(category.objects, comparator);
            collection.sections.add(category);
        }
        return collection.sections.isEmpty() ? null : collection;
    }

    /**
     * Only groups of one or two objects get a layout, and any other size returns null. With one
     * object, the first detail has a single slot of (1.0, 0.5625) and the second a single slot of
     * (0.5, 0.5625). With two objects, both details use two slots of (0.5, 0.5625).
     */
    public static Layout createLayout(Category group) {
        Layout layout = null;
        switch (group.objects.size()) {
            case 1:
                ArrayList<Slot> slotsLandscapePort = new ArrayList<>(1);
                slotsLandscapePort.add(new Slot(1.0f, 0.5625f, null));
                LayoutDetail landscapeLayoutDetail = new LayoutDetail(slotsLandscapePort, null);

                ArrayList<Slot> slotsPortraitTablet = new ArrayList<>(1);
                slotsPortraitTablet.add(new Slot(0.5f, 0.5625f, null));
                LayoutDetail portraitTabletLayoutDetail = new LayoutDetail(slotsPortraitTablet, null);

                layout = new Layout(landscapeLayoutDetail, portraitTabletLayoutDetail);
                break;
            case 2:
                ArrayList<Slot> slotsLandscapePhone = new ArrayList<>(2);
                slotsLandscapePhone.add(new Slot(0.5f, 0.5625f, null));
                slotsLandscapePhone.add(new Slot(0.5f, 0.5625f, null));
                landscapeLayoutDetail = new LayoutDetail(slotsLandscapePhone, null);

                // Reuses slotsLandscapePhone, so both LayoutDetails share one list object.
                portraitTabletLayoutDetail = new LayoutDetail(slotsLandscapePhone, null);
                layout = new Layout(landscapeLayoutDetail, portraitTabletLayoutDetail);
                break;
        }
        return layout;
    }
}
