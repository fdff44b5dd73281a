package com.cyrelor.reader;

/**
 * A view whose list can be put in order by the user; SeriesFragmentView applies the sort through
 * {@link SortOptionListener}.
 */
public interface EditModeListener {
}
