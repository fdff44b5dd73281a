/*
 * A Loader base class that stores the last delivered result. Starting again hands that result back
 * without loading, and only a reset clears it so that the next start loads anew.
 */
package com.cyrelor.base.loaders;

import android.content.Context;

import androidx.loader.content.Loader;

/** A loader that keeps its finished result and hands it again on restart; a reset forgets it. */
public abstract class CachedLoader<D> extends Loader<D> {

    private D result;

    protected CachedLoader(Context context) {
        super(context);
    }

    /** The finished result, or null. */
    protected D getResult() {
        return result;
    }

    @Override
    protected void onStartLoading() {
        if (result != null) {
            // Nothing is loaded when a result is already stored.
            deliverResult(result);
        } else {
            forceLoad();
        }
    }

    @Override
    public void deliverResult(D data) {
        result = data;
        // The result is stored even while stopped, so the next start delivers it without another
        // load.
        if (isStarted()) {
            super.deliverResult(data);
        }
    }

    @Override
    protected void onReset() {
        result = null;
    }
}
