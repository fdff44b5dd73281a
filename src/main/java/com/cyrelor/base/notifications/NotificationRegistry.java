/*
 * Process-wide set of topic ids, kept in insertion order without duplicates; every method locks
 * the one instance.
 */
package com.cyrelor.base.notifications;

import android.content.Context;

import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.Set;

/** The push topics (item ids) this process is subscribed to. */
public final class NotificationRegistry {

    private static final NotificationRegistry INSTANCE = new NotificationRegistry();

    private final Set<String> topics = new LinkedHashSet<>();

    private NotificationRegistry() {
    }

    public static NotificationRegistry getInstance() {
        return INSTANCE;
    }

    public synchronized void subscribe(Context context, Set<String> ids) {
        // Adding an id already held changes nothing.
        topics.addAll(ids);
    }

    public synchronized void unsubscribe() {
        topics.clear();
    }

    public synchronized Set<String> getTopics() {
        // Returns a read-only copy, so later subscribe or unsubscribe calls do not change what the
        // caller holds.
        return Collections.unmodifiableSet(new LinkedHashSet<>(topics));
    }
}
