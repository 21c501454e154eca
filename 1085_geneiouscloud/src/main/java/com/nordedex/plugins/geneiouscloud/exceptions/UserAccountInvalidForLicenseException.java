package com.nordedex.plugins.geneiouscloud.exceptions;

import com.nordedex.plugins.geneiouscloud.activate.CloudLicenseManager;

import javax.annotation.Nullable;

/**
 * The user's account is not valid for the license; the cause is the {@link LicensingException} describing why.
 */
public class UserAccountInvalidForLicenseException extends FailureToGetLicenseException {

    /**
     * The cause must be a LicensingException; getCause casts it and throws ClassCastException
     * otherwise.
     */
    public UserAccountInvalidForLicenseException(Exception e, @Nullable CloudLicenseManager.LicenseDetails previousLicenseDetails, boolean wasPreviousLicenseLost) {
        super(e, previousLicenseDetails, wasPreviousLicenseLost);
    }

    @Override
    public synchronized LicensingException getCause() {
        return (LicensingException) super.getCause();
    }
}
