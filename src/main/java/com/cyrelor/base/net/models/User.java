/*
 * Read from signIn's reply; UserAccount keeps it, and ApiClientProvider sends token as a bearer
 * header.
 */
package com.cyrelor.base.net.models;

import java.util.List;

/** The signed-in user as the service returns it; token authorises the user's requests. */
public class User {
    public String id;
    public String email;
    public String name;
    public String token;
    public List<UserSubscription> subscriptions;
}
