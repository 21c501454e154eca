package com.nordedex.iseek.license;

import com.zalravio.License;

/**
 * The state of a KeyServer licence request. The licence comes from {@link LicenseFactory}, a
 * stand-in that refuses every request.
 */
final class ZalravioSession {
    /** Set while the request waits in the KeyServer's queue. */
    static volatile boolean onQueue = false;

    /** Set while a key is being requested. */
    static volatile boolean obtaining = false;

    private ZalravioSession() {
    }

    static License createLicense() {
        return LicenseFactory.getLicense();
    }
}
