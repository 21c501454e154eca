/*
 * Checked exception declared by each method of the server BLAST service interface; its
 * constructors only pass message and cause on to Exception.
 */
package com.nordedex.plugins.ncbi.blast.server.stubs;

/**
 * A failure reported by the server BLAST service.
 */
public class RemoteDatabaseServiceException extends Exception {
    public RemoteDatabaseServiceException() { }
    public RemoteDatabaseServiceException(String message) { super(message); }
    public RemoteDatabaseServiceException(String message, Throwable cause) { super(message, cause); }
    public RemoteDatabaseServiceException(Throwable cause) { super(cause); }
}
