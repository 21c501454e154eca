package com.nordedex.geneious.common;

/**
 * Thrown when a file or service cannot be reached over the network.
 */
public class NetworkException extends java.io.IOException {
    public NetworkException() {
    }

    public NetworkException(String message) {
        super(message);
    }

    public NetworkException(String message, Throwable cause) {
        super(message, cause);
    }

    public NetworkException(Throwable cause) {
        super(cause);
    }
}
