/*
 * Reply model for resetPassword and claimWork, and the parser for bodies of refused calls.
 */
package com.cyrelor.base.net.models;

import com.google.gson.Gson;

import okhttp3.ResponseBody;

/** The service's reply body, on success and on errors. */
public class ErrorResponse {
    public String errorMessage;
    /** On a refused download: the user's download limit. */
    public int downloadsMax;

    /** Reads an error reply's body, which retrofit does not convert; null when there is none. */
    public static ErrorResponse from(ResponseBody body) {
        try {
            // Malformed JSON makes Gson throw an unchecked exception, caught so a bad body yields
            // null like a missing one.
            return body == null ? null : new Gson().fromJson(body.charStream(), ErrorResponse.class);
        } catch (RuntimeException e) {
            return null;
        }
    }
}
