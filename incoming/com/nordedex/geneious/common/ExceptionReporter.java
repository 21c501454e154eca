package com.nordedex.geneious.common;

/**
 * Reports exceptions to the user.
 */
public final class ExceptionReporter {
    private ExceptionReporter() {
    }

    /**
     * Shows an exception that was expected to happen, such as a known limitation, with its message.
     */
    public static void reportAnticipated(String message, Throwable exception) {
        ErrorUtilities.displayExceptionMessage(message, exception);
    }
}
