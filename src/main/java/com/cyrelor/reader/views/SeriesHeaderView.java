/*
 * Shows a series' name, sub-name, optional badge and cover in the header row. bind looks up the
 * child views the first time and keeps them, fills the text, and then calls loadCover, which asks
 * Picasso for a 16:9 image sized from CoverConfig or clears the image when the series has no
 * cover.
 */
package com.cyrelor.reader.views;

import android.content.Context;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.idw.transformers.reader.R;
import com.cyrelor.base.core.util.ImageUrlBuilder;
import com.cyrelor.base.net.models.Series;
import com.cyrelor.reader.cover.config.CoverConfig;
import com.squareup.picasso.Picasso;

public class SeriesHeaderView extends LinearLayout {

    private ImageView coverView;
    private TextView nameView;
    private TextView subNameView;
    private TextView badgeView;

    public SeriesHeaderView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void reset() {
    }

    public void bind(Series series) {
        reset();

        // Child views are looked up on the first bind only and reused afterward.
        if (coverView == null) {
            coverView = findViewById(R.id.cover);
            nameView = findViewById(R.id.name);
            subNameView = findViewById(R.id.subname);
            badgeView = findViewById(R.id.badge_textview);
        }

        // name
        nameView.setText(series.name);
        subNameView.setText(series.subName);

        String badge = series.badge;
        // The badge is set and made visible only when it has text.
        if (!TextUtils.isEmpty(badge)) {
            badgeView.setText(badge);
            badgeView.setVisibility(VISIBLE);
        }

        loadCover(series);
    }

    public void loadCover(Series series) {
        // Without a series cover, the previous image and content description are cleared. The
        // requested width comes from the cover size for the current resources.
        String coverUrl = null;
        if (series.cover != null) {
            CoverConfig.CoverSize coverSize = CoverConfig.getInstance().getCoverSize(getResources());
            coverUrl = ImageUrlBuilder.getUrl(series.cover,
                                         16.0 / 9.0,
                                         coverSize.width);

            // Picasso replaces any earlier request for the same ImageView, so after a rebind only
            // the latest cover is shown.
            Picasso.with(getContext())
                    .load(coverUrl)
                    .into(coverView);

           coverView.setContentDescription(series.fullName);
        } else {
            Picasso.with(getContext()).cancelRequest(coverView);
            coverView.setImageDrawable(null);
            coverView.setContentDescription(null);
        }
    }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        reset();
    }
}
