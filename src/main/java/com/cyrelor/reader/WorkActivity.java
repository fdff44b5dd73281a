/*
 * Starts WorkFragment in the window's content view with the work id from its extra.
 */
package com.cyrelor.reader;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import androidx.appcompat.app.AppCompatActivity;

/** A work's page: hosts WorkFragment for the work id it is given. */
public class WorkActivity extends AppCompatActivity {

    public static final String EXTRA_WORK_ID = "extra_work_id";

    public static Intent createIntent(Context context, String workId) {
        return new Intent(context, WorkActivity.class).putExtra(EXTRA_WORK_ID, workId);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Only on first creation: after recreation the fragment manager restores WorkFragment, and
        // adding it again would put a second copy over the first.
        if (savedInstanceState == null) {
            getSupportFragmentManager().beginTransaction()
                    .add(android.R.id.content, WorkFragment.newInstance(getIntent().getStringExtra(EXTRA_WORK_ID)))
                    .commit();
        }
    }
}
