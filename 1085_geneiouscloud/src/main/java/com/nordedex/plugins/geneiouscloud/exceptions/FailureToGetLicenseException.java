/*
 * Abstract checked base for failures to get a license. It wraps the underlying exception as its
 * cause and records the license details held before the attempt, or null if there were none. It
 * also records whether that earlier license was lost. Subclasses narrow getCause to the exception
 * type they wrap.
 */
package com.nordedex.plugins.geneiouscloud.exceptions;

import com.nordedex.plugins.geneiouscloud.activate.CloudLicenseManager;

import javax.annotation.Nullable;

public abstract class FailureToGetLicenseException extends Exception {
    @Nullable
    private final CloudLicenseManager.LicenseDetails previousLicenseDetails;
    private boolean wasPreviousLicenseLost;

    public FailureToGetLicenseException(Exception e, @Nullable CloudLicenseManager.LicenseDetails previousLicenseDetails, boolean wasPreviousLicenseLost) {
        super(e);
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
