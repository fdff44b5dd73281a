/*
 * Turns a search key press in the query field into a BrowseFragment for the trimmed text, shown in
 * content_frame.
 */
package com.cyrelor.reader;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import com.idw.transformers.reader.R;

/** A query field; the catalogue items whose names match show in the browse list. */
public class SearchActivity extends AppCompatActivity {

    public static Intent newIntent(Context context) {
        return new Intent(context, SearchActivity.class);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_search);
        final EditText query = findViewById(R.id.search_query);
        query.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                // Trimmed so that a query of only spaces counts as empty; "  prime " searches for
                // "prime".
                String text = query.getText().toString().trim();
                // Returning false leaves other editor actions, and an empty query, to the default
                // handling.
                if (actionId != EditorInfo.IME_ACTION_SEARCH || text.isEmpty()) {
                    return false;
                }
                // Each search replaces the previous results without a back-stack entry, so back
                // leaves the activity rather than stepping through earlier searches.
                getSupportFragmentManager().beginTransaction()
                        .replace(R.id.content_frame, BrowseFragment.newInstance(null, text, null, false))
                        .commit();
                return true;
            }
        });
    }
}
