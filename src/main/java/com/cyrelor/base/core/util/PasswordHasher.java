/*
 * Returns the lower-case hex of the SHA-256 digest of the password's UTF-8 bytes, which is always
 * 64 characters.
 */
package com.cyrelor.base.core.util;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

/** Hashes a password (SHA-256, lower-case hex) so that only the hash leaves the device. */
public final class PasswordHasher {

    private PasswordHasher() {
    }

    public static String hash(String password) {
        try {
            byte[] digest = MessageDigest.getInstance("SHA-256").digest(password.getBytes(StandardCharsets.UTF_8));
            StringBuilder hex = new StringBuilder();
            for (byte b : digest) {
                // Each byte becomes two hex digits. A negative byte such as -1 prints as "ff"
                // because Formatter adds 256 to negative bytes.
                hex.append(String.format("%02x", b));
            }
            return hex.toString();
        } catch (NoSuchAlgorithmException e) {
            // SHA-256 is required on every Java platform, so this branch only turns a checked
            // exception into an unchecked one.
            throw new IllegalStateException(e);
        }
    }
}
