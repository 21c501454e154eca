package com.nordedex.geneious.publicapi.plugin;

/**
 * A service that runs document operations somewhere other than this computer, e.g. on a server.
 */
public abstract class GeneiousRemoteService extends GeneiousService {

    /**
     * @param operation a document operation
     * @return true if this service can run the operation
     */
    public abstract boolean supportsOperation(DocumentOperation operation);

    /**
     * Thrown when some of the jobs asked for (e.g. to cancel) could not be handled.
     */
    public static class SomeJobsFailedException extends Exception {
        public SomeJobsFailedException(String message) {
            super(message);
        }

        public SomeJobsFailedException(String message, Throwable cause) {
            super(message, cause);
        }
    }
}
