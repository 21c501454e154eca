/*
 * A license failure whose cause is read back as a LicensingException through the narrowed
 * getCause. It carries the previous license details and the lost flag from its base class.
 */
package com.nordedex.plugins.geneiouscloud.activate.exceptions;

import com.nordedex.plugins.geneiouscloud.activate.CloudLicenseManager;

import javax.annotation.Nullable;

public class UserAccountInvalidForLicenseException extends FailureToGetLicenseException {
    public UserAccountInvalidForLicenseException(Exception cause, @Nullable CloudLicenseManager.LicenseDetails previousLicenseDetails, boolean wasPreviousLicenseLost) {
        super(cause, previousLicenseDetails, wasPreviousLicenseLost);
    }

    @Override
    public synchronized LicensingException getCause() {
        return (LicensingException)super.getCause();
    }
}
