/*
 * ClientException that carries only a message and is never flagged as a network failure.
 */
package com.nordedex.plugins.cloud.client.exceptions;

public class InvalidAclException extends ClientException {
    public InvalidAclException(String message) {
        super(message, false);
    }
}
