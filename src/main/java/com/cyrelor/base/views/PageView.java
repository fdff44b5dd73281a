/*
 * Image view that remembers which page it shows and the bitmap's size, for getPageInfo to report.
 */
package com.cyrelor.base.views;

import android.content.Context;
import android.graphics.Bitmap;
import android.util.AttributeSet;

import androidx.appcompat.widget.AppCompatImageView;

import java.util.Locale;

/** Shows one page of a work and tells which page it is. */
public class PageView extends AppCompatImageView {

    /**
     * -1 means no page has been shown yet.
     */
    private int index = -1;
    private int count;
    private String name;
    private int imageWidth;
    private int imageHeight;

    public PageView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /** Shows page index (from 0) of count, the image named name. */
    public void showPage(Bitmap bitmap, int index, int count, String name) {
        this.index = index;
        this.count = count;
        this.name = name;
        // A null bitmap clears the image and records a 0x0 size.
        imageWidth = bitmap == null ? 0 : bitmap.getWidth();
        imageHeight = bitmap == null ? 0 : bitmap.getHeight();
        setImageBitmap(bitmap);
    }

    public String getPageInfo() {
        if (index < 0) {
            return "no page";
        }
        // Numbers are 1-based: index 0 of 12, named page-0000, at 800x1200 gives "page 1 of 12:
        // page-0000, 800x1200".
        return String.format(Locale.US, "page %d of %d: %s, %dx%d", index + 1, count, name,
                imageWidth, imageHeight);
    }
}
