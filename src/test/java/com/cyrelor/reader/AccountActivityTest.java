/*
 * Drives the sign-in screen under Robolectric by typing into its fields and clicking its buttons.
 * It checks the toasts shown, the UserAccount singleton and the intents started. ServerRule
 * supplies the server the screen talks to. Some tests stop it, either to force a network failure
 * or to show that no request is sent. Answers that come back from the server are awaited with
 * ServerRule.waitFor. Checks that happen on the device only need the main looper idled. Each test
 * gets a new activity from setUp.
 */
package com.cyrelor.reader;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.widget.EditText;

import com.cyrelor.base.account.UserAccount;
import com.idw.transformers.reader.R;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import java.util.Observer;
import java.util.concurrent.atomic.AtomicBoolean;

@RunWith(RobolectricTestRunner.class)
public class AccountActivityTest {

    @Rule
    public ServerRule rule = new ServerRule();

    private AccountActivity activity;

    @Before
    public void setUp() {
        // setup() runs the activity through create, start and resume, so its views exist before
        // any helper looks them up.
        activity = Robolectric.buildActivity(AccountActivity.class).setup().get();
    }

    /**
     * Fills both fields before the click, because the button reads them when it is pressed.
     */
    private void signIn(String email, String password) {
        ((EditText) activity.findViewById(R.id.signin_email)).setText(email);
        ((EditText) activity.findViewById(R.id.signin_password)).setText(password);
        activity.findViewById(R.id.signin_button).performClick();
    }

    private void awaitToast() throws InterruptedException {
        // The condition only asks whether any toast exists, so callers reset ShadowToast between
        // steps; otherwise the previous toast would satisfy it at once.
        ServerRule.waitFor(() -> ShadowToast.getLatestToast() != null);
    }

    @Test
    public void signingInKeepsTheUserTellsObserversAndCloses() throws Exception {
        AtomicBoolean told = new AtomicBoolean();
        // Registered before signing in, so the notification sent on success is recorded.
        Observer observer = (o, arg) -> told.set(true);
        UserAccount.getInstance(activity).addObserver(observer);

        signIn("reader@example.com", "secret123");
        // The screen finishes itself only after a successful sign-in, so this also waits for the
        // account to be stored.
        ServerRule.waitFor(activity::isFinishing);

        assertTrue(told.get());
        assertTrue(UserAccount.getInstance(activity).isLoggedIn());
        assertEquals("Rae Reader", UserAccount.getInstance(activity).getUser().name);
        // UserAccount is a singleton that outlives this activity, so the observer is removed
        // before the test ends.
        UserAccount.getInstance(activity).deleteObserver(observer);
    }

    @Test
    public void serverRefusalsShowTheirMessages() throws Exception {
        // Two different refusals: a wrong password for a known email, then an email the server
        // does not know. Each maps to its own message.
        signIn("reader@example.com", "wrong");
        awaitToast();
        assertEquals(activity.getString(R.string.pref_invalid_password), ShadowToast.getTextOfLatestToast());

        ShadowToast.reset();
        signIn("nobody@example.com", "secret123");
        awaitToast();
        assertEquals(activity.getString(R.string.pref_invalid_email), ShadowToast.getTextOfLatestToast());
        assertFalse(UserAccount.getInstance(activity).isLoggedIn());
    }

    @Test
    public void invalidInputIsRefusedBeforeAnyRequest() {
        // With the server stopped, any request would end in the unknown-error toast. Seeing the
        // validation messages instead shows that the input is checked before anything is sent.
        rule.server.stop();
        signIn("", "secret123");
        // No network is involved, so idling the main looper is enough for the toast to appear.
        shadowOf(getMainLooper()).idle();
        assertEquals(activity.getString(R.string.pref_enter_email), ShadowToast.getTextOfLatestToast());

        signIn("not-an-email", "secret123");
        shadowOf(getMainLooper()).idle();
        assertEquals(activity.getString(R.string.pref_enter_valid_email), ShadowToast.getTextOfLatestToast());

        signIn("reader@example.com", "");
        shadowOf(getMainLooper()).idle();
        assertEquals(activity.getString(R.string.pref_enter_a_password), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void unreachableServerGivesTheUnknownError() throws Exception {
        rule.server.stop();
        signIn("reader@example.com", "secret123");
        awaitToast();
        assertEquals(activity.getString(R.string.pref_unknown_error), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void signUpOpensTheSignUpPage() {
        // The sign-up link hands a VIEW intent for the sign-up address to whatever app can open
        // it.
        activity.findViewById(R.id.label_signup).performClick();
        Intent started = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, started.getAction());
        assertEquals(activity.getString(R.string.signup_url), started.getDataString());
    }

    @Test
    public void resetPasswordAnswersKnownAndUnknownEmails() throws Exception {
        activity.findViewById(R.id.label_i_forgot).performClick();
        // Idles so that the reset-password view opened by the tap exists before its field is
        // looked up.
        shadowOf(getMainLooper()).idle();
        EditText email = activity.findViewById(R.id.email_to_reset);
        assertNotNull(email);

        email.setText("not-an-email");
        activity.findViewById(R.id.send_reset_email_button).performClick();
        shadowOf(getMainLooper()).idle();
        assertEquals(activity.getString(R.string.pref_enter_valid_email), ShadowToast.getTextOfLatestToast());

        ShadowToast.reset();
        email.setText("reader@example.com");
        activity.findViewById(R.id.send_reset_email_button).performClick();
        awaitToast();
        assertEquals(activity.getString(R.string.pref_password_reset), ShadowToast.getTextOfLatestToast());

        ShadowToast.reset();
        email.setText("nobody@example.com");
        activity.findViewById(R.id.send_reset_email_button).performClick();
        awaitToast();
        // For an unknown email, the server's own message is shown word for word rather than a
        // string resource.
        assertEquals("We could not find an account for that email address.", ShadowToast.getTextOfLatestToast());

        ShadowToast.reset();
        // Clicks again with the last email after stopping the server, so the failure comes from
        // the network and not from validation.
        rule.server.stop();
        activity.findViewById(R.id.send_reset_email_button).performClick();
        awaitToast();
        assertEquals(activity.getString(R.string.pref_unknown_error), ShadowToast.getTextOfLatestToast());
    }
}
