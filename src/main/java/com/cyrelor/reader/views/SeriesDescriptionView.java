/*
 * Fills its description text from a Series on bind and clears it on reset.
 */
package com.cyrelor.reader.views;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.cyrelor.base.net.models.Series;
import com.idw.transformers.reader.R;

/** The description of a series. */
public class SeriesDescriptionView extends LinearLayout {

    private TextView descriptionView;

    public SeriesDescriptionView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void bind(Series series) {
        // Looked up on the first bind, after inflation has added the child; a reset before any
        // bind does nothing.
        if (descriptionView == null) {
            descriptionView = findViewById(R.id.series_description);
        }
        descriptionView.setText(series.description);
    }

    public void reset() {
        if (descriptionView != null) {
            descriptionView.setText(null);
        }
    }
}
