/*
 * Body of resetPassword, which Gson writes as a single email field.
 */
package com.cyrelor.base.net.models;

public class ResetPasswordParams {
    public final String email;

    public ResetPasswordParams(String email) {
        this.email = email;
    }
}
