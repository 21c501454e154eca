/*
 * Checked exception with no state of its own; its constructors pass an optional message and cause
 * straight to Exception.
 */
package com.nordedex.plugins.sequenceviewer.extraction;

public class CantLoadDocumentException extends Exception {
    public CantLoadDocumentException() { }
    public CantLoadDocumentException(String message) { super(message); }
    public CantLoadDocumentException(String message, Throwable cause) { super(message, cause); }
    public CantLoadDocumentException(Throwable cause) { super(cause); }
}
