/*
 * Text view that, while visible and attached, registers itself with Choreographer for every frame
 * and writes the number of frames drawn in each elapsed second; the counting flag keeps at most
 * one callback chain running, and the chain stops itself once the view is hidden or detached.
 */
package com.cyrelor.base.views;

import android.content.Context;
import android.util.AttributeSet;
import android.view.Choreographer;
import android.view.View;

import androidx.annotation.NonNull;
import androidx.appcompat.widget.AppCompatTextView;

import java.util.Locale;

/**
 * The reader's frame-rate overlay: while shown it counts the frames drawn and shows the count of
 * each second.
 */
public class FpsView extends AppCompatTextView implements Choreographer.FrameCallback {

    private boolean counting;
    private long secondStart;
    private int frames;

    public FpsView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    protected void onVisibilityChanged(@NonNull View changedView, int visibility) {
        super.onVisibilityChanged(changedView, visibility);
        if (isShown() && isAttachedToWindow() && !counting) {
            counting = true;
            frames = 0;
            // secondStart 0 marks the next frame as the start of a new window.
            secondStart = 0;
            Choreographer.getInstance().postFrameCallback(this);
        }
    }

    @Override
    public void doFrame(long frameTimeNanos) {
        if (!isShown() || !isAttachedToWindow()) {
            counting = false;
            return;
        }
        if (secondStart == 0) {
            secondStart = frameTimeNanos;
        } else {
            frames++;
            // At 60 Hz the first frame starts the window, the next 60 bring frames to 60, and the
            // 60th, a second later, shows "60 fps".
            if (frameTimeNanos - secondStart >= 1_000_000_000L) {
                setText(String.format(Locale.US, "%d fps", frames));
                frames = 0;
                secondStart = frameTimeNanos;
            }
        }
        Choreographer.getInstance().postFrameCallback(this);
    }
}
