/*
 * Exception that is never retryable, whatever its cause. It exposes ERROR_CODE as a public
 * constant for other code to compare against.
 */
package com.nordedex.plugins.cloud.client.exceptions;

public class OrganizationUsersLimitExceededException extends ClientException {

    public static final String ERROR_CODE = "OrganizationUsersLimitExceeded";

    public OrganizationUsersLimitExceededException(String message, Throwable cause) {
        super(message, cause);
    }

    /**
     * Overrides the base rule, so even a network-flagged cause does not make this exception
     * retryable.
     */
    @Override
    public boolean looksRetryable() {
        return false;
    }
}
