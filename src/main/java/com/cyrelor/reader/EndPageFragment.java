/*
 * Shows a panel at the end of a work that offers either the next work or a list of related works,
 * and slides it horizontally between closed, open and active positions. onCreateView reads the
 * work from saved state or arguments and adds one item per offered work: an EpisodeItem controller
 * paired with an EndPageItemView. When the next work is paid, it also starts a billing loader.
 * Tapping the panel toggles between open, where the code's own comment says only the arrow is
 * visible, and active, where the panel is fully shown. Download callbacks count pending downloads
 * and can launch the reader. Purchases go through the loader registered under id 1.
 */
package com.cyrelor.reader;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.view.ContextThemeWrapper;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.Toast;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.loader.app.LoaderManager;
import androidx.loader.content.Loader;

import com.idw.transformers.reader.R;
import com.cyrelor.base.EpisodeItem;
import com.cyrelor.base.core.util.Analytics;
import com.cyrelor.base.loaders.IabLoader;
import com.cyrelor.base.net.models.Item;
import com.cyrelor.base.net.models.Work;
import com.cyrelor.base.purchase.PurchaseCallback;
import com.cyrelor.base.library.LibraryManager;
import com.cyrelor.base.views.VerticalTextView;
import com.cyrelor.reader.views.EndPageItemView;

import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.Locale;
import java.util.Objects;
import java.util.Set;

/**
 * Listens both to every EpisodeItem controller it creates and to every EndPageItemView it binds,
 * so item events come back to this fragment.
 */
public class EndPageFragment extends Fragment implements EpisodeItem.Listener, EndPageItemView.Listener {
    private static final String LOG_TAG = "EndPageFragment";

    private static final String BUNDLE_STATE = "state";
    private static final String BUNDLE_WORK = "work";

    /**
     * setStateWithDelay maps each state to a position: closed puts translationX at the root width
     * and hides the panel, open shifts it left by getArrowOffset, and active sets translationX to
     * 0.
     */
    public static final int STATE_CLOSED = 0;
    public static final int STATE_OPEN = 1;
    public static final int STATE_ACTIVE = 2;

    /**
     * Changed only inside the runnable posted by setStateWithDelay (plus the resets in the
     * constructor, resetState and onCreateView), so it lags behind a setState call until the
     * handler runs.
     */
    private int state;

    private Handler handler;
    private Work work;
    public LinearLayout endPageLayout;
    private ImageView arrowView;
    private VerticalTextView titleView;
    /**
     * Parallel to itemViews: the controller at index i drives the view at index i, and onResume
     * relies on that pairing. Both lists are null until the first addItem and again after
     * resetState.
     */
    private LinkedList<EpisodeItem> itemControllers;
    private LinkedList<EndPageItemView> itemViews;

    public EndPageFragment() {
        state = EndPageFragment.STATE_CLOSED;
    }

    /**
     * Only the work goes into the arguments. No state is stored, so onCreateView reads 0
     * (STATE_CLOSED) from the arguments before overwriting it with STATE_OPEN.
     */
    public static EndPageFragment newInstance(Work work) {
        EndPageFragment fragmentInstance = new EndPageFragment();

        Bundle args = new Bundle();
        args.putParcelable(EndPageFragment.BUNDLE_WORK, work);
        fragmentInstance.setArguments(args);

        // return the fragment instance
        return fragmentInstance;
    }

    /**
     * Only flips between ACTIVE and OPEN, so a click while CLOSED does nothing. The animated
     * change is posted, and the analytics event is sent only when a work is set.
     */
    private void toggleState() {
        // toggle from active to inactive
        if (state == STATE_ACTIVE) {
            setState(STATE_OPEN, true);
            if (work != null) {
                Analytics.getInstance().trackEndPageCollapsed(work.id);
            }
            // toggle from inactive to active
        } else if (state == STATE_OPEN) {
            setState(STATE_ACTIVE, true);
            if (work != null) {
                Analytics.getInstance().trackEndPageExpanded(work.id);
            }
        }
    }

    /**
     * Removes the item views from the layout, releases every view and controller, and clears the
     * work and state, so a later addItem starts with fresh lists.
     */
    private void resetState() {
        endPageLayout.removeAllViews();

        if (itemViews != null) {
            for (EndPageItemView view : itemViews) {
                view.release();
            }
            itemViews = null;
        }

        if (itemControllers != null) {
            for (EpisodeItem controller : itemControllers) {
                controller.release();
            }
            itemControllers = null;
        }

        work = null;
        state = STATE_CLOSED;
    }

    /**
     * The size check stops a repeated call from adding a second next-work item when exactly one is
     * already shown.
     */
    private void showNextWork() {
        titleView.setText(R.string.end_page_title_next);
        if ((itemViews != null) && (itemViews.size() == 1)) {
            return;
        }
        addItem(work.nextWork, true);
    }

    /**
     * Unlike showNextWork, this makes the layout visible itself. It adds one item per related work
     * in list order, and skips adding when any item already exists.
     */
    private void showRelatedWorks() {
        titleView.setText(R.string.end_page_title_related);
        endPageLayout.setVisibility(View.VISIBLE);  // show related content screen

        if ((itemViews != null) && (itemViews.size() > 0)) {
            return;
        }

        for (Work related : work.related) {
            addItem(related, false);
        }
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Tears down only when items were created; with no items, the work and state are left as
        // they were.
        if (itemControllers != null) {
            resetState();
        }
    }

    @Override
    public void onResume() {
        super.onResume();

        // Reset content pending downloads
        if (itemControllers != null) {
            // Resets each controller's pending download and refreshes the view at the same index
            // with it.
            for (int i = 0; i < itemControllers.size(); i++) {
                EpisodeItem controller = itemControllers.get(i);
                controller.reset();
                itemViews.get(i).update(controller, null);
            }
            // setState only posts its change, so state still holds the earlier value when it is
            // passed on the next line. For example, ACTIVE snaps closed without animation, then
            // slides back to fully shown 1000 ms later.
            if ((state == STATE_OPEN) || (state == STATE_ACTIVE)) {
                setState(STATE_CLOSED, false);
                setStateWithDelay(state, true, 1000);
            } else {
                // A CLOSED state is reapplied in place without animation.
                setState(state, false);
            }
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // onCreateView restores both values, although it then forces the state to OPEN.
        outState.putParcelable(EndPageFragment.BUNDLE_WORK, work);
        outState.putInt(EndPageFragment.BUNDLE_STATE, state);
    }

    public int getState() {
        return state;
    }

    /**
     * Returns the pixel width left on screen in the open state. For example, an arrow 48 wide, a
     * first item with left padding 16 and layout padding 8 give 72, so a root 1080 wide is
     * translated to 1008. With no items, 30 stands in for the item padding. When itemViews is
     * non-null it holds at least one view, because addItem creates the list and adds to it in the
     * same call.
     */
    public int getArrowOffset() {
        if (itemViews == null) {
            return arrowView.getWidth() + 30 + endPageLayout.getPaddingLeft();
        }
        EndPageItemView firstItemView = itemViews.get(0);
        return arrowView.getWidth() + firstItemView.getPaddingLeft() + endPageLayout.getPaddingLeft();
    }

    /**
     * 90 degrees is used for the closed and open states; rotateArrowUp's 270 degrees is used for
     * active.
     */
    public void rotateArrowDown() {
        arrowView.setRotation(90);
    }

    public void rotateArrowUp() {
        arrowView.setRotation(270);
    }

    // Download coordination
    private int pendingDownloads = 0;
    private boolean downloadsAllowed = false;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_end_page, container, false);
        endPageLayout = rootView.findViewById(R.id.end_page);
        endPageLayout.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                toggleState();
            }
        });

        arrowView = rootView.findViewById(R.id.end_page_arrow);

        titleView = rootView.findViewById(R.id.end_page_title);

        // Created with the no-argument constructor, this handler is bound to the looper of the
        // thread running onCreateView. It receives both the state runnables and the EpisodeItem
        // work.
        handler = new Handler();

        Bundle arguments = getArguments();
        // Saved state takes priority over the arguments. The code below dereferences work, so one
        // of the two must supply it.
        if (savedInstanceState != null) {
            work = savedInstanceState.getParcelable(EndPageFragment.BUNDLE_WORK);
            state = savedInstanceState.getInt(EndPageFragment.BUNDLE_STATE);
        } else if (arguments != null) {
            work = arguments.getParcelable(EndPageFragment.BUNDLE_WORK);
            state = arguments.getInt(EndPageFragment.BUNDLE_STATE);
        }

        // Next-work display wins over related works, and the billing loader is started only for a
        // paid next work.
        if (work.hasNextWork()) {
            showNextWork();
            if (work.nextWork.paid) {
                startIabLoader();
            }
        } else if (work.hasRelatedWork()) {
            showRelatedWorks();
        }

        // the view always starts out in the open state
        state = STATE_OPEN;

        return rootView;
    }

    /**
     * The parameter shadows the field work. Each call appends the controller and the view at
     * matching indexes and adds the view to the layout.
     */
    private void addItem(Work work, boolean isNextWork) {
        if (itemControllers == null) {
            itemControllers = new LinkedList<>();
        }
        if (itemViews == null) {
            itemViews = new LinkedList<>();
        }

        EpisodeItem itemController = new EpisodeItem(getActivity(), handler, 0, work);
        itemController.setListener(this);
        itemControllers.add(itemController);

        EndPageItemView view = (EndPageItemView) LayoutInflater.from(getActivity()).
                inflate(R.layout.view_end_page_item, endPageLayout, false);
        view.bind(itemController, work, isNextWork, this);
        itemViews.add(view);

        endPageLayout.addView(view);
    }

    // Downloads

    @Override
    public void onReady(Work work) {
        Log.i(LOG_TAG, "onReady");
        // Launches the reader only when downloads are allowed, the fragment still has an activity,
        // and the library already holds the work.
        pendingDownloads--;
        FragmentActivity fragmentActivity = getActivity();
        if ((downloadsAllowed) && (fragmentActivity != null)) {
            if (LibraryManager.getInstance().getWork(work.id) != null) {
                Intent intent = ReaderActivity.createIntent(fragmentActivity, work.id, work.rightToLeft);
                startReader(intent);
            }
        }
    }

    @Override
    public void startReader(Intent intent) {
        if (intent != null) {
            // A null intent is ignored. Otherwise the host activity is finished after the launch,
            // so it leaves the back stack.
            startActivity(intent);

            Activity fragmentActivity = getActivity();
            if (fragmentActivity != null) {
                fragmentActivity.finish();
            }
        }
    }

    // IAB Purchases

    @Override
    public void onDownload(String workId) {
        Log.i(LOG_TAG, "onDownload");
        pendingDownloads++;
        downloadsAllowed = (pendingDownloads <= 1);
    }

    private void onIabLoaderReset(Loader<IabLoader.Result> loader) {
        // Do nothing...nothing to clean up here
    }

    /**
     * Builds a map with one entry, keyed by the product id that IabLoader.getProductId picks and
     * holding all of the next work's SKUs. The map is empty when the next item is free or no
     * product id is found.
     */
    private Loader<IabLoader.Result> createIabLoader(int id, Bundle args) {
        Log.v(LOG_TAG, "onCreateIabLoader: work.nextWork.id =" + work.nextWork.id);
        HashMap<String, Set<String>> skus = new HashMap<>();
        Item nextItem = work.nextWork;
        if ((nextItem.paid) && (! nextItem.isFree())) {
            String primarySku = IabLoader.getProductId(nextItem.id, nextItem.skus);
            if (primarySku != null) {
                skus.put(primarySku, new HashSet<>(nextItem.skus));
            }
        }
        return new IabLoader(getActivity(), skus);
    }

    private void onIabLoadFinished(Loader<IabLoader.Result> loader, IabLoader.Result payload) {
        Log.v(LOG_TAG, "onIabLoadFinished: work.nextWork.id =" + work.nextWork.id);
        if (payload.error == null) {
            for (EpisodeItem controller : itemControllers) {
                for (String rawSku : controller.item.skus) {
                    // SKUs are lower-cased with Locale.US so the match against the details keys
                    // does not depend on the device language.
                    String sku = rawSku.toLowerCase(Locale.US);
                    if (payload.skuDetails.containsKey(sku)) {
                        controller.setSkuDetails(sku, payload.skuDetails.get(sku));
                    }
                }
            }
        } else {
            // Every controller is told about the failure, and one toast is shown per controller.
            for (EpisodeItem controller : itemControllers) {
                controller.onIabError();
                Toast.makeText(getActivity(), R.string.error_iab, Toast.LENGTH_LONG).show();
            }
        }
    }

    private void startIabLoader() {
        // Loader id 1 is the same id startPurchase uses to find this loader.
        LoaderManager.getInstance(this).initLoader(1, null, new LoaderManager.LoaderCallbacks<IabLoader.Result>() {
            public Loader<IabLoader.Result> onCreateLoader(int id, Bundle bundle) {
                return createIabLoader(id, bundle);
            }

            public void onLoadFinished(Loader<IabLoader.Result> loader, IabLoader.Result given) {
                onIabLoadFinished(Objects.requireNonNull(loader), given);
            }

            public void onLoaderReset(Loader<IabLoader.Result> loader) {
                onIabLoaderReset(loader);
            }
        });
    }

    @Override
    public void startPurchase(final EpisodeItem controller, final PurchaseCallback callback) {
        LoaderManager manager = LoaderManager.getInstance(this);
        final Item item = controller.item;
        Log.i(LOG_TAG, "onPurchase: work.id = " + item.id);
        final IabLoader episodeItemLoader = (IabLoader) manager.<IabLoader.Result>getLoader(1);
        // The loader exists only if startIabLoader ran, which needs a paid next work; otherwise
        // the purchase fails through the callback.
        if (episodeItemLoader == null) {
            callback.onError();
        } else {
            episodeItemLoader.purchase(getActivity(), item.id, item.skus, callback, item.isFree());
        }
    }

    @Override
    public void showDownloadError(Work work, int downloadsMax) {
        // Skips the dialog when the fragment is not attached, since getString below needs an
        // attached fragment.
        if (! isAdded()) {
            return;
        }

        Context context = getActivity();
        if (context != null) {
            ContextThemeWrapper contextWrapper = new ContextThemeWrapper(context, R.style.Theme_Cyrelor_Dialog);
            androidx.appcompat.app.AlertDialog.Builder builder =
                    new androidx.appcompat.app.AlertDialog.Builder(contextWrapper);
            builder.setTitle(context.getString(R.string.error_download, work.name));
            builder.setMessage(context.getString(R.string.error_subscription, downloadsMax));


            builder.setPositiveButton(context.getString(R.string.remove_button_label), new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int which) {
                    // Opens the drawer on the My Books section, with extra_start_tab set to 2 so a
                    // specific tab is selected.
                    Intent drawerActivityIntent = DrawerActivity.createIntent(
                            context,
                            null,
                            null,
                            getString(R.string.drawer_my_books),
                            DrawerActivity.SECTION_MY_BOOKS, true);
                    drawerActivityIntent.putExtra("extra_start_tab", 2);
                    context.startActivity(drawerActivityIntent);
                }
            });

            builder.setNegativeButton(context.getString(R.string.dismiss_button_label), new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int which) {
                    dialog.dismiss();
                }
            });

            builder.create().show();
        }
    }

    @Override
    public void showIabError(final Work work) {
        // Posting to the main looper lets this be called from any thread, because the dialog must
        // be built on the UI thread.
        final Handler handler = new Handler(Looper.getMainLooper());
        handler.post(new Runnable() {
            @Override
            public void run() {
                final AlertDialog errorDialog = new AlertDialog.Builder(getActivity()).
                        setTitle(getString(R.string.error_iab)).
                        setMessage(getString(R.string.error_purchase, work.name)).
                        setPositiveButton(getString(R.string.ok_label), null).
                        create();
                errorDialog.show();
            }
        });
    }

    public void setState(int state, boolean animate) {
        // A zero delay still goes through the handler, so the change is not applied synchronously.
        setStateWithDelay(state, animate, 0);
    }

    public void setStateWithDelay(final int newState, final boolean animate, long delay) {
        // Does nothing before onCreateView has run or once the fragment's view is gone.
        if (endPageLayout == null) {
            return;
        }
        final View rootView = getView();
        if (rootView == null) {
            return;
        }

        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                // The width and arrow offset are read when the runnable runs, after layout, rather
                // than when the call is made.
                int rootViewWidth = rootView.getWidth();
                int arrowOffset = getArrowOffset();

                state = newState;
                // closed keeps the end page off screen, open leaves only the arrow visible
                int translationX = rootViewWidth;
                int visibility = View.VISIBLE;

                switch (newState) {
                    case STATE_CLOSED:
                        visibility = View.INVISIBLE;
                        rotateArrowDown();
                        break;
                    case STATE_OPEN:
                        translationX = rootViewWidth - arrowOffset;
                        rotateArrowDown();
                        break;
                    case STATE_ACTIVE:
                        rotateArrowUp();
                        translationX = 0;
                        break;
                    // An unknown state value shows the panel fully at 0.
                    default:
                        translationX = 0;
                        break;
                }

                if (animate) {
                    endPageLayout.animate().
                            setDuration(200L).
                            translationX(translationX);
                } else {
                    endPageLayout.setTranslationX(translationX);
                }

                // Visibility is applied right after the animation starts, so an animated close
                // hides the panel at once instead of showing the slide.
                endPageLayout.setVisibility(visibility);
            }
        }, delay);
    }

}
