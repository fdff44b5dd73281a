/*
 * Drives the My Books screen through Robolectric as a user would, against the stub service that
 * ServerRule provides. Each test signs in or not, may record downloads in LibraryManager, and
 * opens DrawerActivity at a start tab through open. It then acts through taps, swipes and toolbar
 * clicks and reads page and menu state. The helpers share the activity and myBooks fields that
 * open sets, so open must come first, and a second open replaces both. Every action is followed by
 * idle so that posted work and menu rebuilds run before the asserts. rows and cell see only rows
 * the ListView has laid out, so a screen shorter than the tall one set in Config could drop rows
 * from their results.
 */
package com.cyrelor.reader;

import static com.cyrelor.reader.ListRows.cells;
import static com.cyrelor.reader.ListRows.name;
import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.os.SystemClock;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.view.menu.ActionMenuItemView;
import androidx.fragment.app.Fragment;
import androidx.viewpager.widget.ViewPager;

import com.astuetz.PagerSlidingTabStrip;
import com.cyrelor.base.account.UserAccount;
import com.cyrelor.base.library.LibraryManager;
import com.cyrelor.base.net.models.Series;
import com.cyrelor.base.net.models.User;
import com.cyrelor.base.net.models.Work;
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
import org.robolectric.shadows.ShadowDialog;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/** The My Books screen (DrawerActivity section 12) against the stub service. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h2000dp")
public class MyBooksTest {

    /**
     * A public JUnit rule field, so ServerRule wraps every test. Its static signIn and waitFor are
     * used throughout.
     */
    @Rule
    public ServerRule rule = new ServerRule();

    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * Set by open. Every helper that touches the screen reads it, so each test calls open before
     * using them.
     */
    private DrawerActivity activity;
    /**
     * The fragment found in content_frame after open. Its child fragment manager holds the tab
     * pages that page and open look through.
     */
    private MyBooksFragment2 myBooks;

    /** Runs what is due, including the next frames (the toolbar rebuilds its menu on one). */
    private static void idle() {
        // idleFor moves the paused main looper's clock forward by 100 ms and runs the tasks due
        // within that span, not only those already due.
        shadowOf(getMainLooper()).idleFor(Duration.ofMillis(100));
    }

    /**
     * Builds a bare Series whose sortableName equals its name, so any sort by that field follows
     * the display names.
     */
    private static Series series(String id, String name) {
        Series series = new Series();
        series.id = id;
        series.type = "series";
        series.name = name;
        series.sortableName = name;
        return series;
    }

    /** A downloaded work, recorded in the library on the device. */
    private static void download(String id, String name, Series series) {
        Work work = new Work();
        work.id = id;
        work.type = "work";
        work.name = name;
        work.sortableName = name;
        work.series = series;
        // Only w3 is flagged right to left. The on-device test reads this back as
        // extra_right_to_left on the reader intent.
        work.rightToLeft = id.equals("w3");
        // Goes only into the LibraryManager singleton and does not touch the screen. The first
        // test sends a connectivity broadcast after downloading before the open page shows the
        // works.
        LibraryManager.getInstance().addWork(work);
    }

    /**
     * Two works in series s1 and s2, and w3 with no series, which the on-device tab lists last
     * under [Other].
     */
    private void downloadThree() {
        download("w1", "Long Night #1", series("s1", "Long Night"));
        download("w4", "Moonrise #1", series("s2", "Moonrise"));
        download("w3", "Harbor Lights", null);
    }

    /**
     * Opens My Books as the app does (DrawerActivity, section 12) on the given tab, and waits, as a
     * user does, until the pages it made have loaded (each load refreshes the menu).
     */
    private void open(int startTab) throws Exception {
        // extra_start_tab sets the pager's first current item. The first test checks that open(1)
        // leaves getCurrentItem at 1.
        Intent intent = DrawerActivity.createIntent(app, null, null, app.getString(R.string.drawer_my_books), 12, true)
                .putExtra("extra_start_tab", startTab);
        // setup() takes the activity through create, start and resume to visible before the looper
        // is idled.
        activity = Robolectric.buildActivity(DrawerActivity.class, intent).setup().get();
        idle();
        // The cast fails if section 12 puts any other fragment into content_frame.
        myBooks = (MyBooksFragment2) activity.getSupportFragmentManager().findFragmentById(R.id.content_frame);
        // Waits on every page the pager has created by now, not only the start tab, so later reads
        // of neighbouring pages see loaded lists.
        for (Fragment page : myBooks.getChildFragmentManager().getFragments()) {
            loaded(page);
        }
    }

    private ViewPager pager() {
        return myBooks.getView().findViewById(R.id.viewPager);
    }

    /** Drags the pages one page to the right (to the tab before) with a finger. */
    private void swipeRight() {
        ViewPager pager = pager();
        long t = SystemClock.uptimeMillis();
        float y = pager.getHeight() / 2f;
        // The finger goes down at x 50 and moves right in 50-pixel steps from 100 to 350. The
        // event times are t+10 to t+35 (x/10), and the finger lifts at t+40. That is a 300-pixel
        // drag to the right within 40 ms, which the pager takes as a move to the previous tab.
        pager.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 50, y, 0));
        for (int x = 100; x <= 350; x += 50) {
            pager.dispatchTouchEvent(MotionEvent.obtain(t, t + x / 10, MotionEvent.ACTION_MOVE, x, y, 0));
        }
        pager.dispatchTouchEvent(MotionEvent.obtain(t, t + 40, MotionEvent.ACTION_UP, 350, y, 0));
        // Nothing draws here: run the frames that would draw the pages until they settle.
        for (int frame = 0; frame < 60; frame++) {
            shadowOf(getMainLooper()).idleFor(Duration.ofMillis(16));
            // computeScroll steps the pager's scroller, as a drawing pass would. 60 frames of 16
            // ms give it 960 ms to settle.
            pager.computeScroll();
        }
        // Runs whatever the settled page change posted.
        idle();
    }

    /**
     * Returns the first child fragment of the asked class, or null when the pager has not created
     * that page. Callers pass the result straight on, so a missing page ends in a
     * NullPointerException.
     */
    private <T extends Fragment> T page(Class<T> type) {
        for (Fragment fragment : myBooks.getChildFragmentManager().getFragments()) {
            if (type.isInstance(fragment)) {
                return type.cast(fragment);
            }
        }
        return null;
    }

    /** Waits until the page has left its loading panel. */
    private static <T extends Fragment> T loaded(T page) throws Exception {
        // The condition calls getView, so the page must already have its view and a loading view
        // in it.
        ServerRule.waitFor(() -> page.getView().findViewById(R.id.loading).getVisibility() == View.GONE);
        return page;
    }

    private static boolean shown(Fragment page, int id) {
        // True only for VISIBLE. INVISIBLE and GONE both count as not shown.
        return page.getView().findViewById(id).getVisibility() == View.VISIBLE;
    }

    /** What the list shows, top to bottom: section titles as "[title]", then the cells' names. */
    private static List<String> rows(Fragment page) {
        ListView list = page.getView().findViewById(android.R.id.list);
        List<String> rows = new ArrayList<>();
        for (int i = 0; i < list.getChildCount(); i++) {
            View row = list.getChildAt(i);
            // A GroupingView row adds its cells' names in order. Any other row is cast to TextView
            // as a section title, so a row of another type fails the cast.
            if (row instanceof GroupingView) {
                for (int j = 0; j < ((GroupingView) row).getChildCount(); j++) {
                    rows.add(name((GroupingItemView) ((GroupingView) row).getChildAt(j)));
                }
            } else {
                // For example, a title reading Long Night becomes "[Long Night]", which keeps
                // titles apart from cell names in the expected lists.
                rows.add("[" + ((TextView) row).getText() + "]");
            }
        }
        return rows;
    }

    /**
     * Returns the first cell whose name matches exactly. On a miss, the error lists the visible
     * rows so the test output shows what was there.
     */
    private static GroupingItemView cell(Fragment page, String name) {
        for (GroupingItemView cell : cells(page.getView())) {
            if (name(cell).equals(name)) {
                return cell;
            }
        }
        throw new AssertionError("no cell " + name + " in " + rows(page));
    }

    /** Taps a cell and returns the screen it starts (null: none). */
    private Intent tap(Fragment page, String name) {
        // The idle lets the click's work run before getNextStartedActivity reads it. That call
        // also takes the intent off the queue, so each tap sees only what it started itself.
        cell(page, name).performClick();
        idle();
        return shadowOf(activity).getNextStartedActivity();
    }

    /**
     * Checks the target only by class name and one string extra. Any other extra is left to the
     * caller.
     */
    private static void assertOpens(Intent intent, Class<?> screen, String extra, String id) {
        assertNotNull(intent);
        assertEquals(screen.getName(), intent.getComponent().getClassName());
        assertEquals(id, intent.getStringExtra(extra));
    }

    private static boolean checked(GroupingItemView cell) {
        // The cell's child at index 2 being VISIBLE is what these tests count as selected in edit
        // mode.
        return cell.getChildAt(2).getVisibility() == View.VISIBLE;
    }

    /** The toolbar's menu item with that id, as the toolbar shows it. */
    private MenuItem menuItem(int id) {
        // Goes through the static EditModeHolder.menu, which must already be built. It reports
        // visibility and titles without needing a laid-out button.
        return EditModeHolder.menu.findItem(id);
    }

    /** Taps a toolbar menu item. */
    private void clickMenu(int id) {
        // Looks for the item's button in the toolbar's view tree. The item must therefore be
        // visible and shown as an action button; otherwise the null check fails the test.
        View button = findMenuButton((ViewGroup) myBooks.getView().findViewById(R.id.toolbar), id);
        assertNotNull(button);
        button.performClick();
        idle();
    }

    /**
     * Depth-first: a matching ActionMenuItemView is returned at once, and each ViewGroup child is
     * searched fully before its next sibling. Returns null when nothing matches.
     */
    private static View findMenuButton(ViewGroup group, int id) {
        for (int i = 0; i < group.getChildCount(); i++) {
            View child = group.getChildAt(i);
            if (child instanceof ActionMenuItemView && ((ActionMenuItemView) child).getItemData().getItemId() == id) {
                return child;
            }
            View found = child instanceof ViewGroup ? findMenuButton((ViewGroup) child, id) : null;
            if (found != null) {
                return found;
            }
        }
        return null;
    }

    /** Opens the sort panel and picks A–Z or Z–A. */
    private void sort(Fragment page, int labelId) {
        clickMenu(R.id.action_sort);
        // Opening the panel must also show click_mask over the page.
        assertTrue(shown(page, R.id.sort_options_fragment));
        assertTrue(shown(page, R.id.click_mask));
        // Any label other than the A–Z string picks the Z–A view, so the text assertion is what
        // catches a wrong label id.
        View label = page.getView().findViewById(labelId == R.string.sort_a_z_label ? R.id.sort_a_z : R.id.sort_z_a);
        assertEquals(app.getString(labelId), ((TextView) label).getText().toString());
        label.performClick();
        idle();
        // Picking an order must close the panel.
        assertFalse(shown(page, R.id.sort_options_fragment));
    }

    @Test
    public void myBooksShowsItsTabsFromTheStartTabWithTheirMenuItems() throws Exception {
        ServerRule.signIn("reader@example.com");
        open(1);

        assertEquals("My Books", ((TextView) activity.findViewById(R.id.toolbar_title)).getText().toString());
        ViewPager pager = pager();
        assertEquals(1, pager.getCurrentItem());
        // Three tabs. The strip is the tab view's first child, with one TextView per tab in tab
        // order.
        assertEquals(3, pager.getAdapter().getCount());
        PagerSlidingTabStrip tabs = myBooks.getView().findViewById(R.id.tabs);
        ViewGroup strip = (ViewGroup) tabs.getChildAt(0);
        assertEquals(Arrays.asList("On device", "In cloud", "Subscriptions"), Arrays.asList(
                ((TextView) strip.getChildAt(0)).getText().toString(), ((TextView) strip.getChildAt(1)).getText().toString(),
                ((TextView) strip.getChildAt(2)).getText().toString()));

        // In cloud: purchases listed, so Sort shows; Edit never does there.
        loaded(page(InCloudBooksFragment.class));
        assertTrue(menuItem(R.id.action_sort).isVisible());
        assertFalse(menuItem(R.id.action_edit).isVisible());
        // Its sort panel closes when the pages scroll.
        clickMenu(R.id.action_sort);
        assertTrue(shown(page(InCloudBooksFragment.class), R.id.sort_options_fragment));
        // From tab 1, a drag to the right goes to tab 0, and the In cloud panel must close as the
        // pages move.
        swipeRight();
        assertEquals(0, pager.getCurrentItem());
        assertFalse(shown(page(InCloudBooksFragment.class), R.id.sort_options_fragment));

        // On device: nothing downloaded, so neither Edit nor Sort.
        OwnedWorksFragment onDevice = page(OwnedWorksFragment.class);
        assertTrue(shown(onDevice, R.id.empty));
        assertFalse(menuItem(R.id.action_edit).isVisible());
        assertFalse(menuItem(R.id.action_sort).isVisible());

        // A download shows after the connection-lost broadcast reloads the lists.
        downloadThree();
        app.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION)
                .putExtra(ConnectivityManager.EXTRA_NO_CONNECTIVITY, true));
        idle();
        // The list replaces the empty view on the page that was already held, so the broadcast
        // reloaded that page.
        assertTrue(shown(onDevice, android.R.id.list));
    }

    @Test
    public void onDeviceListsDownloadsBySeriesOpensTheReaderAndDeletesInEditMode() throws Exception {
        ServerRule.signIn("reader@example.com");
        downloadThree();
        open(0);

        OwnedWorksFragment onDevice = loaded(page(OwnedWorksFragment.class));
        // Sections run by series name, with the work that has no series last under [Other].
        assertEquals(Arrays.asList("[Long Night]", "Long Night #1", "[Moonrise]", "Moonrise #1", "[Other]", "Harbor Lights"),
                rows(onDevice));
        assertTrue(menuItem(R.id.action_edit).isVisible());
        assertTrue(menuItem(R.id.action_sort).isVisible());
        // Outside edit mode, a tap opens the reader on w3 and carries the right-to-left flag set
        // by download.
        Intent reader = tap(onDevice, "Harbor Lights");
        assertOpens(reader, ReaderActivity.class, "extra_work_id", "w3");
        assertTrue(reader.getBooleanExtra("extra_right_to_left", false));

        clickMenu(R.id.action_edit);
        // Edit mode renames the item to Done and shows the page's own toolbar and trashcan.
        assertEquals("Done", menuItem(R.id.action_edit).getTitle().toString());
        assertTrue(shown(onDevice, R.id.toolbar));
        assertTrue(shown(onDevice, R.id.trashcan));
        // In edit mode a tap starts nothing and checks the tapped cell instead, leaving the others
        // unchecked.
        assertNull(tap(onDevice, "Moonrise #1"));
        assertTrue(checked(cell(onDevice, "Moonrise #1")));
        assertFalse(checked(cell(onDevice, "Harbor Lights")));

        // Deleting a single work asks nothing: no dialog appears, w4 leaves the library, and its
        // section drops from the list.
        onDevice.getView().findViewById(R.id.trashcan).performClick();
        idle();
        assertNull(ShadowDialog.getLatestDialog());
        assertNull(LibraryManager.getInstance().getWork("w4"));
        assertEquals(Arrays.asList("[Long Night]", "Long Night #1", "[Other]", "Harbor Lights"), rows(onDevice));
    }

    @Test
    public void inCloudListsThePurchasesByKindAndOpensEach() throws Exception {
        ServerRule.signIn("reader@example.com");
        open(1);

        InCloudBooksFragment inCloud = loaded(page(InCloudBooksFragment.class));
        // The stub service's purchases, grouped as series, single issues and bundles. Each kind
        // opens its own screen with its own id extra.
        assertEquals(Arrays.asList("[Series]", "The Long Night", "Moonrise", "[Single issues]", "The Long Night #2",
                "Moonrise #1", "[Bundles]", "Starter Bundle"), rows(inCloud));
        assertOpens(tap(inCloud, "Moonrise"), SeriesActivity.class, SeriesActivity.EXTRA_SERIES_ID, "s2");
        assertOpens(tap(inCloud, "The Long Night #2"), WorkActivity.class, WorkActivity.EXTRA_WORK_ID, "w2");
        assertOpens(tap(inCloud, "Starter Bundle"), BundleActivity.class, BundleActivity.EXTRA_BUNDLE_ID, "b1");
    }

    @Test
    public void inCloudShowsTheErrorViewWhenTheServiceRefuses() throws Exception {
        // The user is set straight into UserAccount without signIn, so the cloud request carries a
        // token the stub does not know and the page ends on its error view.
        User stale = new User();
        stale.token = "a session the service does not know";
        UserAccount.getInstance(app).setUser(stale);
        open(1);

        assertTrue(shown(loaded(page(InCloudBooksFragment.class)), R.id.error));
    }

    @Test
    public void subscriptionsShowTheOfferAndTheSubscriptionsWorks() throws Exception {
        ServerRule.signIn("reader@example.com");
        open(2);

        SubscriptionWorksFragment subscriptions = loaded(page(SubscriptionWorksFragment.class));
        assertEquals("Cyrelor Unlimited: every work below for $4.99 a month.",
                ((TextView) subscriptions.getView().findViewById(R.id.subscription_message_view)).getText().toString());
        // Series first, then single issues. A series opens SeriesActivity, while a work opens the
        // reader directly with extra_work_id.
        assertEquals(Arrays.asList("[Series]", "The Long Night", "Moonrise", "[Single issues]", "Harbor Lights"),
                rows(subscriptions));
        assertTrue(menuItem(R.id.action_edit).isVisible());
        assertOpens(tap(subscriptions, "Moonrise"), SeriesActivity.class, SeriesActivity.EXTRA_SERIES_ID, "s2");
        assertOpens(tap(subscriptions, "Harbor Lights"), ReaderActivity.class, "extra_work_id", "w3");
    }

    @Test
    public void sortPanelOrdersTheListsAToZOrZToA() throws Exception {
        ServerRule.signIn("reader@example.com");
        downloadThree();
        open(0);
        OwnedWorksFragment onDevice = loaded(page(OwnedWorksFragment.class));
        // The expected order is exactly the A–Z order reversed, [Other] included.
        sort(onDevice, R.string.sort_z_a_label);
        assertEquals(Arrays.asList("[Other]", "Harbor Lights", "[Moonrise]", "Moonrise #1", "[Long Night]", "Long Night #1"),
                rows(onDevice));
        sort(onDevice, R.string.sort_a_z_label);
        assertEquals(Arrays.asList("[Long Night]", "Long Night #1", "[Moonrise]", "Moonrise #1", "[Other]", "Harbor Lights"),
                rows(onDevice));
        // A touch outside the panel closes it and changes nothing.
        clickMenu(R.id.action_sort);
        // A bare DOWN on the mask is enough. Both the panel and the mask must then be hidden, and
        // the order stays as last picked.
        onDevice.getView().findViewById(R.id.click_mask).dispatchTouchEvent(
                MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 10, 10, 0));
        idle();
        assertFalse(shown(onDevice, R.id.sort_options_fragment));
        assertFalse(shown(onDevice, R.id.click_mask));

        // A second open replaces activity and myBooks with a new screen on the In cloud tab.
        open(1);
        InCloudBooksFragment inCloud = loaded(page(InCloudBooksFragment.class));
        sort(inCloud, R.string.sort_z_a_label);
        // loaded is called again after sorting, so the rows are read only once the page has left
        // its loading panel.
        loaded(inCloud);
        // Names run Z–A within each kind, while the kinds keep their order.
        assertEquals(Arrays.asList("[Series]", "Moonrise", "The Long Night", "[Single issues]", "Moonrise #1",
                "The Long Night #2", "[Bundles]", "Starter Bundle"), rows(inCloud));
    }

    @Test
    public void editModeRemovesAWorkAtOnceAndASeriesOnlyAfterOk() throws Exception {
        ServerRule.signIn("reader@example.com");
        downloadThree();
        // A second work in s1, so removing the series must remove two works.
        download("w2", "Long Night #2", series("s1", "Long Night"));
        open(2);
        SubscriptionWorksFragment subscriptions = loaded(page(SubscriptionWorksFragment.class));
        clickMenu(R.id.action_edit);
        View trash = subscriptions.getView().findViewById(R.id.trashcan);

        // A series asks first; Cancel keeps its works on the device.
        tap(subscriptions, "The Long Night");
        assertTrue(checked(cell(subscriptions, "The Long Night")));
        trash.performClick();
        idle();
        // The dialog must carry the series warning text. Cancel must then leave both w1 and w2 on
        // the device.
        AlertDialog warning = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals(app.getString(R.string.delete_Series_warning_message),
                ((TextView) warning.findViewById(android.R.id.message)).getText().toString());
        warning.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        idle();
        assertNotNull(LibraryManager.getInstance().getWork("w1"));
        assertNotNull(LibraryManager.getInstance().getWork("w2"));

        // OK removes every work of the series.
        tap(subscriptions, "The Long Night");
        trash.performClick();
        idle();
        warning = (AlertDialog) ShadowDialog.getLatestDialog();
        warning.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        // The page is waited on again after the removal and before the next tap.
        loaded(subscriptions);
        assertNull(LibraryManager.getInstance().getWork("w1"));
        assertNull(LibraryManager.getInstance().getWork("w2"));
        assertNotNull(LibraryManager.getInstance().getWork("w4"));

        // A work goes at once, with no question.
        ShadowDialog.reset();
        tap(subscriptions, "Harbor Lights");
        trash.performClick();
        idle();
        assertNull(ShadowDialog.getLatestDialog());
        // Only the tapped work goes. w4, from another series, stays.
        assertNull(LibraryManager.getInstance().getWork("w3"));
        assertNotNull(LibraryManager.getInstance().getWork("w4"));
    }

    @Test
    public void signedOutPanelsUntilTheUserSignsIn() throws Exception {
        downloadThree();
        open(1);

        // Without a user, In cloud shows its signed-out panel and Subscriptions ends empty.
        InCloudBooksFragment inCloud = page(InCloudBooksFragment.class);
        assertTrue(shown(inCloud, R.id.userNotLoggedIn));
        SubscriptionWorksFragment subscriptions = loaded(page(SubscriptionWorksFragment.class));
        assertTrue(shown(subscriptions, R.id.empty));
        OwnedWorksFragment onDevice = page(OwnedWorksFragment.class);
        // After the broadcast, On device also shows the signed-out panel and hides its list,
        // although three works are downloaded.
        app.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION)
                .putExtra(ConnectivityManager.EXTRA_NO_CONNECTIVITY, true));
        idle();
        assertTrue(shown(onDevice, R.id.userNotLoggedIn));
        assertFalse(shown(onDevice, android.R.id.list));
        assertTrue(shown(inCloud, R.id.userNotLoggedIn));

        // Signing in elsewhere reloads the cloud and subscription lists.
        ServerRule.signIn("reader@example.com");
        idle();
        loaded(inCloud);
        loaded(subscriptions);
        assertEquals("[Series]", rows(inCloud).get(0));
        // Five rows: [Series], two series, [Single issues] and one work, as in the subscriptions
        // test.
        assertEquals(5, rows(subscriptions).size());
    }
}
