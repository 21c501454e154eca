package com.nordedex.misc.java;

/**
 * A Java virtual machine failed to launch because it could not get the memory it was asked to use.
 */
public class InsufficientMemoryException extends JavaLaunchFailureException {
    public InsufficientMemoryException(int errorCode, String message) {
        super(errorCode, message);
    }
}
