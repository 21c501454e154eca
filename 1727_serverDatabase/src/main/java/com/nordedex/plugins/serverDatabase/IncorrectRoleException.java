/*
 * A checked exception that carries only a message, passed to Exception.
 */
package com.nordedex.plugins.serverDatabase;

class IncorrectRoleException extends Exception {
    public IncorrectRoleException(String message) {
        super(message);
    }
}
