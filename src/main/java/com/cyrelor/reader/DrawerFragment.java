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

/**
 * Base for fragments hosted in a DrawerActivity. In any other host, menu, toolbar and drawer setup
 * are skipped.
 */
public abstract class DrawerFragment extends androidx.fragment.app.n {

    protected final ReaderMenuHelper menuHelper = new ReaderMenuHelper();

    public DrawerHost drawerActivity;

    private boolean hasDrawer;
    private int menuResId;
    private int menuOptions;

    @Override
    public void a(Menu menu, MenuInflater inflater) {
        // A menu is created only with a drawer, a menu resource other than -1, and I() true.
        if (hasDrawer && menuResId != -1 && I()) {
            menuHelper.createMenu(f(), menu, menuResId, menuOptions);
            super.a(menu, inflater);
        }
    }

    @Override
    public void b(Bundle savedInstanceState) {
        super.b(savedInstanceState);
        if (hasDrawer) {
            // The cast is guarded by hasDrawer, which c() sets only when f() is a DrawerActivity.
            this.drawerActivity = (DrawerActivity) f();
        }
    }

    @Override
    public void c(Bundle savedInstanceState) {
        super.c(savedInstanceState);
        hasDrawer = f() instanceof DrawerActivity;

        f(true);
    }

    @Override
    public void b(Menu menu) {
        if (hasDrawer) {
            menuHelper.prepareMenu(f(), menu);
            super.b(menu);
        }
    }

    protected void configureToolbar(final ToolbarConfig config) {

        if (!hasDrawer) {
            return;
        }

        DrawerActivity activity = (DrawerActivity) f();

        // Without a root view nothing changes, including menuResId and menuOptions, so the menu
        // keeps its earlier values.
        if (F() != null) {
            Toolbar toolbar = (Toolbar) F().findViewById(R.id.toolbar);

            toolbar.setVisibility(View.VISIBLE);

            TextView title = (TextView) toolbar.findViewById(R.id.toolbar_title);
            title.setText(config.getTitle());

            menuResId = config.getMenuResId();
            menuOptions = config.getMenuOptions();

            activity.b(toolbar);

            activity.a(!config.isTopLevel());

            final ActionBar ab = activity.n();
            if (ab != null) {
                ab.c(R.drawable.logo);
            }
        }
    }

    @Override
    public boolean b(MenuItem item) {
        // The helper gets the item first. super sees it only if the helper returns false.
        return menuHelper.onItemSelected(f(), item) || super.b(item);
    }
}
