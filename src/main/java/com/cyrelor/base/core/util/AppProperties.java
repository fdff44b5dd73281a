package com.cyrelor.base.core.util;

import android.content.Context;

import com.idw.transformers.reader.R;

import java.io.IOException;
import java.io.InputStream;
import java.util.Properties;

/** The app's configuration, read from res/raw/app_config.properties. */
public class AppProperties {

    private final Properties properties = new Properties();

    public AppProperties(Context context) {
        try (InputStream in = context.getResources().openRawResource(R.raw.app_config)) {
            properties.load(in);
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
    }

    /** The value of a key, or null when the configuration has none. */
    public String get(String key) {
        return properties.getProperty(key);
    }

    /** Whether a shared work links to the custom share href (CUSTOM_SHARE_HREF) instead of its page. */
    public boolean useCustomShareHref() {
        return Boolean.parseBoolean(get("USE_CUSTOM_SHARE_HREF"));
    }

    public String getCustomShareHref() {
        return get("CUSTOM_SHARE_HREF");
    }
}
