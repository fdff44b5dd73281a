/*
 * Shows one EpisodeItem's Work and becomes the episode's state listener on bind, so the button is
 * redrawn through showAction, with the episode's price, whenever the episode changes. A press
 * opens ReaderActivity directly from the view's context when the episode is on the device, and
 * otherwise hands the action to the episode.
 */
package com.cyrelor.reader.views;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.cyrelor.base.EpisodeItem;
import com.cyrelor.base.content.ReleaseInfo;
import com.cyrelor.base.core.util.ImageUrlBuilder;
import com.cyrelor.base.net.models.Work;
import com.cyrelor.reader.ReaderActivity;
import com.idw.transformers.reader.R;
import com.squareup.picasso.Picasso;

/**
 * One episode of a series: its cover, its name and its button (get, buy, download, read), which
 * follows the episode's state; Read opens the reader.
 */
public class SeriesWorkGridView extends LinearLayout implements EpisodeItem.StateListener {

    private ImageView coverView;
    private TextView nameView;
    private Button button;
    private EpisodeItem episode;

    public SeriesWorkGridView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();
        coverView = findViewById(R.id.episode_cover);
        nameView = findViewById(R.id.episode_name);
        button = findViewById(R.id.episode_button);
        button.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                // A cell pressed before its first bind does nothing.
                if (episode == null) {
                    return;
                }
                if (episode.releaseType == ReleaseInfo.ReleaseType.ON_DEVICE) {
                    getContext().startActivity(ReaderActivity.createIntent(getContext(), episode.item.id,
                            episode.item.rightToLeft));
                } else {
                    episode.onAction();
                }
            }
        });
    }

    public void bind(Work work, EpisodeItem episode) {
        this.episode = episode;
        nameView.setText(work.name);
        if (work.cover != null) {
            // The cover width is 3/4 of the cover view's layout height, so a height of 400 px
            // gives 300 px, and the same 0.75 ratio goes to ImageUrlBuilder. This assumes a fixed
            // pixel height in the layout.
            int width = Math.round(coverView.getLayoutParams().height * 0.75f);
            Picasso.with(getContext()).load(ImageUrlBuilder.getUrl(work.cover, 0.75, width)).into(coverView);
        } else {
            // Without a cover, any pending load is cancelled and the image cleared, so a reused
            // cell does not keep the previous episode's cover.
            Picasso.with(getContext()).cancelRequest(coverView);
            coverView.setImageDrawable(null);
        }
        episode.setStateListener(this);
        // Draws the current state at once instead of waiting for the first change.
        onEpisodeChanged(episode);
    }

    @Override
    public void onEpisodeChanged(EpisodeItem changed) {
        // A recycled cell may still be the listener of the episode it showed before.
        if (changed != episode) {
            return;
        }
        changed.showAction(button, changed.getPrice());
    }
}
