/*
 * Records usage events by writing them to the Android log at info level under the tag Analytics.
 * One shared instance is reached through getInstance. Each public track or log method names its
 * event and passes its arguments to event, which formats them with Arrays.toString. For example, a
 * click on item "42" logs "work_click [42]". logWarning is the exception: it writes a warning
 * under the caller's own tag and message rather than an event.
 */
package com.cyrelor.base.core.util;

import android.content.Intent;
import android.util.Log;

import java.util.Arrays;

/** The app's analytics: each event is written to the log, nothing is sent anywhere. */
public final class Analytics {

    private static final String TAG = "Analytics";
    private static final Analytics INSTANCE = new Analytics();

    private Analytics() {
    }

    public static Analytics getInstance() {
        return INSTANCE;
    }

    private void event(String name, Object... args) {
        // With no arguments, Arrays.toString gives "[]", so trackSearch logs "search []". A null
        // argument prints as "null".
        Log.i(TAG, name + " " + Arrays.toString(args));
    }

    public void trackSearch() {
        event("search");
    }

    public void trackSettingsView() {
        event("settings_view");
    }

    public void trackWorkClick(String itemId) {
        event("work_click", itemId);
    }

    public void trackSeriesClick(String itemId, Intent intent) {
        // The intent appears in the log through its toString.
        event("series_click", itemId, intent);
    }

    public void trackDelete(String itemId) {
        event("delete", itemId);
    }

    public void trackOnDeviceTab() {
        event("on_device_tab");
    }

    public void trackMyBooksView() {
        event("my_books_view");
    }

    public void trackInCloudTab() {
        event("in_cloud_tab");
    }

    public void trackSeriesOpened(String id) {
        event("series_opened", id);
    }

    public void trackWorkOpened(String id) {
        event("work_opened", id);
    }

    public void trackShare(String workId, String label, Intent chosen) {
        // Only the chosen component is logged, not the whole intent. It is null when no intent was
        // chosen.
        event("share", workId, label, chosen == null ? null : chosen.getComponent());
    }

    public void trackOrientation(int orientation) {
        event("orientation", orientation);
    }

    public void trackEndPageBackPressed(String workId) {
        event("end_page_back", workId);
    }

    public void trackEndPageTouched(String workId) {
        event("end_page_touched", workId);
    }

    public void trackEndPageCollapsed(String workId) {
        event("end_page_collapsed", workId);
    }

    public void trackEndPageExpanded(String workId) {
        event("end_page_expanded", workId);
    }

    /**
     * Position and row are logged exactly as passed. For example, ("c1", "Heroes", 2, 0) logs
     * "collection_click [c1, Heroes, 2, 0]".
     */
    public void trackCollectionClick(String id, String name, int position, int row) {
        event("collection_click", id, name, position, row);
    }

    public void trackCategoryClick(String id, String name, int position, int row) {
        event("category_click", id, name, position, row);
    }

    public void trackSignUpPrompt(String id) {
        event("sign_up_prompt", id);
    }

    public void trackSignUpAccepted() {
        event("sign_up_accepted");
    }

    public void trackSignUpDeclined() {
        event("sign_up_declined");
    }

    public void trackSignUpLater() {
        event("sign_up_later");
    }

    /**
     * Unlike the other methods, this bypasses event, so it has no event name and uses the caller's
     * tag.
     */
    public void logWarning(String tag, String message) {
        Log.w(tag, message);
    }

    public void logCoverClick(String workId) {
        event("cover_click", workId);
    }

    public void logPreviewClick(String workId) {
        event("preview_click", workId);
    }

    public void logSeriesClick(String workId, String seriesId) {
        event("work_series_click", workId, seriesId);
    }

    public void logSeriesViewMode(String seriesId, String mode) {
        event("series_view_mode", seriesId, mode);
    }
}
