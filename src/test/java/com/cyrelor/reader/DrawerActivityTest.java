/*
 * Starts the app's launcher and the screens it leads to under Robolectric, using the catalogue
 * that ServerRule serves. It checks the toolbar and drawer, how each section lays out its cells,
 * and which screen each item type opens. It also covers links, search, the settings subscription
 * card and the loading and error panels. The helpers launch activities from the intents that taps
 * produce, wait for the loading panel to disappear, read cell names through ListRows, and tap by
 * visible text. The tall screen set by @Config keeps every row on screen.
 */
package com.cyrelor.reader;

import static com.cyrelor.reader.ListRows.cells;
import static com.cyrelor.reader.ListRows.name;
import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.preference.PreferenceManager;
import android.view.Menu;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.VideoView;

import androidx.appcompat.widget.Toolbar;
import androidx.drawerlayout.widget.DrawerLayout;

import com.cyrelor.base.net.ApiClientProvider;
import com.cyrelor.base.net.models.Item;
import com.cyrelor.reader.views.GroupingItemView;
import com.cyrelor.reader.views.GroupingView;
import com.idw.transformers.reader.R;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowToast;

import java.net.InetAddress;
import java.net.ServerSocket;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h2000dp")
public class DrawerActivityTest {

    @Rule
    public ServerRule rule = new ServerRule();

    /** Starts the screen an intent names. */
    @SuppressWarnings("unchecked")
    private static Activity launch(Intent intent) throws Exception {
        // Works for any intent that names its activity class explicitly; the cast is unchecked
        // because the class is only known at run time.
        Class<? extends Activity> type = (Class<? extends Activity>) Class.forName(intent.getComponent().getClassName());
        return Robolectric.buildActivity(type, intent).setup().get();
    }

    /** Starts the launcher as the system does. */
    private DrawerActivity launcher() throws Exception {
        // Uses the package's launch intent, so the test follows the manifest's launcher entry
        // rather than naming DrawerActivity.
        Intent intent = RuntimeEnvironment.getApplication().getPackageManager()
                .getLaunchIntentForPackage(RuntimeEnvironment.getApplication().getPackageName());
        return (DrawerActivity) launch(intent);
    }

    private static void awaitList(Activity activity) throws Exception {
        // The loading panel goes away on success and on failure alike, so callers check afterwards
        // whether the list or the error panel is showing.
        ServerRule.waitFor(() -> activity.findViewById(R.id.loading).getVisibility() == View.GONE);
    }

    private static List<String> names(Activity activity) {
        List<String> names = new ArrayList<>();
        // Collects names in view order across the whole window, which includes every section's
        // cells.
        for (GroupingItemView cell : cells(activity.getWindow().getDecorView())) {
            names.add(name(cell));
        }
        return names;
    }

    /** Taps the cell (or section title) showing the text and returns the screen it starts. */
    private static Intent tap(Activity activity, String text) {
        // Section titles are direct TextView children of the list; cells are searched separately.
        // Every match is clicked.
        ListView list = activity.findViewById(android.R.id.list);
        for (int i = 0; i < list.getChildCount(); i++) {
            View row = list.getChildAt(i);
            if (row instanceof TextView && ((TextView) row).getText().toString().equals(text)) {
                row.performClick();
            }
        }
        for (GroupingItemView cell : cells(activity.getWindow().getDecorView())) {
            if (name(cell).equals(text)) {
                cell.performClick();
            }
        }
        shadowOf(getMainLooper()).idle();
        // Returns null when nothing was started. Robolectric removes the intent it returns, so
        // each tap only sees what it caused itself.
        return shadowOf(activity).getNextStartedActivity();
    }

    private DrawerActivity launchHome() throws Exception {
        DrawerActivity activity = launcher();
        awaitList(activity);
        return activity;
    }

    @Test
    public void launcherOpensTheHomeBrowseListWithToolbarMenuAndDrawer() throws Exception {
        DrawerActivity activity = launchHome();

        Toolbar toolbar = activity.findViewById(R.id.toolbar);
        assertEquals(View.VISIBLE, toolbar.getVisibility());
        assertEquals("Cyrelor Reader", ((TextView) activity.findViewById(R.id.toolbar_title)).getText().toString());
        assertNotNull(toolbar.getLogo());
        assertNotNull(toolbar.getNavigationIcon());
        Menu menu = shadowOf(activity).getOptionsMenu();
        assertNotNull(menu.findItem(R.id.action_search));
        // The options menu is also kept in EditModeHolder's static field, and this checks it is
        // the same object.
        assertSame(menu, EditModeHolder.menu);
        assertEquals("My Books", ((TextView) activity.findViewById(R.id.drawer_my_books)).getText().toString());
        assertEquals("Settings", ((TextView) activity.findViewById(R.id.drawer_settings)).getText().toString());
        // The drawer toggle, not Up: a top-level screen.
        assertEquals(activity.getString(R.string.drawer_open), toolbar.getNavigationContentDescription());
    }

    @Test
    public void browseListShowsSectionsInRowsByTheirLayouts() throws Exception {
        DrawerActivity activity = launchHome();
        ListView list = activity.findViewById(android.R.id.list);

        assertEquals(View.VISIBLE, list.getVisibility());
        // Rows alternate between a section title and that section's grouping rows: index 0 is
        // Featured's title and index 1 its row.
        assertEquals("Featured", ((TextView) list.getChildAt(0)).getText().toString());
        // Featured's own layout: one full-width 16:9 cell a row in portrait.
        GroupingView featured = (GroupingView) list.getChildAt(1);
        assertEquals(1, featured.getChildCount());
        assertEquals(list.getWidth(), featured.getChildAt(0).getWidth());
        // A 16:9 cell is 9/16 of the width tall; for a 360 pixel wide list that is 360 × 0.5625 =
        // 202.5, which rounds to 203.
        assertEquals(Math.round(list.getWidth() * 0.5625f), featured.getChildAt(0).getHeight());
        // New this week has none: CollectionBuilder.createLayout's two half-width cells.
        assertEquals("New this week", ((TextView) list.getChildAt(3)).getText().toString());
        assertEquals(2, ((GroupingView) list.getChildAt(4)).getChildCount());
        // Integer division: for a 360 pixel list each of the two cells is 180 pixels wide.
        assertEquals(list.getWidth() / 2, ((GroupingView) list.getChildAt(4)).getChildAt(0).getWidth());
        // Five items: plain cover rows of three.
        assertEquals(3, ((GroupingView) list.getChildAt(6)).getChildCount());
        assertEquals(2, ((GroupingView) list.getChildAt(7)).getChildCount());
        assertEquals(List.of("Starter Bundle", "The Long Night", "The Long Night #1", "The Long Night #2",
                "Harbor Lights", "Classics", "Long Night trailer", "Creator blog", "About the creators"), names(activity));
    }

    @Test
    public void itemsOpenTheirScreensByType() throws Exception {
        DrawerActivity activity = launchHome();

        // Each type opens its own screen with the id as an extra: a work opens WorkActivity and a
        // series opens SeriesActivity.
        Intent work = tap(activity, "The Long Night #1");
        assertEquals(WorkActivity.class.getName(), work.getComponent().getClassName());
        assertEquals("w1", work.getStringExtra(WorkActivity.EXTRA_WORK_ID));
        Intent series = tap(activity, "The Long Night");
        assertEquals(SeriesActivity.class.getName(), series.getComponent().getClassName());
        assertEquals("s1", series.getStringExtra(SeriesActivity.EXTRA_SERIES_ID));

        Intent bundle = tap(activity, "Starter Bundle");
        Activity bundleScreen = launch(bundle);
        awaitList(bundleScreen);
        assertEquals(List.of("The Long Night #1", "Harbor Lights"), names(bundleScreen));

        // This taps the section title, not a cell. A title opens its category in a new
        // DrawerActivity with the section's id.
        Intent category = tap(activity, "New this week");
        assertEquals("new", category.getStringExtra(DrawerActivity.EXTRA_ID));
        DrawerActivity categoryScreen = (DrawerActivity) launch(category);
        awaitList(categoryScreen);
        assertEquals(List.of("The Long Night #1", "The Long Night #2"), names(categoryScreen));
        // A category screen is not top level, so its drawer is locked shut.
        assertEquals(DrawerLayout.LOCK_MODE_LOCKED_CLOSED,
                ((DrawerLayout) categoryScreen.findViewById(R.id.drawer_layout)).getDrawerLockMode(android.view.Gravity.START));

        Intent collection = tap(activity, "Classics");
        DrawerActivity collectionScreen = (DrawerActivity) launch(collection);
        awaitList(collectionScreen);
        assertEquals(List.of("Harbor Lights"), names(collectionScreen));

        Intent video = tap(activity, "Long Night trailer");
        VideoActivity player = Robolectric.buildActivity(VideoActivity.class, video).setup().get();
        // The player's content view holds the VideoView as its only child, and the shadow reports
        // the URI it was given.
        VideoView view = (VideoView) ((android.view.ViewGroup) player.findViewById(android.R.id.content)).getChildAt(0);
        assertEquals("https://video.example.com/long-night.mp4", shadowOf(view).getVideoURIString());
    }

    @Test
    public void aLinkOpensItsFirstUrlThatSomeAppCanOpen() throws Exception {
        DrawerActivity activity = launchHome();
        // Without an app that can handle the link's address, the tap starts nothing.
        assertNull(tap(activity, "Creator blog"));

        ResolveInfo browser = new ResolveInfo();
        browser.activityInfo = new ActivityInfo();
        browser.activityInfo.packageName = "org.example.browser";
        browser.activityInfo.name = "Browser";
        // Registering a resolver for exactly this VIEW intent makes the address openable, and the
        // next tap then starts it.
        shadowOf(activity.getPackageManager()).addResolveInfoForIntent(
                new Intent(Intent.ACTION_VIEW, Uri.parse("https://example.com/blog")), browser);
        Intent link = tap(activity, "Creator blog");
        assertEquals(Intent.ACTION_VIEW, link.getAction());
        assertEquals("https://example.com/blog", link.getDataString());
    }

    @Test
    public void aBioOpensNothingAndAnUnknownTypeWarns() throws Exception {
        DrawerActivity activity = launchHome();
        // A bio item starts nothing and shows no toast.
        assertNull(tap(activity, "About the creators"));
        assertNull(ShadowToast.getLatestToast());

        Item poster = new Item();
        poster.id = "p1";
        poster.type = "poster";
        ItemListFragment list = (ItemListFragment) activity.getSupportFragmentManager().findFragmentById(R.id.content_frame);
        // No catalogue item has the type poster, so the click is sent straight to the list
        // fragment in content_frame with a built item.
        list.onItemClick(poster, 0, 0);
        shadowOf(getMainLooper()).idle();
        assertEquals(activity.getString(R.string.invalid_item_type_clicked), ShadowToast.getTextOfLatestToast());
        assertNull(shadowOf(activity).getNextStartedActivity());
    }

    @Test
    public void searchListsTheCatalogueItemsWhoseNamesMatch() throws Exception {
        DrawerActivity activity = launchHome();
        shadowOf(activity).clickMenuItem(R.id.action_search);
        SearchActivity search = (SearchActivity) launch(shadowOf(activity).getNextStartedActivity());

        EditText query = search.findViewById(R.id.search_query);
        query.setText("long night");
        // Sends the search the way the keyboard's search key does. The idle runs the posted work,
        // and awaitList then waits for the answer.
        query.onEditorAction(EditorInfo.IME_ACTION_SEARCH);
        shadowOf(getMainLooper()).idle();
        awaitList(search);
        // Results come in the order the screen shows them, which is not the catalogue order. The
        // Results heading is a title that opens nothing.
        assertEquals(List.of("The Long Night #1", "The Long Night #2", "The Long Night", "Long Night trailer"), names(search));
        assertNull(tap(search, "Results"));

        query.setText("nothing like this");
        query.onEditorAction(EditorInfo.IME_ACTION_SEARCH);
        shadowOf(getMainLooper()).idle();
        awaitList(search);
        // When nothing matches, the empty view replaces the list.
        assertEquals(View.VISIBLE, search.findViewById(R.id.empty).getVisibility());
        assertEquals(View.GONE, search.findViewById(android.R.id.list).getVisibility());
    }

    @Test
    public void settingsShowTheSubscriptionCardToSubscribersOnly() throws Exception {
        DrawerActivity activity = launchHome();
        activity.findViewById(R.id.drawer_settings).performClick();
        shadowOf(getMainLooper()).idle();
        assertEquals("Settings", ((TextView) activity.findViewById(R.id.toolbar_title)).getText().toString());
        assertEquals(View.GONE, activity.findViewById(R.id.settings_subscription_card).getVisibility());

        // The account is checked when settings are built, so after signing in a new launcher is
        // started instead of reusing the first one.
        ServerRule.signIn("subscriber@example.com");
        DrawerActivity again = launchHome();
        again.findViewById(R.id.drawer_settings).performClick();
        shadowOf(getMainLooper()).idle();
        assertEquals(View.VISIBLE, again.findViewById(R.id.settings_subscription_card).getVisibility());
        again.findViewById(R.id.manage_subscription_button).performClick();
        Intent store = shadowOf(again).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, store.getAction());
        // The store's subscriptions address carries the product id and this app's package name.
        assertEquals("https://play.google.com/store/account/subscriptions?sku=all_access_monthly&package="
                + again.getPackageName(), store.getDataString());
    }

    @Test
    public void loadingThenErrorPanelWhoseButtonOpensMyBooks() throws Exception {
        // A service that takes the connection and never answers, then goes away.
        ServerSocket silent = new ServerSocket(0, 1, InetAddress.getByName("127.0.0.1"));
        // commit() writes synchronously, so the new base URL is in place before the launcher
        // builds its client.
        PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit().putString(
                ApiClientProvider.PREF_BASE_URL, "http://127.0.0.1:" + silent.getLocalPort() + "/").commit();
        DrawerActivity activity = launcher();
        assertEquals(View.VISIBLE, activity.findViewById(R.id.loading).getVisibility());
        assertEquals(View.GONE, activity.findViewById(android.R.id.list).getVisibility());
        // Closing the socket drops the waiting connection, the request fails, and the loading
        // panel gives way to the error panel.
        silent.close();
        awaitList(activity);
        assertEquals(View.VISIBLE, activity.findViewById(R.id.error).getVisibility());
        assertEquals(View.GONE, activity.findViewById(android.R.id.list).getVisibility());

        activity.findViewById(R.id.error_network_button).performClick();
        Intent myBooks = shadowOf(activity).getNextStartedActivity();
        // The error panel's button opens the My Books section, with its title passed as an extra.
        assertEquals(DrawerActivity.SECTION_MY_BOOKS, myBooks.getIntExtra(DrawerActivity.EXTRA_SECTION, 0));
        assertEquals("My Books", myBooks.getStringExtra(DrawerActivity.EXTRA_TITLE));
    }
}
