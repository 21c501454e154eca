package com.nordedex.utilities;

import com.nordedex.geneious.common.logs.Logs;

public class Messages {

    private static ErrorMessageHandler errorHandler;

    /**
     * send an error message to be handled by the registered ErrorMessageHandler
     * @return false
     */
    public static boolean reportError(final String message) {
        // Always logged, even with no handler registered.
        Logs.logWarning(message);
        if(errorHandler!=null) {
            // The handler runs later through CallSoon, not on the caller's stack.
            CallSoon.schedule(new Runnable() {
                public void run() {
                    errorHandler.handleError(message);
                }
            });
        }
        // Returning false lets callers write "return reportError(...)".
        return false;
    }

    /**
     *
     * @param handler the ErrorMessageHandler to be used by reportError
     */
    public static void setErrorHandler(ErrorMessageHandler handler) {
        errorHandler = handler;
    }
    
    public static ErrorMessageHandler getErrorHandler() {
        return errorHandler;
    }

    public interface ErrorMessageHandler {
        public void handleError(final String errorMessage);
    }
}
