/*
 * Builds one Retrofit call in loadItems from the query or item id set by from, enqueues it, and
 * turns a success into titled rows through LoadResults.create. A non-2xx status becomes an
 * IOException naming the code, and a transport failure is passed on as it is. onReset cancels the
 * call in flight.
 */
package com.cyrelor.reader;

import android.content.Context;

import com.cyrelor.base.net.ApiClient;
import com.cyrelor.base.net.ApiClientProvider;
import com.cyrelor.base.net.models.Collection;

import java.io.IOException;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

/**
 * Loads a collection from the service as list rows: the catalogue's home collection, the item
 * set with {@link #from} (a collection, category or bundle), or the matches of a search query.
 */
public class ItemsLoader extends BaseItemsLoader {

    public static final String HOME = "home";

    private String itemId;
    private String query;
    private Call<Collection> call;

    public ItemsLoader(Context context) {
        super(context);
    }

    /** The item to load (null: home), or with a query the search for it. */
    public ItemsLoader from(String itemId, String query) {
        this.itemId = itemId;
        this.query = query;
        return this;
    }

    @Override
    protected void loadItems() {
        ApiClient client = ApiClientProvider.getClient(getContext());
        // A query wins over an id; with neither set, the home collection is loaded.
        call = query != null ? client.search(query) : client.collection(itemId != null ? itemId : HOME);
        call.enqueue(new Callback<Collection>() {
            @Override
            public void onResponse(Call<Collection> call, Response<Collection> response) {
                if (response.isSuccessful()) {
                    // A 2xx answer with no body gives null, which LoadResults.create turns into a
                    // result with empty rows.
                    deliverResult(LoadResults.create(response.body(), true));
                } else {
                    // For example, a 404 answer is delivered as an error with the message "HTTP
                    // 404".
                    deliverError(new IOException("HTTP " + response.code()));
                }
            }

            @Override
            public void onFailure(Call<Collection> call, Throwable t) {
                // A call cancelled by onReset delivers nothing to the reset loader.
                if (!call.isCanceled()) {
                    deliverError(t);
                }
            }
        });
    }

    @Override
    protected void onReset() {
        super.onReset();
        // The call is null until the first load runs.
        if (call != null) {
            call.cancel();
        }
    }
}
