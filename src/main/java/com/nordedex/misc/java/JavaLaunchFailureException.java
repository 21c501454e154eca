package com.nordedex.misc.java;

/**
 * A Java virtual machine failed to launch; carries the exit code of the failed launch.
 */
public class JavaLaunchFailureException extends Exception {
    private final int errorCode;

    public JavaLaunchFailureException(int errorCode, String message) {
        super(message);
        this.errorCode = errorCode;
    }

    /**
     * @return the exit code of the process that failed to launch
     */
    public int getErrorCode() {
        return errorCode;
    }
}
