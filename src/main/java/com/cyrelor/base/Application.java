package com.cyrelor.base;

import com.cyrelor.base.core.util.AppProperties;

/**
 * The app's process: its configuration (config and appProperties are one AppProperties, read
 * from res/raw/app_config.properties) and process-wide flags.
 */
public class Application extends android.app.Application {

    public enum Platform { PHONE, TV }

    public static Application instance;
    public static AppProperties config;
    public static AppProperties appProperties;
    public static Platform platform = Platform.PHONE;
    /** Set once the sign-up prompt has been shown in this process. */
    public static boolean signUpPromptShown;

    /** The series page shows its episodes as a list only (no grid) on a TV. */
    public boolean isListModeForced() {
        return platform == Platform.TV;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        instance = this;
        config = appProperties = new AppProperties(this);
    }
}
