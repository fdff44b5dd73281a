/*
 * Shows one list screen whose content comes entirely from its arguments. newInstance stores the
 * id, query, title and top-level flag. onActivityCreated configures the toolbar from the title and
 * flag, then starts loader 0 with that same argument bundle. onCreateLoader points the ItemsLoader
 * at the id or the query. onLoadFinished hands the rows for the current orientation to the adapter
 * built in onCreateView; onCreateView runs before onActivityCreated, so the adapter exists before
 * any result arrives.
 */
package com.cyrelor.reader;

import android.content.res.Configuration;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.loader.app.LoaderManager;
import androidx.loader.content.Loader;

import com.cyrelor.base.net.models.Item;
import com.cyrelor.reader.BaseItemsLoader.ItemsLoadResult;
import com.idw.transformers.reader.R;

/**
 * The browse list: the catalogue's home collection, the item of an id (collection, category,
 * bundle), or the matches of a search query.
 */
public class BrowseFragment extends ItemListFragment {

    /**
     * Keys of the fragment's arguments, which are also passed as the loader's arguments, so
     * onCreateLoader reads these same keys.
     */
    private static final String ARG_ID = "id";
    private static final String ARG_QUERY = "query";
    private static final String ARG_TITLE = "title";
    private static final String ARG_TOP_LEVEL = "top_level";

    private ItemListAdapter adapter;

    /**
     * A non-null query makes a search whatever the id is, because ItemsLoader.loadItems tests the
     * query first; a null id with a null query lists home.
     */
    public static BrowseFragment newInstance(String id, String query, String title, boolean topLevel) {
        Bundle args = new Bundle();
        args.putString(ARG_ID, id);
        args.putString(ARG_QUERY, query);
        args.putString(ARG_TITLE, title);
        args.putBoolean(ARG_TOP_LEVEL, topLevel);
        BrowseFragment fragment = new BrowseFragment();
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = createView(inflater, container, savedInstanceState, R.layout.fragment_browse);
        // Section titles open their category; a search's one section of matches is no category.
        adapter = new ItemListAdapter(getActivity(), getArguments().getString(ARG_QUERY) == null, false,
                new ItemListAdapter.ItemClickListener() {
                    @Override
                    public void onItemClick(Item item, int position, int index) {
                        BrowseFragment.this.onItemClick(item, position, index);
                    }
                });
        listView.setAdapter(adapter);
        listView.setRecyclerListener(adapter);
        return view;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        configureToolbar(new ToolbarConfig(R.menu.browse, R.menu.browse_debug,
                getArguments().getString(ARG_TITLE), getArguments().getBoolean(ARG_TOP_LEVEL)));
        // initLoader reuses an existing loader with id 0, so a recreated fragment gets the loader
        // it already had instead of starting a new fetch.
        LoaderManager.getInstance(this).initLoader(0, getArguments(), this);
    }

    @Override
    public Loader<ItemsLoadResult> onCreateLoader(int id, Bundle args) {
        // The base class's loader is cast to ItemsLoader, so super.onCreateLoader must return one;
        // from then chooses home, item or search from the same argument keys.
        return ((ItemsLoader) super.onCreateLoader(id, args)).from(args.getString(ARG_ID), args.getString(ARG_QUERY));
    }

    @Override
    public void onLoadFinished(Loader<ItemsLoadResult> loader, ItemsLoadResult result) {
        super.onLoadFinished(loader, result);
        // On error the adapter keeps whatever rows it already had, which is none on a first load.
        if (result.error == null) {
            // Any orientation other than landscape, undefined included, takes the portrait rows,
            // which default to three covers a row instead of five.
            boolean portrait = getResources().getConfiguration().orientation != Configuration.ORIENTATION_LANDSCAPE;
            adapter.setItems(portrait ? result.portraitItems : result.landscapeItems);
        }
    }
}
