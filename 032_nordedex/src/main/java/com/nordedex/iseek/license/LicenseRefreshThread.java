/*
 * Runs off the calling thread: it first recomputes the license key hash, then saves the shared
 * license unless a test run is in progress.
 */
package com.nordedex.iseek.license;

import com.nordedex.geneious.publicapi.plugin.TestGeneious;

class LicenseRefreshThread extends Thread {
    final GeneiousLicenseImplementation$4 owner;

    LicenseRefreshThread(GeneiousLicenseImplementation$4 owner) {
        super();
        this.owner = owner;
    }

    @Override
    public void run() {
        GeneiousLicenseImplementation.updateLicenseKeyHash();
        if(!TestGeneious.isRunningTest()) {
            GeneiousLicenseImplementation.license.saveLicense();
        }
    }
}
