/*
 * A single process-wide holder of the screen's two sides. init records them once, and getCoverSize
 * turns them into a 16:9 cover for the current orientation. Until init has run, it falls back to
 * the live display width.
 */
package com.cyrelor.reader.cover.config;

import android.content.Context;
import android.content.res.Configuration;
import android.content.res.Resources;

/**
 * Cover sizes from the display's pixel size, set once by init. A full-width cover is as wide as
 * the display in the current orientation, at 16:9.
 */
public final class CoverConfig {

    private static final CoverConfig INSTANCE = new CoverConfig();

    /** A cover's size in pixels. */
    public static final class CoverSize {
        public final int width;
        public final int height;

        CoverSize(int width, int height) {
            this.width = width;
            this.height = height;
        }
    }

    private boolean ready;
    private int shortSide;
    private int longSide;

    private CoverConfig() {
    }

    public static CoverConfig getInstance() {
        return INSTANCE;
    }

    public synchronized boolean isReady() {
        return ready;
    }

    public synchronized void init(Context context, int screenWidth, int screenHeight) {
        // Stored as short and long sides, so the orientation at init time does not matter:
        // 1920×1080 and 1080×1920 store the same pair.
        shortSide = Math.min(screenWidth, screenHeight);
        longSide = Math.max(screenWidth, screenHeight);
        ready = true;
    }

    public synchronized CoverSize getCoverSize(Resources resources) {
        int width;
        if (ready) {
            boolean landscape = resources.getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE;
            width = landscape ? longSide : shortSide;
        } else {
            width = resources.getDisplayMetrics().widthPixels;
        }
        // Height is width × 9/16, rounded; a width of 1080 gives 607.5, which rounds to 608.
        return new CoverSize(width, Math.round(width * 9f / 16f));
    }
}
