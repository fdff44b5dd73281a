package com.cyrelor.base.storage;

import java.io.File;
import java.util.Collections;
import java.util.List;

/** A work's page images on this device, in reading order. */
public class WorkContent {

    public final String workId;
    private final List<File> pages;

    public WorkContent(String workId, List<File> pages) {
        this.workId = workId;
        this.pages = Collections.unmodifiableList(pages);
    }

    public int getPageCount() {
        return pages.size();
    }

    public File getPage(int index) {
        return pages.get(index);
    }

    public List<File> getPages() {
        return pages;
    }
}
