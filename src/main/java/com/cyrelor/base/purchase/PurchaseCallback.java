/*
 * Callback interface that an IabLoader.purchase caller supplies; onError carries no detail of the
 * failure.
 */
package com.cyrelor.base.purchase;

import com.cyrelor.base.loaders.IabLoader;

/** Told how a purchase or a free claim started with IabLoader.purchase ends. */
public interface PurchaseCallback {

    /** The work is the user's now; purchase is the store's record, null for a free claim. */
    void onPurchased(IabLoader.Purchase purchase);

    void onError();
}
