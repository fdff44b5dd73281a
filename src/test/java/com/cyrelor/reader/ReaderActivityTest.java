/*
 * Tests ReaderActivity under Robolectric on works placed on the device. download writes
 * placeholder PNG pages to LocalStore and the work to LibraryManager. open builds the activity and
 * waits for page 1. tap sends a touch at a fraction of the reader's width and runs the main
 * looper. Page turns are read through PageView.getPageInfo and the end strip through
 * EndPageFragment's state. The last tests fetch w1 from the stub service and press the end page's
 * buy button, where BillingService's paid flag and the signed-in account decide between a new
 * reader and an error dialog.
 */
package com.cyrelor.reader;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.SystemClock;
import android.preference.PreferenceManager;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import com.cyrelor.base.library.LibraryManager;
import com.cyrelor.base.net.ApiClient;
import com.cyrelor.base.net.ApiClientProvider;
import com.cyrelor.base.net.models.Work;
import com.cyrelor.base.storage.LocalStore;
import com.cyrelor.base.views.PageView;
import com.cyrelor.stubs.billing.BillingService;
import com.idw.transformers.reader.R;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.time.Duration;
import java.util.Collections;

import javax.imageio.ImageIO;

@RunWith(RobolectricTestRunner.class)
public class ReaderActivityTest {

    @Rule
    public ServerRule rule = new ServerRule();

    private final Context context = RuntimeEnvironment.getApplication();
    /**
     * Set by every open. Tests that open twice work on the second activity afterwards.
     */
    private ReaderActivity activity;

    /** The service's work, downloaded as the app keeps it. */
    private static Work downloadFromService(ApiClient api, String workId, int pages) throws IOException {
        // Takes the body of the getWork call. The pages saved are placeholders, and pages sets how
        // many.
        Work work = api.getWork(workId).execute().body();
        download(work, pages);
        return work;
    }

    /** Reads to the end of a two-page work and waits for the end page's strip. */
    private EndPageFragment readToEndPage(String workId) throws InterruptedException {
        open(workId, false);
        // One tap at 90% of the width turns from page 1 to page 2, the last of two. The 1500 ms
        // wait is the same one after which theEndPageSlidesAsTheReaderSays finds the strip OPEN.
        tap(0.9f);
        shadowOf(getMainLooper()).idleFor(Duration.ofMillis(1500));
        return activity.getEndPage();
    }

    private Button endPageItemButton(int index) {
        // Item index 0 maps to child 1 of the end_page strip, because child 0 is not an item here.
        return (Button) ((ViewGroup) activity.findViewById(R.id.end_page)).getChildAt(1 + index)
                .findViewById(R.id.end_page_item_action);
    }

    /**
     * fullName and slug feed the share checks: the subject becomes Night Shift: Issue plus the id,
     * and the text contains works/night-shift- plus the id.
     */
    static Work work(String id, boolean rightToLeft) {
        Work work = new Work();
        work.id = id;
        work.type = "work";
        work.name = "Issue " + id;
        work.fullName = "Night Shift: Issue " + id;
        work.slug = "night-shift-" + id;
        work.rightToLeft = rightToLeft;
        return work;
    }

    /** A downloaded work: its pages (plain placeholder images) in LocalStore, the work in the library. */
    static void download(Work work, int pages) throws IOException {
        for (int i = 0; i < pages; i++) {
            // Page i is a (40+i)x60 image, so widths 40, 41 and 42 tell the pages apart. The first
            // test reads 40x60 on page 1.
            LocalStore.getInstance().savePage(work.id, i, new ByteArrayInputStream(png(40 + i, 60)));
        }
        // The pages are stored before the work is added to the library.
        LibraryManager.getInstance().addWork(work);
    }

    static byte[] png(int width, int height) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        // A blank TYPE_INT_RGB image of the given size, written as PNG bytes through ImageIO.
        ImageIO.write(new BufferedImage(width, height, BufferedImage.TYPE_INT_RGB), "png", out);
        return out.toByteArray();
    }

    private PageView open(String workId, boolean rightToLeft) throws InterruptedException {
        activity = Robolectric.buildActivity(ReaderActivity.class,
                ReaderActivity.createIntent(context, workId, rightToLeft)).setup().get();
        PageView page = activity.findViewById(R.id.page);
        // The taps that follow assume page 1 has loaded.
        ServerRule.waitFor(() -> page.getPageInfo().startsWith("page 1 "));
        return page;
    }

    private ReaderFragment reader() {
        // The cast fails if reader_container holds anything other than a ReaderFragment.
        return (ReaderFragment) activity.getSupportFragmentManager().findFragmentById(R.id.reader_container);
    }

    /** A tap at the given fraction of the page's width. */
    private void tap(float fraction) {
        View root = reader().getView();
        // For example, 0.9 on a 400-pixel-wide root gives x 360.
        float x = root.getWidth() * fraction;
        long now = SystemClock.uptimeMillis();
        // DOWN and then UP 50 ms later at the same point, so the reader gets a tap rather than a
        // drag. The idle after runs what the tap posted.
        root.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, x, 100, 0));
        root.dispatchTouchEvent(MotionEvent.obtain(now, now + 50, MotionEvent.ACTION_UP, x, 100, 0));
        shadowOf(getMainLooper()).idle();
    }

    @Test
    public void readingShowsPagesTheHintOnceAndTheMenu() throws Exception {
        download(work("local1", false), 3);
        PageView page = open("local1", false);
        // The hint toast shows on the first open only. The last open checks that it stays away and
        // that seen_hint is stored.
        assertEquals(context.getString(R.string.reader_hint), ShadowToast.getTextOfLatestToast());
        assertTrue(page.getPageInfo().startsWith("page 1 of 3: page-0000, 40x60"));

        tap(0.9f);
        tap(0.9f);
        assertTrue(page.getPageInfo().startsWith("page 3 of 3"));
        // A tap past the last page stays on page 3. This work has no related list, and no end page
        // appears.
        tap(0.9f);
        assertTrue(page.getPageInfo().startsWith("page 3 of 3"));
        assertNull(activity.getEndPage());

        // With no share.jpg stored, the share is plain text with the full name as subject and the
        // slug in the text.
        Intent share = reader().getShareIntent();
        assertEquals("text/plain", share.getType());
        assertEquals("Night Shift: Issue local1", share.getStringExtra(Intent.EXTRA_SUBJECT));
        assertTrue(share.getStringExtra(Intent.EXTRA_TEXT).contains("https://www.example.com/works/night-shift-local1"));

        shadowOf(activity).clickMenuItem(R.id.action_show_page_info);
        // The info toast starts with the page name, then its position.
        assertTrue(ShadowToast.getTextOfLatestToast().startsWith("page-0002\npage 3 of 3"));
        View fps = activity.findViewById(R.id.fps);
        shadowOf(activity).clickMenuItem(R.id.action_show_fps);
        assertEquals(View.VISIBLE, fps.getVisibility());
        // A second click on the fps item hides the view again.
        shadowOf(activity).clickMenuItem(R.id.action_show_fps);
        assertEquals(View.GONE, fps.getVisibility());
        shadowOf(activity).clickMenuItem(R.id.action_search);
        assertEquals(SearchActivity.class.getName(),
                shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
        shadowOf(activity).clickMenuItem(android.R.id.home);
        // Home finishes the activity.
        assertTrue(activity.isFinishing());

        ShadowToast.reset();
        open("local1", false);
        assertNull(ShadowToast.getLatestToast());
        assertTrue(PreferenceManager.getDefaultSharedPreferences(context).getBoolean("seen_hint", false));
    }

    @Test
    public void tapsTurnBothWaysAndTheOtherWayRoundForRightToLeft() throws Exception {
        download(work("ltr", false), 3);
        PageView page = open("ltr", false);
        // Left to right: a right tap goes forward, a left tap goes back, and going back from page
        // 1 stays there.
        tap(0.8f);
        assertTrue(page.getPageInfo().startsWith("page 2 "));
        tap(0.2f);
        assertTrue(page.getPageInfo().startsWith("page 1 "));
        tap(0.2f);
        assertTrue(page.getPageInfo().startsWith("page 1 "));

        download(work("rtl", true), 3);
        // Right to left swaps the sides, so a left tap goes forward.
        page = open("rtl", true);
        tap(0.2f);
        assertTrue(page.getPageInfo().startsWith("page 2 "));
        tap(0.8f);
        assertTrue(page.getPageInfo().startsWith("page 1 "));
    }

    @Test
    public void shareCarriesTheCachedShareImage() throws Exception {
        download(work("local2", false), 2);
        // A share.jpg among the work's stored files turns the share into an image share. Its
        // stream is a content URI whose last segment is the work's name plus .jpg.
        LocalStore.getInstance().saveFile("local2", "share.jpg", new ByteArrayInputStream(png(10, 10)));
        open("local2", false);
        Intent share = reader().getShareIntent();
        assertEquals("image/*", share.getType());
        Uri stream = share.getParcelableExtra(Intent.EXTRA_STREAM);
        assertEquals("content", stream.getScheme());
        assertEquals("Issue local2.jpg", stream.getLastPathSegment());
        assertNotNull(share.getStringExtra(Intent.EXTRA_TEXT));
    }

    @Test
    public void theEndPageSlidesAsTheReaderSays() throws Exception {
        Work work = work("local3", false);
        // A related work gives the end page something to show, under the related title.
        work.related = Collections.singletonList(work("local4", false));
        download(work, 2);
        open("local3", false);
        assertNull(activity.getEndPage());

        tap(0.9f);
        EndPageFragment endPage = activity.getEndPage();
        assertNotNull(endPage);
        shadowOf(getMainLooper()).idleFor(Duration.ofMillis(1500));
        assertEquals(EndPageFragment.STATE_OPEN, endPage.getState());
        assertEquals(context.getString(R.string.end_page_title_related),
                ((TextView) activity.findViewById(R.id.end_page_title)).getText().toString());
        View strip = activity.findViewById(R.id.end_page);
        assertEquals(View.VISIBLE, strip.getVisibility());
        // When OPEN, the strip sits shifted right by its width minus the arrow offset. For
        // example, a width of 300 with offset 40 gives a translationX of 260.
        assertEquals(strip.getWidth() - endPage.getArrowOffset(), strip.getTranslationX(), 0.5f);
        assertTrue(strip.getTranslationX() > 0);

        strip.performClick();
        shadowOf(getMainLooper()).idleFor(Duration.ofMillis(500));
        // A click on the strip makes it ACTIVE and slides it fully in, with translationX 0.
        assertEquals(EndPageFragment.STATE_ACTIVE, endPage.getState());
        assertEquals(0, strip.getTranslationX(), 0.5f);
        tap(0.5f);
        // A middle tap while ACTIVE takes it back to OPEN.
        assertEquals(EndPageFragment.STATE_OPEN, endPage.getState());

        activity.onBackPressed();
        shadowOf(getMainLooper()).idle();
        // Back while OPEN makes the strip ACTIVE instead of finishing the activity.
        assertEquals(EndPageFragment.STATE_ACTIVE, endPage.getState());
        assertFalse(activity.isFinishing());
        // Returns to OPEN before the left tap, which then closes the strip.
        tap(0.5f);

        tap(0.1f);
        assertEquals(EndPageFragment.STATE_CLOSED, endPage.getState());
        // Closed, the strip is INVISIBLE, not GONE.
        assertEquals(View.INVISIBLE, strip.getVisibility());
        // Tapping forward again on the last page brings the strip back to OPEN after the same 1500
        // ms wait.
        tap(0.9f);
        shadowOf(getMainLooper()).idleFor(Duration.ofMillis(1500));
        assertEquals(EndPageFragment.STATE_OPEN, endPage.getState());
    }

    @Test
    public void theEndPageGetsTheNextWorkAndReadsIt() throws Exception {
        ApiClient api = ApiClientProvider.getClient(context);
        // w1 comes from the stub service together with its nextWork. Two placeholder pages let one
        // tap reach the end.
        Work work = downloadFromService(api, "w1", 2);
        EndPageFragment endPage = readToEndPage("w1");
        assertEquals(EndPageFragment.STATE_OPEN, endPage.getState());
        assertEquals(context.getString(R.string.end_page_title_next),
                ((TextView) activity.findViewById(R.id.end_page_title)).getText().toString());
        View item = ((ViewGroup) activity.findViewById(R.id.end_page)).getChildAt(1);
        assertEquals(work.nextWork.fullName, ((TextView) item.findViewById(R.id.end_page_item_name)).getText().toString());
        assertEquals("Buy for $1.99", endPageItemButton(0).getText().toString());

        // With billing paid, the button leads to a finished reader and a new ReaderActivity on w2,
        // whose three pages in LocalStore come from the service rather than the placeholder
        // helper.
        BillingService.getInstance().setPaid(true);
        endPageItemButton(0).performClick();
        ServerRule.waitFor(activity::isFinishing);
        Intent next = shadowOf(activity).getNextStartedActivity();
        assertEquals(ReaderActivity.class.getName(), next.getComponent().getClassName());
        assertEquals("w2", next.getStringExtra("extra_work_id"));
        assertNotNull(LibraryManager.getInstance().getWork("w2"));
        assertEquals(3, LocalStore.getInstance().getContent("w2").getPageCount());
    }

    @Test
    public void purchaseAndDownloadErrorsShowTheirDialogs() throws Exception {
        ApiClient api = ApiClientProvider.getClient(context);
        downloadFromService(api, "w1", 2);
        readToEndPage("w1");
        // Billing is not paid here, so the in-app billing error dialog shows and the reader stays
        // open.
        endPageItemButton(0).performClick();
        ServerRule.waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != null);
        assertEquals(context.getString(R.string.error_iab),
                shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle().toString());
        assertFalse(activity.isFinishing());

        // Paid, but signed in as the other account: the subscription error shows with 1 as its
        // format argument, and w2 is never added.
        ServerRule.signIn("full@example.com");
        BillingService.getInstance().setPaid(true);
        endPageItemButton(0).performClick();
        // Waits for the androidx AlertDialog specifically, because the earlier platform dialog
        // from the first purchase is still the latest until then.
        ServerRule.waitFor(() -> ShadowDialog.getLatestDialog() instanceof androidx.appcompat.app.AlertDialog);
        TextView message = ShadowDialog.getLatestDialog().findViewById(android.R.id.message);
        assertEquals(context.getString(R.string.error_subscription, 1), message.getText().toString());
        assertNull(LibraryManager.getInstance().getWork("w2"));
        assertFalse(activity.isFinishing());
    }
}
