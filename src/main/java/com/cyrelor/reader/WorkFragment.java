/*
 * Shows one work. The work's id comes from saved state or the fragment arguments. A loader with id
 * 0 fetches the work and its controller and binds them into WorkFragmentView. Only after that does
 * a second loader (id 1) fetch purchase state, keyed by a lowercased product id and its lowercased
 * skus. As the controller's EpisodeItem listener, the fragment routes purchases through loader 1,
 * decides whether to show a sign-up prompt, and shows download and billing error dialogs. It
 * subscribes to notifications for the work id on resume and after each bind, and unsubscribes on
 * pause.
 */
package com.cyrelor.reader;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.util.Log;
import android.view.ContextThemeWrapper;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Toast;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.loader.app.LoaderManager;
import androidx.loader.content.Loader;

import com.idw.transformers.reader.R;
import com.cyrelor.base.EpisodeItem;
import com.cyrelor.base.purchase.PurchaseCallback;
import com.cyrelor.base.account.UserAccount;
import com.cyrelor.base.core.util.Analytics;
import com.cyrelor.base.core.util.TextStyle;
import com.cyrelor.base.loaders.IabLoader;
import com.cyrelor.base.loaders.WorkLoader;
import com.cyrelor.base.net.models.ImageMapList;
import com.cyrelor.base.net.models.Item;
import com.cyrelor.base.net.models.Work;
import com.cyrelor.base.notifications.NotificationRegistry;
import com.cyrelor.base.ui.DialogStyle;
import com.cyrelor.base.views.HorizontalImageViewer;
import com.cyrelor.reader.views.WorkFragmentView;
import com.cyrelor.reader.views.WorkRelatedView;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Locale;

/**
 * Fragment that shows the details of a single work.
 */
public class WorkFragment extends Fragment
        implements EpisodeItem.Listener {

    private static final String TAG = "WorkFragment";

    /**
     * Currently bound work. It is null until the work loader delivers and again after releaseWork,
     * and the click listeners read it when they fire.
     */
    private Work work;
    /**
     * Controller delivered with the work. The purchase-state callbacks and onResume act on it, and
     * releaseWork releases it before it is replaced.
     */
    private EpisodeItem workController;
    private WorkFragmentView workView;
    /**
     * Id of the shown work. It is used as the loader argument, the notification topic and the
     * analytics key, and it is saved under "id" so it survives recreation.
     */
    public String workId;

    /**
     * Listeners are built lazily and cached, so every bind of the view receives the same
     * instances.
     */
    private HorizontalImageViewer.OnImageClickListener previewListener;
    private WorkRelatedView.OnRelatedWorkClickListener relatedWorkListener;
    private View.OnClickListener coverClickListener;
    private View.OnClickListener seriesClickListener;

    /**
     * Listener that fires when the cover of the work is clicked.
     *
     * @return cover onclick listener
     */
    private View.OnClickListener getCoverClickListener() {
        if (coverClickListener == null) {
            coverClickListener = new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Builds an image list from the cover and opens the viewer at position 0, then
                    // logs the click against the work id.
                    ImageMapList screens = new ImageMapList(work.cover);
                    openImageViewer(screens, 0);
                    Analytics.getInstance().logCoverClick(work.id);
                }
            };
        }

        return coverClickListener;
    }

    /**
     * Listener that fires when the user clicks on the preview images.
     *
     * @return preview images listener
     */
    private HorizontalImageViewer.OnImageClickListener getPreviewListener() {
        if (previewListener == null) {
            previewListener = new HorizontalImageViewer.OnImageClickListener() {
                @Override
                public void onImageClick(int index) {
                    // The tapped preview's index becomes the viewer's start index, so tapping the
                    // third preview (index 2) opens the viewer on that image.
                    openImageViewer(work.getPreviewImagesAsImageMapList(), index);
                    Analytics.getInstance().logPreviewClick(work.id);
                }
            };
        }

        return previewListener;
    }

    /**
     * Listens for clicks on related works
     *
     * @return listener for when related work items are clicked
     */
    private WorkRelatedView.OnRelatedWorkClickListener getRelatedWorkListener() {

        if (relatedWorkListener == null) {
            relatedWorkListener = new WorkRelatedView.OnRelatedWorkClickListener() {

                @Override
                public void onRelatedWorkClick(Intent intent) {

                    // Related views may hand back a null intent; in that case nothing is started.
                    if (intent != null) {
                        startActivity(intent);
                    }
                }

            };
        }

        return relatedWorkListener;

    }

    /**
     * Listener that get called when the series details button gets pressed
     *
     * @return series click listener
     */
    private View.OnClickListener getSeriesClickListener() {
        if (seriesClickListener == null) {
            seriesClickListener = new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // make sure the series is valid
                    if (work.series != null
                            && work.series.id != null) {
                        // Analytics is logged only when navigation actually happens, so clicks on
                        // a work without a series id leave no record.
                        Analytics.getInstance().logSeriesClick(work.id, work.series.id);
                        startActivity(SeriesActivity.createIntent(getActivity(), work.series.id));
                    }
                }
            };
        }
        return seriesClickListener;
    }

    /**
     * Helper method to free some resources, and references.
     */
    private void releaseWork() {
        // Called before every bind and when the view is destroyed, so the previous controller is
        // released before a new one takes its place.
        workView.clear();
        if (workController != null) {
            workController.release();
        }
        workController = null;
        work = null;
    }

    /**
     * Starts the loader that loads the work.
     */
    private void loadWork() {
        // The work loader uses id 0. initLoader reuses an existing loader with that id and
        // redelivers its last result, so a recreated view is rebound without fetching again.
        LoaderManager.getInstance(this).initLoader(0,
            null,
            new LoaderManager.LoaderCallbacks<WorkLoader.Result>() {

                @Override
                public Loader<WorkLoader.Result>
                  onCreateLoader(int id, Bundle args) {
                    Log.v(TAG, "onCreateDataLoader: id = " + workId);
                    // The loading state is shown only when the view is empty, so reloading does
                    // not blank content that is already displayed.
                    if (workView != null && !workView.hasContent()) {
                        workView.setViewState(WorkFragmentView.ViewState.LOADING);
                    }
                    return new WorkLoader(getActivity(), workId);
                }

                @Override
                public void onLoadFinished(Loader<WorkLoader.Result> loader,
                                           WorkLoader.Result data) {
                    Log.v(TAG, "onDataLoadFinished: id = " + workId);
                    // On success, the work is bound before the purchase loader starts, because
                    // that loader's onCreateLoader reads work and its results update
                    // workController.
                    if (data.error == null) {
                        bindWorkData(data);
                        loadIabState();
                    } else if (workView != null) {
                        workView.setViewState(WorkFragmentView.ViewState.ERROR);
                    }
                }

                @Override
                public void onLoaderReset(Loader<WorkLoader.Result> loader) {
                    Log.v(TAG, "onDataLoaderReset: id = " + workId);
                    // Passing null makes bindWorkData only release the old work and controller,
                    // leaving nothing bound.
                    bindWorkData(null);
                }

            }
        );

    }

    /**
     * Queue the refresh of IabState.
     */
    private void loadIabState() {

        // Purchase state lives in loader id 1 of this manager; startPurchase looks the loader up
        // under the same id.
        LoaderManager loaderManager = getLoaderManager();

        if (loaderManager == null) {
            return;
        }

        loaderManager.initLoader(1, null,
                new LoaderManager.LoaderCallbacks<IabLoader.Result>() {

            @Override
            public Loader<IabLoader.Result>
            onCreateLoader(int id, Bundle args) {
                Log.v(TAG, "onCreateIabLoader: id = " + workId);
                HashMap<String, HashSet<String>> productSkuMap = new HashMap<>();
                // Only a paid work that is not free gets an entry; otherwise the loader receives
                // an empty map. Example: product "ABC" with skus ["Sku1","SKU2"] becomes {"abc":
                // {"sku1","sku2"}}.
                if (work.paid && !work.isFree()) {
                    String productId = IabLoader.getProductId(work.id, work.skus);
                    // When no product id can be derived, the map stays empty.
                    if (productId != null) {
                        HashSet<String> skuSet = new HashSet<>();
                        for (String sku : work.skus) {
                            skuSet.add(sku.toLowerCase(Locale.US));
                        }
                        productSkuMap.put(productId.toLowerCase(Locale.US), skuSet);
                    }
                }
                return new IabLoader(getActivity(), productSkuMap);
            }

            @Override
            public void onLoadFinished(Loader<IabLoader.Result> loader,
                IabLoader.Result data) {
                Log.v(TAG, "onIabLoadFinished: id=" + workId);

                // Each controller sku is lowercased to match the lowercased keys built above. For
                // example, "Ep1" is looked up as "ep1", and only skus present in the purchase map
                // are applied.
                if (data.error == null) {
                    String lowercaseSku;
                    for (String sku : workController.item.skus) {
                        lowercaseSku = sku.toLowerCase(Locale.US);
                        if (data.purchases != null && data.purchases.containsKey(lowercaseSku)) {
                            workController.setPurchase(lowercaseSku,
                                data.purchases.get(lowercaseSku));
                        }
                    }
                } else {
                    // On a billing error, the controller is told first and the user then sees a
                    // long toast.
                    workController.onIabError();
                    Toast.makeText(getActivity(),
                            R.string.error_iab,
                            Toast.LENGTH_LONG).show();
                }
            }

            @Override
            public void onLoaderReset(Loader<IabLoader.Result> loader) {
                    Log.v(TAG, "onIabLoaderReset: id=" + workId);
            }

        });

    }

    /**
     * Subscribes with a single topic, the work id, and does nothing while the id is unknown.
     */
    private void subscribeToNotifications() {

        if (workId == null) {
            return;
        }

        // subscribe to updates for this work
        HashSet<String> topics = new HashSet<>();
        topics.add(workId);
        
        NotificationRegistry.getInstance()
                .subscribe(getActivity(), topics);
        
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // The view is released before releaseWork clears it and drops the work and controller.
        if (workView != null) {
            workView.release();
        }
        releaseWork();
    }

    @Override
    public void onPause() {
        super.onPause();
        // Pairs with the subscription made in onResume, so notifications for this work are
        // received only while the fragment is resumed.
        NotificationRegistry.getInstance().unsubscribe();
    }

    @Override
    public void onResume() {
        super.onResume();

        subscribeToNotifications();

        // Runs only when a work is already bound. The controller is refreshed and the view is
        // rebound with the same work and cached listeners.
        if (workController != null) {
            workController.refresh();

            // Rebind the view with the current controller.
            if (workView != null) {
                workView.bind(
                        work,
                       workController,
                        getCoverClickListener(),
                        getPreviewListener(),
                        getSeriesClickListener(),
                        getRelatedWorkListener()
                );
            }
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Uses the same "id" key as newInstance, so onActivityCreated can read the id from either
        // bundle.
        outState.putString("id", workId);
    }

    public static WorkFragment newInstance(String id) {
        WorkFragment fragment = new WorkFragment();
        Bundle bundle = new Bundle();
        bundle.putString("id", id);
        fragment.setArguments(bundle);
        return fragment;
    }


    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        Bundle args = getArguments();
        // Saved state takes precedence over the original arguments when both exist.
        if (savedInstanceState != null) {
            workId = savedInstanceState.getString("id");
        } else if (args != null) {
            workId = args.getString("id");
        }

        // Load the work
        loadWork();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState) {

        View view = inflater.inflate(
                R.layout.fragment_work,
                container,
                false);
        // workView is set here, before onActivityCreated starts loading, so the loader callbacks
        // find a view to update.
        workView = view.findViewById(R.id.work_fragment_view);
        return view;
    }

    private void bindWorkData(WorkLoader.Result data) {
        releaseWork();

        if (data == null) {
            return;
        }

        work = data.work;
        workController = data.controller;
        // Registering this fragment routes the controller's purchase, sign-up and error callbacks
        // to the methods below.
        workController.setListener(this);

        workView.bind(
                work,
               workController,
                getCoverClickListener(),
                getPreviewListener(),
                getSeriesClickListener(),
                getRelatedWorkListener()
        );

        // After a successful bind the view switches to its list state, replacing the loading or
        // error state.
        workView.setViewState(WorkFragmentView.ViewState.LIST);

        // Subscribe to notifications for this work
        subscribeToNotifications();
    }

    /**
     * Shows sign up dialog to non logged in users
     * @param activity  activity to use for showing dialog.
     */
    @SuppressLint("CommitTransaction")
    private void showSignUpDialog(Activity activity) {

        final CharSequence title = getText(R.string.sign_up_title);
        final CharSequence message = getText(R.string.sign_up_message);
        final CharSequence positive = getText(R.string.sign_up_positive);
        final CharSequence negative = getText(R.string.sign_up_negative);
        final CharSequence later = getText(R.string.sign_up_later);
        final android.view.ContextThemeWrapper themedContext =
                new ContextThemeWrapper(activity, R.style.Theme_Cyrelor_Dialog);

        final SharedPreferences prefs =
                PreferenceManager.getDefaultSharedPreferences(activity);

        // Log analytics
        final Analytics analytics = Analytics.getInstance();
        // The prompt is tracked under the current work id before the dialog is built.
        analytics.trackSignUpPrompt(workId);

        // Create the dialog.
        androidx.appcompat.app.AlertDialog.Builder builder =
                new androidx.appcompat.app.AlertDialog.Builder(
                        themedContext);

        // Setup the title and message
        builder.setTitle(TextStyle.forTitle(title));
        builder.setMessage(TextStyle.forBody(message));

        // Sign up button
        builder.setPositiveButton(TextStyle.forBody(positive), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // Clearing "ok_to_show_sign_up" stops checkSignUpPrompt from offering the dialog
                // again. The user is then sent to AccountActivity with the sign-in extra.
                prefs.edit().putBoolean("ok_to_show_sign_up", false).apply();
                dialog.dismiss();
                getChildFragmentManager().beginTransaction().addToBackStack(null);

                Intent signIntent = new Intent(getActivity(), AccountActivity.class)
                        .putExtra("extra_account_intent", "extra_signin");
                startActivity(signIntent);
                // Log analytics
                analytics.trackSignUpAccepted();
            }
        });

        // Decline button, user no longer wants to see this dialog.
        builder.setNegativeButton(TextStyle.forBody(negative), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // Declining clears the same preference as accepting, but does not navigate
                // anywhere.
                prefs.edit().putBoolean("ok_to_show_sign_up", false).apply();
                dialog.dismiss();
                // Log analytics
                analytics.trackSignUpDeclined();
            }
        });

        // "Remind me later" button
        builder.setNeutralButton(TextStyle.forBody(later), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // Leaves the preference untouched, so only the static flag set in
                // checkSignUpPrompt keeps the prompt from reappearing.
                dialog.dismiss();
                // Log analytics
                analytics.trackSignUpLater();
            }
        });

        // Not cancelable, so back presses and outside touches cannot dismiss it; one of the three
        // buttons must be chosen.
        builder.setCancelable(false);

        Dialog dialog = builder.create();
        dialog.show();
        // Styling is applied after show, on the dialog that is now displayed.
        DialogStyle.apply(themedContext, dialog);
    }

    @Override
    public void checkSignUpPrompt(String workId) {
        FragmentActivity activity = getActivity();
        UserAccount session = UserAccount.getInstance(activity);

        // Show the Sign Up dialog if no user is logged in, if the user has not checked "no thanks"
        // and if the dialog has not already been shown.
        if (activity != null
                && !session.isLoggedIn()
                && PreferenceManager.getDefaultSharedPreferences(activity)
                        .getBoolean("ok_to_show_sign_up", true)
                && !com.cyrelor.base.Application.signUpPromptShown) {
            com.cyrelor.base.Application.signUpPromptShown = true;
            showSignUpDialog(activity);
        }
    }

    /**
     * Intentionally empty; work selection needs no handling here.
     */
    @Override
    public void onWorkSelected(Work work) {
    }

    /**
     * Called when the user wants to purchase an episode.
     *
     * @param controller episode controller
     * @param listener listener notified about the purchase.
     */
    @Override
    public void startPurchase(
            EpisodeItem controller,
            PurchaseCallback listener) {

        final Item item = controller.item;

        Log.i(TAG, "onPurchase: work.id=" + item.id);
        LoaderManager loaderManager = getLoaderManager();
        // If the purchase loader has not been started yet (for example, the work never loaded),
        // the listener's onError is called instead.
        IabLoader loader = (IabLoader) loaderManager.<IabLoader.Result>getLoader(1);
        if (loader == null) {
            listener.onError();
        } else {
            // Purchases use the item's own id, skus and free flag rather than the bound work's.
            loader.purchase(
                    getActivity(),
                    item.id,
                    item.skus,
                    listener,
                    item.isFree()
            );
        }
    }

    /**
     * Shows an error when a work could not be downloaded.
     *
     * @param work the work that fails to download
     * @param downloadsMax the number shown in the error message
     */
    @Override
    public void showDownloadError(Work work, int downloadsMax) {

        // Returns when the fragment is not attached, since no activity is available to host a
        // dialog.
        if (!isAdded()) {
            return;
        }

        final Context context = getActivity();

        final android.view.ContextThemeWrapper themedContext =
                new android.view.ContextThemeWrapper(context, R.style.Theme_Cyrelor_Dialog);

        // Create the dialog.
        androidx.appcompat.app.AlertDialog.Builder builder =
                new androidx.appcompat.app.AlertDialog.Builder(
                        themedContext);

        // The title names the failing work, and the message carries downloadsMax as a format
        // argument.
        builder.setTitle(context.getString(R.string.error_download, work.name));
        builder.setMessage(context.getString(R.string.error_subscription, downloadsMax));
        builder.setPositiveButton(context.getString(R.string.remove_button_label), new android.content.DialogInterface.OnClickListener() {
            @Override
            public void onClick(android.content.DialogInterface dialog, int which) {
                Intent intent = DrawerActivity.createIntent(
                        getActivity(),
                        null,
                        null,
                        getString(R.string.drawer_my_books),
                        DrawerActivity.SECTION_MY_BOOKS,
                        true);

                // Opens the drawer activity on the my-books section with start tab extra 2.
                intent.putExtra("extra_start_tab", 2);
                context.startActivity(intent);
            }
        });

        builder.setNegativeButton(context.getString(R.string.dismiss_button_label), new android.content.DialogInterface.OnClickListener() {
            @Override
            public void onClick(android.content.DialogInterface dialog, int which) {
                dialog.dismiss();
            }
        });

        Dialog dialog = builder.create();
        dialog.show();
    }

    @Override
    public void showIabError(final Work work) {
        // Posting to the main looper lets this be called from any thread while the dialog is still
        // built on the UI thread.
        final Handler uiHandler = new Handler(Looper.getMainLooper());
        uiHandler.post(new Runnable() {
            @Override
            public void run() {
                new AlertDialog.Builder(getActivity())
                        .setTitle(getString(R.string.error_iab))
                        .setMessage(getString(R.string.error_purchase, work.name))
                        .setPositiveButton(getString(R.string.ok_label), null)
                        .create()
                        .show();
            }
        });
    }

    /**
     * Shared by the cover and preview listeners; both pass an image list and a start index.
     */
    private void openImageViewer(ImageMapList screens, int startIndex) {
        startActivity(ImageViewerActivity.createIntent(getActivity(), screens, startIndex));
    }
}
