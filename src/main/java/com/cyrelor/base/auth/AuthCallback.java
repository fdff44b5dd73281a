/*
 * These calls carry sign-in screen outcomes to their host: a finished sign-in, or a request to
 * sign up or reset the password.
 */
package com.cyrelor.base.auth;

import com.cyrelor.base.net.models.User;

/** Implemented by the activity that hosts the sign-in and reset-password screens. */
public interface AuthCallback {
    void onSignedIn(User user);

    void onSignupRequested();

    void onForgotPasswordRequested();
}
