/*
 * A Timer runs this task on its own background thread, so run only posts the Picasso load to the
 * main looper, where Picasso requires into to be called. The context and view stay referenced
 * until the posted load runs.
 */
package com.cyrelor.reader.cover.task;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.widget.ImageView;

import com.squareup.picasso.Picasso;

import java.util.TimerTask;

/** Loads a cover into an image view when its timer runs it; Picasso is started on the main thread. */
public class CoverLoadTask extends TimerTask {

    private final Context context;
    private final ImageView target;
    private final String url;

    public CoverLoadTask(Context context, ImageView target, String url) {
        this.context = context;
        this.target = target;
        this.url = url;
    }

    @Override
    public void run() {
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                Picasso.with(context).load(url).into(target);
            }
        });
    }
}
