/*
 * Unchecked exception that takes a message and, optionally, a cause, so callers need not declare
 * it.
 */
package com.nordedex.plugins.geneiouscloud.login;

public class MisconfiguredEnvironmentException extends RuntimeException {

    public MisconfiguredEnvironmentException(String s) {
        super(s);
    }

    public MisconfiguredEnvironmentException(String s, Throwable throwable) {
        super(s, throwable);
    }
}
