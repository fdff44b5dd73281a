/*
 * Activity for signing in: it starts with the sign-in fragment, swaps to the reset-password
 * fragment on request and opens the sign-up URL in another app, receiving each outcome through
 * AuthCallback.
 */
package com.cyrelor.reader;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;

import androidx.appcompat.app.AppCompatActivity;

import com.cyrelor.base.account.UserAccount;
import com.cyrelor.base.auth.AuthCallback;
import com.cyrelor.base.net.models.User;
import com.idw.transformers.reader.R;

/**
 * Hosts the sign-in screen and, on request, the reset-password screen. A signed-in user is kept
 * by UserAccount, and the screen closes.
 */
public class AccountActivity extends AppCompatActivity implements AuthCallback {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_account);
        // On recreation the fragment manager restores the fragment, so adding it again would stack
        // a second one.
        if (savedInstanceState == null) {
            getFragmentManager().beginTransaction().add(R.id.account_container, new SigninFragment()).commit();
        }
    }

    @Override
    public void onSignedIn(User user) {
        // The user is stored before finishing, so later requests carry its token.
        UserAccount.getInstance(this).setUser(user);
        finish();
    }

    @Override
    public void onSignupRequested() {
        startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(getString(R.string.signup_url))));
    }

    @Override
    public void onForgotPasswordRequested() {
        // The back stack entry lets Back return to the sign-in fragment.
        getFragmentManager().beginTransaction().replace(R.id.account_container, new ResetPasswordFragment())
                .addToBackStack(null).commit();
    }
}
