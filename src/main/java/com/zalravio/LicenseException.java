/*
 * Wraps a native result code as an exception whose message and getError value both come from
 * ErrorMessage.fromValue, so an unknown code yields UNKNOWN_ERROR.
 */
package com.zalravio;

public class LicenseException extends java.lang.Exception {
    private ksapi.ErrorMessage errorMessage;

    public LicenseException(int error) {
        super(ksapi.ErrorMessage.fromValue(error).getMessage());
        this.errorMessage = ksapi.ErrorMessage.fromValue(error);
    }

    public LicenseException(int error, Throwable cause) {
        super(ksapi.ErrorMessage.fromValue(error).getMessage(), cause);
        this.errorMessage = ksapi.ErrorMessage.fromValue(error);
    }

    public ksapi.ErrorMessage getError() {
        return errorMessage;
    }
}
