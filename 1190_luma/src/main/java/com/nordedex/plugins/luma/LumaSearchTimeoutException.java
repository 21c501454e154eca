/*
 * Unchecked exception that carries only a caller-supplied message.
 */
package com.nordedex.plugins.luma;

public class LumaSearchTimeoutException extends RuntimeException {
    public LumaSearchTimeoutException(String message) {
        super(message);
    }
}
