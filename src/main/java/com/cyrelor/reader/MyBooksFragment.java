/*
 * Base for the library screen: a list of works and series loaded through a LoaderManager, with
 * views for the loading, list, empty, error and signed-out states, a sort-options panel and an
 * edit mode for deleting items. View fields are bound in onViewCreated, the adapter is created in
 * onActivityCreated, and onLoadFinished gives the adapter the item list for the current
 * orientation. In edit mode, taps toggle selection in the adapter, and the trashcan deletes each
 * selected item through LibraryManager and then restarts loader 0 so the list reloads. The
 * optional MyBooksFragment2 listener is asked to refresh its menu items after loads and deletions.
 */
package com.cyrelor.reader;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Configuration;
import android.os.Bundle;
import android.view.ContextThemeWrapper;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;

import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;
import androidx.fragment.app.ListFragment;
import androidx.loader.app.LoaderManager;
import androidx.loader.content.Loader;

import com.idw.transformers.reader.R;
import com.cyrelor.base.core.util.Analytics;
import com.cyrelor.base.library.LibraryManager;
import com.cyrelor.base.net.models.Item;
import com.cyrelor.base.net.models.Series;
import com.cyrelor.base.net.models.Work;
import com.cyrelor.reader.BaseItemsLoader.ItemsLoadResult;
import com.cyrelor.reader.fragments.SortOptionsFragment;
import com.cyrelor.reader.views.GroupingItemView;
import com.cyrelor.reader.views.GroupingView;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

public abstract class MyBooksFragment
    extends ListFragment
    implements LoaderManager.LoaderCallbacks<ItemsLoadResult>,
               EditModeHolder.EditModeListener {

    /**
     * Adds USER_NOT_LOGGED_IN to the list states; showState leaves only the matching view visible.
     */
    protected enum FragmentState {
        LOADING,
        LIST,
        EMPTY_LIST,
        ERROR,
        USER_NOT_LOGGED_IN
    }

    protected View loadingView;
    protected View emptyView;
    protected View notLoggedInView;
    private View errorView;

    protected ListView listView;

    /**
     * Built in onActivityCreated; it holds the items, the edit mode and the current selection.
     */
    protected ItemListAdapter adapter;
    /**
     * May be null; every call site checks it before use.
     */
    protected MyBooksFragment2 listener;
    protected LinearLayout toolbarLayout;
    protected ImageView trashcanView;
    /**
     * Shown and hidden alongside the sort panel by toggleSortOptions.
     */
    protected View clickMaskView;
    protected View sortOptionsView;

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // Loader id 0 is the one restarted after deletions, so the same loader serves every
        // reload.
        getLoaderManager().initLoader(0, null, this);
        // The adapter forwards taps to this fragment's private onItemClick, which decides between
        // selecting and opening.
        adapter = new ItemListAdapter(getActivity(), false, true, new ItemListAdapter.ItemClickListener() {
            @Override
            public void onItemClick(Item item, int position, int index) {
                MyBooksFragment.this.onItemClick(item, position, index);
            }
        });
        setListAdapter(adapter);
        // The adapter is also the list's recycler listener, so it is told when rows are recycled.
        listView.setRecyclerListener(adapter);
        getLoaderManager().initLoader(0, null, this);
        setHasOptionsMenu(true);
    }

    /**
     * settled true shows the list and hides the empty view, false does the reverse; the loading
     * view is hidden either way.
     */
    protected void animateListVisibility(boolean settled) {
        FragmentActivity activity = getActivity();
        loadingView.startAnimation(AnimationUtils.loadAnimation(activity, android.R.anim.fade_out));
        loadingView.setVisibility(View.GONE);
        if (settled) {
            emptyView.startAnimation(AnimationUtils.loadAnimation(activity, android.R.anim.fade_out));
            emptyView.setVisibility(View.GONE);
            listView.startAnimation(AnimationUtils.loadAnimation(activity, android.R.anim.fade_in));
            listView.setVisibility(View.VISIBLE);
        } else {
            emptyView.startAnimation(AnimationUtils.loadAnimation(activity, android.R.anim.fade_in));
            emptyView.setVisibility(View.VISIBLE);
            listView.startAnimation(AnimationUtils.loadAnimation(activity, android.R.anim.fade_out));
            listView.setVisibility(View.GONE);
        }
    }

    /**
     * Shows only the loading view, fading out the empty view and the list; the error and
     * signed-out views are left as they are.
     */
    protected void animateLoadingVisibility() {
        FragmentActivity activity = getActivity();
        loadingView.startAnimation(AnimationUtils.loadAnimation(activity, android.R.anim.fade_in));
        loadingView.setVisibility(View.VISIBLE);
        emptyView.startAnimation(AnimationUtils.loadAnimation(activity, android.R.anim.fade_out));
        emptyView.setVisibility(View.GONE);
        listView.startAnimation(AnimationUtils.loadAnimation(activity, android.R.anim.fade_out));
        listView.setVisibility(View.GONE);
    }

    /**
     * The click mask follows show on every call, but the panel animates only when its visibility
     * actually changes; for example, calling with true while the panel is already visible returns
     * before any slide.
     */
    public void toggleSortOptions(boolean show) {
        FragmentActivity activity = getActivity();
        if (activity == null || sortOptionsView == null) {
            return;
        }

        setViewVisible(clickMaskView, show);
        if ((!show && sortOptionsView.getVisibility() == View.GONE) ||
            (show && sortOptionsView.getVisibility() == View.VISIBLE)) {
            return;
        }
        // Slides up when opening and down when closing.
        int animationResId = show ? R.anim.slide_up
                                   : R.anim.slide_down;
        sortOptionsView.startAnimation(AnimationUtils.loadAnimation(activity, animationResId));
        sortOptionsView.setVisibility(show ? View.VISIBLE : View.GONE);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        View layout = inflater.inflate(R.layout.fragment_my_books_on_device, container, false);
        if (savedInstanceState != null) {
            savedInstanceState.getInt("extra_sort_type", 0);
        }

        // Looking the child up by tag first means only the first view creation adds a
        // SortOptionsFragment; later creations find the existing one.
        FragmentManager fm = getChildFragmentManager();
        SortOptionsFragment sortOptionsFragment = (SortOptionsFragment) fm.findFragmentByTag("sort_fragment_id");

        if (sortOptionsFragment == null) {
            FragmentTransaction ft = fm.beginTransaction();
            ft.add(R.id.sort_options_fragment, new SortOptionsFragment(), "sort_fragment_id");
            ft.commit();
        }
        clickMaskView = layout.findViewById(R.id.click_mask);

        return layout;
    }


    private void onItemClick(Item item,
                             int position,
                             int index) {
        // In edit mode a tap only toggles the item in the adapter and repaints its cell; otherwise
        // works and series open their screens and other types do nothing.
        if (adapter.isEditing()) {
            adapter.toggleSelection(item, position, index);
            refreshSelection(position, index);
        } else {
            switch (item.type) {
                case "work":
                    Work work = (Work) item;
                    Intent intent =
                        ReaderActivity.createIntent(getActivity(), work.id, work.rightToLeft);
                    startActivity(intent);
                    Analytics.getInstance().trackWorkClick(item.id);
                    break;
                case "series":
                    Series series = (Series) item;
                    intent = SeriesActivity.createIntent(getActivity(), series.id);
                    startActivity(intent);
                    Analytics.getInstance().trackSeriesClick(item.id, intent);
                    break;
            }
        }
    }

    private void refreshSelection(int position, int index) {
        boolean check = adapter.isItemSelected(position, index);
        // Converts the adapter position to an on-screen child index: with position 12 and first
        // visible position 10, the row is child 2. Rows scrolled off screen yield no GroupingView,
        // so nothing is repainted.
        int childIndex = position - listView.getFirstVisiblePosition();
        View view = listView.getChildAt(childIndex);
        if (view instanceof GroupingView) {
            // index picks the cell within the grouping row, the same index the adapter uses for
            // the selection.
            GroupingItemView itemView = (GroupingItemView) ((GroupingView) view).getChildAt(index);
            if (itemView != null) {
                itemView.setEditingModeSelected(check);
                itemView.invalidate();
            }
        }
    }


    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        loadingView = view.findViewById(R.id.loading);
        notLoggedInView = view.findViewById(R.id.userNotLoggedIn);

        listView = view.findViewById(android.R.id.list);
        errorView = view.findViewById(R.id.error);
        emptyView = view.findViewById(R.id.empty);
        sortOptionsView = view.findViewById(R.id.sort_options_fragment);

        toolbarLayout = view.findViewById(R.id.toolbar);
        // The edit toolbar starts hidden; toggleToolbar shows it.
        toolbarLayout.setVisibility(View.GONE);
        trashcanView = view.findViewById(R.id.trashcan);
        trashcanView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Iterating over a copy of the selection lets removeSelection change the adapter's
                // map during the loop.
                HashMap<String, Item> temp = new HashMap<>(adapter.getSelectedItems());

                for (Iterator<Map.Entry<String, Item>> it = temp.entrySet().iterator(); it.hasNext(); ) {
                    Map.Entry<String, Item> entry = it.next();
                    // remove from hashmap
                    adapter.removeSelection(entry.getKey());
                    final Item selectedItem = entry.getValue();

                    switch (selectedItem.type) {
                        case "work":
                            // Works are removed at once, and loader 0 is restarted once per
                            // deleted work.
                            LibraryManager.getInstance().removeWork(selectedItem.id);
                            Analytics.getInstance().trackDelete(selectedItem.id);
                            getLoaderManager().restartLoader(0, null, MyBooksFragment.this);
                            if (listener != null) {
                                listener.refreshMenuItems();
                            }
                            break;
                        case "series":
                            // Deleting a series waits for confirmation in a themed dialog; with
                            // several series selected, one dialog opens per series.
                            ContextThemeWrapper context =
                                new ContextThemeWrapper(getActivity(), R.style.Theme_Cyrelor_Dialog);
                            AlertDialog dialog = new AlertDialog.Builder(context)
                                .setTitle(R.string.warning)
                                .setMessage(R.string.delete_Series_warning_message)
                                .setPositiveButton(R.string.ok_label, new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {
                                        // Only confirming the dialog removes the series, logs the
                                        // delete and reloads the list; cancel just closes it.
                                        LibraryManager.getInstance().removeSeries((Series) selectedItem);
                                        Analytics.getInstance().trackDelete(selectedItem.id);
                                        getLoaderManager().restartLoader(0, null, MyBooksFragment.this);
                                        if (listener != null) {
                                            listener.refreshMenuItems();
                                        }
                                    }
                                })
                                .setNegativeButton(R.string.cancel, null)
                                .create();
                            dialog.show();
                            break;
                    }
                }
            }
        });
    }

    /**
     * Fades the edit toolbar and the trashcan in or out together.
     */
    protected void toggleToolbar(boolean show) {
        FragmentActivity activity = getActivity();
        if (show) {
            toolbarLayout.startAnimation(AnimationUtils
                                             .loadAnimation(activity, android.R.anim.fade_in));
            toolbarLayout.setVisibility(View.VISIBLE);
            trashcanView.startAnimation(AnimationUtils
                                            .loadAnimation(activity, android.R.anim.fade_in));
            trashcanView.setVisibility(View.VISIBLE);
        } else {
            toolbarLayout.startAnimation(AnimationUtils
                                             .loadAnimation(activity, android.R.anim.fade_out));
            toolbarLayout.setVisibility(View.GONE);
            trashcanView.startAnimation(AnimationUtils
                                            .loadAnimation(activity, android.R.anim.fade_out));
            trashcanView.setVisibility(View.GONE);
        }
    }

    public void setListener(MyBooksFragment2 listener) {
        this.listener = listener;
    }

    //
    // Loader Callbacks
    //
    @Override
    public void onLoadFinished(Loader<ItemsLoadResult> loader, ItemsLoadResult result) {
        // The orientation at delivery time decides which of the result's two item lists the
        // adapter gets.
        int orientation = getActivity().getResources().getConfiguration().orientation;
        boolean isPortrait = orientation == Configuration.ORIENTATION_PORTRAIT;

        if (result.error == null) {
            adapter.setItems(isPortrait ? result.portraitItems : result.landscapeItems);
            // Emptiness is judged by portraitItems in either orientation.
            if (result.portraitItems.size() == 0) {
                showState(FragmentState.EMPTY_LIST);
            } else {
                showState(FragmentState.LIST);
                // After showState, the list is faded in again and the empty view hidden, so the
                // list ends up visible.
                animateListVisibility(true);
            }
            if (listener != null) {
                listener.refreshMenuItems();
            }


        } else {
            showState(FragmentState.ERROR);
        }
    }

    /**
     * Every state view is hidden first and exactly one is shown; views absent from the layout are
     * null and skipped by setViewVisible.
     */
    protected void showState(FragmentState state) {

        setViewVisible(loadingView, false);
        setViewVisible(errorView, false);
        setViewVisible(emptyView, false);
        setViewVisible(listView, false);
        setViewVisible(notLoggedInView, false);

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
            case USER_NOT_LOGGED_IN:
                setViewVisible(notLoggedInView, true);
                break;
        }

    }


    private void setViewVisible(View view, boolean visible) {

        // A null view is skipped, so a layout without one of the state views does not fail here.
        if (view == null) return;

        view.startAnimation(AnimationUtils
                                .loadAnimation(getActivity(), visible ? android.R.anim.fade_in : android.R.anim.fade_out));
        view.setVisibility(visible ? View.VISIBLE : View.GONE);
    }

}
