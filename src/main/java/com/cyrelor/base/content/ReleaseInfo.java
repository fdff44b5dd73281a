/*
 * Holds only the ReleaseType enum; the private constructor keeps the class from being
 * instantiated.
 */
package com.cyrelor.base.content;

/** Where a work stands for this user. */
public final class ReleaseInfo {

    /** Not yet bought, owned in the cloud, being downloaded, or downloaded to this device. */
    public enum ReleaseType {
        NOT_OWNED, OWNED, DOWNLOADING, ON_DEVICE
    }

    private ReleaseInfo() {
    }
}
