/*
 * Lays out one work's page from a Work and the EpisodeItem that drives its main button, and
 * switches between the loading, content and error panels. A caller binds a work with its click
 * handlers, then picks the panel with setViewState. The view registers itself as the episode's
 * state listener, so the episode can repaint the button whenever its state changes. That link is
 * the state the view owns: bind hands it to a new controller, clear drops it, and hasContent
 * reports whether one is held. release only stops image loading and leaves the episode attached.
 */
package com.cyrelor.reader.views;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import com.cyrelor.base.EpisodeItem;
import com.cyrelor.base.content.ReleaseInfo;
import com.cyrelor.base.core.util.ImageUrlBuilder;
import com.cyrelor.base.net.models.Work;
import com.cyrelor.base.views.HorizontalImageViewer;
import com.cyrelor.reader.ReaderActivity;
import com.idw.transformers.reader.R;
import com.squareup.picasso.Picasso;

/**
 * A work's page: the cover, the title, the episode's button (get, buy, download; read opens the
 * reader), the series button, the preview images and the related works; or the loading or error
 * panel.
 */
public class WorkFragmentView extends FrameLayout implements EpisodeItem.StateListener {

    public enum ViewState {
        LOADING, LIST, ERROR
    }

    private View loadingView;
    private View errorView;
    private View contentView;
    private ImageView coverView;
    private TextView titleView;
    private Button episodeButton;
    private Button seriesButton;
    private HorizontalImageViewer previewsView;
    private View relatedTitleView;
    private WorkRelatedView relatedView;
    /**
     * The controller whose state listener currently points at this view; null before the first
     * bind and after clear.
     */
    private EpisodeItem episode;

    public WorkFragmentView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();
        loadingView = findViewById(R.id.work_loading);
        errorView = findViewById(R.id.work_error);
        contentView = findViewById(R.id.work_content);
        coverView = findViewById(R.id.work_cover);
        titleView = findViewById(R.id.work_title);
        episodeButton = findViewById(R.id.work_episode_button);
        seriesButton = findViewById(R.id.work_series_button);
        previewsView = findViewById(R.id.work_previews);
        relatedTitleView = findViewById(R.id.work_related_title);
        relatedView = findViewById(R.id.work_related);
    }

    public void bind(final Work work, final EpisodeItem controller, View.OnClickListener coverClick,
                     HorizontalImageViewer.OnImageClickListener previewClick, View.OnClickListener seriesClick,
                     WorkRelatedView.OnRelatedWorkClickListener relatedClick) {
        if (episode != null && episode != controller) {
            episode.setStateListener(null);
        }
        episode = controller;
        // Falls back to the short name when the work has no full name.
        titleView.setText(work.fullName != null ? work.fullName : work.name);
        if (work.cover != null) {
            // Takes the width declared in the layout params, not the measured width, because the
            // view may not have been laid out yet when bind runs.
            int width = coverView.getLayoutParams().width;
            Picasso.with(getContext()).load(ImageUrlBuilder.getUrl(work.cover, 0.75, width)).into(coverView);
        }
        coverView.setOnClickListener(coverClick);
        // The series button shows only when the series and its id are both present; its click
        // handler is set either way.
        if (work.series != null && work.series.id != null) {
            seriesButton.setText(getContext().getString(R.string.work_series_button, work.series.name));
            seriesButton.setVisibility(VISIBLE);
        } else {
            seriesButton.setVisibility(GONE);
        }
        seriesButton.setOnClickListener(seriesClick);
        previewsView.setImages(work.getPreviewImagesAsImageMapList(), previewClick);
        relatedView.setWorks(work.related, relatedClick);
        // Must run after setWorks, which hides the related list when it is empty; the heading then
        // copies that state.
        relatedTitleView.setVisibility(relatedView.getVisibility());
        // The handler captures this bind's work and controller, so a later bind must replace it;
        // it does, because every bind sets a new one.
        episodeButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                // A work already on the device opens straight in the reader, in its reading
                // direction. Every other release type is left to the controller's own action.
                if (controller.releaseType == ReleaseInfo.ReleaseType.ON_DEVICE) {
                    getContext().startActivity(ReaderActivity.createIntent(getContext(), work.id, work.rightToLeft));
                } else {
                    controller.onAction();
                }
            }
        });
        controller.setStateListener(this);
        // Paints the button once now, because the listener only fires on later changes.
        onEpisodeChanged(controller);
    }

    @Override
    public void onEpisodeChanged(EpisodeItem controller) {
        // Uses the controller passed by the callback and shows its current price on the episode
        // button.
        controller.showAction(episodeButton, controller.getPrice());
    }

    public boolean hasContent() {
        return episode != null;
    }

    public void setViewState(ViewState state) {
        // Exactly one of the three panels is visible; for example, LIST hides both the loading and
        // the error panels.
        loadingView.setVisibility(state == ViewState.LOADING ? VISIBLE : GONE);
        contentView.setVisibility(state == ViewState.LIST ? VISIBLE : GONE);
        errorView.setVisibility(state == ViewState.ERROR ? VISIBLE : GONE);
    }

    /** Empties the page and lets go of the episode. */
    public void clear() {
        // After this, hasContent returns false until the next bind. The buttons and their handlers
        // keep their old state.
        if (episode != null) {
            episode.setStateListener(null);
            episode = null;
        }
        titleView.setText(null);
        coverView.setImageDrawable(null);
        previewsView.clear();
        relatedView.removeAllViews();
    }

    /** Stops the images still loading. */
    public void release() {
        Picasso.with(getContext()).cancelRequest(coverView);
        previewsView.clear();
    }
}
