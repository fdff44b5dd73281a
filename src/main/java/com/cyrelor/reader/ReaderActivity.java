/*
 * Shows a work in ReaderFragment, which it creates from the launch extras or takes back from the
 * fragment manager after recreation, and acts as that fragment's host. The fragment calls loadWork
 * to lay the end page for a work over the reader, and getEndPage to reach it. Back presses go to
 * the fragment first and only finish the activity when the fragment does not use them.
 */
package com.cyrelor.reader;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.Fragment;

import com.cyrelor.base.net.models.Work;
import com.idw.transformers.reader.R;

/**
 * Reads a downloaded work: hosts ReaderFragment and, at the end of a work that has a next or
 * related work, the EndPageFragment over it. Back goes to the reader first.
 */
public class ReaderActivity extends AppCompatActivity implements ReaderFragment.ReaderHost {

    /**
     * Keys for createIntent's extras; they are read only in onCreate, when the reader fragment is
     * first made.
     */
    private static final String EXTRA_WORK_ID = "extra_work_id";
    private static final String EXTRA_RIGHT_TO_LEFT = "extra_right_to_left";

    private ReaderFragment readerFragment;

    public static Intent createIntent(Context context, String workId, boolean rightToLeft) {
        Intent intent = new Intent(context, ReaderActivity.class);
        intent.putExtra(EXTRA_WORK_ID, workId);
        intent.putExtra(EXTRA_RIGHT_TO_LEFT, rightToLeft);
        return intent;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_reader);
        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.setDisplayHomeAsUpEnabled(true);
        }

        // After recreation the manager has already restored the reader fragment, so that one is
        // reused rather than a second one added on top of it.
        Fragment fragment = getSupportFragmentManager().findFragmentById(R.id.reader_container);
        if (fragment instanceof ReaderFragment) {
            readerFragment = (ReaderFragment) fragment;
        } else {
            Intent intent = getIntent();
            readerFragment = ReaderFragment.newInstance(intent.getStringExtra(EXTRA_WORK_ID), null,
                    intent.getBooleanExtra(EXTRA_RIGHT_TO_LEFT, false));
            getSupportFragmentManager().beginTransaction().add(R.id.reader_container, readerFragment).commit();
        }
        // Called on every creation, restored or new, so the fragment calls back into the current
        // activity and not a destroyed one.
        readerFragment.setHost(this);
    }

    @Override
    public void onBackPressed() {
        if (!readerFragment.handleBack()) {
            super.onBackPressed();
        }
    }

    /** Attaches the end page for the work. */
    @Override
    public void loadWork(Work work) {
        // replace, not add, so a second call swaps the end page instead of stacking another over
        // it.
        getSupportFragmentManager().beginTransaction()
                .replace(R.id.end_page_container, EndPageFragment.newInstance(work)).commit();
    }

    /** The attached end page, or null. */
    @Override
    public EndPageFragment getEndPage() {
        return (EndPageFragment) getSupportFragmentManager().findFragmentById(R.id.end_page_container);
    }
}
