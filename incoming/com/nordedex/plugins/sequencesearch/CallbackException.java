package com.nordedex.plugins.sequencesearch;

/**
 * Unchecked exception thrown out of a search result callback, carrying the real failure as its cause.
 */
public class CallbackException extends RuntimeException {
    public CallbackException() { }
    public CallbackException(String message) { super(message); }
    public CallbackException(String message, Throwable cause) { super(message, cause); }
    public CallbackException(Throwable cause) { super(cause); }
}
