/*
 * Checked exception with a message, constructible only inside this package.
 */
package com.nordedex.plugins.cloud.login;

public class MalformedManifestException extends Exception {
    MalformedManifestException(String message) {
        super(message);
    }
}
