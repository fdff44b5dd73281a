/*
 * Fetches the signed-in user's purchased items from the server and turns them into a grouped
 * collection for the loader's result. loadItems checks login first. When signed in, it enqueues
 * one asynchronous request. The callback either delivers an error or passes the response map to
 * buildCollection. buildCollection sorts the "series", "works" and "bundles" lists and wraps each
 * non-empty one in its own section. The sortOrder given at construction sets the direction of
 * every comparison. An empty map, a logged-out user or a map with no usable lists each deliver a
 * null collection.
 */
package com.cyrelor.reader;

import android.content.Context;
import android.util.Log;

import com.idw.transformers.reader.R;
import com.cyrelor.base.account.UserAccount;
import com.cyrelor.base.net.ApiClientProvider;
import com.cyrelor.base.net.models.Category;
import com.cyrelor.base.net.models.Collection;
import com.cyrelor.base.net.models.Item;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

public class CloudPurchasedLoader extends ItemsLoader {

    private static final String TAG = "CloudPurchasedLoader";

    /**
     * Sort direction: 1 sorts descending by sortableName ignoring case, and any other value sorts
     * ascending.
     */
    private int sortOrder;

    public CloudPurchasedLoader(Context context, int sortOrder) {
        super(context);
        this.sortOrder = sortOrder;
    }

    @Override
    protected void loadItems() {
        // When no user is logged in, no request is made, and the same null-collection result as
        // for an empty response is delivered at once.
        if (UserAccount.getInstance(getContext()).isLoggedIn()) {
            // enqueue runs the request asynchronously, so results reach the loader only through
            // deliverResult or deliverError inside this callback.
            ApiClientProvider.getClient(getContext()).cloudPurchased().enqueue(new Callback<Map<String, List<Item>>>() {
                @Override
                public void onResponse(Call<Map<String, List<Item>>> call, Response<Map<String, List<Item>>> response) {
                    // A non-success response or a null body delivers an error, as a transport
                    // failure does.
                    if (response.isSuccessful() && response.body() != null) {
                        // An empty map holds none of the three keys, so it skips buildCollection
                        // and delivers a null collection directly.
                        if (response.body().isEmpty()) {
                            deliverResult(LoadResults.create(null, true));
                        } else {
                            Collection collection = buildCollection(response.body());
                            deliverResult(LoadResults.create(collection, true));
                        }
                    } else {
                        // The status code goes into the message, so for example a 404 reply yields
                        // an IOException reading "HTTP 404".
                        deliverError(new IOException("HTTP " + response.code()));
                    }
                }

                @Override
                public void onFailure(Call<Map<String, List<Item>>> call, Throwable t) {
                    Log.i(TAG, "error = " + t.getMessage());
                    deliverError(t);
                }
            });
        } else {
            deliverResult(LoadResults.create(null, true));
        }
    }

    /**
     * Sorts the lists inside the given map in place, so the caller's map is changed. Sections are
     * then added in a fixed order: series, single-issue works, bundles. A key that is missing or
     * maps to an empty list adds no section. If none of the three adds one, null is returned
     * rather than an empty collection.
     */
    private Collection buildCollection(Map<String, List<Item>> response) {
        List<Item> seriesRecords = response.get("series");
        // Example: with sortOrder 0 and names "beta" and "Alpha", compareToIgnoreCase puts "Alpha"
        // first. With sortOrder 1 the arguments are swapped and "beta" comes first.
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
        // Each list is sorted before it is copied, so a section's item order is the sorted list
        // order.
        if (seriesRecords != null && seriesRecords.size() > 0) {
            Collections.sort(seriesRecords, comparator);
        }
        List<Item> workRecords = response.get("works");
        if (workRecords != null && workRecords.size() > 0) {
            Collections.sort(workRecords, comparator);
        }
        List<Item> bundleRecords = response.get("bundles");
        if (bundleRecords != null && !bundleRecords.isEmpty()) {
            Collections.sort(bundleRecords, comparator);
        }
        Collection collection = new Collection();
        collection.sections = new LinkedList<Category>();
        if (seriesRecords != null && seriesRecords.size() > 0) {
            Category category = new Category();
            // The id is a fixed string, while the section title comes from string resources and so
            // follows the device language.
            category.id = "my_books_in_cloud_series";
            category.name = getContext().getString(R.string.work_section_series);
            category.objects = new ArrayList<>();
            for (int i = 0; i < seriesRecords.size(); i++) {
                Item item = seriesRecords.get(i);
                category.objects.add(item);
            }
            collection.sections.add(category);
        }
        if (workRecords != null && workRecords.size() > 0) {
            Category category = new Category();
            category.id = "my_books_in_cloud_single_issue_works";
            category.name = getContext().getString(R.string.single_issue_label);
            category.objects = new ArrayList<>();
            for (int i = 0; i < workRecords.size(); i++) {
                Item item = workRecords.get(i);
                category.objects.add(item);
            }
            collection.sections.add(category);
        }

        if (bundleRecords != null && !bundleRecords.isEmpty()) {
            Category category = new Category();
            category.id = "my_books_in_cloud_bundles";
            category.name = getContext().getString(R.string.bundles_label);
            category.objects = new ArrayList<>();
            for (int i = 0; i < bundleRecords.size(); i++) {
                Item item = bundleRecords.get(i);
                category.objects.add(item);
            }
            collection.sections.add(category);
        }
        if (collection.sections.size() == 0) {
            return null;
        }
        return collection;
    }
}
