/*
 * Unchecked exception for a failing server status that can carry the numeric status code;
 * LumaSequenceService.retrieve treats any instance of it as the server being unavailable.
 */
package com.nordedex.plugins.luma;

public class LumaAPIServerStatusException extends RuntimeException {
    /**
     * Stays 0 unless the (int, String) constructor is used, so a caller cannot tell a missing code
     * from a real code of 0.
     */
    private int statusCode;

    public LumaAPIServerStatusException() {
    }

    public LumaAPIServerStatusException(String message) {
        super(message);
    }
    public LumaAPIServerStatusException(int statusCode, String message) {
        super(message);
        this.statusCode = statusCode;
    }

    public LumaAPIServerStatusException(String message, Throwable cause) {
        super(message, cause);
    }

    public LumaAPIServerStatusException(Throwable cause) {
        super(cause);
    }

    protected LumaAPIServerStatusException(String message, Throwable cause, boolean enableSuppression,
                                           boolean writableStackTrace) {
        super(message, cause, enableSuppression, writableStackTrace);
    }

    public int getStatusCode() {
        return statusCode;
    }
}
