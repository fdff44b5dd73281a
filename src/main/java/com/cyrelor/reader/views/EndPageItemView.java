/*
 * Drives one end-page entry from an EpisodeItem. bind hooks the view up as the episode's state
 * listener, each state change redraws the button through showAction, and state transitions are
 * reported to the Listener. A press reads the work when it is on the device and otherwise passes
 * the action to the episode; release unhooks the listener.
 */
package com.cyrelor.reader.views;

import android.content.Context;
import android.content.Intent;
import android.util.AttributeSet;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.cyrelor.base.EpisodeItem;
import com.cyrelor.base.content.ReleaseInfo.ReleaseType;
import com.cyrelor.base.net.models.Work;
import com.cyrelor.reader.ReaderActivity;
import com.idw.transformers.reader.R;

/**
 * One work on the end page: its name and a button that gets (with the price when it is sold),
 * downloads or reads it.
 */
public class EndPageItemView extends LinearLayout implements EpisodeItem.StateListener {

    /**
     * Implemented by the end page; startReader receives the intent, so the host decides how to
     * open the reader.
     */
    public interface Listener {
        /** The work's download has finished: it is on the device. */
        void onReady(Work work);

        void startReader(Intent intent);

        /** The work's download has started. */
        void onDownload(String workId);
    }

    private TextView nameView;
    private Button actionButton;
    private EpisodeItem controller;
    private Work work;
    private boolean isNextWork;
    private Listener listener;
    /**
     * The release type last drawn, passed as previous on the next change so that transitions can
     * be detected.
     */
    private ReleaseType shown;

    public EndPageItemView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();
        nameView = findViewById(R.id.end_page_item_name);
        actionButton = findViewById(R.id.end_page_item_action);
        actionButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                // Needs a prior bind, since controller and work are set there.
                if (controller.releaseType == ReleaseType.ON_DEVICE) {
                    listener.startReader(ReaderActivity.createIntent(getContext(), work.id, work.rightToLeft));
                } else {
                    controller.onAction();
                }
            }
        });
    }

    /** Shows the work; only the next work has a price (the end page asks the store for it alone). */
    public void bind(EpisodeItem controller, Work work, boolean isNextWork, Listener listener) {
        this.controller = controller;
        this.work = work;
        this.isNextWork = isNextWork;
        this.listener = listener;
        nameView.setText(work.fullName != null ? work.fullName : work.name);
        controller.setStateListener(this);
        // previous is null, so the first draw never reports a download start or end.
        update(controller, null);
    }

    @Override
    public void onEpisodeChanged(EpisodeItem episode) {
        // shown serves as previous. If shown was DOWNLOADING and the episode is now ON_DEVICE,
        // onReady is called; any type that changes to DOWNLOADING calls onDownload; an unchanged
        // type reports nothing.
        update(episode, shown);
    }

    /**
     * Shows where the work stands. previous is the state shown before (null: none): a change to
     * downloading reports the download's start, one from downloading to on the device its end.
     */
    public void update(EpisodeItem controller, ReleaseType previous) {
        ReleaseType type = controller.releaseType;
        shown = type;
        // Only the next work gets a price; the others show their button without one.
        controller.showAction(actionButton, isNextWork ? controller.getPrice() : null);
        if (listener != null && previous != null && previous != type) {
            if (type == ReleaseType.DOWNLOADING) {
                listener.onDownload(work.id);
            } else if (previous == ReleaseType.DOWNLOADING && type == ReleaseType.ON_DEVICE) {
                listener.onReady(work);
            }
        }
    }

    public void release() {
        // Detaches from the episode, so later state changes no longer reach this view or its
        // listener.
        if (controller != null) {
            controller.setStateListener(null);
        }
        controller = null;
        listener = null;
    }
}
