package com.nordedex.plugins.cloud.login;

/**
 * Unchecked exception that carries only a message; its constructor can be called only from this
 * package.
 */
public class MalformedManifestException extends RuntimeException {
    MalformedManifestException(String message) {
        super(message);
    }
}
