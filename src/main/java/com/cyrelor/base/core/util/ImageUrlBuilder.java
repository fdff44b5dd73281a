/*
 * Picks from an image map the entry whose key ratio is nearest the wanted aspect ratio. A value
 * with no scheme is resolved against the service base URL. The wanted width is rounded up and
 * added as the w query parameter. An empty map yields null.
 */
package com.cyrelor.base.core.util;

import android.net.Uri;

import com.cyrelor.base.Application;
import com.cyrelor.base.net.ApiClientProvider;

import java.net.URI;
import java.util.Map;

/**
 * Image URLs from an image map (aspect ratio "w:h" → image URL or a path on the service): the
 * entry nearest the wanted ratio, asked for at the wanted width (query parameter w, in pixels).
 */
public final class ImageUrlBuilder {

    private ImageUrlBuilder() {
    }

    public static String getUrl(Map<String, String> images, double aspectRatio, double width) {
        String best = null;
        double bestDistance = Double.MAX_VALUE;
        for (Map.Entry<String, String> e : images.entrySet()) {
            double distance = Math.abs(ratio(e.getKey()) - aspectRatio);
            // Ties keep the entry met first in the map's iteration order, because only a strictly
            // smaller distance replaces it. For example, wanting 1.5 from keys "4:3" (1.333) and
            // "16:9" (1.778) picks "4:3".
            if (best == null || distance < bestDistance) {
                best = e.getValue();
                bestDistance = distance;
            }
        }
        if (best == null) {
            return null;
        }
        Uri uri = Uri.parse(best);
        // A path such as "/images/x.jpg" has no scheme, so it is resolved against the base URL
        // from ApiClientProvider.
        if (uri.getScheme() == null) {
            uri = Uri.parse(URI.create(ApiClientProvider.baseUrl(Application.instance)).resolve(best).toString());
        }
        // The width is rounded up, so 320.4 becomes w=321 and 320.0 stays w=320.
        return uri.buildUpon().appendQueryParameter("w", String.valueOf((int) Math.ceil(width))).build().toString();
    }

    /** "16:9" → 1.777…; a plain number is taken as it is; anything else is 0. */
    static double ratio(String key) {
        try {
            int colon = key.indexOf(':');
            if (colon < 0) {
                return Double.parseDouble(key);
            }
            // "4:3" gives 1.333. "16:0" gives Infinity because this is double division. "a:b" or a
            // null key throws, and the catch returns 0.
            return Double.parseDouble(key.substring(0, colon)) / Double.parseDouble(key.substring(colon + 1));
        } catch (RuntimeException e) {
            return 0;
        }
    }
}
