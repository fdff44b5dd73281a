/*
 * Adds menus, sharing and end-page handling on top of BaseReaderFragment. onWorkLoaded builds a
 * send Intent from the loaded work and installs it on the ShareActionProvider that
 * onCreateOptionsMenu found, so sharing is set up only if the menu exists first. The end page
 * comes from a ReaderHost given to setHost. onStateChanged opens or closes that page, or asks the
 * host to load the work when none is attached. Back presses and touches move the page between its
 * states.
 */
package com.cyrelor.reader;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.os.Bundle;
import android.os.Environment;
import android.preference.PreferenceManager;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.widget.ShareActionProvider;

import com.idw.transformers.reader.R;
import com.cyrelor.base.BaseReaderFragment;
import com.cyrelor.base.core.util.Analytics;
import com.cyrelor.base.core.util.FileUtils;
import com.cyrelor.base.core.util.IntentUtils;
import com.cyrelor.base.library.LibraryManager;
import com.cyrelor.base.library.ReaderState;
import com.cyrelor.base.net.models.Work;

import java.io.File;
import java.io.IOException;
import java.util.Locale;

public final class ReaderFragment extends BaseReaderFragment {
    private final ReaderMenuHelper menuHelper = new ReaderMenuHelper();
    private ShareActionProvider shareActionProvider;
    /**
     * This stays null until onWorkLoaded runs with a non-null work and an existing provider.
     * getShareIntent returns it as is.
     */
    private Intent shareIntent = null;
    private View fpsView;
    /**
     * This host supplies the end page and loads works. handleBack and onTouch skip all end-page
     * handling while it is null.
     */
    private ReaderHost host;

    @Override
    protected Intent getShareIntent() {
        return this.shareIntent;
    }

    @Override
    public void onConfigurationChanged(@NonNull Configuration newConfig) {
        super.onConfigurationChanged(newConfig);

        // track user rotated device with comic open
        Analytics.getInstance().trackOrientation(newConfig.orientation);
    }

    @Override
    protected boolean handleBack() {

        if (host != null) {
            // intercept back while the end page is attached
            EndPageFragment endPage = host.getEndPage();
            // Any state other than STATE_ACTIVE is switched to STATE_ACTIVE and the back press is
            // consumed. Once the page is active, back returns false and is left to the caller.
            if (endPage != null && endPage.getState() != EndPageFragment.STATE_ACTIVE) {
                endPage.setState(EndPageFragment.STATE_ACTIVE, true);

                Analytics.getInstance().trackEndPageBackPressed(currentWork.id);

                return true;
            }
        }

        return false;
    }

    public static ReaderFragment newInstance(final String workId, final String pageId, final boolean rightToLeft) {
        ReaderFragment fragment = new ReaderFragment();
        Bundle bundle = new Bundle();
        bundle.putString("workId", workId);
        bundle.putString("pageId", pageId);
        bundle.putBoolean("rightToLeft", rightToLeft);
        fragment.setArguments(bundle);
        return fragment;
    }

    @Override
    public void onPrepareOptionsMenu(final Menu menu) {
        // The helper prepares the menu before the base class gets its turn.
        menuHelper.setupMenu(getActivity(), menu);
        super.onPrepareOptionsMenu(menu);
    }

    @Override
    protected void onWorkLoaded(@Nullable final Work work) {
        super.onWorkLoaded(work);
        // Without a provider there is nowhere to install the intent, so the method returns with
        // shareIntent unchanged.
        if (work == null || shareActionProvider == null) {
            return;
        }

        final Resources resources = getResources();
        // setup the share intent
        shareIntent = new Intent(android.content.Intent.ACTION_SEND);
        shareIntent.putExtra(android.content.Intent.EXTRA_SUBJECT,
                String.format(resources.getString(R.string.share_subject),
                        work.fullName));
        // The default link comes from the work's slug. The configured link replaces it only when
        // the custom link is enabled and not null.
        String shareHref = String.format(resources.getString(R.string.share_href),
                work.slug);
        // use the configured share link when enabled
        if (com.cyrelor.base.Application.appProperties.useCustomShareHref()) {
            String releaseHref = com.cyrelor.base.Application.appProperties.getCustomShareHref();
            if (releaseHref != null) {
                shareHref = releaseHref;
            }
        }
        shareIntent.putExtra(android.content.Intent.EXTRA_TEXT,
                String.format(resources.getString(R.string.share_text),
                        work.fullName,
                        shareHref));
        // clear the receiving activity from the task when it is reset
        shareIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_WHEN_TASK_RESET);

        final Activity activity = getActivity();
        // By this point shareIntent has been assigned but not given to the provider, so the share
        // action is left without it.
        if (activity == null) {
            Log.w("ReaderFragment", "onWorkLoadFinished: no activity, aborting no sharing");
            return;
        }

        // Whether a cached image exists decides the share type: text only, or an image stream plus
        // text.
        final File cachedImage = LibraryManager.getInstance().getCachedFile(workId, "share.jpg");
        if (cachedImage == null) {
            // keep intent output to text only
            shareIntent.setType("text/plain");
            shareActionProvider.setOnShareTargetSelectedListener(new ShareActionProvider.OnShareTargetSelectedListener() {
                @Override
                public boolean onShareTargetSelected(ShareActionProvider source, Intent intent) {
                    Analytics.getInstance().trackShare(workId, pageId, intent);
                    return true;
                }
            });
        } else {
            // The public copy is named from share_filename and the work's name. Its URI goes into
            // the intent now, but the file is only written when a share target is chosen.
            final File publicImage = new File(
                    Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES),
                    String.format(resources.getString(R.string.share_filename), work.name));
            shareIntent.putExtra(Intent.EXTRA_STREAM, IntentUtils.shareUri(activity, publicImage));
            // inform receiver that they can read the media data
            shareIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
            shareIntent.setType("image/*");
            shareActionProvider.setOnShareTargetSelectedListener(new ShareActionProvider.OnShareTargetSelectedListener() {
                @Override
                public boolean onShareTargetSelected(ShareActionProvider source, Intent intent) {
                    try {
                        // The image is copied into the public file at selection time. On
                        // IOException the user gets a toast and the share is not tracked.
                        FileUtils.copy(cachedImage, publicImage);
                        Analytics.getInstance().trackShare(workId, pageId, intent);
                        return true;
                    } catch (IOException e) {
                        Log.e("ReaderFragment", "share image copy failed", e);
                        Toast.makeText(activity, R.string.error_share, Toast.LENGTH_LONG).show();
                        return false;
                    }
                }
            });
        }
        // Both branches end here, so the provider always receives the intent built above.
        shareActionProvider.setShareIntent(shareIntent);
    }

    @Override
    public boolean onOptionsItemSelected(final MenuItem item) {
        final Activity activity = getActivity();
        switch (item.getItemId()) {
            case R.id.action_show_fps:
                // This switches between GONE and VISIBLE. Any other visibility counts as not GONE
                // and becomes GONE.
                fpsView.setVisibility(fpsView.getVisibility() == View.GONE ? View.VISIBLE : View.GONE);
                return true;
            case R.id.action_show_page_info:
                // Locale.US keeps the formatting independent of the device locale. The page id and
                // the page info appear on two lines.
                Toast.makeText(activity, String.format(Locale.US,
                        "%s\n%s", pageId, pageView.getPageInfo()), Toast.LENGTH_LONG).show();
                return true;
            case android.R.id.home:
                if (activity != null) {
                    activity.onBackPressed();
                }
                return true;
            default:
                // The helper gets the item first. The base class sees it only when the helper
                // returns false.
                return menuHelper.onMenuItemSelected(activity, item) || super.onOptionsItemSelected(item);
        }
    }

    @Override
    public View onCreateView(final LayoutInflater inflater, final ViewGroup container,
            final Bundle savedInstanceState) {
        final View rootView = super.onCreateView(inflater, container, savedInstanceState);
        fpsView = rootView.findViewById(R.id.fps);

        final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getActivity());
        // The "seen_hint" flag is written before the hint shows, so only the first view creation
        // shows it and later ones skip it.
        if (!prefs.getBoolean("seen_hint", false)) {
            prefs.edit().putBoolean("seen_hint", true).apply();
            showHint();
        }

        return rootView;
    }

    @Override
    public boolean onTouch(View v, MotionEvent event) {
        // a touch switches the end page out of state 2
        if (host != null) {
            EndPageFragment endPage = host.getEndPage();
            // While the end page is STATE_ACTIVE, a touch moves it to STATE_OPEN and is consumed.
            // In every other state the touch goes to the base class.
            if (endPage != null && endPage.getState() == EndPageFragment.STATE_ACTIVE) {
                endPage.setState(EndPageFragment.STATE_OPEN, true);

                Analytics.getInstance().trackEndPageTouched(currentWork.id);

                return true;
            }
        }

        return super.onTouch(v, event);
    }

    @Override
    public void onCreateOptionsMenu(final Menu menu, final MenuInflater inflater) {
        // When the fragment is not added, nothing is inflated and shareActionProvider keeps its
        // previous value.
        if (isAdded()) {
            super.onCreateOptionsMenu(menu, inflater);

            menuHelper.inflateMenu(getActivity(), menu,
                    R.menu.reader, R.menu.reader_debug);

            final MenuItem shareItem = menu.findItem(R.id.action_share);
            if (shareItem != null) {
                // The provider is kept for onWorkLoaded. If the menu has no share item, it stays
                // as it was and sharing is not set up.
                shareActionProvider = (ShareActionProvider) androidx.core.view.MenuItemCompat.getActionProvider(shareItem);
            }
        }
    }

    @Override
    protected void onStateChanged(ReaderState state) {
        super.onStateChanged(state);

        // null check for work info
        if (currentWork == null) {
            Log.w("ReaderFragment", "can't display end page with null work");
            return;
        }

        EndPageFragment endPage = host.getEndPage();
        // At the end of the work, the end page appears only when there is a next or related work.
        // If no end page is attached, the host loads the current work. Otherwise the attached page
        // opens after a 1000 ms delay. Away from the end, an attached page is closed.
        if (isAtEnd()) {
            // only show end page if there's a next work present or a recommendation
            if (currentWork.hasNextWork() || currentWork.hasRelatedWork()) {
                // check if end page is attached already
                if (endPage == null) {
                    host.loadWork(currentWork);
                } else {
                    endPage.setStateWithDelay(EndPageFragment.STATE_OPEN, true, 1000L);
                }
            }
        } else {
            // check if end page is attached already
            if (endPage != null) {
                endPage.setState(EndPageFragment.STATE_CLOSED, true);
            }
        }
    }

    public void setHost(ReaderHost host) {
        this.host = host;
    }

    /**
     * onStateChanged calls loadWork with the current work when getEndPage returns null. All three
     * end-page paths act only on a non-null result from getEndPage.
     */
    public interface ReaderHost {
        void loadWork(Work work);
        EndPageFragment getEndPage();
    }
}
