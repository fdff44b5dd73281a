/*
 * Tab that lists the signed-in user's purchased cloud items. On resume it registers as an observer
 * of UserAccount and calls refreshContent. refreshContent either shows the not-logged-in view or
 * restarts loader 0 with the current sortType. The CloudPurchasedLoader result goes into the
 * ItemListAdapter and picks the list, empty or error view through showState. A sort panel, with a
 * touch mask over the content, lets the user pick a sort, which restarts the loader. sortType
 * survives recreation through the saved state, and after each load the parent fragment, when set,
 * refreshes its menu items.
 */
package com.cyrelor.reader;

import android.content.res.Configuration;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ListView;

import androidx.fragment.app.FragmentActivity;

import com.idw.transformers.reader.R;
import com.cyrelor.base.core.util.Analytics;
import com.cyrelor.base.account.UserAccount;
import com.cyrelor.base.net.models.Item;
import com.cyrelor.reader.fragments.SortOptionsFragment;

import java.util.Observable;
import java.util.Observer;

public class InCloudBooksFragment extends androidx.fragment.app.ListFragment
        implements androidx.loader.app.LoaderManager.LoaderCallbacks<BaseItemsLoader.ItemsLoadResult>, Observer, EditModeHolder.EditModeListener {

    private static final String TAG = InCloudBooksFragment.class.getSimpleName();

    /**
     * showState hides all five content views and then shows exactly the one matching the state.
     */
    private enum ViewState {
        LOADING,
        LIST,
        EMPTY_LIST,
        ERROR,
        USER_NOT_LOGGED_IN
    }

    /**
     * update() posts to this handler, so it must exist before observer notifications arrive. The
     * observer is added in onResume, which follows onActivityCreated.
     */
    private Handler handler;

    private View loadingView;
    private View errorView;
    private View emptyView;
    private View notLoggedInView;
    private ListView listView;
    private View sortOptionsView;
    private View clickMask;

    private ItemListAdapter adapter;

    /**
     * Either 0 or 1, passed on to CloudPurchasedLoader, where 1 means descending. It is kept under
     * "extra_sort_type" in both the saved state and the loader args.
     */
    private int sortType;
    private MyBooksFragment2 parentFragment;

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        handler = new Handler();

        // The click listener ignores pageNum and loadTime and routes by item type in openItem.
        adapter = new ItemListAdapter(getActivity(), false, true, new ItemListAdapter.ItemClickListener() {
            @Override
            public void onItemClick(Item item, int pageNum, int loadTime) {
                openItem(item);
            }
        });
        setListAdapter(adapter);
        // listView was assigned in onCreateView, which runs before onActivityCreated, so it is set
        // by this point.
        listView.setRecyclerListener(adapter);

        setHasOptionsMenu(true);
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putInt("extra_sort_type", sortType);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_my_books_in_cloud, container, false);

        // Restores the chosen sort after recreation. A fresh start defaults to 0, ascending.
        sortType = savedInstanceState != null ? savedInstanceState.getInt("extra_sort_type", 0) : 0;

        loadingView = view.findViewById(R.id.loading);
        errorView = view.findViewById(R.id.error);
        emptyView = view.findViewById(R.id.empty);
        notLoggedInView = view.findViewById(R.id.userNotLoggedIn);
        listView = view.findViewById(android.R.id.list);

        sortOptionsView = view.findViewById(R.id.sort_options_fragment);
        androidx.fragment.app.FragmentManager fm = getChildFragmentManager();
        SortOptionsFragment fragment = (SortOptionsFragment) fm.findFragmentByTag("sort_fragment_id");
        // The sort fragment is looked up by tag first, so on recreation the instance restored by
        // the child FragmentManager is reused instead of a second one being added.
        if (fragment == null) {
            androidx.fragment.app.FragmentTransaction ft = fm.beginTransaction();
            fragment = new SortOptionsFragment();
            ft.add(R.id.sort_options_fragment, fragment, "sort_fragment_id");
            ft.commit();
        }

        clickMask = view.findViewById(R.id.click_mask);
        // Any touch on the mask closes the sort panel, and returning true consumes the event so it
        // does not reach the views below.
        clickMask.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                setSortPanelVisible(false);
                return true;
            }
        });
        return view;
    }

    public void setParentFragment(MyBooksFragment2 parentFragment) {
        this.parentFragment = parentFragment;
    }

    @Override
    public void onPause() {
        super.onPause();

        // Paired with addObserver in onResume(). Leaving this out would keep notifying a detached
        // fragment.
        UserAccount.getInstance(getActivity()).deleteObserver(this);
    }

    @Override
    public void onResume() {
        super.onResume();

        UserAccount.getInstance(getActivity()).addObserver(this);
        // Reloads each time onResume() runs, so the list reflects login changes made while the fragment
        // was away.
        refreshContent();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int itemId = item.getItemId();
        switch (itemId) {
            case R.id.action_sort:
                setSortPanelVisible(true);
                return true;
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * Does nothing without an activity or a sort view. The mask is updated first, so it always
     * matches the requested state even when the panel's own visibility is already right and the
     * slide animation is skipped.
     */
    public void setSortPanelVisible(boolean visible) {
        FragmentActivity activity = getActivity();
        if (activity == null || sortOptionsView == null) {
            return;
        }
        setViewVisible(clickMask, visible);
        // && binds tighter than ||, so this reads as "hiding and already GONE" or "showing and
        // already VISIBLE".
        if (!visible && sortOptionsView.getVisibility() == View.GONE
                || visible && sortOptionsView.getVisibility() == View.VISIBLE) {
            return;
        }
        Animation anim = AnimationUtils.loadAnimation(activity, visible
                ? R.anim.slide_up : R.anim.slide_down);
        sortOptionsView.startAnimation(anim);
        sortOptionsView.setVisibility(visible ? View.VISIBLE : View.GONE);
    }

    /**
     * Returns early when the fragment has no activity, because both the login check and the loader
     * need one.
     */
    public void refreshContent() {
        FragmentActivity activity = getActivity();
        if (activity == null) {
            return;
        }
        if (UserAccount.getInstance(activity).isLoggedIn()) {
            loadList();
        } else {
            showState(ViewState.USER_NOT_LOGGED_IN);
        }
    }

    private void loadList() {
        showState(InCloudBooksFragment.ViewState.LOADING);
        androidx.loader.app.LoaderManager loaderMgr = getLoaderManager();
        Bundle args = new Bundle();
        args.putInt("extra_sort_type", sortType);
        // restartLoader drops any existing loader with id 0 and builds a new one through
        // onCreateLoader, so repeated refreshes replace one another instead of stacking.
        loaderMgr.restartLoader(0, args, this);
    }

    @Override
    public void update(Observable observable, Object data) {
        // Observers may be notified from any thread. Posting to the handler created in onActivityCreated() runs
        // the refresh on that handler's thread.
        handler.post(new Runnable() {
            public void run() {
                refreshContent();
            }
        });
    }

    @Override
    public void onSortSelected(int selectedSortOption) {
        androidx.loader.app.LoaderManager loaderMgr = getLoaderManager();
        Bundle args = new Bundle();
        switch (selectedSortOption) {
            case 1:
                args.putInt("extra_sort_type", 1);
                sortType = 1;
                loaderMgr.restartLoader(0, args, this);
                break;
            case 0:
                args.putInt("extra_sort_type", 0);
                sortType = 0;
                loaderMgr.restartLoader(0, args, this);
                break;
            case 2:
            case 3:
            case 4:
                Log.w(TAG, "Sort type not supported");
                args.putInt("extra_sort_type", 0);
                sortType = 0;
                loaderMgr.restartLoader(0, args, this);
                break;
        }
        setSortPanelVisible(false);
    }

    @Override
    public androidx.loader.content.Loader<BaseItemsLoader.ItemsLoadResult> onCreateLoader(int id, Bundle args) {
        // Shows the loading view without hiding the others. onLoadFinished later calls showState,
        // which resets all of them.
        setViewVisible(loadingView, true);
        int sortType = 0;
        if (args != null) {
            sortType = args.getInt("extra_sort_type", 0);
        }
        return new CloudPurchasedLoader(getActivity(), sortType);
    }

    @Override
    public void onLoadFinished(androidx.loader.content.Loader<BaseItemsLoader.ItemsLoadResult> loader, BaseItemsLoader.ItemsLoadResult data) {
        // Orientation is read when the result arrives, so the adapter gets the portrait or
        // landscape list that matches the current screen.
        boolean isPortrait = getActivity().getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT;
        if (data.error == null) {
            adapter.setItems(isPortrait ? data.portraitItems : data.landscapeItems);
            // Emptiness is judged from portraitItems in either orientation, and a null list counts
            // as zero.
            int count = data.portraitItems != null ? data.portraitItems.size() : 0;
            if (count == 0) {
                showState(ViewState.EMPTY_LIST);
            } else {
                showState(InCloudBooksFragment.ViewState.LIST);
            }
        } else {
            showState(ViewState.ERROR);
        }

        // The parent sets its sort menu item from this fragment's adapter count, so this call
        // comes after setItems.
        if (parentFragment != null) {
            parentFragment.refreshMenuItems();
        }
    }

    @Override
    public void onLoaderReset(androidx.loader.content.Loader<BaseItemsLoader.ItemsLoadResult> loader) {
        // Clears the adapter so it holds no items from the loader being reset.
        adapter.setItems(null);
    }

    /**
     * Matches the type ignoring case. A type other than series, work or bundle does nothing, and
     * bundles open without an analytics call.
     */
    private void openItem(Item item){
        if (item.type.equalsIgnoreCase("series")) {
            startActivity(SeriesActivity.createIntent(getActivity(), item.id));
            com.cyrelor.base.core.util.Analytics.getInstance().trackSeriesOpened(item.id);
        } else if (item.type.equalsIgnoreCase("work")) {
            startActivity(WorkActivity.createIntent(getActivity(), item.id));
            Analytics.getInstance().trackWorkOpened(item.id);
        } else if (item.type.equalsIgnoreCase("bundle")) {
            startActivity(BundleActivity.createIntent(getActivity(), item.id));
        }

    }

    private void showState(ViewState state) {
        setViewVisible(loadingView, false);
        setViewVisible(errorView, false);
        setViewVisible(emptyView, false);
        setViewVisible(listView, false);
        setViewVisible(notLoggedInView, false);

        switch (state) {
            case LOADING:
                setViewVisible(loadingView, true);
                break;
            case EMPTY_LIST:
                setViewVisible(emptyView, true);
                break;
            case ERROR:
                setViewVisible(errorView, true);
                break;
            case LIST:
                setViewVisible(listView, true);
                break;
            case USER_NOT_LOGGED_IN:
                setViewVisible(notLoggedInView, true);
                break;
        }
    }

    /**
     * Every call plays a fade, even on a view that already has the requested visibility. The view
     * must be non-null.
     */
    private void setViewVisible(View view, boolean visible) {
        Animation anim = AnimationUtils.loadAnimation(getActivity(),
                visible ? android.R.anim.fade_in : android.R.anim.fade_out);
        view.startAnimation(anim);
        view.setVisibility(visible ? View.VISIBLE : View.GONE);
    }

}
