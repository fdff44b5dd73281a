/*
 * Read-only view of a work's page files, in the order LocalStore lists them.
 */
package com.cyrelor.base.storage;

import java.io.File;
import java.util.Collections;
import java.util.List;

/** A work's page images on this device, in reading order. */
public class WorkContent {

    private final List<File> pages;

    public WorkContent(String workId, List<File> pages) {
        this.pages = Collections.unmodifiableList(pages);
    }

    public int getPageCount() {
        return pages.size();
    }

    /**
     * index runs from 0 to getPageCount() - 1; anything else throws IndexOutOfBoundsException.
     */
    public File getPage(int index) {
        return pages.get(index);
    }
}
