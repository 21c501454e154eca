package com.nordedex.plugins.sequenceviewer.annotations;

/**
 * Turns exceptions into messages to show the user.
 */
final class ErrorMessages {

    private ErrorMessages() {
    }

    /**
     * @return the exception's message, or its cause's when it has none, or else its class name
     */
    static String getMessage(Throwable e) {
        for (Throwable t = e; t != null; t = t.getCause()) {
            if (t.getMessage() != null && !t.getMessage().isEmpty()) {
                return t.getMessage();
            }
        }
        return e.getClass().getSimpleName();
    }
}
