package com.cyrelor.base.core.util;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;

/** Intent helpers. */
public final class IntentUtils {

    private IntentUtils() {
    }

    /** True when some installed app can view the URL. */
    public static boolean canOpenUrl(Context context, String url) {
        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
        return intent.resolveActivity(context.getPackageManager()) != null;
    }
}
