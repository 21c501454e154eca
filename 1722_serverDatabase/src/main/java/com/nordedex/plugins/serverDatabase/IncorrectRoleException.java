/*
 * Checked exception that carries only a message, with no cause.
 */
package com.nordedex.plugins.serverDatabase;

public class IncorrectRoleException extends Exception {

    public IncorrectRoleException(String message) {
        super(message);
    }
}
