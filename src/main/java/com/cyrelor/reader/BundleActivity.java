/*
 * Hosts one BrowseFragment for the bundle id in its intent, inside a frame built in code, with no
 * query, no title and not top level.
 */
package com.cyrelor.reader;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.widget.FrameLayout;

import androidx.appcompat.app.AppCompatActivity;

import com.idw.transformers.reader.R;

/** A bundle's items in the browse list. */
public class BundleActivity extends AppCompatActivity {

    public static final String EXTRA_BUNDLE_ID = "extra_bundle_id";

    public static Intent createIntent(Context context, String bundleId) {
        return new Intent(context, BundleActivity.class).putExtra(EXTRA_BUNDLE_ID, bundleId);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        FrameLayout content = new FrameLayout(this);
        // The frame gets R.id.content_frame so that both the transaction below and the fragment
        // restore after recreation find the container by that id.
        content.setId(R.id.content_frame);
        setContentView(content);
        // Only on a fresh start: after recreation the fragment manager restores the fragment
        // already in the frame, and adding another would stack two lists.
        if (savedInstanceState == null) {
            getSupportFragmentManager().beginTransaction().add(R.id.content_frame,
                    BrowseFragment.newInstance(getIntent().getStringExtra(EXTRA_BUNDLE_ID), null, null, false))
                    .commit();
        }
    }
}
