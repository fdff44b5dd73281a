/*
 * One method, so any screen can receive the chosen int sort code.
 */
package com.cyrelor.reader;

/** Applies a sort code picked by the user. */
public interface SortOptionListener {
    void applySort(int sortType);
}
