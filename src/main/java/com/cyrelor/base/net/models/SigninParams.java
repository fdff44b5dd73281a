/*
 * Body of signIn, which Gson writes as an object with email and password fields; both stay fixed
 * once built.
 */
package com.cyrelor.base.net.models;

/** Sign-in request: the email and the hash of the password (never the password itself). */
public class SigninParams {
    public final String email;
    public final String password;

    public SigninParams(String email, String password) {
        this.email = email;
        this.password = password;
    }
}
