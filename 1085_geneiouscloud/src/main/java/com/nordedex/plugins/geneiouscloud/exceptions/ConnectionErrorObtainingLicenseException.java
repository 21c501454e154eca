/*
 * Wraps an ApiException as a FailureToGetLicenseException, keeping the license details held before
 * the attempt and whether that license was lost.
 */
package com.nordedex.plugins.geneiouscloud.exceptions;

import com.nordedex.nucleus.rest.client.error.ApiException;
import com.nordedex.plugins.geneiouscloud.activate.CloudLicenseManager;

import javax.annotation.Nullable;

public class ConnectionErrorObtainingLicenseException extends FailureToGetLicenseException {
    public ConnectionErrorObtainingLicenseException(ApiException e, @Nullable CloudLicenseManager.LicenseDetails previousLicenseDetails, boolean wasPreviousLicenseLost) {
        super(e, previousLicenseDetails, wasPreviousLicenseLost);
    }

    @Override
    public synchronized ApiException getCause() {
        return (ApiException) super.getCause();
    }
}
