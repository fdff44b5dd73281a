/*
 * Lists the works built by SubscriptionWorksLoader through a loader with id 0, with the sort type
 * in its Bundle under "extra_sort_type". While resumed it observes the UserAccount: onResume
 * registers and reloads, onPause unregisters. Each account notification is posted through a
 * Handler created in onActivityCreated and then calls reloadWorks. reloadWorks restarts the loader
 * for a logged-in user and shows the empty list otherwise. Edit mode, sorting and the sort-option
 * mask work as in OwnedWorksFragment, and the subscription message is filled from app properties.
 */
package com.cyrelor.reader;

import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.fragment.app.FragmentActivity;

import com.idw.transformers.reader.R;
import com.cyrelor.base.account.UserAccount;
import com.cyrelor.base.core.util.AppProperties;
import com.cyrelor.reader.views.GroupingItemView;
import com.cyrelor.reader.views.GroupingView;

import com.cyrelor.reader.BaseItemsLoader.ItemsLoadResult;

import java.util.Observable;
import java.util.Observer;

public class SubscriptionWorksFragment extends MyBooksFragment
        implements androidx.loader.app.LoaderManager.LoaderCallbacks<ItemsLoadResult>, Observer, EditModeHolder.EditModeListener {

    private static final String logTag = SubscriptionWorksFragment.class.getSimpleName();

    /**
     * Only 0 or 1 is ever stored here, by setSortType or restored state. It is saved with the
     * instance state and sent with every loader restart.
     */
    private int sortType;
    /**
     * Created in onActivityCreated(Bundle). update() posts through it, so it must exist before the first account
     * notification arrives.
     */
    private Handler updateHandler;

    /**
     * Loading is shown before the restart, so onCreateLoader sees loadingView visible and skips
     * showing it again.
     */
    private void startLoading() {
        showState(FragmentState.LOADING);
        Bundle args = new Bundle();
        args.putInt("extra_sort_type", sortType);
        getLoaderManager().restartLoader(0, args, this);
    }

    /**
     * Walks the list's attached children. Inside each GroupingView, every child is cast to
     * GroupingItemView and given the adapter's editing flag. Rows not attached now are not
     * visited.
     */
    private void refreshEditState() {
        for (int i = 0; i < listView.getChildCount(); i++) {
            View v = listView.getChildAt(i);
            if (v instanceof GroupingView) {
                GroupingView groupingView = (GroupingView) v;
                for (int j = 0; j < groupingView.getChildCount(); j++) {
                    GroupingItemView itemView = (GroupingItemView) groupingView.getChildAt(j);
                    if (itemView != null) {
                        itemView.setEditing(adapter.isEditing());
                    }
                }
            }
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        
        // Paired with addObserver in onResume(), so account changes reload the list only between onResume() and
        // onPause().
        UserAccount.getInstance(getActivity()).deleteObserver(this);
    }

    @Override
    public void onResume() {
        super.onResume();

        // The observer is registered before reloadWorks, so the list loads on every resume and
        // again on each account change until onPause.
        UserAccount.getInstance(getActivity()).addObserver(this);
        reloadWorks();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putInt("extra_sort_type", sortType);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        // A fresh fragment starts at sort 0. A recreated one gets back the value saved in
        // onSaveInstanceState.
        sortType = (savedInstanceState != null) ? savedInstanceState.getInt("extra_sort_type", 0) : 0;

        return super.onCreateView(inflater, container, savedInstanceState);
    }


    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        // The no-argument Handler binds to the looper of the thread running onActivityCreated, so
        // work posted by update() runs there.
        updateHandler = new Handler();
    }

    /**
     * Reload the works
     * This will only work if the user is logged in
     */
    public void reloadWorks() {
        //Initialize the loader to load the list of books
        FragmentActivity activity = getActivity();
        if (activity != null) {
            UserAccount user = UserAccount.getInstance(activity);
            if (user.isLoggedIn()) {
                startLoading();
            } else {
                // Logged-out users see the empty-list state. The owned-works list shows
                // USER_NOT_LOGGED_IN instead.
                showState(FragmentState.EMPTY_LIST);
            }
        }
    }

    @Override
    public void update(Observable observable, Object o) {
        // Posting lets a notification arrive on any thread while reloadWorks runs later on the
        // handler's thread, after the notifying call has returned.
        updateHandler.post(new Runnable() {
            @Override
            public void run() {
                reloadWorks();
            }
        });
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        //set up the subscription message view
        TextView subscribeText = view.findViewById(R.id.subscription_message_view);
        AppProperties appProperties = com.cyrelor.base.Application.appProperties;
        // The three app-property values fill the subscription_message_text placeholders in order:
        // name, price, then length.
        subscribeText.setText(getResources().getString(R.string.subscription_message_text, appProperties.getSubscriptionName(), appProperties.getSubscriptionPrice(), appProperties.getSubscriptionLength()));
        subscribeText.setVisibility(View.VISIBLE);

        clickMaskView = view.findViewById(R.id.click_mask);
        clickMaskView.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                // Returning true consumes the touch, so it only closes the sort options.
                toggleSortOptions(false);
                return true;
            }
        });
    }

    @Override
    public boolean onOptionsItemSelected(final MenuItem item) {
        final int itemId = item.getItemId();
        if (itemId == R.id.action_edit) {
            adapter.toggleEditing();
            ReaderMenuHelper.setMenuItemTitle(item, getActivity().getText(
                    adapter.isEditing() ? R.string.action_done : R.string.action_edit));
            toggleToolbar(adapter.isEditing());
            refreshEditState();
            return true;
        } else if (itemId == R.id.action_sort) {
            toggleSortOptions(true);
            return true;
        } else {
            return super.onOptionsItemSelected(item);
        }
    }

    @Override
    public androidx.loader.content.Loader<ItemsLoadResult> onCreateLoader(int i, final Bundle b) {
        // Restarts from setSortType do not call showState, so the loading state is set here when
        // needed.
        if (loadingView.getVisibility() != View.VISIBLE) {
            showState(FragmentState.LOADING);
        }

        // This local shadows the field: the loader takes the Bundle value, with 0 when the Bundle
        // or key is absent.
        int sortType = (b != null) ? b.getInt("extra_sort_type", 0) : 0;
        return new SubscriptionWorksLoader(this.getActivity(), sortType);
    }

    @Override
    public void onLoaderReset(androidx.loader.content.Loader<ItemsLoadResult> listItemsLoadResultLoader) {
        // Remove the book list from the view
        adapter.setItems(null);
    }

    @Override
    public void setSortType(int id) {
        androidx.loader.app.LoaderManager manager = getLoaderManager();
        Bundle b = new Bundle();

        // Id 1 stores 1. Ids 2 to 4 log a warning and fall through to case 0, so they load with
        // sort 0. Other ids change nothing.
        switch (id) {
            case 1: {
                b.putInt("extra_sort_type", 1);
                sortType = 1;
                manager.restartLoader(0, b, this);
                break;
            }
            case 2:
            case 3:
            case 4:
                Log.w(logTag, "Sort type not supported");
            case 0: {
                b.putInt("extra_sort_type", 0);
                sortType = 0;
                manager.restartLoader(0, b, this);
                break;
            }
            default: {
                break;
            }
        }

        // The options close whatever the id, including ids that change nothing.
        toggleSortOptions(false);
    }
}
