/*
 * Covers the first start: the launcher puts the intro over its own screen, then onboarding, then
 * the main list. PREF_FIRST_START_DONE is removed before each test so every test starts as a first
 * run. The overlay is found in android.R.id.content. The helpers wait for the intro's pages to
 * load, click and run the posted work, and find the onboarding page on screen by the tag its pager
 * adapter gives it. The main looper's clock is advanced by hand to test the intro's timing.
 */
package com.cyrelor.reader;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.net.Uri;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.viewpager.widget.ViewPager;

import com.cyrelor.base.storage.LocalStore;
import com.cyrelor.base.views.PageView;
import com.idw.transformers.reader.R;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.io.InputStream;
import java.time.Duration;

@RunWith(RobolectricTestRunner.class)
public class FirstStartTest {

    @Rule
    public ServerRule rule = new ServerRule();

    /** The app has never been started. */
    @Before
    public void firstStart() {
        // commit() writes synchronously, so the flag is already gone when the launcher reads it.
        PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit()
                .remove(DrawerActivity.PREF_FIRST_START_DONE).commit();
    }

    private static DrawerActivity launcher() {
        DrawerActivity activity = Robolectric.buildActivity(DrawerActivity.class).setup().get();
        // Runs the posted fragment transactions, so the overlay is in place before a test looks
        // for it.
        shadowOf(getMainLooper()).idle();
        return activity;
    }

    /** The screen over the launcher's own (intro or onboarding), or null. */
    private static Fragment over(DrawerActivity activity) {
        // android.R.id.content is the whole window, so an overlay there covers the launcher's own
        // content_frame.
        return activity.getSupportFragmentManager().findFragmentById(android.R.id.content);
    }

    /** The intro's pages are loaded: Share works. */
    private static View share(DrawerActivity activity) throws Exception {
        View share = activity.findViewById(R.id.share);
        // Share stays disabled until the pages have loaded, so waiting for it to be enabled is how
        // tests know the intro is ready.
        ServerRule.waitFor(share::isEnabled);
        return share;
    }

    private static void click(View view) {
        view.performClick();
        shadowOf(getMainLooper()).idle();
    }

    /** The onboarding page on screen. */
    private static View currentPage(DrawerActivity activity) {
        ViewPager pager = activity.findViewById(R.id.pager);
        // A FragmentPagerAdapter tags each page as "android:switcher:<pager id>:<position>". The
        // pages live in the onboarding fragment's child manager, not the activity's.
        return over(activity).getChildFragmentManager()
                .findFragmentByTag("android:switcher:" + R.id.pager + ":" + pager.getCurrentItem()).getView();
    }

    private static String text(View page, int id) {
        return ((TextView) page.findViewById(id)).getText().toString();
    }

    @Test
    public void introPlaysUntilSkipped() throws Exception {
        DrawerActivity activity = launcher();
        assertTrue(over(activity) instanceof IntroFragment);
        PageView page = activity.findViewById(R.id.page);
        ServerRule.waitFor(() -> page.getPageInfo().startsWith("page 1 of 3"));

        // Four seconds of main-looper time moves the intro from page 1 to page 2 on its own.
        shadowOf(getMainLooper()).idleFor(Duration.ofSeconds(4));
        assertTrue(page.getPageInfo(), page.getPageInfo().startsWith("page 2 of 3"));

        click(activity.findViewById(R.id.skip));
        // Twelve more seconds after Skip leave the page unchanged, which shows the timer stopped
        // along with the intro.
        shadowOf(getMainLooper()).idleFor(Duration.ofSeconds(12));
        assertTrue(page.getPageInfo().startsWith("page 2 of 3"));
        assertTrue(over(activity) instanceof OnboardingFragment);
    }

    @Test
    public void backDismissesTheIntro() {
        DrawerActivity activity = launcher();
        // Back closes the intro rather than the activity and moves on to onboarding.
        activity.onBackPressed();
        shadowOf(getMainLooper()).idle();
        assertFalse(activity.isFinishing());
        assertTrue(over(activity) instanceof OnboardingFragment);
    }

    @Test
    public void shareSendsTheIntroWithTheAppNameAndImage() throws Exception {
        DrawerActivity activity = launcher();
        click(share(activity));
        // A second share sends the same (the latest started comes first).
        click(share(activity));

        // Robolectric returns the latest started intent first, so this checks what the second
        // share sent.
        Intent chooser = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        assertEquals("Share the intro", chooser.getStringExtra(Intent.EXTRA_TITLE).toString());
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, send.getAction());
        assertEquals("Cyrelor Reader: comics on your phone", send.getStringExtra(Intent.EXTRA_SUBJECT));
        assertEquals("I'm reading comics with Cyrelor Reader. Have a look!", send.getStringExtra(Intent.EXTRA_TEXT));
        assertEquals("image/*", send.getType());
        Uri image = send.getParcelableExtra(Intent.EXTRA_STREAM);
        assertEquals("content", image.getScheme());
        // The shared content Uri must give back exactly the bytes of the first intro page stored
        // in the app's assets.
        try (InputStream first = activity.getAssets().open("intro/page-1.png");
             InputStream shared = activity.getContentResolver().openInputStream(image)) {
            assertArrayEquals(first.readAllBytes(), shared.readAllBytes());
        }
    }

    @Test
    public void shareSendsTextOnlyWhenTheImageCannotBeCopied() throws Exception {
        DrawerActivity activity = launcher();
        View share = share(activity);
        // Removing the intro work after its pages have loaded leaves nothing to copy, so sharing
        // falls back to text alone.
        LocalStore.getInstance().removeWork(DrawerActivity.INTRO_WORK_ID);
        click(share);

        Intent send = shadowOf(activity).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals("text/plain", send.getType());
        assertNull(send.getParcelableExtra(Intent.EXTRA_STREAM));
        assertEquals("I'm reading comics with Cyrelor Reader. Have a look!", send.getStringExtra(Intent.EXTRA_TEXT));
    }

    @Test
    public void onboardingPagesLeadToSignInAndTheMainScreen() throws Exception {
        ActivityController<DrawerActivity> controller = Robolectric.buildActivity(DrawerActivity.class).setup();
        click(controller.get().findViewById(R.id.skip));
        // A rotation keeps the pages and their buttons.
        DrawerActivity activity = controller.recreate().get();
        shadowOf(getMainLooper()).idle();
        View page = currentPage(activity);
        assertEquals("Welcome", text(page, R.id.title));
        assertEquals("Next", text(page, R.id.page_button));

        click(page.findViewById(R.id.page_button));
        page = currentPage(activity);
        assertEquals("Your account", text(page, R.id.title));
        click(page.findViewById(R.id.page_button));
        assertEquals(AccountActivity.class.getName(),
                shadowOf(activity).getNextStartedActivity().getComponent().getClassName());

        ((ViewPager) activity.findViewById(R.id.pager)).setCurrentItem(2);
        shadowOf(getMainLooper()).idle();
        page = currentPage(activity);
        assertEquals("Start reading", text(page, R.id.page_button));
        click(page.findViewById(R.id.page_button));
        // Start reading removes the overlay and its pager, then the main list loads behind them.
        assertNull(over(activity));
        assertNull(activity.findViewById(R.id.pager));
        ServerRule.waitFor(() -> activity.findViewById(R.id.loading).getVisibility() == View.GONE);
        assertTrue(((ListView) activity.findViewById(android.R.id.list)).getChildCount() > 0);
    }

    @Test
    public void onlyTheFirstStartPlaysTheIntro() {
        assertTrue(over(launcher()) instanceof IntroFragment);

        // The first launch in this test set the flag, so the second launch goes straight to the
        // list with no overlay.
        DrawerActivity later = launcher();
        assertNull(over(later));
        assertNotNull(later.findViewById(android.R.id.list));
    }
}
