package com.nordedex.iseek.license;

import com.nordedex.geneious.common.Program;
import com.zalravio.License;
import com.zalravio.ksapi;

/**
 * The license held from a Zalravio KeyServer, and the state of the calls made to it.
 */
public final class ZalravioLicense {
    private ZalravioLicense() {
    }

    /** Set while a call to the KeyServer client is in progress, so that two calls are never made at once. */
    public static volatile boolean busy = false;

    /** Set while waiting in the KeyServer's queue for a license to become free. */
    public static volatile boolean queued = false;

    private static License license;

    /**
     * @return the KeyServer license of this program, created on first use under the program's name and
     * with no product ID (0)
     */
    public static synchronized License getLicense() {
        if (license == null) {
            license = new License(0, Program.name());
        }
        return license;
    }

    /**
     * Hands the license back to the KeyServer, if one is held.
     */
    public static synchronized void release() {
        if (license != null) {
            license.release();
        }
    }

    /**
     * @return whether the KeyServer reports the license as still held and valid
     */
    public static synchronized boolean isLicenseValid() {
        return license != null && license.getNotValidCode() == ksapi.KEY_SUCCESS;
    }
}
