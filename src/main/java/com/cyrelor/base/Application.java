/*
 * Process entry point: onCreate fills the static references (instance, the shared AppProperties
 * under two names) and creates the AppComponent that tracks subscriptions. The static fields stay
 * null until onCreate has run, and isSubscriber and isListModeForced read from what it set up.
 */
package com.cyrelor.base;

import com.cyrelor.base.core.util.AppProperties;
import com.cyrelor.base.net.models.UserSubscription;

import java.util.List;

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

    private AppComponent component;

    @Override
    public void onCreate() {
        super.onCreate();
        instance = this;
        // Both names point to the same object, so either one reads the same properties.
        config = appProperties = new AppProperties(this);
        component = new AppComponent(this);
    }

    public AppComponent getComponent() {
        return component;
    }

    /** The signed-in user has a valid subscription. */
    public boolean isSubscriber() {
        // A null list (signed out) and an empty list both answer false. One valid entry is enough
        // for true.
        List<UserSubscription> subscriptions = component.getSubscriptions();
        if (subscriptions != null) {
            for (UserSubscription subscription : subscriptions) {
                if (subscription.isValid) {
                    return true;
                }
            }
        }
        return false;
    }

    /** The configuration forces series to show as a list (FORCE_LIST_MODE). */
    public boolean isListModeForced() {
        // parseBoolean gives true only for 'true' in any letter case; null and every other text
        // give false.
        return Boolean.parseBoolean(config.get("FORCE_LIST_MODE"));
    }
}
