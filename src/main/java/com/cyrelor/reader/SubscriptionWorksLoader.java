/*
 * Loads the subscription's works for BaseItemsLoader. Signed out, it delivers
 * LoadResults.create(null, true) at once without a request; otherwise it queues the request and
 * groups the returned list with CollectionBuilder in the given sort order. Success goes out
 * through deliverResult and every failure through deliverError.
 */
package com.cyrelor.reader;

import android.content.Context;

import com.cyrelor.base.account.UserAccount;
import com.cyrelor.base.net.ApiClientProvider;
import com.cyrelor.base.net.models.Work;

import java.io.IOException;
import java.util.LinkedList;
import java.util.List;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

/**
 * The works the subscription includes, from the service, as series and single issues
 * (CollectionBuilder.buildWorkCollection); signed out, none. Sort type 1 orders them Z–A.
 */
public class SubscriptionWorksLoader extends BaseItemsLoader {

    private final int sortType;

    public SubscriptionWorksLoader(Context context, int sortType) {
        super(context);
        this.sortType = sortType;
    }

    @Override
    protected void loadItems() {
        // Checked on each load, so signing in or out takes effect on the next reload.
        if (!UserAccount.getInstance(getContext()).isLoggedIn()) {
            deliverResult(LoadResults.create(null, true));
            return;
        }
        ApiClientProvider.getClient(getContext()).subscriptionWorks().enqueue(new Callback<List<Work>>() {
            @Override
            public void onResponse(Call<List<Work>> call, Response<List<Work>> response) {
                if (response.isSuccessful() && response.body() != null) {
                    // The body is copied into a new LinkedList, and buildWorkCollection receives
                    // that copy rather than Retrofit's list.
                    deliverResult(LoadResults.create(CollectionBuilder.buildWorkCollection(
                            new LinkedList<>(response.body()), getContext(), sortType), true));
                } else {
                    // A non-2xx status or a null body becomes an IOException naming the code, such
                    // as "HTTP 404", so callers see a single error path.
                    deliverError(new IOException("HTTP " + response.code()));
                }
            }

            @Override
            public void onFailure(Call<List<Work>> call, Throwable t) {
                deliverError(t);
            }
        });
    }
}
