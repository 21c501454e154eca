package com.nordedex.utilities;

/**
 * Where error messages raised by the utilities are shown to the user; see {@link Messages}.
 */
public class ErrorDisplay {

    private ErrorDisplay() {
    }

    /**
     * Shows an error message to the user.
     */
    public interface Handler {
        void showError(String message);
    }

    /**
     * Makes handler show the error messages passed to {@link Messages#showErrorMessage(String)}; null
     * stops showing them (they are still logged).
     */
    public static void setHandler(final Handler handler) {
        Messages.setErrorMessageHandler(handler == null ? null : new Messages.ErrorMessageHandler() {
            public void showErrorMessage(String message) {
                handler.showError(message);
            }
        });
    }
}
