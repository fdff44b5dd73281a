/*
 * Copies bytes from one file or stream to another in 8 KB chunks. The file version first makes the
 * target's parent folder, then opens both files and closes them afterwards. The stream version
 * leaves closing to its caller.
 */
package com.cyrelor.base.core.util;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/** File helpers. */
public final class FileUtils {

    private FileUtils() {
    }

    /** Copies from onto to (replacing it), making to's folder when missing. */
    public static void copy(File from, File to) throws IOException {
        File dir = to.getParentFile();
        // A target with no parent folder skips this step. If mkdirs fails, the copy stops before
        // the target is opened.
        if (dir != null && !dir.isDirectory() && !dir.mkdirs()) {
            throw new IOException("cannot make " + dir);
        }
        try (InputStream in = new FileInputStream(from); OutputStream out = new FileOutputStream(to)) {
            copy(in, out);
        }
    }

    public static void copy(InputStream in, OutputStream out) throws IOException {
        byte[] buffer = new byte[8192];
        int n;
        // read returns -1 only at the end. Only n bytes are written because a chunk, usually the
        // last, may not fill the buffer.
        while ((n = in.read(buffer)) != -1) {
            out.write(buffer, 0, n);
        }
    }
}
