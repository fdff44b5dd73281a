/*
 * Loads at once inside loadItems: it takes the library's works, groups them with
 * CollectionBuilder.groupWorksBySeries using the sort type, and delivers the rows with section
 * titles.
 */
package com.cyrelor.reader;

import android.content.Context;

import com.cyrelor.base.library.LibraryManager;

/**
 * The works downloaded to this device, grouped by series (CollectionBuilder.groupWorksBySeries);
 * sort type 1 orders the series Z–A, any other A–Z.
 */
public class OwnedWorksLoader extends BaseItemsLoader {

    /**
     * Fixed at construction, so a different order needs a new loader.
     */
    private final int sortType;

    public OwnedWorksLoader(Context context, int sortType) {
        super(context);
        this.sortType = sortType;
    }

    @Override
    protected void loadItems() {
        deliverResult(LoadResults.create(CollectionBuilder.groupWorksBySeries(
                LibraryManager.getInstance().getWorks(), getContext(), sortType), true));
    }
}
