/*
 * Sideways-scrolling strip that builds one ImageView per image map in an inner LinearLayout, sizes
 * each from the view's layout height and loads it with Picasso; setImages clears the old images
 * first, cancelling their loads.
 */
package com.cyrelor.base.views;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.HorizontalScrollView;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.cyrelor.base.core.util.ImageUrlBuilder;
import com.squareup.picasso.Picasso;

import java.util.List;
import java.util.Map;

/** A row of images (each an image map) that scrolls sideways; a tap reports the image's index. */
public class HorizontalImageViewer extends HorizontalScrollView {

    public interface OnImageClickListener {
        void onImageClick(int index);
    }

    private final LinearLayout row;

    public HorizontalImageViewer(Context context, AttributeSet attrs) {
        super(context, attrs);
        row = new LinearLayout(context);
        addView(row);
    }

    public void setImages(List<Map<String, String>> images, final OnImageClickListener listener) {
        clear();
        // Needs layout params with a fixed pixel height, set before the call.
        int height = getLayoutParams().height;
        // Cells are 3:4 portrait: height 400 gives width 300 and a right margin of 40.
        int width = height * 3 / 4;
        for (int i = 0; i < images.size(); i++) {
            // The index is copied to a final local so each click listener reports its own
            // position.
            final int index = i;
            ImageView image = new ImageView(getContext());
            image.setScaleType(ImageView.ScaleType.CENTER_CROP);
            LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(width, height);
            params.rightMargin = height / 10;
            row.addView(image, params);
            image.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    listener.onImageClick(index);
                }
            });
            // 0.75 matches the cells' width to height ratio.
            Picasso.with(getContext()).load(ImageUrlBuilder.getUrl(images.get(i), 0.75, width)).into(image);
        }
    }

    public void clear() {
        for (int i = 0; i < row.getChildCount(); i++) {
            // Pending loads are cancelled first so they do not land in removed views.
            Picasso.with(getContext()).cancelRequest((ImageView) row.getChildAt(i));
        }
        row.removeAllViews();
    }
}
