/*
 * An abstract base for fragments that can sit inside a DrawerActivity, giving them its toolbar,
 * title, logo, up arrow and options menu. onCreate decides once whether the host is a
 * DrawerActivity, and that answer gates every toolbar and menu method. configureToolbar, called by
 * a subclass once its view exists, installs the layout's toolbar as the support action bar and
 * records the menu resources. The options-menu callbacks later pass those resources to
 * ReaderMenuHelper, which inflates, prepares and handles the items.
 */
package com.cyrelor.reader;

import android.os.Bundle;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.TextView;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.widget.Toolbar;

import com.idw.transformers.reader.R;
import com.cyrelor.base.drawer.DrawerHost;

public abstract class DrawerFragment extends androidx.fragment.app.Fragment {

    /**
     * The one helper that inflates, prepares and handles selection for this fragment's menu.
     */
    protected final ReaderMenuHelper menuHelper = new ReaderMenuHelper();

    /**
     * Set in onActivityCreated only when the host is a DrawerActivity; with any other host it
     * stays null.
     */
    public DrawerHost drawerActivity;

    /**
     * Fixed in onCreate. When false, the menu, toolbar and host-assignment methods do nothing
     * beyond their framework calls.
     */
    private boolean hasDrawer;
    /**
     * Copied from the ToolbarConfig by configureToolbar; a value of -1 turns off menu inflation in
     * onCreateOptionsMenu.
     */
    private int menuResId;
    private int debugMenuResId;

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        // A menu is created only with a drawer, a menu resource other than -1, and isAdded() true.
        if (hasDrawer && menuResId != -1 && isAdded()) {
            // The static EditModeHolder.menu is overwritten with the newest menu each time one is
            // inflated here.
            EditModeHolder.menu = menu;
            menuHelper.inflateMenu(getActivity(), menu, menuResId, debugMenuResId);
            super.onCreateOptionsMenu(menu, inflater);
        }
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        if (hasDrawer) {
            // The cast is guarded by hasDrawer, which onCreate() sets only when getActivity() is a DrawerActivity.
            this.drawerActivity = (DrawerActivity) getActivity();
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        hasDrawer = getActivity() instanceof DrawerActivity;

        // Asked for with any host, so the menu callbacks always run and then test hasDrawer
        // themselves.
        setHasOptionsMenu(true);
    }

    @Override
    public void onPrepareOptionsMenu(Menu menu) {
        if (hasDrawer) {
            menuHelper.setupMenu(getActivity(), menu);
            super.onPrepareOptionsMenu(menu);
        }
    }

    /**
     * Must run after onCreateView; getView() is still null before that, and the call then does
     * nothing.
     */
    protected void configureToolbar(final ToolbarConfig config) {

        if (!hasDrawer) {
            return;
        }

        DrawerActivity activity = (DrawerActivity) getActivity();

        // Without a root view nothing changes, including menuResId and debugMenuResId, so the menu
        // keeps its earlier values.
        if (getView() != null) {
            Toolbar toolbar = getView().findViewById(R.id.toolbar);

            toolbar.setVisibility(View.VISIBLE);

            TextView title = toolbar.findViewById(R.id.toolbar_title);
            title.setText(config.getTitle());

            menuResId = config.getMenuResId();
            debugMenuResId = config.getDebugMenuResId();

            activity.setSupportActionBar(toolbar);

            // Top-level screens get no up arrow; every other screen gets one.
            activity.setShowUp(!config.isTopLevel());

            final ActionBar ab = activity.getSupportActionBar();
            if (ab != null) {
                ab.setLogo(R.drawable.logo);
            }
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The helper gets the item first; the Fragment default runs only when the helper returns
        // false.
        return menuHelper.onMenuItemSelected(getActivity(), item) || super.onOptionsItemSelected(item);
    }
}
