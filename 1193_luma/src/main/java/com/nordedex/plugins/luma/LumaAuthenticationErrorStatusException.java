/*
 * Exception for a failed Luma authentication status, with a fixed message asking the user to log
 * in to Luma again, built with or without a status code.
 */
package com.nordedex.plugins.luma;

public class LumaAuthenticationErrorStatusException extends LumaAPIServerStatusException {
    public LumaAuthenticationErrorStatusException(int statusCode) {
        super(statusCode, "Failed to authenticate with Luma. Your session may have expired. " +
                "Try logging in to Luma again.");
    }

    public LumaAuthenticationErrorStatusException() {
        super("Failed to authenticate with Luma. Your session may have expired. " +
                "Try logging in to Luma again.");
    }
}
