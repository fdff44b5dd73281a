/*
 * Shows one tappable text line per related work and hides itself when it has none. On a tap it
 * passes the listener an intent for that work's page instead of starting it, so the caller chooses
 * how to open it.
 */
package com.cyrelor.reader.views;

import android.content.Context;
import android.content.Intent;
import android.util.AttributeSet;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.cyrelor.base.core.util.CollectionUtils;
import com.cyrelor.base.net.models.Work;
import com.cyrelor.reader.WorkActivity;

import java.util.List;

/** The works related to a work, one line each; a tap hands over the intent of that work's page. */
public class WorkRelatedView extends LinearLayout {

    public interface OnRelatedWorkClickListener {
        void onRelatedWorkClick(Intent intent);
    }

    public WorkRelatedView(Context context, AttributeSet attrs) {
        super(context, attrs);
        // Lines stack top to bottom.
        setOrientation(VERTICAL);
    }

    public void setWorks(List<Work> works, final OnRelatedWorkClickListener listener) {
        // Drops the previous lines first, so calling setWorks again replaces the list rather than
        // adding to it.
        removeAllViews();
        // Turns 8 density-independent pixels into pixels; at a density of 2.0 that is 16 pixels,
        // above and below each line.
        int padding = (int) (8 * getResources().getDisplayMetrics().density);
        // A null list is treated as empty, so the view ends up hidden.
        for (final Work work : CollectionUtils.emptyIfNull(works)) {
            TextView line = new TextView(getContext());
            line.setTextSize(18);
            line.setPadding(0, padding, 0, padding);
            line.setText(work.name);
            line.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The intent carries only the work's id, captured per line.
                    listener.onRelatedWorkClick(WorkActivity.createIntent(getContext(), work.id));
                }
            });
            addView(line);
        }
        // WorkFragmentView copies this visibility onto the related heading.
        setVisibility(getChildCount() > 0 ? VISIBLE : GONE);
    }
}
