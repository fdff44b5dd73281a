/*
 * Takes an ImageMapList and a start index from its intent and pages through the images in a
 * ViewPager, one full-window ImageView per page. Each page loads its image with Picasso from a URL
 * sized to the display width and cancels that load when the page is destroyed.
 */
package com.cyrelor.reader;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Parcelable;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.viewpager.widget.PagerAdapter;
import androidx.viewpager.widget.ViewPager;

import com.cyrelor.base.core.util.ImageUrlBuilder;
import com.cyrelor.base.net.models.ImageMapList;
import com.idw.transformers.reader.R;
import com.squareup.picasso.Picasso;

/** Shows the images it is given, one per page, swiped sideways. */
public class ImageViewerActivity extends AppCompatActivity {

    private static final String EXTRA_IMAGES = "extra_images";
    private static final String EXTRA_START_INDEX = "extra_start_index";

    public static Intent createIntent(Context context, ImageMapList images, int startIndex) {
        // The cast selects putExtra's Parcelable overload; onCreate reads the list back with
        // getParcelableExtra.
        return new Intent(context, ImageViewerActivity.class).putExtra(EXTRA_IMAGES, (Parcelable) images)
                .putExtra(EXTRA_START_INDEX, startIndex);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_image_viewer);
        final ImageMapList images = getIntent().getParcelableExtra(EXTRA_IMAGES);
        // Read once here and shared by every page's image request.
        final int width = getResources().getDisplayMetrics().widthPixels;
        ViewPager pager = findViewById(R.id.image_pager);
        pager.setAdapter(new PagerAdapter() {
            @Override
            public int getCount() {
                // With no images extra the pager is simply empty rather than failing.
                return images == null ? 0 : images.size();
            }

            @Override
            public Object instantiateItem(ViewGroup container, int position) {
                ImageView image = new ImageView(container.getContext());
                image.setScaleType(ImageView.ScaleType.FIT_CENTER);
                container.addView(image, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
                Picasso.with(container.getContext()).load(ImageUrlBuilder.getUrl(images.get(position), 0.75, width)).into(image);
                return image;
            }

            @Override
            public void destroyItem(ViewGroup container, int position, Object object) {
                // Cancelling before removal stops a pending load from landing in a view that has
                // left the pager.
                Picasso.with(container.getContext()).cancelRequest((ImageView) object);
                container.removeView((View) object);
            }

            @Override
            public boolean isViewFromObject(View view, Object object) {
                // Each page object is its ImageView itself, so identity is the test.
                return view == object;
            }
        });
        // ViewPager clamps the index, so a start index past the end opens the last image.
        pager.setCurrentItem(getIntent().getIntExtra(EXTRA_START_INDEX, 0));
    }
}
