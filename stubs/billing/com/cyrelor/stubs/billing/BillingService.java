/*
 * Stand-in for the store's in-app billing service, which can't be had. It knows the store's
 * products and their prices, and it answers unpaid: nothing is owned and every purchase attempt
 * fails. Only a test's own call to setPaid(true) lets purchases go through (and be owned).
 */
package com.cyrelor.stubs.billing;

import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

public final class BillingService {

    private static final BillingService INSTANCE = new BillingService();

    /** The store's products (sku → price), those of the stand-in catalogue's paid works. */
    private final Map<String, String> prices = new HashMap<>();
    private final Set<String> owned = new HashSet<>();
    private boolean paid;

    private BillingService() {
        prices.put("w2", "$1.99");
        prices.put("w4", "$2.99");
    }

    public static BillingService getInstance() {
        return INSTANCE;
    }

    /** For tests only: whether purchase attempts go through. Turning it off forgets the purchases. */
    public synchronized void setPaid(boolean paid) {
        this.paid = paid;
        if (!paid) {
            owned.clear();
        }
    }

    /** The prices of those skus the store sells. */
    public synchronized Map<String, String> getPrices(Collection<String> skus) {
        Map<String, String> found = new HashMap<>();
        for (String sku : skus) {
            if (prices.containsKey(sku)) {
                found.put(sku, prices.get(sku));
            }
        }
        return found;
    }

    /** The skus this store account owns. */
    public synchronized Set<String> getOwned() {
        return new HashSet<>(owned);
    }

    /** Buys the sku; false when the purchase fails (always, unless a test set it paid). */
    public synchronized boolean purchase(String sku) {
        if (!paid || !prices.containsKey(sku)) {
            return false;
        }
        owned.add(sku);
        return true;
    }
}
