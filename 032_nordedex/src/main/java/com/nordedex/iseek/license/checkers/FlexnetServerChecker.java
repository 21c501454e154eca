package com.nordedex.iseek.license.checkers;

import com.nordedex.iseek.license.LicensingMethod;
import com.nordedex.iseek.license.ManagedLicense;
import com.nordedex.iseek.license.VendorStringLicense;

/**
 * If this license has been checked out from a FlexNet License Server it must be checked back in
 */
public class FlexnetServerChecker implements LicenseContainer {
    private final VendorStringLicense checkedLicense;
    private final LicensingMethod method;

        @Override
    public LicensingMethod getMethod() {
        return method;
    }

    FlexnetServerChecker(LicensingMethod method, ManagedLicense context) {
        this.method = method;
        // Fails with ClassCastException at construction unless the context's license information
        // is a VendorStringLicense.
        this.checkedLicense = (VendorStringLicense)context.getLicenseInformation();
    }

    @Override
    public void start2() {
        // Do nothing
    }

    @Override
    public void update(boolean removal) {
        // Checks in on every update, whether the checker is being replaced or the license is being
        // removed.
        checkedLicense.checkIn();
    }
}
