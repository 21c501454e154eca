/*
 * Checked exception that carries only a message string and no cause.
 */
package com.nordedex.plugins.cloud.client.nucleus;

public class LoginException extends Exception {
    public LoginException(String message) {
        super(message);
    }
}
