/*
 * Robolectric tests that drive WorkActivity against ServerRule's stub server. open builds the
 * activity and waits with ServerRule.waitFor until the loading view is gone. Clicks are then
 * followed up in one of three ways: through the intents they start (nextStarted), through the
 * dialogs they show (read back from ShadowDialog), or through the server's in-memory data. The
 * tests cover the page's content and links, errors, getting and buying a work, refusals, and the
 * once-per-process sign-up prompt.
 */
package com.cyrelor.reader;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.preference.PreferenceManager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import androidx.viewpager.widget.ViewPager;

import com.cyrelor.base.library.LibraryManager;
import com.cyrelor.base.notifications.NotificationRegistry;
import com.cyrelor.base.storage.LocalStore;
import com.cyrelor.stubs.billing.BillingService;
import com.google.gson.JsonArray;
import com.google.gson.JsonPrimitive;
import com.idw.transformers.reader.R;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class WorkActivityTest {

    @Rule
    public ServerRule rule = new ServerRule();

    private final Application app = RuntimeEnvironment.getApplication();
    private ActivityController<WorkActivity> controller;
    private WorkActivity activity;

    /**
     * The loading view hides on success and on error alike, so open also returns for unknown ids
     * and a stopped server.
     */
    private void open(String workId) throws Exception {
        controller = Robolectric.buildActivity(WorkActivity.class, WorkActivity.createIntent(app, workId)).setup();
        activity = controller.get();
        ServerRule.waitFor(() -> activity.findViewById(R.id.work_loading).getVisibility() == View.GONE);
    }

    private Button episodeButton() {
        return activity.findViewById(R.id.work_episode_button);
    }

    /**
     * Polls because the label changes only after the server, billing and download replies arrive.
     */
    private void tapEpisodeAndWaitFor(int label) throws Exception {
        episodeButton().performClick();
        ServerRule.waitFor(() -> episodeButton().getText().toString().equals(activity.getString(label)));
    }

    /**
     * Idles first so a start posted by the click has happened; the intent returned is removed from
     * the queue, and null means nothing was started.
     */
    private Intent nextStarted() {
        shadowOf(getMainLooper()).idle();
        return shadowOf(activity).getNextStartedActivity();
    }

    /** The pager of the image viewer opened by this intent. */
    private static ViewPager viewerOpenedBy(Intent intent) {
        ImageViewerActivity viewer = Robolectric.buildActivity(ImageViewerActivity.class, intent).setup().get();
        return viewer.findViewById(R.id.image_pager);
    }

    private static androidx.appcompat.app.AlertDialog latestAppCompatDialog() {
        shadowOf(getMainLooper()).idle();
        return (androidx.appcompat.app.AlertDialog) ShadowDialog.getLatestDialog();
    }

    private static String titleOf(Dialog dialog) {
        return ((TextView) dialog.findViewById(androidx.appcompat.R.id.alertTitle)).getText().toString();
    }

    private static String messageOf(Dialog dialog) {
        return ((TextView) dialog.findViewById(android.R.id.message)).getText().toString();
    }

    /**
     * Reads the server's in-memory data, users then userId then purchases; a missing purchases
     * array counts as not owned, and contains compares the JSON values.
     */
    private boolean userOwnsOnServer(String userId, String workId) {
        JsonArray purchases = rule.server.data.getAsJsonObject("users").getAsJsonObject(userId).getAsJsonArray("purchases");
        return purchases != null && purchases.contains(new JsonPrimitive(workId));
    }

    @Test
    public void workPageShowsTheWorkAndOpensCoverPreviewsSeriesAndRelatedWorks() throws Exception {
        open("w1");

        assertEquals(View.VISIBLE, activity.findViewById(R.id.work_content).getVisibility());
        assertEquals("The Long Night #1: Dusk", ((TextView) activity.findViewById(R.id.work_title)).getText().toString());
        assertEquals(activity.getString(R.string.episode_get), episodeButton().getText().toString());
        // The work's topic is registered while the page is resumed and removed on pause.
        assertTrue(NotificationRegistry.getInstance().getTopics().contains("w1"));

        activity.findViewById(R.id.work_cover).performClick();
        // The cover opens a viewer with one image, shown from index 0.
        ViewPager cover = viewerOpenedBy(nextStarted());
        assertEquals(1, cover.getAdapter().getCount());
        assertEquals(0, cover.getCurrentItem());

        // work_previews holds a single container, and the preview views are that container's
        // children.
        ViewGroup previews = (ViewGroup) ((ViewGroup) activity.findViewById(R.id.work_previews)).getChildAt(0);
        assertEquals(2, previews.getChildCount());
        previews.getChildAt(1).performClick();
        // Tapping the second preview opens a viewer over both previews, starting at index 1.
        ViewPager shown = viewerOpenedBy(nextStarted());
        assertEquals(2, shown.getAdapter().getCount());
        assertEquals(1, shown.getCurrentItem());

        activity.findViewById(R.id.work_series_button).performClick();
        Intent series = nextStarted();
        assertEquals(SeriesActivity.class.getName(), series.getComponent().getClassName());
        assertEquals("s1", series.getStringExtra(SeriesActivity.EXTRA_SERIES_ID));

        // The first related work links to its own work page.
        TextView related = (TextView) ((ViewGroup) activity.findViewById(R.id.work_related)).getChildAt(0);
        assertEquals("Harbor Lights", related.getText().toString());
        related.performClick();
        Intent work = nextStarted();
        assertEquals(WorkActivity.class.getName(), work.getComponent().getClassName());
        assertEquals("w3", work.getStringExtra(WorkActivity.EXTRA_WORK_ID));

        controller.pause();
        assertFalse(NotificationRegistry.getInstance().getTopics().contains("w1"));
    }

    @Test
    public void unknownWorkOrNoServerShowsTheErrorPanel() throws Exception {
        open("nope");
        assertEquals(View.VISIBLE, activity.findViewById(R.id.work_error).getVisibility());
        assertEquals(View.GONE, activity.findViewById(R.id.work_content).getVisibility());

        rule.server.stop();
        open("w1");
        assertEquals(View.VISIBLE, activity.findViewById(R.id.work_error).getVisibility());
    }

    @Test
    public void gettingAFreeWorkClaimsItAndDownloadsItsPages() throws Exception {
        // This account owns nothing yet, so getting the free w1 claims it on the server for u1.
        ServerRule.signIn("reader@example.com");
        open("w1");

        tapEpisodeAndWaitFor(R.string.episode_read);

        assertTrue(userOwnsOnServer("u1", "w1"));
        assertEquals("The Long Night #1", LibraryManager.getInstance().getWork("w1").name);
        // Three pages are stored locally, and the first is checked to be non-empty.
        assertEquals(3, LocalStore.getInstance().getPages("w1").size());
        assertTrue(LocalStore.getInstance().getPages("w1").get(0).length() > 0);

        // Once the work is downloaded, the same button opens the reader.
        episodeButton().performClick();
        assertEquals(ReaderActivity.class.getName(), nextStarted().getComponent().getClassName());
    }

    @Test
    public void aPaidWorkDownloadsOnceTheStoreTakesThePayment() throws Exception {
        ServerRule.signIn("reader@example.com");
        // Billing accepts payment here, so the buy flow ends in a download of three pages.
        BillingService.getInstance().setPaid(true);
        open("w2");
        assertEquals(activity.getString(R.string.episode_buy), episodeButton().getText().toString());

        tapEpisodeAndWaitFor(R.string.episode_read);

        assertNotNull(LibraryManager.getInstance().getWork("w2"));
        assertEquals(3, LocalStore.getInstance().getPages("w2").size());
    }

    @Test
    public void theStoreRefusesAnUnpaidPurchase() throws Exception {
        ServerRule.signIn("reader@example.com");
        // Billing is unpaid (ServerRule.after resets it), so the store refuses the purchase.
        open("w2");

        episodeButton().performClick();
        shadowOf(getMainLooper()).idle();

        // This refusal is a framework AlertDialog, so its title and message are read through its
        // shadow; nothing is added to the library, and the button keeps its buy label.
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        assertEquals(activity.getString(R.string.error_iab), shadowOf(dialog).getTitle().toString());
        assertEquals(activity.getString(R.string.error_purchase, "The Long Night #2"), shadowOf(dialog).getMessage().toString());
        assertNull(LibraryManager.getInstance().getWork("w2"));
        assertEquals(activity.getString(R.string.episode_buy), episodeButton().getText().toString());
    }

    @Test
    public void aRefusedDownloadShowsTheLimitAndRemoveOpensMyBooks() throws Exception {
        ServerRule.signIn("full@example.com");
        open("w1");

        episodeButton().performClick();
        // Waits for any dialog, because the refusal comes from another thread.
        ServerRule.waitFor(() -> ShadowDialog.getLatestDialog() != null);
        androidx.appcompat.app.AlertDialog dialog = latestAppCompatDialog();

        assertEquals(activity.getString(R.string.error_download, "The Long Night #1"), titleOf(dialog));
        assertEquals(activity.getString(R.string.error_subscription, 1), messageOf(dialog));
        assertNull(LibraryManager.getInstance().getWork("w1"));
        assertEquals(activity.getString(R.string.episode_get), episodeButton().getText().toString());

        // Accepting opens DrawerActivity with section 12 and start tab 2, as asserted.
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        Intent myBooks = nextStarted();
        assertEquals(DrawerActivity.class.getName(), myBooks.getComponent().getClassName());
        assertEquals(12, myBooks.getIntExtra(DrawerActivity.EXTRA_SECTION, 0));
        assertEquals(2, myBooks.getIntExtra("extra_start_tab", 0));
    }

    @Test
    public void signUpPromptOpensTheSignInScreen() throws Exception {
        open("w1");

        // Signed out, with the process-wide flag cleared by ServerRule, the first tap shows the
        // sign-up prompt.
        episodeButton().performClick();
        androidx.appcompat.app.AlertDialog prompt = latestAppCompatDialog();
        assertEquals(activity.getString(R.string.sign_up_title), titleOf(prompt));

        prompt.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        Intent account = nextStarted();
        assertEquals(AccountActivity.class.getName(), account.getComponent().getClassName());
        assertEquals("extra_signin", account.getStringExtra("extra_account_intent"));
        assertFalse(PreferenceManager.getDefaultSharedPreferences(app).getBoolean("ok_to_show_sign_up", true));
        // Signed out, the free work is downloaded all the same (there is no one to claim it for).
        ServerRule.waitFor(() -> episodeButton().getText().toString().equals(activity.getString(R.string.episode_read)));
    }

    @Test
    public void thePromptShowsOncePerProcessAndNoThanksEndsIt() throws Exception {
        // Each tap on w2 while signed out may show the prompt; promptsShown counts every sign-up
        // dialog shown so far in this test.
        open("w2");

        episodeButton().performClick();
        androidx.appcompat.app.AlertDialog later = (androidx.appcompat.app.AlertDialog) ShadowDialog.getLatestDialog();
        // The neutral button only closes the prompt, and the flag then keeps a second tap in the
        // same process from prompting again.
        later.getButton(DialogInterface.BUTTON_NEUTRAL).performClick();
        assertEquals(1, promptsShown());
        assertFalse(later.isShowing());

        episodeButton().performClick();
        assertEquals(1, promptsShown());

        // A new process may prompt again, until the user says no thanks.
        com.cyrelor.base.Application.signUpPromptShown = false;
        episodeButton().performClick();
        ((androidx.appcompat.app.AlertDialog) ShadowDialog.getLatestDialog())
                .getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        assertEquals(2, promptsShown());

        com.cyrelor.base.Application.signUpPromptShown = false;
        episodeButton().performClick();
        assertEquals(2, promptsShown());
    }

    /**
     * Idles so pending dialogs are shown, then counts the AppCompat dialogs whose title is the
     * sign-up title.
     */
    private long promptsShown() {
        shadowOf(getMainLooper()).idle();
        return ShadowDialog.getShownDialogs().stream().filter(d -> d instanceof androidx.appcompat.app.AlertDialog
                && titleOf(d).equals(activity.getString(R.string.sign_up_title))).count();
    }
}
