package com.nordedex.geneious.common;

/**
 * Tells the user about errors.
 */
public final class ErrorDialogs {
    private ErrorDialogs() {
    }

    /**
     * Shows the message with the details of the error.
     */
    public static void showError(String message, Throwable error) {
        ErrorUtilities.displayExceptionMessage(message, error);
    }
}
