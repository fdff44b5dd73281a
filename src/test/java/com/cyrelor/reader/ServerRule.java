/*
 * JUnit rule that prepares each Robolectric test. Before the test runs, it clears the process-wide
 * sign-up flag, fixes the external storage folders, starts StubServer and writes the server's URL
 * and the first-start flag into the default preferences, all before any activity is built. After
 * the test it stops the server and sets billing back to unpaid. It also offers two helpers:
 * waitFor polls on the main looper, and signIn signs a user in synchronously.
 */
package com.cyrelor.reader;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.preference.PreferenceManager;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowEnvironment;

import com.cyrelor.base.account.UserAccount;
import com.cyrelor.base.core.util.PasswordHasher;
import com.cyrelor.base.net.ApiClientProvider;
import com.cyrelor.base.net.models.SigninParams;
import com.cyrelor.stubs.StubServer;
import com.cyrelor.stubs.billing.BillingService;

import org.junit.rules.ExternalResource;

import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.function.BooleanSupplier;

/**
 * Starts the stub service on a free port and points the app's base-URL setting at it; each test
 * begins with the process's sign-up prompt unshown and ends with the billing stand-in unpaid again.
 */
public class ServerRule extends ExternalResource {

    /**
     * Made absolute once, so both storage settings point at the same folder whatever the working
     * directory is.
     */
    private static final Path EXTERNAL_STORAGE = Paths.get("target", "external-storage").toAbsolutePath();

    public StubServer server;

    @Override
    protected void before() throws Throwable {
        com.cyrelor.base.Application.signUpPromptShown = false;
        // As on a device, the public folders (Pictures, where shared images go) are in the external
        // storage, and it stays in one place (FileProvider keeps the folders it first finds).
        ShadowEnvironment.setExternalStorageDirectory(EXTERNAL_STORAGE);
        ShadowEnvironment.setExternalStoragePublicDirectory(EXTERNAL_STORAGE);
        server = StubServer.start(0);
        // commit writes synchronously, so the server URL is stored before the test builds an
        // activity that reads it.
        PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit()
                .putString(ApiClientProvider.PREF_BASE_URL, server.baseUrl())
                .putBoolean(DrawerActivity.PREF_FIRST_START_DONE, true).commit();
    }

    @Override
    protected void after() {
        server.stop();
        BillingService.getInstance().setPaid(false);
    }

    /** Runs the main looper until the condition holds (replies arrive on other threads). */
    public static void waitFor(BooleanSupplier condition) throws InterruptedException {
        // Unlike SeriesActivityTest.await, each round only runs tasks already due and never moves
        // the clock, so delayed posts do not fire here.
        long deadline = System.currentTimeMillis() + 10_000;
        while (!condition.getAsBoolean()) {
            assertTrue("timed out", System.currentTimeMillis() < deadline);
            Thread.sleep(10);
            shadowOf(getMainLooper()).idle();
        }
    }

    /** Signs the stub service's user in (every test user's password is secret123). */
    public static void signIn(String email) throws Exception {
        // The request runs blocking on the calling thread, and the password is hashed before it is
        // sent; whatever body comes back is passed to setUser.
        android.app.Application app = RuntimeEnvironment.getApplication();
        UserAccount.getInstance(app).setUser(ApiClientProvider.getClient(app)
                .signIn(new SigninParams(email, PasswordHasher.hash("secret123"))).execute().body());
    }
}
