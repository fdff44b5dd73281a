/*
 * Puts the series fragment straight into the window's content view and sends back presses through
 * the fragment's view first.
 */
package com.cyrelor.reader;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import androidx.appcompat.app.AppCompatActivity;

import com.cyrelor.reader.views.SeriesFragmentView;
import com.idw.transformers.reader.R;

/** A series' page: hosts SeriesFragment for the series id it is given. Back first closes an open sheet. */
public class SeriesActivity extends AppCompatActivity {

    public static final String EXTRA_SERIES_ID = "extra_series_id";

    public static Intent createIntent(Context context, String seriesId) {
        return new Intent(context, SeriesActivity.class).putExtra(EXTRA_SERIES_ID, seriesId);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Only on first creation: after recreation the fragment manager restores the fragment
        // itself, and adding it again would stack a second copy.
        if (savedInstanceState == null) {
            getSupportFragmentManager().beginTransaction()
                    .add(android.R.id.content, SeriesFragment.newInstance(getIntent().getStringExtra(EXTRA_SERIES_ID)))
                    .commit();
        }
    }

    @Override
    public void onBackPressed() {
        // Looked up by id, so it is null before the fragment has inflated its view; back then
        // behaves normally.
        SeriesFragmentView seriesView = findViewById(R.id.series_fragment_view);
        if (seriesView == null || !seriesView.hideSheetsIfOpen()) {
            super.onBackPressed();
        }
    }
}
