/*
 * Turns each forced load into a call to the subclass's loadItems. A failure is wrapped in an
 * otherwise empty ItemsLoadResult, so listeners always get one result type.
 */
package com.cyrelor.reader;

import android.content.Context;

import com.cyrelor.base.loaders.CachedLoader;

import java.util.LinkedList;

/**
 * Base of the list loaders: a subclass fetches in loadItems and hands the rows to deliverResult
 * (or the failure to deliverError). A finished result is kept and handed again on restart.
 */
public abstract class BaseItemsLoader extends CachedLoader<BaseItemsLoader.ItemsLoadResult> {

    /** A loaded list: its rows for portrait and for landscape, or the error. */
    public static class ItemsLoadResult {
        public Throwable error;
        public LinkedList<LoadResults.Row> portraitItems = new LinkedList<>();
        public LinkedList<LoadResults.Row> landscapeItems = new LinkedList<>();
    }

    public BaseItemsLoader(Context context) {
        super(context);
    }

    protected abstract void loadItems();

    @Override
    protected void onForceLoad() {
        loadItems();
    }

    /**
     * A failed result still carries both row lists, empty rather than null, so readers need only
     * check error before using them.
     */
    protected void deliverError(Throwable error) {
        ItemsLoadResult failed = new ItemsLoadResult();
        failed.error = error;
        deliverResult(failed);
    }
}
