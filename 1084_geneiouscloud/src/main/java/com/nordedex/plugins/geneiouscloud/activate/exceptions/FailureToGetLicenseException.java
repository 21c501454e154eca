/*
 * Abstract base for failures to get a license. It wraps the underlying exception and records the
 * previous license details, which may be null, and whether that license was lost. Subclasses
 * narrow getCause to their own cause type.
 */
package com.nordedex.plugins.geneiouscloud.activate.exceptions;

import com.nordedex.plugins.geneiouscloud.activate.CloudLicenseManager;

import javax.annotation.Nullable;

public abstract class FailureToGetLicenseException extends Exception {
    @Nullable
    private final CloudLicenseManager.LicenseDetails previousLicenseDetails;
    private boolean wasPreviousLicenseLost;

    public FailureToGetLicenseException(Exception cause, @Nullable CloudLicenseManager.LicenseDetails previousLicenseDetails, boolean wasPreviousLicenseLost) {
        super(cause);

        this.previousLicenseDetails = previousLicenseDetails;
        this.wasPreviousLicenseLost = wasPreviousLicenseLost;
    }

    @Nullable
    public CloudLicenseManager.LicenseDetails getPreviousLicenseDetails() {
        return previousLicenseDetails;
    }

    public boolean wasPreviousLicenseLost() {
        return wasPreviousLicenseLost;
    }
}
