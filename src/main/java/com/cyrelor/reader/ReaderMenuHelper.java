/*
 * Manages the reader's options menu: it inflates the menu, drops sharing on TV, reformats item
 * titles, and handles the actions that need it.
 */
package com.cyrelor.reader;

import android.app.Activity;
import android.text.SpannableString;
import android.view.Menu;
import android.view.MenuItem;

import com.idw.transformers.reader.R;
import com.cyrelor.base.Application;
import com.cyrelor.base.core.util.Analytics;
import com.cyrelor.base.core.util.TextUtil;

public class ReaderMenuHelper {
    public Menu menu;

    /**
     * Does nothing when no activity is given; otherwise it keeps the inflated menu for later use.
     */
    void inflateMenu(Activity act, Menu menu, int id, int debugMenuResId) {
        if (act != null) {
            act.getMenuInflater().inflate(id, menu);
            this.menu = menu;
        }
    }

    public static void setMenuItemTitle(MenuItem item, CharSequence title) {
        // The displayed title is TextUtil's formatted version, and the condensed title keeps the
        // plain text.
        item.setTitle(TextUtil.format(title));
        item.setTitleCondensed(title.toString());
    }

    void setupMenu(Activity act, Menu menu) {
        this.menu = menu;

        if (Application.platform == Application.Platform.TV) {
            menu.removeItem(R.id.action_share);
        }

        for (int i = 0, size = menu.size(); i < size; ++i) {
            MenuItem item = menu.getItem(i);
            CharSequence menuItemTitle = item.getTitle();
            // Skip formatting if title is already spannable
            if (!(menuItemTitle instanceof SpannableString)) {
                ReaderMenuHelper.setMenuItemTitle(item, menuItemTitle);
            }
        }
    }

    boolean onMenuItemSelected(Activity act, MenuItem item) {
        int id = item.getItemId();

        // Returning true consumes these two actions without doing anything.
        if (id == R.id.action_switch_line || id == R.id.action_switch_size) {
            // consume the event without doing anything
            return true;
        }

        if (id == R.id.action_search) {
            act.startActivity(SearchActivity.newIntent(act));
            Analytics.getInstance().trackSearch();
        }
        // Search also returns false, so the selection is reported as unhandled.
        return false;
    }
}
