/*
 * Fetches store prices and owned skus for every product's skus, and performs purchases. Results
 * are kept in the cached Result, so screens see a new purchase without reloading. onForceLoad
 * gathers all skus into one set and asks BillingService for prices and owned skus. It lower-cases
 * each sku with Locale.US and delivers a single Result. purchase takes one of three paths. A free
 * item while signed out succeeds at once. A free item while signed in is claimed through
 * claimWork. Otherwise the first sku is bought from BillingService and, on success, added to the
 * cached Result.
 */
package com.cyrelor.base.loaders;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.cyrelor.base.account.UserAccount;
import com.cyrelor.base.net.ApiClientProvider;
import com.cyrelor.base.net.models.ErrorResponse;
import com.cyrelor.base.purchase.PurchaseCallback;
import com.cyrelor.stubs.billing.BillingService;

import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

/**
 * Loads from the store (billing) the prices and the owned purchases of the given products'
 * skus, and buys them. A free work is claimed through the service instead. Result maps are keyed
 * by the sku lower-cased with Locale.US.
 */
public class IabLoader extends CachedLoader<IabLoader.Result> {

    public static class Result {
        public Exception error;
        /**
         * Keys are lower-cased skus, so callers must look up with the lower-cased form.
         */
        public HashMap<String, SkuDetails> skuDetails = new HashMap<>();
        public HashMap<String, Purchase> purchases = new HashMap<>();
    }

    /** The store's price of a sku. */
    public static class SkuDetails {
        public final String sku;
        public final String price;

        public SkuDetails(String sku, String price) {
            this.sku = sku;
            this.price = price;
        }
    }

    /** A purchase the store reports for this user. */
    public static class Purchase extends com.cyrelor.base.billing.model.Purchase {
        public Purchase(String sku, int state) {
            super(sku, state);
        }
    }

    /**
     * Maps each product to its skus. Loading uses only the union of all the sets.
     */
    private final Map<String, ? extends Set<String>> skusByProduct;
    /**
     * Every callback posted through this handler runs on the main thread.
     */
    private final Handler handler = new Handler(Looper.getMainLooper());

    public IabLoader(Context context, Map<String, ? extends Set<String>> skusByProduct) {
        super(context);
        this.skusByProduct = skusByProduct;
    }

    /** The store product an item is sold under (the first of its skus), or null. */
    public static String getProductId(String itemId, Collection<String> skus) {
        // Returns the first sku in the collection's iteration order; a null or empty collection
        // gives null. For example, ["issue_01"] gives "issue_01".
        return skus == null || skus.isEmpty() ? null : skus.iterator().next();
    }

    @Override
    protected void onForceLoad() {
        // The set drops duplicates, so a sku shared by two products is asked about only once.
        Set<String> skus = new HashSet<>();
        for (Set<String> productSkus : skusByProduct.values()) {
            skus.addAll(productSkus);
        }
        BillingService billing = BillingService.getInstance();
        Result loaded = new Result();
        for (Map.Entry<String, String> price : billing.getPrices(skus).entrySet()) {
            // For example, "Issue_01" from the store is stored under "issue_01".
            String sku = price.getKey().toLowerCase(Locale.US);
            loaded.skuDetails.put(sku, new SkuDetails(sku, price.getValue()));
        }
        for (String sku : billing.getOwned()) {
            sku = sku.toLowerCase(Locale.US);
            // Every sku the store reports as owned is recorded as STATE_PURCHASED.
            loaded.purchases.put(sku, new Purchase(sku, Purchase.STATE_PURCHASED));
        }
        // The result goes straight to CachedLoader, which stores it and passes it on if the loader
        // is started.
        deliverResult(loaded);
    }

    /**
     * Buys the item's product from the store, or, for a free item, claims it through the service
     * for the signed-in user (signed out there is no one to claim it for, and it is free). The
     * callback is told on the main thread.
     */
    public void purchase(Activity activity, String itemId, Collection<String> skus,
                         final PurchaseCallback callback, boolean isFree) {
        if (isFree) {
            // Posting instead of calling directly means the callback always arrives later, as it
            // does on the other paths.
            if (!UserAccount.getInstance(activity).isLoggedIn()) {
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        callback.onPurchased(null);
                    }
                });
                return;
            }
            // A successful reply reports onPurchased with null because there is no store purchase.
            // Any HTTP error or network failure reports onError.
            ApiClientProvider.getClient(activity).claimWork(itemId).enqueue(new Callback<ErrorResponse>() {
                @Override
                public void onResponse(Call<ErrorResponse> call, Response<ErrorResponse> response) {
                    if (response.isSuccessful()) {
                        callback.onPurchased(null);
                    } else {
                        callback.onError();
                    }
                }

                @Override
                public void onFailure(Call<ErrorResponse> call, Throwable t) {
                    callback.onError();
                }
            });
            return;
        }
        String sku = getProductId(itemId, skus);
        // A null sku or a false result from BillingService goes to onError.
        if (sku != null && BillingService.getInstance().purchase(sku)) {
            // Lower-cased to match the keys onForceLoad writes.
            final Purchase purchase = new Purchase(sku.toLowerCase(Locale.US), Purchase.STATE_PURCHASED);
            // The cached Result is updated in place, so the next start delivers the purchase
            // without a reload. If nothing has loaded yet, there is nothing to update.
            Result result = getResult();
            if (result != null) {
                result.purchases.put(purchase.sku, purchase);
            }
            handler.post(new Runnable() {
                @Override
                public void run() {
                    callback.onPurchased(purchase);
                }
            });
        } else {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    callback.onError();
                }
            });
        }
    }
}
