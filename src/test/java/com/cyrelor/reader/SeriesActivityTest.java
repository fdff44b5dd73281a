/*
 * Robolectric tests that drive SeriesActivity against the stub server that ServerRule starts for
 * each test. open builds and resumes the activity, then polls until the loading view is gone,
 * which happens on success and on error alike. Views are read back through small helpers: recycler
 * finds the episode list inside contentLayout, and names and button read its laid-out cells.
 * settle and await move the main looper's clock, so posted and delayed UI work runs before each
 * assertion. The tests cover the header, the list and grid modes, the sort and filter sheets
 * across recreation, getting and buying episodes, the error and sign-up dialogs, and
 * WorkGridAdapter used on its own.
 */
package com.cyrelor.reader;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Dialog;
import android.os.Handler;
import android.content.DialogInterface;
import android.content.Intent;
import android.preference.PreferenceManager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.RadioButton;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.recyclerview.widget.GridLayoutManager;

import com.cyrelor.base.EpisodeItem;
import com.cyrelor.base.library.LibraryManager;
import com.cyrelor.base.net.ApiClientProvider;
import com.cyrelor.base.net.models.Series;
import com.cyrelor.base.net.models.Work;
import com.cyrelor.base.notifications.NotificationRegistry;
import com.cyrelor.reader.views.SeriesRecyclerView;
import com.cyrelor.reader.views.SeriesWorkGridView;
import com.cyrelor.stubs.billing.BillingService;
import com.google.android.material.bottomsheet.BottomSheetBehavior;
import com.idw.transformers.reader.R;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import java.time.Duration;
import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;
import java.util.function.BooleanSupplier;

@RunWith(RobolectricTestRunner.class)
public class SeriesActivityTest {

    /**
     * Episode names shown for series s1; every expected list order below is built from these
     * three.
     */
    private static final String W1 = "The Long Night #1";
    private static final String W2 = "The Long Night #2";
    private static final String W5 = "Nightfall Special";

    @Rule
    public ServerRule rule = new ServerRule();

    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * Both fields are replaced by open and after each recreate, so helpers always read the current
     * instance; the controller is kept to drive pause, stop, destroy and recreate.
     */
    private ActivityController<SeriesActivity> controller;
    private SeriesActivity activity;

    /**
     * setup() takes the activity through create, start and resume, so it is visible when
     * awaitLoaded begins polling.
     */
    private void open(String seriesId) throws Exception {
        controller = Robolectric.buildActivity(SeriesActivity.class, SeriesActivity.createIntent(app, seriesId)).setup();
        activity = controller.get();
        awaitLoaded();
    }

    /**
     * Also called after recreate, because the new instance loads its data again.
     */
    private void awaitLoaded() throws Exception {
        await(() -> activity.findViewById(R.id.loading).getVisibility() == View.GONE);
    }

    /** Waits for replies from other threads; the clock moves too (Picasso delivers in timed batches). */
    private static void await(BooleanSupplier condition) throws Exception {
        // Each round checks the condition, fails once 10 s have passed, sleeps 10 ms so replies on
        // other threads can land, then moves the main looper 100 ms forward so delayed posts fire.
        // ServerRule.waitFor only runs tasks that are already due.
        long deadline = System.currentTimeMillis() + 10_000;
        while (!condition.getAsBoolean()) {
            assertTrue("timed out", System.currentTimeMillis() < deadline);
            Thread.sleep(10);
            shadowOf(getMainLooper()).idleFor(Duration.ofMillis(100));
        }
    }

    /**
     * Moves the main looper's clock 500 ms so posted and delayed work, such as sheet state changes
     * and list relayout, is done before the next check.
     */
    private void settle() {
        shadowOf(getMainLooper()).idleFor(Duration.ofMillis(500));
    }

    /**
     * Settles after the click, so callers can assert on the result straight away.
     */
    private void tap(int id) {
        activity.findViewById(id).performClick();
        settle();
    }

    private String text(int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    /**
     * The list is found by its type among the direct children of contentLayout; if none is there,
     * the test fails with an AssertionError.
     */
    private SeriesRecyclerView recycler() {
        ViewGroup content = activity.findViewById(R.id.contentLayout);
        for (int i = 0; i < content.getChildCount(); i++) {
            if (content.getChildAt(i) instanceof SeriesRecyclerView) {
                return (SeriesRecyclerView) content.getChildAt(i);
            }
        }
        throw new AssertionError("no episode list");
    }

    /**
     * Settles first so adapter changes are laid out. Only attached cells are read, in on-screen
     * order, so a filter that hides everything gives an empty list.
     */
    private List<String> names() {
        settle();
        List<String> names = new ArrayList<>();
        SeriesRecyclerView list = recycler();
        for (int i = 0; i < list.getChildCount(); i++) {
            names.add(((TextView) list.getChildAt(i).findViewById(R.id.episode_name)).getText().toString());
        }
        return names;
    }

    /**
     * Matches a laid-out cell by its episode_name text and returns that cell's button; the first
     * match wins, and a missing name fails the test.
     */
    private Button button(String name) {
        SeriesRecyclerView list = recycler();
        for (int i = 0; i < list.getChildCount(); i++) {
            View cell = list.getChildAt(i);
            if (((TextView) cell.findViewById(R.id.episode_name)).getText().toString().equals(name)) {
                return cell.findViewById(R.id.episode_button);
            }
        }
        throw new AssertionError("no episode " + name);
    }

    /**
     * Polls because a button's label can change only after a server or billing reply arrives.
     */
    private void awaitButton(String name, String label) throws Exception {
        await(() -> button(name).getText().toString().equals(label));
    }

    /**
     * label is a string resource id, resolved through the activity before polling.
     */
    private void tapEpisodeAndAwait(String name, int label) throws Exception {
        button(name).performClick();
        awaitButton(name, activity.getString(label));
    }

    /**
     * BottomSheetBehavior.from throws if the view's layout params carry no BottomSheetBehavior.
     */
    private int sheetState(int id) {
        return BottomSheetBehavior.from(activity.findViewById(id)).getState();
    }

    /**
     * Idles the looper first so a dialog shown through a post already exists; the result is null
     * when no dialog has been shown.
     */
    private static Dialog latestDialog() {
        shadowOf(getMainLooper()).idle();
        return ShadowDialog.getLatestDialog();
    }

    private static String textOf(Dialog dialog, int id) {
        return ((TextView) dialog.findViewById(id)).getText().toString();
    }

    @Test
    public void seriesPageShowsHeaderDescriptionEpisodesAndCoverAndRemembersTheGrid() throws Exception {
        open("s1");

        assertEquals("The Long Night", text(R.id.name));
        assertEquals("A city without dawn", text(R.id.subname));
        assertEquals("New", text(R.id.badge_textview));
        assertEquals(View.VISIBLE, activity.findViewById(R.id.badge_textview).getVisibility());
        assertTrue(text(R.id.series_description).startsWith("When the sun fails to rise"));
        // The first-load order W1, W5, W2 is the same as the editors' order checked in
        // eachSortCodeOrdersTheEpisodes.
        assertEquals(List.of(W1, W5, W2), names());
        // W1's get label is there at once, while W2's priced label is awaited because it appears
        // only later.
        assertEquals(activity.getString(R.string.episode_get), button(W1).getText().toString());
        awaitButton(W2, activity.getString(R.string.episode_buy_price, "$1.99"));
        // Topics for the series and each of its works are registered while the activity is
        // resumed.
        assertTrue(NotificationRegistry.getInstance().getTopics().containsAll(List.of("s1", "w1", "w5", "w2")));

        // The large cover comes 500 ms later.
        ImageView cover = activity.findViewById(R.id.cover);
        // await moves the clock 100 ms per round, so the delayed cover arrives within a few
        // rounds.
        await(() -> cover.getDrawable() != null);

        tap(R.id.mode_grid);
        assertEquals(3, ((GridLayoutManager) recycler().getLayoutManager()).getSpanCount());
        assertEquals(List.of(W1, W5, W2), names());
        // Grid mode keeps the same order, uses three columns and stores 1 under SeriesViewMode.
        assertEquals(1, PreferenceManager.getDefaultSharedPreferences(app).getInt("SeriesViewMode", 0));

        // Pausing alone removes the series topic; stop and destroy follow so only one activity is
        // alive when the page is opened again.
        controller.pause();
        assertFalse(NotificationRegistry.getInstance().getTopics().contains("s1"));
        controller.stop().destroy();

        open("s1");
        // The reopened page starts in grid mode, read back from the stored SeriesViewMode.
        assertTrue(recycler().getLayoutManager() instanceof GridLayoutManager);
        tap(R.id.mode_list);
        assertFalse(recycler().getLayoutManager() instanceof GridLayoutManager);
    }

    @Test
    public void unknownSeriesOrNoServerShowsTheErrorView() throws Exception {
        // An unknown id still ends loading, and shows the error view instead of the content.
        open("nope");
        assertEquals(View.VISIBLE, activity.findViewById(R.id.series_error_view).getVisibility());

        // With the server stopped, requests fail, and open returns because the loading view hides
        // on error as well.
        rule.server.stop();
        open("s1");
        assertEquals(View.VISIBLE, activity.findViewById(R.id.series_error_view).getVisibility());
        assertEquals(View.GONE, activity.findViewById(R.id.contentLayout).getVisibility());
    }

    @Test
    public void sortAndFilterSheetsReorderAndFilterTheEpisodesAndSurviveARotation() throws Exception {
        open("s1");

        // An open sort sheet also shows click_mask; choosing an option collapses the sheet, hides
        // the mask and sets the sort button's content description.
        tap(R.id.sort_button);
        assertEquals(BottomSheetBehavior.STATE_EXPANDED, sheetState(R.id.bottom_sort_sheet));
        assertEquals(View.VISIBLE, activity.findViewById(R.id.click_mask).getVisibility());
        tap(R.id.checkBox_release_new_first);
        assertEquals(BottomSheetBehavior.STATE_COLLAPSED, sheetState(R.id.bottom_sort_sheet));
        assertEquals(View.GONE, activity.findViewById(R.id.click_mask).getVisibility());
        assertEquals(List.of(W2, W1, W5), names());
        assertEquals(activity.getString(R.string.sort_by_release_new_first_description),
                activity.findViewById(R.id.sort_button).getContentDescription());

        tap(R.id.filter_button);
        assertEquals(BottomSheetBehavior.STATE_EXPANDED, sheetState(R.id.bottom_sheet_filter));
        // With the filter sheet expanded, back collapses the sheet instead of finishing the
        // activity.
        activity.onBackPressed();
        settle();
        assertEquals(BottomSheetBehavior.STATE_COLLAPSED, sheetState(R.id.bottom_sheet_filter));
        assertFalse(activity.isFinishing());

        // The sort choice set above survives recreation.
        controller.recreate();
        activity = controller.get();
        awaitLoaded();
        assertEquals(List.of(W2, W1, W5), names());

        tap(R.id.filter_button);
        tap(R.id.filter_on_device);
        // Nothing is downloaded in this test, so the on-device filter leaves the list empty.
        assertEquals(List.of(), names());
        ViewGroup content = activity.findViewById(R.id.contentLayout);
        // When the list is empty, the view placed right after it in contentLayout becomes visible.
        assertEquals(View.VISIBLE, content.getChildAt(content.indexOfChild(recycler()) + 1).getVisibility());
        // The on-device filter survives recreation too, both in the list and in the checked radio
        // button.
        controller.recreate();
        activity = controller.get();
        awaitLoaded();
        assertEquals(List.of(), names());
        assertTrue(((RadioButton) activity.findViewById(R.id.filter_on_device)).isChecked());
    }

    @Test
    public void eachSortCodeOrdersTheEpisodes() throws Exception {
        open("s1");
        // orders.get(i) is the expected list for sorts[i]. The two release orders reverse each
        // other, as do A to Z and Z to A, and the editors' order matches the first-load order.
        int[] sorts = {R.id.checkBox_release_old_first, R.id.checkBox_a_to_z, R.id.checkBox_z_to_a,
                R.id.checkBox_release_new_first, R.id.checkBox_editors};
        List<List<String>> orders = List.of(List.of(W5, W1, W2), List.of(W1, W2, W5), List.of(W5, W2, W1),
                List.of(W2, W1, W5), List.of(W1, W5, W2));
        for (int i = 0; i < sorts.length; i++) {
            // Each round opens the sheet again, because choosing an option collapses it.
            tap(R.id.sort_button);
            tap(sorts[i]);
            assertEquals(orders.get(i), names());
        }
    }

    @Test
    public void gettingAndBuyingEpisodesDownloadsThemAndTheFiltersFollow() throws Exception {
        ServerRule.signIn("reader@example.com");
        // Billing is set to accept payment; ServerRule.after sets it back to unpaid.
        BillingService.getInstance().setPaid(true);
        open("s1");
        // Waits for the priced label, so W2's price has arrived before its button is tapped.
        awaitButton(W2, activity.getString(R.string.episode_buy_price, "$1.99"));

        // Buying W2 and getting the free W5 both end on the read label and put the work in the
        // library, while W1, left alone, still says get.
        tapEpisodeAndAwait(W2, R.string.episode_read);
        tapEpisodeAndAwait(W5, R.string.episode_read);
        assertNotNull(LibraryManager.getInstance().getWork("w5"));
        assertNotNull(LibraryManager.getInstance().getWork("w2"));
        assertEquals(activity.getString(R.string.episode_get), button(W1).getText().toString());
        button(W2).performClick();
        // getNextStartedActivity removes the intent it returns, so each start can be read only
        // once.
        Intent read = shadowOf(activity).getNextStartedActivity();
        assertEquals(ReaderActivity.class.getName(), read.getComponent().getClassName());

        tap(R.id.filter_button);
        tap(R.id.filter_show_owned);
        // Owned shows only the bought W2, on device shows both downloads, and show all brings back
        // all three in the first-load order.
        assertEquals(List.of(W2), names());
        tap(R.id.filter_button);
        tap(R.id.filter_on_device);
        assertEquals(List.of(W5, W2), names());
        tap(R.id.filter_button);
        tap(R.id.filter_show_all);
        assertEquals(List.of(W1, W5, W2), names());
    }

    @Test
    public void signedOutUsersSeeTheSignUpPromptAndCanSignUp() throws Exception {
        // Signed out, tapping get shows the sign-up prompt, because ServerRule resets the
        // process-wide prompt flag.
        open("s1");

        button(W1).performClick();
        AlertDialog prompt = (AlertDialog) latestDialog();
        assertEquals(activity.getString(R.string.sign_up_title), textOf(prompt, androidx.appcompat.R.id.alertTitle));
        prompt.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(getMainLooper()).idle();
        Intent signIn = shadowOf(activity).getNextStartedActivity();
        assertEquals(AccountActivity.class.getName(), signIn.getComponent().getClassName());
        assertEquals("extra_signin", signIn.getStringExtra("extra_account_intent"));
        // Accepting the prompt opens sign-in and stores false under ok_to_show_sign_up.
        assertFalse(PreferenceManager.getDefaultSharedPreferences(app).getBoolean("ok_to_show_sign_up", true));
    }

    @Test
    public void refusedPurchaseAndRefusedDownloadShowTheirDialogs() throws Exception {
        // Billing is unpaid in this test, so the purchase is refused, and this account's download
        // is refused too.
        ServerRule.signIn("full@example.com");
        open("s1");

        button(W2).performClick();
        // Polls with the clock moving, because the refusal arrives from another thread.
        await(() -> latestDialog() != null && latestDialog().isShowing());
        Dialog iab = latestDialog();
        assertEquals(activity.getString(R.string.error_iab), textOf(iab, androidx.appcompat.R.id.alertTitle));
        assertEquals(activity.getString(R.string.error_purchase, W2), textOf(iab, android.R.id.message));
        iab.dismiss();

        button(W5).performClick();
        // Compares references, so the wait ends only when a new dialog replaces the dismissed one.
        await(() -> latestDialog() != iab && latestDialog() != null);
        AlertDialog refused = (AlertDialog) latestDialog();
        assertEquals(activity.getString(R.string.error_download, W5), textOf(refused, androidx.appcompat.R.id.alertTitle));
        assertEquals(activity.getString(R.string.error_subscription, 1), textOf(refused, android.R.id.message));
        refused.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(getMainLooper()).idle();
        // This intent is read from the application, not from the activity as in the other tests;
        // it asks for start tab 2.
        Intent myBooks = shadowOf(app).getNextStartedActivity();
        assertEquals(DrawerActivity.class.getName(), myBooks.getComponent().getClassName());
        assertEquals(2, myBooks.getIntExtra("extra_start_tab", 0));
    }

    @Test
    public void workGridAdapterShowsWorkAndEpisodePairsAsCellsAndMeasuresThem() throws Exception {
        open("s1");
        // The adapter is fed the series as fetched straight from the server, with one EpisodeItem
        // per work whose index is its position in rows.
        Series series = ApiClientProvider.getClient(app).getSeries("s1").execute().body();
        LinkedList<EpisodeItem> rows = new LinkedList<>();
        for (Work work : series.works) {
            rows.add(new EpisodeItem(activity, new Handler(getMainLooper()), rows.size(), work));
        }
        List<View> clicked = new ArrayList<>();
        // Clicks on cells are collected in clicked, so the test can check which view was passed to
        // the listener.
        WorkGridAdapter adapter = new WorkGridAdapter(activity, series.works, rows, clicked::add);

        assertEquals(3, adapter.getCount());
        // Position 2 is W2 in series.works. A freshly made EpisodeItem shows the plain buy label,
        // with no price.
        SeriesWorkGridView cell = (SeriesWorkGridView) adapter.getView(2, null, new FrameLayout(activity));
        assertEquals(W2, ((TextView) cell.findViewById(R.id.episode_name)).getText().toString());
        assertEquals(activity.getString(R.string.episode_buy), ((Button) cell.findViewById(R.id.episode_button)).getText().toString());
        cell.performClick();
        assertEquals(List.of(cell), clicked);
        // A recycled cell shows the work of its new position.
        adapter.getView(0, cell, new FrameLayout(activity));
        assertEquals(W1, ((TextView) cell.findViewById(R.id.episode_name)).getText().toString());
        // measureItems is only checked for running without throwing.
        adapter.measureItems(300);
    }
}
