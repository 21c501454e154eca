package com.nordedex.geneious.publicapi.plugin;

public class DocumentOperationException extends Exception {
    public DocumentOperationException(String message) {
        super(message);
    }

    public DocumentOperationException(String message, Throwable cause) {
        super(message, cause);
    }

    public DocumentOperationException(Throwable cause) {
        super(cause);
    }

    public static class Canceled extends DocumentOperationException {
        public Canceled() {
            super("Canceled");
        }
    }

    /**
     * Checks for the Canceled subclass and certain magic messages.
     * 
     * @return whether this exception was caused by the operation being canceled.
     */
    public boolean isCanceled() {
        // Both spellings are accepted because an exception that is not the Canceled subclass can
        // still mean cancellation through its message alone.
        return this instanceof Canceled || "Cancelled".equals(getMessage()) || "Canceled".equals(getMessage());
    }
}
