package com.nordedex.iseek.license;

import com.zalravio.License;
import com.zalravio.LicenseException;
import com.zalravio.ksapi;

/**
 * STAND-IN THAT REFUSES: holds the KeyServer licence and the state of fetching it. The KeyServer
 * product this program is registered under is not part of this source, so the licence handed out
 * never obtains a key: every request fails as if no KeyServer client were installed.
 */
final class LicenseFactory {
    /** Set while a key is being requested from the KeyServer. */
    static volatile boolean obtainingLicense = false;

    private static volatile boolean queuing = false;

    private static final License LICENSE = new License(0, null) {
        @Override
        public byte[] obtain(int sdvFlags, boolean silent) throws LicenseException {
            throw new LicenseException(ksapi.ErrorMessage.KEY_NOCLIENT.getValue());
        }
    };

    private LicenseFactory() {
    }

    static License getLicense() {
        return LICENSE;
    }

    /**
     * @return whether the last request was put in the KeyServer's queue
     */
    static boolean isQueuing() {
        return queuing;
    }

    static void setQueuing(boolean queuing) {
        LicenseFactory.queuing = queuing;
    }
}
