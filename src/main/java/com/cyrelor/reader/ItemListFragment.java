/*
 * Base fragment for lists loaded through a LoaderManager: subclasses build their view with
 * createView and a layout resource, the loader callbacks switch among loading, list, empty and
 * error views, and onItemClick turns a tapped item into an Intent according to its type. The four
 * state views are fields set in createView and read by showState, so createView must run before
 * any loader callback. On first view creation it also sizes CoverConfig from the screen.
 */
package com.cyrelor.reader;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Point;
import android.net.Uri;
import android.os.Bundle;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.animation.AnimationUtils;
import android.widget.Button;
import android.widget.ListView;
import android.widget.Toast;

import androidx.loader.app.LoaderManager;
import androidx.loader.content.Loader;

import com.idw.transformers.reader.R;
import com.cyrelor.base.core.util.Analytics;
import com.cyrelor.base.core.util.CollectionUtils;
import com.cyrelor.base.core.util.IntentUtils;
import com.cyrelor.base.net.models.Item;
import com.cyrelor.base.net.models.Link;
import com.cyrelor.base.net.models.Video;
import com.cyrelor.reader.BaseItemsLoader.ItemsLoadResult;
import com.cyrelor.reader.cover.config.CoverConfig;

public class ItemListFragment extends DrawerFragment implements LoaderManager.LoaderCallbacks<ItemsLoadResult> {

    /**
     * One value per state view; showState leaves only the view for the given value visible.
     */
    protected enum ListState {
        LOADING,
        LIST,
        EMPTY_LIST,
        ERROR
    }

    protected View loadingView;
    protected View errorView;
    protected View emptyView;
    protected ListView listView;
    protected Button errorNetworkButton;

    /**
     * CoverConfig is initialized once with the display's pixel width and height; later calls find
     * it ready and skip the work, as do calls made while no activity is attached.
     */
    private void refreshCacheSize(){
        final CoverConfig coverConfig = CoverConfig.getInstance();
        if(!coverConfig.isReady() && getActivity() != null) {
            WindowManager wm = getActivity().getWindowManager();
            Display display = wm.getDefaultDisplay();
            Point screenSize = new Point();
            display.getSize(screenSize);
            coverConfig.init(getContext(), screenSize.x, screenSize.y);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Subclasses must supply their layout through createView instead; reaching this base
        // version throws.
        throw new RuntimeException("Assert: must override onCreateView(inflater, container, savedInstanceState, layoutRes");
    }

    public View createView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState, int layoutRes) {
        View layout = inflater.inflate(layoutRes, container, false);
        loadingView = layout.findViewById(R.id.loading);
        errorView = layout.findViewById(R.id.error);

        errorNetworkButton = layout.findViewById(R.id.error_network_button);
        // The error view's network button opens the My Books section of DrawerActivity rather than
        // retrying the load.
        errorNetworkButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = DrawerActivity.createIntent(getActivity(),
                        null, null,
                        getString(R.string.drawer_my_books),
                        DrawerActivity.SECTION_MY_BOOKS,
                        true);
                startActivity(intent);
            }
        });

        emptyView = layout.findViewById(R.id.empty);

        listView = layout.findViewById(android.R.id.list);
        refreshCacheSize();

        return layout;
    }

    protected void onItemClick(Item item, int position, int row) {
        Intent intent = null;

        // Each branch only builds an Intent; starting it is shared below, so a branch that leaves
        // intent null, such as bio or an unknown type, starts nothing.
        switch (item.type) {
            case "work":
                intent = WorkActivity.createIntent(getActivity(), item.id);
                break;
            case "series":
                intent = SeriesActivity.createIntent(getActivity(), item.id);
                break;
            case "bundle":
                intent = BundleActivity.createIntent(getActivity(), item.id);
                break;
            case "collection":
            case "category":
                // Collections and categories both open the browse section, and the item type is
                // passed so the drawer can tell which kind of id it receives.
                intent = DrawerActivity.createIntent(getActivity(), item.id, item.type, "", DrawerActivity.SECTION_BROWSE, false);
                break;
            case "video": {
                Video v = (Video) item;
                intent = VideoActivity.createIntent(getActivity(), v);
                break;
            }
            case "link":
                Link link = (Link) item;
                Iterable<String> urls = CollectionUtils.toIterable(link.urls);
                // The first URL the device can open wins; the inner break leaves only this loop,
                // and if no URL qualifies, intent stays null.
                for (String u : urls) {
                    // check for a protocol-free URL
                    if (u.startsWith("//"))  {
                        // A URL like "//host/path" becomes "<url_scheme>://host/path", with the
                        // scheme taken from the string resource.
                        u = String.format("%s:%s", getString(R.string.url_scheme), u);
                    }

                    if (IntentUtils.canOpenUrl(getActivity(), u)) {
                        intent = new Intent(Intent.ACTION_VIEW, Uri.parse(u));
                        // Opens the link in a new, cleared task that leaves no history entry.
                        final int flags = Intent.FLAG_ACTIVITY_NO_HISTORY |
                                          Intent.FLAG_ACTIVITY_NEW_TASK |
                                          Intent.FLAG_ACTIVITY_MULTIPLE_TASK |
                                          Intent.FLAG_ACTIVITY_CLEAR_TASK;
                        intent.addFlags(flags);
                        break;
                    }
                }
                break;
            case "bio":
                // no special behavior for tapping the bio.
                break;
            default:
                Analytics.getInstance().logWarning(ItemListFragment.class.getCanonicalName(), "Item type not recognized");
                Toast.makeText(getActivity(), R.string.invalid_item_type_clicked, Toast.LENGTH_SHORT).show();
        }

        PackageManager packageManager = null;

        // getActivity is only dereferenced while the fragment is added; otherwise packageManager
        // stays null and nothing is started or tracked.
        if (isAdded()) {
            packageManager = getActivity().getPackageManager();
        }
        if (intent != null && packageManager != null) {

            // The Intent starts only if some activity resolves it; the analytics below still run
            // when none does.
            if (intent.resolveActivity(packageManager) != null) {
                startActivity(intent);

            }

            switch (item.type) {
                case "collection":
                    // The item id is passed for both id arguments, along with the tapped position
                    // and row.
                    Analytics.getInstance().trackCollectionClick(item.id, item.id, position, row);
                    break;
                case "category":
                    Analytics.getInstance().trackCategoryClick(item.id, item.id, position, row);
                    break;
            }

        }

    }

    @Override
    public androidx.loader.content.Loader<ItemsLoadResult> onCreateLoader(int id, Bundle args) {
        final Context context = getActivity();

        // Skipping this when the loading view is already visible avoids replaying its fade-in.
        if(loadingView.getVisibility() != View.VISIBLE) {
            showState(ListState.LOADING);
        }

        return new ItemsLoader(context);
    }

    @Override
    public void onLoaderReset(Loader<ItemsLoadResult> loader) {
    }

    @Override
    public void onLoadFinished(Loader<ItemsLoadResult> loader,
                               ItemsLoadResult result) {
        if (result.error == null) {
            // Emptiness is judged by portraitItems alone; this class never reads landscapeItems.
            if (result.portraitItems.size() == 0) {
                showState(ListState.EMPTY_LIST);
            } else {
                showState(ListState.LIST);
            }
        } else {
            showState(ListState.ERROR);
        }
    }

    /**
     * All four views are hidden first so that exactly one ends up visible; each call replays a
     * fade animation on every view.
     */
    protected void showState(ListState state) {
        setViewVisible(loadingView, false);
        setViewVisible(errorView, false);
        setViewVisible(emptyView, false);
        setViewVisible(listView, false);

        switch (state) {
            case LOADING:
                setViewVisible(loadingView, true);
                break;
            case LIST:
                setViewVisible(listView, true);
                break;
            case EMPTY_LIST:
                setViewVisible(emptyView, true);
                break;
            case ERROR:
                setViewVisible(errorView, true);
                break;
        }

    }

    /**
     * Each view gets a fade-in or fade-out before its visibility changes; the view must be
     * non-null, since nothing here checks it.
     */
    private void setViewVisible(View view, boolean visible) {
        view.startAnimation(AnimationUtils
                            .loadAnimation(getActivity(),
                                           visible
                                                   ? android.R.anim.fade_in
                                                   : android.R.anim.fade_out));
        view.setVisibility(visible ? View.VISIBLE : View.GONE);
    }
}
