/*
 * These helpers treat null as empty. toArrayList and copy always return a new list, empty for
 * null. toIterable and emptyIfNull return the collection itself, or an immutable empty list for
 * null.
 */
package com.cyrelor.base.core.util;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;

/** Small collection helpers; a null collection counts as empty. */
public final class CollectionUtils {

    private CollectionUtils() {
    }

    public static <T> ArrayList<T> toArrayList(Collection<T> items) {
        return items == null ? new ArrayList<T>() : new ArrayList<>(items);
    }

    public static <T> Iterable<T> toIterable(Collection<T> items) {
        return emptyIfNull(items);
    }

    public static <T> Iterable<T> emptyIfNull(Collection<T> items) {
        return items == null ? Collections.<T>emptyList() : items;
    }

    /** A snapshot to iterate while the original may change. */
    public static <T> Iterable<T> copy(Collection<T> items) {
        // The new list is separate from the original, so the original can be changed during
        // iteration without a ConcurrentModificationException.
        return toArrayList(items);
    }
}
