/*
 * Pairs a sku with a store state; isOwned is true only for STATE_PURCHASED.
 */
package com.cyrelor.base.billing.model;

/** A store purchase of one sku. */
public class Purchase {

    public static final int STATE_PURCHASED = 0;

    public final String sku;
    public final int state;

    public Purchase(String sku, int state) {
        this.sku = sku;
        this.state = state;
    }

    public boolean isOwned() {
        return state == STATE_PURCHASED;
    }
}
