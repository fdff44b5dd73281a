/*
 * An immutable reader position. page counts from 0 and pageCount is the total.
 */
package com.cyrelor.base.library;

/** Where the reader is in a work: the page shown (from 0) of pageCount. */
public class ReaderState {

    public final int page;
    public final int pageCount;

    public ReaderState(int page, int pageCount) {
        this.page = page;
        this.pageCount = pageCount;
    }

    public boolean isAtEnd() {
        // With pageCount 10, page 9 or later is at the end. A pageCount of 0 is never at the end.
        return pageCount > 0 && page >= pageCount - 1;
    }
}
