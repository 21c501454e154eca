package com.nordedex.misc.java;

/**
 * A Java virtual machine failed to launch because it could not find or load the main class it was given.
 */
public class CouldNotFindMainClassException extends JavaLaunchFailureException {
    public CouldNotFindMainClassException(int errorCode, String message) {
        super(errorCode, message);
    }
}
