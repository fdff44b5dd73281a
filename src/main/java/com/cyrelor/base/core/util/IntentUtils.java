/*
 * Uses the platform package manager and FileProvider to test whether a URL can be viewed and to
 * turn a file into a content URI for sharing.
 */
package com.cyrelor.base.core.util;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;

import androidx.core.content.FileProvider;

import java.io.File;

/** Intent helpers. */
public final class IntentUtils {

    private IntentUtils() {
    }

    /** True when some installed app can view the URL. */
    public static boolean canOpenUrl(Context context, String url) {
        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
        // A null result means no installed activity handles ACTION_VIEW for this URI.
        return intent.resolveActivity(context.getPackageManager()) != null;
    }

    /** A content URI through which the app that receives a share reads the shared file. */
    public static Uri shareUri(Context context, File file) {
        // The authority is the package name plus ".fileprovider". The file must lie under a path
        // that provider shares, or getUriForFile throws.
        return FileProvider.getUriForFile(context, context.getPackageName() + ".fileprovider", file);
    }
}
