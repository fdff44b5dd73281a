/*
 * One entry of the subscriptions reply: a store product id and whether it is valid.
 */
package com.cyrelor.base.net.models;

public class UserSubscription {
    public String sku;
    public boolean isValid;
}
