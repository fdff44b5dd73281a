package com.cyrelor.reader;

import android.content.Context;
import android.content.Intent;

import androidx.appcompat.app.AppCompatActivity;

/** A series' page (its fragment comes with the series issue). */
public class SeriesActivity extends AppCompatActivity {

    public static final String EXTRA_SERIES_ID = "extra_series_id";

    public static Intent createIntent(Context context, String seriesId) {
        return new Intent(context, SeriesActivity.class).putExtra(EXTRA_SERIES_ID, seriesId);
    }
}
