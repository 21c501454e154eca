/*
 * Checked base of the I/O and malformed-file exceptions, so a caller can catch any VM options file
 * problem with one clause.
 */
package com.nordedex.iseek.application.vmoptions;

/**
 * A problem with the VM options file.
 */
public class VmOptionsFileException extends Exception {
    public VmOptionsFileException() { }
    public VmOptionsFileException(String message) { super(message); }
    public VmOptionsFileException(String message, Throwable cause) { super(message, cause); }
    public VmOptionsFileException(Throwable cause) { super(cause); }
}
