/*
 * A license failure that wraps the ApiException behind it, together with any previous license
 * details and whether that license was lost.
 */
package com.nordedex.plugins.geneiouscloud.activate.exceptions;

import com.nordedex.nucleus.rest.client.error.ApiException;
import com.nordedex.plugins.geneiouscloud.activate.CloudLicenseManager;

import javax.annotation.Nullable;

public class ConnectionErrorObtainingLicenseException extends FailureToGetLicenseException {
    public ConnectionErrorObtainingLicenseException(ApiException cause, @Nullable CloudLicenseManager.LicenseDetails previousLicenseDetails, boolean wasPreviousLicenseLost) {
        super(cause, previousLicenseDetails, wasPreviousLicenseLost);
    }

    /**
     * The cast holds because the only constructor takes an ApiException as the cause.
     */
    @Override
    public synchronized ApiException getCause() {
        return (ApiException)super.getCause();
    }
}
