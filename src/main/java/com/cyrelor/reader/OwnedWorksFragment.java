/*
 * Lists the works built by OwnedWorksLoader through a loader with id 0, whose Bundle carries the
 * sort type under "extra_sort_type". onCreateView restores sortType from saved state, and
 * onResume, reloadWorks and setSortType each restart the loader with it. onCreateLoader builds the
 * loader from the Bundle value. The edit action flips the adapter's editing flag, retitles the
 * menu item and pushes the flag to the visible grouping items, while a touch mask closes the sort
 * options.
 */
package com.cyrelor.reader;

import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.FragmentActivity;

import com.idw.transformers.reader.R;
import com.cyrelor.base.account.UserAccount;
import com.cyrelor.reader.views.GroupingItemView;
import com.cyrelor.reader.views.GroupingView;

import com.cyrelor.reader.BaseItemsLoader.ItemsLoadResult;


public class OwnedWorksFragment extends MyBooksFragment implements androidx.loader.app.LoaderManager.LoaderCallbacks<ItemsLoadResult>, EditModeHolder.EditModeListener {

    private static final String logTag = OwnedWorksFragment.class.getSimpleName();

    /**
     * Only 0 or 1 is ever stored here, by setSortType or restored state. It is saved with the
     * instance state and sent with every loader restart.
     */
    private int sortType;

    private void refreshEditState() {
        // Walks the list's attached children. Inside each GroupingView, every child is cast to
        // GroupingItemView and given the adapter's current editing flag. Rows not attached at this
        // moment are not visited.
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
    public void onResume() {
        super.onResume();

        Bundle args = new Bundle();
        args.putInt("extra_sort_type", sortType);
        // A restart discards any existing loader with id 0, so the list reloads with the current
        // sortType on every resume. Unlike reloadWorks, this path does not check the login state.
        androidx.loader.app.LoaderManager.getInstance(this).restartLoader(0, args, this);
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putInt("extra_sort_type", sortType);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        // A fresh fragment starts at sort 0. A recreated one gets back the value
        // onSaveInstanceState stored before onResume restarts the loader with it.
        sortType = (savedInstanceState != null) ? savedInstanceState.getInt("extra_sort_type", 0) : 0;

        return super.onCreateView(inflater, container, savedInstanceState);
    }

    @Override
    public boolean onOptionsItemSelected(final MenuItem item) {
        final int itemId = item.getItemId();
        if (itemId == R.id.action_edit) {
            // The flag is toggled first so that the title, toolbar and items all read the new
            // value. For example, going from not editing to editing retitles the item to
            // action_done.
            adapter.toggleEditing();
            ReaderMenuHelper.setMenuItemTitle(item, getActivity().getText(
                    adapter.isEditing() ? R.string.action_done : R.string.action_edit));
            toggleToolbar(adapter.isEditing());
            refreshEditState();
            return true;
        } else if (itemId == R.id.action_sort) {
            // The sort options close again through setSortType or a touch on the click mask.
            toggleSortOptions(true);
            return true;
        } else {
            return super.onOptionsItemSelected(item);
        }
    }

    public void reloadWorks() {
        //Initialize the loader to load the list of books
        FragmentActivity activity = getActivity();
        if (activity != null) {
            UserAccount user = UserAccount.getInstance(activity);
            if (user.isLoggedIn()) {
                // Loading is shown before the restart, so onCreateLoader sees loadingView visible
                // and skips showing it a second time.
                showState(FragmentState.LOADING);
                androidx.loader.app.LoaderManager manager = androidx.loader.app.LoaderManager.getInstance(this);

                Bundle b = new Bundle();
                b.putInt("extra_sort_type", sortType);

                manager.restartLoader(0, b, this);
            } else {
                showState(FragmentState.USER_NOT_LOGGED_IN);
            }
        }
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // The layout carries a subscription message, which this list hides.
        // SubscriptionWorksFragment shows the same view.
        view.findViewById(R.id.subscription_message_view).setVisibility(View.GONE);
        clickMaskView = view.findViewById(R.id.click_mask);
        clickMaskView.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                toggleSortOptions(false);
                // Returning true consumes the touch, so it closes the sort options without
                // reaching views under the mask.
                return true;
            }
        });

        sortOptionsView = view.findViewById(R.id.sort_options_fragment);
    }

    @Override
    public androidx.loader.content.Loader<ItemsLoadResult> onCreateLoader(int i, final Bundle b) {
        // Restarts from onResume and setSortType do not call showState themselves, so the loading
        // state is set here when needed.
        if (loadingView.getVisibility() != View.VISIBLE) {
            showState(FragmentState.LOADING);
        }

        // This local shadows the field: the loader is built only from the Bundle value, with 0
        // when the Bundle or key is absent.
        int sortType = (b != null) ? b.getInt("extra_sort_type", 0) : 0;
        return new OwnedWorksLoader(this.getActivity(), sortType);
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

        // Id 1 stores 1. Ids 2 to 4 log a warning and fall through into case 0, so they load with
        // sort 0. Any other id changes nothing, though the options still close below.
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

        toggleSortOptions(false);
    }
}
