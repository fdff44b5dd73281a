/*
 * Builds its cover, name strip and check mark in code and binds one Item into them for
 * GroupingView. bind sizes the Picasso request to the slot's share of the cover width, and recycle
 * cancels that request. The two edit-mode setters decide together whether the check shows.
 */
package com.cyrelor.reader.views;

import android.content.Context;
import android.graphics.Color;
import android.view.Gravity;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import com.cyrelor.base.core.util.ImageUrlBuilder;
import com.cyrelor.base.net.models.Item;
import com.cyrelor.base.net.models.Series;
import com.cyrelor.base.net.models.Slot;
import com.cyrelor.base.net.models.Work;
import com.cyrelor.reader.cover.config.CoverConfig;
import com.idw.transformers.reader.R;
import com.squareup.picasso.Picasso;

import java.util.Map;

/**
 * One cell of a list row: the item's cover (through Picasso, at the cell's share of CoverConfig's
 * cover width) with its name; in edit mode a selected cell shows a check mark.
 */
public class GroupingItemView extends FrameLayout {

    private final ImageView cover;
    private final TextView name;
    private final ImageView check;
    private boolean editing;

    public GroupingItemView(Context context) {
        super(context);
        // 2 dp in pixels, so 4 px at density 2; the name strip uses twice this on its sides.
        int padding = Math.round(2 * getResources().getDisplayMetrics().density);
        setPadding(padding, padding, padding, padding);
        cover = new ImageView(context);
        cover.setScaleType(ImageView.ScaleType.CENTER_CROP);
        addView(cover, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
        name = new TextView(context);
        name.setTextColor(Color.WHITE);
        // The semi-transparent black behind the name keeps the white text readable over any cover.
        name.setBackgroundColor(0x99000000);
        name.setPadding(padding * 2, padding, padding * 2, padding);
        addView(name, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT, Gravity.BOTTOM));
        check = new ImageView(context);
        check.setImageResource(R.drawable.cell_check);
        check.setVisibility(GONE);
        addView(check, new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT, Gravity.TOP | Gravity.END));
    }

    public void bind(Item item, Slot slot) {
        name.setText(item.name);
        // Only Works and Series carry a cover map. Any other item gets a null URL, which Picasso
        // treats as no request, so the placeholder shows.
        Map<String, String> images = item instanceof Work ? ((Work) item).cover
                : item instanceof Series ? ((Series) item).cover : null;
        // With a 1080 px cover width and widthFraction 0.5 the width is 540; aspect 1.5 then gives
        // a height of 810. The max with 1 keeps resize from ever getting zero.
        int width = Math.max(1, Math.round(CoverConfig.getInstance().getCoverSize(getResources()).width * slot.widthFraction));
        int height = Math.max(1, Math.round(width * slot.aspect));
        // 1 / aspect is the width-to-height ratio, 0.667 for an aspect of 1.5.
        String url = images == null ? null : ImageUrlBuilder.getUrl(images, 1.0 / slot.aspect, width);
        Picasso.with(getContext()).load(url).placeholder(R.drawable.cover_placeholder)
                .resize(width, height).centerCrop().into(cover);
    }

    public void recycle() {
        // Cancels a pending load, so a reused cell cannot later receive the old item's cover.
        Picasso.with(getContext()).cancelRequest(cover);
    }

    public void setEditing(boolean editing) {
        this.editing = editing;
        if (!editing) {
            check.setVisibility(GONE);
        }
    }

    public void setEditingModeSelected(boolean selected) {
        check.setVisibility(editing && selected ? VISIBLE : GONE);
    }
}
