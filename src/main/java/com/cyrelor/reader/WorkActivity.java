package com.cyrelor.reader;

import android.content.Context;
import android.content.Intent;

import androidx.appcompat.app.AppCompatActivity;

/** A work's page (its fragment comes with the work-page issue). */
public class WorkActivity extends AppCompatActivity {

    public static final String EXTRA_WORK_ID = "extra_work_id";

    public static Intent createIntent(Context context, String workId) {
        return new Intent(context, WorkActivity.class).putExtra(EXTRA_WORK_ID, workId);
    }
}
