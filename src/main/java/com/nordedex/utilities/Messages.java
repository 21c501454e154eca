/*
 * Logs each error message as a warning. When a handler has been set, it also passes the message to
 * that handler, either at once or later through CallSoon. Both methods always return false.
 */
package com.nordedex.utilities;

import com.nordedex.geneious.common.logs.Logs;

public class Messages {

    public interface ErrorMessageHandler {
        void showErrorMessage(String message);
    }

    private static ErrorMessageHandler errorMessageHandler;

    public static boolean showErrorMessage(String message) {
        Logs.warning(message);
        if(errorMessageHandler != null) {
            errorMessageHandler.showErrorMessage(message);
        }
        return false;
    }

    // Shows the message later, via CallSoon, rather than immediately
    public static boolean showDelayedErrorMessage(final String message) {
        Logs.warning(message);
        if(errorMessageHandler != null) {
            CallSoon.schedule(new Runnable(){
                public void run() {
                    // The field is read when the task runs, so whichever handler is set at that
                    // time receives the message.
                    errorMessageHandler.showErrorMessage(message);
                }
            });
        }
        return false;
    }

    public static void setErrorMessageHandler(ErrorMessageHandler handler) {
        errorMessageHandler = handler;
    }
}
