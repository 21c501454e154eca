package com.nordedex.misc.java;

/**
 * A Java virtual machine failed to launch for a reason that was not recognised in its output.
 */
public class UnknownLaunchFailureException extends JavaLaunchFailureException {
    public UnknownLaunchFailureException(int errorCode, String message) {
        super(errorCode, message);
    }
}
