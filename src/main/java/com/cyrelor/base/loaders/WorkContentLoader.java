/*
 * Loader that lists a work's page files through LocalStore on a background thread and keeps the
 * last WorkContent, so a restarted loader hands back the cached result instead of listing the
 * files again; the cache lasts until onReset clears it.
 */
package com.cyrelor.base.loaders;

import android.content.Context;

import androidx.loader.content.AsyncTaskLoader;

import com.cyrelor.base.storage.LocalStore;
import com.cyrelor.base.storage.WorkContent;

/** Loads a work's pages on this device (LocalStore) off the main thread. */
public class WorkContentLoader extends AsyncTaskLoader<WorkContent> {

    private final String workId;
    private final LocalStore store;
    private WorkContent content;

    public WorkContentLoader(Context context, String workId, LocalStore store) {
        super(context);
        this.workId = workId;
        this.store = store;
    }

    @Override
    protected void onStartLoading() {
        // A cached result is delivered at once; without one, forceLoad runs loadInBackground.
        if (content != null) {
            deliverResult(content);
        } else {
            forceLoad();
        }
    }

    @Override
    public WorkContent loadInBackground() {
        return store.getContent(workId);
    }

    @Override
    public void deliverResult(WorkContent data) {
        // Every delivery passes here, which is how onStartLoading later finds the cache.
        content = data;
        super.deliverResult(data);
    }

    @Override
    protected void onReset() {
        cancelLoad();
        content = null;
    }
}
