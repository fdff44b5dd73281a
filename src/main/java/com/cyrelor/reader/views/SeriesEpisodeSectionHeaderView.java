/*
 * Wires the header's four buttons once it is inflated. List and grid go through changeMode, which
 * marks the chosen button selected and tells the ModeChangeListener; sort and filter open their
 * sheets through SortFilterCallbacks. The screen calls setMode to restore a mode without a
 * callback, colours or labels the sort and filter buttons by code, and calls reset to drop both
 * listeners.
 */
package com.cyrelor.reader.views;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.idw.transformers.reader.R;

/**
 * The head of the episodes: the list and grid switches (mode 0 list, 1 grid) and the sort and
 * filter buttons (which 1 = sort, 2 = filter), whose words take the accent colour while a sort
 * or filter other than the default is on.
 */
public class SeriesEpisodeSectionHeaderView extends LinearLayout {

    public interface ModeChangeListener {
        void onModeChanged(int viewMode);
    }

    public interface SortFilterCallbacks {
        void showFilterSheet();
        void showSortSheet();
    }

    private TextView listButton;
    private TextView gridButton;
    private TextView sortButton;
    private TextView filterButton;
    private ModeChangeListener modeListener;
    private SortFilterCallbacks sortFilterCallbacks;

    public SeriesEpisodeSectionHeaderView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();
        listButton = findViewById(R.id.mode_list);
        gridButton = findViewById(R.id.mode_grid);
        sortButton = findViewById(R.id.sort_button);
        filterButton = findViewById(R.id.filter_button);
        listButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                changeMode(0);
            }
        });
        gridButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                changeMode(1);
            }
        });
        sortButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                // Ignored until setSortAndFilterListener supplies callbacks, and again after
                // reset.
                if (sortFilterCallbacks != null) {
                    sortFilterCallbacks.showSortSheet();
                }
            }
        });
        filterButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                if (sortFilterCallbacks != null) {
                    sortFilterCallbacks.showFilterSheet();
                }
            }
        });
    }

    private void changeMode(int viewMode) {
        // The selection changes first, so the buttons show the new mode even when no listener is
        // set.
        setMode(viewMode);
        if (modeListener != null) {
            modeListener.onModeChanged(viewMode);
        }
    }

    /**
     * Changes only the selection state and calls no listener, so it suits restoring a saved mode.
     * A mode other than 0 or 1 leaves both buttons unselected.
     */
    public void setMode(int viewMode) {
        listButton.setSelected(viewMode == 0);
        gridButton.setSelected(viewMode == 1);
    }

    public void setModeListener(ModeChangeListener modeListener) {
        this.modeListener = modeListener;
    }

    public void setSortAndFilterListener(SortFilterCallbacks callbacks) {
        this.sortFilterCallbacks = callbacks;
    }

    private TextView button(int which) {
        // Any code other than 1 picks the filter button, not only 2.
        return which == 1 ? sortButton : filterButton;
    }

    public void setIconColorFilter(int which) {
        // Changes only the button's text colour.
        button(which).setTextColor(getResources().getColor(R.color.series_accent));
    }

    public void clearIconColorFilter(int which) {
        button(which).setTextColor(getResources().getColor(R.color.series_text));
    }

    public void setButtonContentDescription(int which, String description) {
        button(which).setContentDescription(description);
    }

    public void reset() {
        // Drops both listeners, so the header no longer calls into the screen; the mode buttons
        // still change their selection when pressed.
        modeListener = null;
        sortFilterCallbacks = null;
    }
}
