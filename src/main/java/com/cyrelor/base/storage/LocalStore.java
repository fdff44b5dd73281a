/*
 * Process-wide store of downloaded works under the app's files directory: saveFile and savePage
 * write a work's files, getPages lists the page files sorted by name, and getContent, openImage
 * and removeWork build on that listing. Page order rests entirely on the zero-padded names
 * savePage gives.
 */
package com.cyrelor.base.storage;

import com.cyrelor.base.Application;
import com.cyrelor.base.core.util.FileUtils;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.FilenameFilter;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Works' files on this device: files/works/&lt;workId&gt;/, pages named page-0000, page-0001, ...
 * in reading order, beside other files of the work (such as share.jpg).
 */
public final class LocalStore {

    private static final String PAGE_PREFIX = "page-";
    private static final LocalStore INSTANCE = new LocalStore();

    private LocalStore() {
    }

    public static LocalStore getInstance() {
        return INSTANCE;
    }

    public File getWorkDir(String workId) {
        // Needs Application.instance to be set; the directory may not exist yet.
        return new File(new File(Application.instance.getFilesDir(), "works"), workId);
    }

    /** The work's file of that name, or null when it is not on the device. */
    public File getFile(String workId, String fileName) {
        File file = new File(getWorkDir(workId), fileName);
        // A directory of that name also gives null.
        return file.isFile() ? file : null;
    }

    /** Writes data (read to its end) as the work's file of that name. */
    public File saveFile(String workId, String fileName, InputStream data) throws IOException {
        File dir = getWorkDir(workId);
        // Creates the work directory on first write; an existing one is reused.
        if (!dir.isDirectory() && !dir.mkdirs()) {
            throw new IOException("cannot make " + dir);
        }
        File file = new File(dir, fileName);
        // An existing file of that name is overwritten; only out is closed here, and data stays
        // the caller's to close.
        try (OutputStream out = new FileOutputStream(file)) {
            FileUtils.copy(data, out);
        }
        return file;
    }

    /** Writes page number index (from 0) of the work. */
    public File savePage(String workId, int index, InputStream data) throws IOException {
        // %04d pads to four digits, so index 7 gives page-0007 and name order matches index order
        // up to 9999.
        return saveFile(workId, String.format("%s%04d", PAGE_PREFIX, index), data);
    }

    /** The work's pages in reading order; empty when none is on the device. */
    public List<File> getPages(String workId) {
        File[] files = getWorkDir(workId).listFiles(new FilenameFilter() {
            @Override
            public boolean accept(File dir, String name) {
                return name.startsWith(PAGE_PREFIX);
            }
        });
        List<File> pages = new ArrayList<>();
        // listFiles returns null when the directory is missing, which gives an empty list.
        if (files != null) {
            // Files sort by path, which within one directory means sorting by name.
            Arrays.sort(files);
            pages.addAll(Arrays.asList(files));
        }
        return pages;
    }

    public WorkContent getContent(String workId) {
        return new WorkContent(workId, getPages(workId));
    }

    /** The work's first page, the image shared for it. */
    public InputStream openImage(String workId) throws IOException {
        List<File> pages = getPages(workId);
        if (pages.isEmpty()) {
            throw new FileNotFoundException("no pages of " + workId);
        }
        // The caller must close the stream.
        return new FileInputStream(pages.get(0));
    }

    /** Deletes the work's files. */
    public void removeWork(String workId) {
        File dir = getWorkDir(workId);
        File[] files = dir.listFiles();
        if (files != null) {
            // Files go first because File.delete removes a directory only once it is empty.
            for (File f : files) {
                f.delete();
            }
        }
        dir.delete();
    }
}
