package com.cyrelor.reader;

import android.content.Context;
import android.content.Intent;

import androidx.appcompat.app.AppCompatActivity;

/** The reader of a downloaded work (its screen comes with the reader). */
public class ReaderActivity extends AppCompatActivity {

    private static final String EXTRA_WORK_ID = "extra_work_id";
    private static final String EXTRA_RIGHT_TO_LEFT = "extra_right_to_left";

    public static Intent createIntent(Context context, String workId, boolean rightToLeft) {
        Intent intent = new Intent(context, ReaderActivity.class);
        intent.putExtra(EXTRA_WORK_ID, workId);
        intent.putExtra(EXTRA_RIGHT_TO_LEFT, rightToLeft);
        return intent;
    }
}
