/*
 * A loader base class fed by one Retrofit call. Subclasses create the call and turn its reply into
 * a result, while this class starts, cancels and delivers. Each load cancels any running call and
 * remembers the new one. A reply is delivered only if it belongs to that call and the call was not
 * cancelled, so only the newest load's result reaches CachedLoader. A non-2xx reply or an empty
 * body becomes an IOException such as "HTTP 404".
 */
package com.cyrelor.base.loaders;

import android.content.Context;

import com.cyrelor.base.net.ApiClient;
import com.cyrelor.base.net.ApiClientProvider;

import java.io.IOException;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

/** Loads one reply of the service into a result; the reply of a call made before it is dropped. */
public abstract class ServiceLoader<T, D> extends CachedLoader<D> {

    /**
     * The call in flight, or null when none is.
     */
    private Call<T> call;

    protected ServiceLoader(Context context) {
        super(context);
    }

    protected abstract Call<T> createCall(ApiClient client);

    /** The result for a reply's body, or for the error when there is no body. */
    protected abstract D toResult(T body, Throwable error);

    @Override
    protected void onForceLoad() {
        if (call != null) {
            // Cancelling the previous call ensures that its late reply fails the check in deliver.
            call.cancel();
        }
        call = createCall(ApiClientProvider.getClient(getContext()));
        call.enqueue(new Callback<T>() {
            @Override
            public void onResponse(Call<T> c, Response<T> response) {
                if (response.isSuccessful() && response.body() != null) {
                    deliver(c, toResult(response.body(), null));
                } else {
                    deliver(c, toResult(null, new IOException("HTTP " + response.code())));
                }
            }

            @Override
            public void onFailure(Call<T> c, Throwable t) {
                deliver(c, toResult(null, t));
            }
        });
    }

    private void deliver(Call<T> c, D loaded) {
        // A reply from an older call fails the identity check, and a reply from a cancelled call
        // fails the second check.
        if (c == call && !c.isCanceled()) {
            // Cleared so that a later load or reset does not cancel a call that has already
            // finished.
            call = null;
            deliverResult(loaded);
        }
    }

    @Override
    protected void onReset() {
        // Clears the cached result first, then cancels any call in flight so its reply is dropped.
        super.onReset();
        if (call != null) {
            call.cancel();
            call = null;
        }
    }
}
