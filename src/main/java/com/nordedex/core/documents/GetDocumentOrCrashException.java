package com.nordedex.core.documents;

/**
 * Thrown (unchecked) when a document's contents cannot be loaded by a caller that cannot recover.
 */
public class GetDocumentOrCrashException extends RuntimeException {
    public GetDocumentOrCrashException() { }
    public GetDocumentOrCrashException(String message) { super(message); }
    public GetDocumentOrCrashException(String message, Throwable cause) { super(message, cause); }
    public GetDocumentOrCrashException(Throwable cause) { super(cause); }
}
