/*
 * Shows one series and its episodes, loading the series first and then its prices in two chained
 * loaders. newInstance puts the series id into the arguments, onCreateView inflates the view and
 * sets up the shared CoverConfig, and onActivityCreated restores id, sort and filter before
 * starting the series loader. A successful load replaces the episode rows, shows them and
 * subscribes to notifications, then starts the price loader, whose result is pushed into every
 * row. As the listener of each row, the fragment also starts purchases through that price loader
 * and shows sign-up and error dialogs. onResume subscribes and refreshes, onPause unsubscribes,
 * and onDestroyView releases all rows.
 */
package com.cyrelor.reader;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Point;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.util.Log;
import android.view.ContextThemeWrapper;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;

import androidx.loader.app.LoaderManager;
import androidx.loader.content.Loader;

import com.idw.transformers.reader.R;
import com.cyrelor.base.Application;
import com.cyrelor.base.EpisodeItem;
import com.cyrelor.base.purchase.PurchaseCallback;
import com.cyrelor.base.account.UserAccount;
import com.cyrelor.base.core.util.Analytics;
import com.cyrelor.base.core.util.CollectionUtils;
import com.cyrelor.base.core.util.TextStyle;
import com.cyrelor.base.loaders.IabLoader;
import com.cyrelor.base.loaders.SeriesLoader;
import com.cyrelor.base.net.models.Item;
import com.cyrelor.base.net.models.Series;
import com.cyrelor.base.net.models.Work;
import com.cyrelor.base.notifications.NotificationRegistry;
import com.cyrelor.base.ui.DialogStyle;
import com.cyrelor.reader.cover.config.CoverConfig;
import com.cyrelor.reader.views.SeriesFragmentView;

import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.Locale;

public class SeriesFragment extends Fragment implements SeriesFragmentView.SortFilterListener,
        EpisodeItem.Listener {
    private static final String TAG = "SeriesFragment";

    /**
     * One key for the series id in both the arguments and the saved state.
     */
    private static final String ID = "id";
    private static final String EXTRA_SORT_TYPE = "extra_sort_type";
    private static final String EXTRA_FILTER_TYPE = "extra_filter_type";
    /**
     * Used on a first start, and when saved state lacks the sort key.
     */
    private static final int DEFAULT_SORT_TYPE = 4;
    private static final int DEFAULT_FILTER_TYPE = 0;

    /**
     * Ids of the two loaders in the same LoaderManager; startPurchase looks up IAB_LOADER_ID to
     * reach the IabLoader.
     */
    private static final int SERIES_LOADER_ID = 0;
    private static final int IAB_LOADER_ID = 1;

    private SeriesFragmentView seriesView;

    public String seriesId;
    /**
     * The rows of the loaded series, each with this fragment as its listener; null before the
     * first good load and after releaseSeriesData.
     */
    private LinkedList<EpisodeItem> itemRows;
    private Series series;

    /**
     * Handed to showSeries each time and kept across recreation by onSaveInstanceState.
     */
    private int sortType;
    private int filterType;

    /**
     * CoverConfig is shared and is set up only once, from the display size. Nothing happens while
     * getActivity() is null.
     */
    private void updateDisplaySize() {
        final CoverConfig coverConfig = CoverConfig.getInstance();
        if (!coverConfig.isReady() && getActivity() != null) {
            final Display display = getActivity().getWindowManager().getDefaultDisplay();
            final Point pt = new Point();
            display.getSize(pt);
            coverConfig.init(getContext(), pt.x, pt.y);
        }
    }

    /**
     * Resets the view, then releases every row and drops the series and the rows, so a later call
     * finds nothing left to release; it runs before new data is applied and in onDestroyView.
     */
    private void releaseSeriesData() {
        if (seriesView != null) {
            seriesView.reset();
        }

        if (itemRows != null) {
            for (final EpisodeItem itemRow : itemRows) {
                itemRow.release();
            }
        }

        series = null;
        itemRows = null;
    }

    private void startSeriesLoader() {

        // initLoader reuses a live loader with id 0, such as one kept across a configuration
        // change, and then redelivers its last result to these new callbacks without calling
        // onCreateLoader.
        LoaderManager.getInstance(this).initLoader(SERIES_LOADER_ID, null, new LoaderManager.LoaderCallbacks<SeriesLoader.Result>() {

            @Override
            public Loader<SeriesLoader.Result> onCreateLoader(final int id, final Bundle args) {
                Log.v(TAG, "onCreateDataLoader: id=" + seriesId);
                // The loading state is shown only over an empty view, so a reload does not hide
                // content already on screen.
                if (seriesView != null && !seriesView.hasContent()) {
                    seriesView.setViewState(SeriesFragmentView.ViewState.LOADING);
                }
                return new SeriesLoader(getActivity(), seriesId);
            }

            @Override
            public void onLoadFinished(final Loader<SeriesLoader.Result> loader, final SeriesLoader.Result data) {
                Log.v(TAG, "onDataLoadFinished: id=" + seriesId);
                // applySeriesData must come first, because onCreateLoader of the price loader
                // reads series.works.
                if (data.error == null) {
                    applySeriesData(data);
                    startIabLoader();
                } else {
                    if (seriesView != null) {
                        // On error the rows are not touched, so any earlier content remains in the
                        // fields.
                        seriesView.setViewState(SeriesFragmentView.ViewState.ERROR);
                    }
                }
            }

            @Override
            public void onLoaderReset(final Loader<SeriesLoader.Result> loader) {
                // A null result releases the rows and clears the fields, then returns before
                // showSeries and registerNotifications.
                applySeriesData(null);
            }
        });
    }

    private void startIabLoader() {
        final LoaderManager manager = getLoaderManager();
        if (manager == null) {
            return;
        }

        // Because initLoader reuses a loader with id 1, later series results do not rebuild the
        // price map while that loader lives.
        manager.initLoader(IAB_LOADER_ID, null, new LoaderManager.LoaderCallbacks<IabLoader.Result>() {

            @Override
            public Loader<IabLoader.Result> onCreateLoader(final int id, final Bundle args) {
                Log.v(TAG, "onCreateIabLoader: id=" + seriesId);
                final HashMap<String, HashSet<String>> skus = new HashMap<>();
                for (final Work work : series.works) {
                    // Only works that are paid and not free are priced. A null product id skips
                    // the work, and two works with the same product id leave only the later one's
                    // skus.
                    if (work.paid && !work.isFree()) {

                        final String key = IabLoader.getProductId(work.id, work.skus);
                        if (key != null) {
                            skus.put(key, new HashSet<>(work.skus));
                        }
                    }
                }
                return new IabLoader(getActivity(), skus);
            }

            @Override
            public void onLoadFinished(final Loader<IabLoader.Result> loader, final IabLoader.Result iabData) {
                Log.v(TAG, "onIabLoadFinished: id=" + seriesId);
                // The rows may have been released since (null until the series loader delivers again).
                if (iabData.error == null) {
                    for (final EpisodeItem episode : CollectionUtils.emptyIfNull(itemRows)) {
                        for (final String sku : episode.item.skus) {
                            // Lower-casing with Locale.US keeps the keys independent of the device
                            // language, so "Issue1" becomes "issue1" even on a Turkish device.
                            final String skuKey = sku.toLowerCase(Locale.US);
                            if (iabData.skuDetails.containsKey(skuKey)) {
                                episode.setSkuDetails(skuKey, iabData.skuDetails.get(skuKey));
                            }
                        }
                    }
                } else {
                    // On a price failure, every row is told its prices are unavailable, and the
                    // error is shown once.
                    for (final EpisodeItem itemRow : CollectionUtils.emptyIfNull(itemRows)) {
                        itemRow.onIabError();
                    }
                    // One toast for the whole failure, however many rows there are.
                    Toast.makeText(getActivity(), R.string.error_iab, Toast.LENGTH_LONG).show();
                }
            }

            @Override
            public void onLoaderReset(final Loader<IabLoader.Result> loader) {
                Log.v(TAG, "onIabLoaderReset: id=" + seriesId);
            }
        });
    }

    /**
     * Does nothing without a series id. Before the series is loaded it subscribes to the series id
     * alone; after loading, to the series id plus every work id, with a set so repeats count once.
     */
    private void registerNotifications() {
        if (seriesId == null) {
            return;
        }

        final HashSet<String> ids = new HashSet<>();
        if (series == null) {
            ids.add(seriesId);
        } else {
            ids.add(series.id);
            for (final Work work : series.works) {
                ids.add(work.id);
            }
        }

        // Called on each resume and after each successful load; onPause undoes it with an
        // unsubscribe that takes no ids.
        NotificationRegistry.getInstance().subscribe(getActivity(), ids);
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();

        if (seriesView != null) {
            // The view is paused before releasing, since releaseSeriesData calls reset on it too.
            seriesView.pause();
        }

        // When the view is built again, onActivityCreated calls initLoader again, and the kept
        // loader redelivers its data to applySeriesData.
        releaseSeriesData();
    }

    /**
     * Subscriptions removed here are set up again by registerNotifications in onResume().
     */
    @Override
    public void onPause() {
        super.onPause();
        NotificationRegistry.getInstance().unsubscribe();
    }

    @Override
    public void onResume() {
        super.onResume();

        registerNotifications();

        // After a pause the rows are refreshed and shown again with the current sort and filter;
        // with no rows yet, the loader will show them when it delivers.
        if (itemRows != null) {
            for (int i = 0; i < itemRows.size(); i++) {
                itemRows.get(i).refresh();
            }

            if (seriesView != null) {
                seriesView.showSeries(this, series, itemRows, sortType, filterType);
            }
        }
    }

    /**
     * Saves the id, sort and filter so that onActivityCreated() restores them ahead of the arguments.
     */
    @Override
    public void onSaveInstanceState(final Bundle outState) {
        super.onSaveInstanceState(outState);

        outState.putString(ID, seriesId);
        outState.putInt(EXTRA_SORT_TYPE, sortType);
        outState.putInt(EXTRA_FILTER_TYPE, filterType);
    }

    public boolean isSeriesViewReady() {
        // Ready means the view exists and its loading indicator is not shown.
        return seriesView != null && !seriesView.isLoadingShown();
    }

    public static SeriesFragment newInstance(final String id) {
        final SeriesFragment fragment = new SeriesFragment();
        final Bundle args = new Bundle();
        args.putString(ID, id);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onActivityCreated(final Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        final Bundle args = getArguments();
        // Saved state wins over the arguments; with neither, the three fields keep their current
        // values.
        if (savedInstanceState != null) {
            seriesId = savedInstanceState.getString(ID);
            sortType = savedInstanceState.getInt(EXTRA_SORT_TYPE, DEFAULT_SORT_TYPE);
            filterType = savedInstanceState.getInt(EXTRA_FILTER_TYPE, DEFAULT_FILTER_TYPE);
        } else if (args != null) {
            seriesId = args.getString(ID);
            sortType = DEFAULT_SORT_TYPE;
            filterType = DEFAULT_FILTER_TYPE;
        }

        // Started only after seriesId is set, since onCreateLoader passes it to SeriesLoader.
        startSeriesLoader();
    }

    @Override
    public View onCreateView(final LayoutInflater inflater,
                  final ViewGroup container,
                  final Bundle savedInstanceState) {
        final View rootView = inflater.inflate(R.layout.fragment_series, container, false);

        seriesView = rootView.findViewById(R.id.series_fragment_view);

        // Called here because the activity, whose window gives the display size, is present by
        // this point.
        updateDisplaySize();

        return rootView;
    }

    private void applySeriesData(final SeriesLoader.Result seriesBundle) {

        // Old rows are released before the new ones are taken, so rows from an earlier load never
        // keep this fragment as listener.
        releaseSeriesData();

        series = seriesBundle == null ? null : seriesBundle.series;
        itemRows = seriesBundle == null ? null : seriesBundle.episodes;

        for (final EpisodeItem row : CollectionUtils.emptyIfNull(itemRows)) {
            // Null entries in the loaded list are skipped and get no listener.
            if (row != null) {
                row.setListener(this);
            }
        }

        if (series == null) {
            return;
        }

        // Reached only with a non-null series, so showSeries always receives the series object.
        seriesView.showSeries(this, series, itemRows, sortType, filterType);

        registerNotifications();
    }


    /**
     * Selecting a work has no effect in this fragment.
     */
    @Override
    public void onWorkSelected(final Work work) {
    }

    /**
     * Called by the view when the filter setting changes.
     */
    @Override
    public void setFilterType(int setting) {
        // Only stored here. It takes effect on the next showSeries call and is saved in state.
        filterType = setting;
    }

    @SuppressLint("CommitTransaction")
    private void showSignUpDialog(final Activity activity) {
        final CharSequence title = getText(R.string.sign_up_title);
        final CharSequence message = getText(R.string.sign_up_message);
        final CharSequence positive = getText(R.string.sign_up_positive);
        final CharSequence negative = getText(R.string.sign_up_negative);
        final CharSequence neutral = getText(R.string.sign_up_later);

        final ContextThemeWrapper contextThemeWrapper =
                new ContextThemeWrapper(activity, R.style.Theme_Cyrelor_Dialog);

        final Analytics analytics = Analytics.getInstance();
        final SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(activity);

        analytics.trackSignUpPrompt(seriesId);

        final AlertDialog.Builder builder = new AlertDialog.Builder(contextThemeWrapper);
        builder.setTitle(TextStyle.forTitle(title));
        builder.setMessage(TextStyle.forBody(message));
        builder.setPositiveButton(TextStyle.forBody(positive), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                preferences.edit().putBoolean("ok_to_show_sign_up", false).apply();
                dialog.dismiss();
                getChildFragmentManager().beginTransaction().addToBackStack(null);
                // The sign-in screen is opened through AccountActivity with the extra
                // "extra_signin".
                final Intent signInIntent = new Intent(getActivity(), AccountActivity.class)
                        .putExtra("extra_account_intent", "extra_signin");
                startActivity(signInIntent);
                analytics.trackSignUpAccepted();
            }
        });
        builder.setNegativeButton(TextStyle.forBody(negative), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                preferences.edit().putBoolean("ok_to_show_sign_up", false).apply();
                dialog.dismiss();
                analytics.trackSignUpDeclined();
            }
        });
        builder.setNeutralButton(TextStyle.forBody(neutral), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
                analytics.trackSignUpLater();
            }
        });
        builder.setCancelable(false);

        final Dialog finalDialog = builder.create();
        finalDialog.show();
        // Styled after show(), so the style is applied to a dialog whose views are already built.
        DialogStyle.apply(contextThemeWrapper, finalDialog);
    }

    @Override
    public void checkSignUpPrompt(final String workId) {
        final FragmentActivity activity = getActivity();
        final UserAccount session = UserAccount.getInstance(activity);

        // All four must hold: an activity, no logged-in user, the stored preference still true
        // (its default), and no prompt shown yet in this process.
        if (activity != null && !session.isLoggedIn() &&
                PreferenceManager.getDefaultSharedPreferences(activity)
                        .getBoolean("ok_to_show_sign_up", true) &&
                !Application.signUpPromptShown) {
            // Set before the dialog is shown, so repeated calls, one per work for example, produce
            // only one prompt.
            Application.signUpPromptShown = true;

            showSignUpDialog(activity);
        }
    }

    @Override
    public void startPurchase(final EpisodeItem episode, final PurchaseCallback callback) {
        Item work = episode.item;
        Log.i(TAG, "onPurchase: work.id=" + work.id);
        // The loader is null when the price loader was never started, for example after a failed
        // series load, and the purchase then fails at once through callback.onError().
        final IabLoader purchaser = (IabLoader) getLoaderManager().<IabLoader.Result>getLoader(IAB_LOADER_ID);
        if (purchaser == null) {
            callback.onError();
            return;
        }

        // The free flag goes along with the work id and skus, so IabLoader can tell free works
        // from paid ones.
        purchaser.purchase(getActivity(), work.id, work.skus, callback, work.isFree());
    }

    @Override
    public void showDownloadError(final Work work, final int downloadsMax) {

        // No dialog is built unless isAdded() holds and getActivity() is non-null.
        if (!isAdded()) {
            // The dialog offers to open the user's book list so that downloads can be removed.
            return;
        }
        final Context context = getActivity();
        if (context != null) {
            final ContextThemeWrapper contextThemeWrapper =
                    new ContextThemeWrapper(context, R.style.Theme_Cyrelor_Dialog);
            final AlertDialog.Builder builder = new AlertDialog.Builder(contextThemeWrapper);
            // The title names the work, and the message carries the downloadsMax count.
            builder.setTitle(context.getString(R.string.error_download, work.name));
            builder.setMessage(context.getString(R.string.error_subscription, downloadsMax));
            builder.setPositiveButton(context.getString(R.string.remove_button_label),
                    new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(final DialogInterface dialog, final int which) {
                            // The positive button opens a DrawerActivity on the My Books section,
                            // with extra_start_tab set to 2.
                            final Intent reloadIntent = DrawerActivity.createIntent(context, null,
                                    null, getString(R.string.drawer_my_books),
                                    DrawerActivity.SECTION_MY_BOOKS, true);
                            reloadIntent.putExtra("extra_start_tab", 2);
                            context.startActivity(reloadIntent);
                        }
                    });
            builder.setNegativeButton(context.getString(R.string.dismiss_button_label),
                    new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(final DialogInterface dialog, final int which) {
                            dialog.dismiss();
                        }
                    });
            builder.create().show();
        }
    }

    @Override
    public void setSortType(int setting) {
        // Only stored here. It takes effect on the next showSeries call and is saved in state.
        sortType = setting;
    }

    @Override
    public void showIabError(final Work work) {
        // Posting to the main looper lets callers run on any thread. getActivity() and the strings are read
        // when the runnable runs, not when it is posted.
        final Handler mainHandler = new Handler(Looper.getMainLooper());

        Runnable runnable = new Runnable() {
            @Override
            public void run() {
                // The dialog is built with the plain activity context, not the themed wrapper the
                // other dialogs use.
                final AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
                builder.setTitle(getString(R.string.error_iab));
                builder.setMessage(getString(R.string.error_purchase, work.name));
                builder.setPositiveButton(getString(R.string.ok_label), null);
                AlertDialog dialog = builder.create();
                dialog.show();
            }
        };

        mainHandler.post(runnable);
    }

}
