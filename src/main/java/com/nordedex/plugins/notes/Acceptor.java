package com.nordedex.plugins.notes;

/**
 * Acceptor interface to call back to accept values.
 */
public interface Acceptor {
    /**
     * Receives one value; what counts as accepting is up to the implementer.
     */
    void accept(Object obj);
}
