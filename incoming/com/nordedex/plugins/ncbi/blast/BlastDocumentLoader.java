package com.nordedex.plugins.ncbi.blast;

import com.nordedex.geneious.plugins.ProgressIndicator;
import com.nordedex.geneious.publicapi.databaseservice.DatabaseServiceException;
import com.nordedex.geneious.publicapi.databaseservice.RetrieveCallback;

import java.io.IOException;

import org.jdom.JDOMException;

/**
 * Loads BLAST results (an entry, such as a result file or stream) into a hit handler, trying a given number of times.
 */
public abstract class BlastDocumentLoader {
    private final int attempts;
    private final String message;
    private final boolean failureIsWarning;

    /**
     * @param attempts         how many times an entry is tried before it fails
     * @param message          progress message shown while loading
     * @param failureIsWarning true to report a failed entry as a warning on the callback instead of throwing
     */
    protected BlastDocumentLoader(int attempts, String message, boolean failureIsWarning) {
        this.attempts = Math.max(1, attempts);
        this.message = message;
        this.failureIsWarning = failureIsWarning;
    }

    /** @return the message given when the entry cannot be loaded */
    public abstract String getFailureMessage(String identifier);

    /**
     * Reads the entry and passes its elements to the handler.
     */
    protected abstract void loadEntry(ProgressIndicator progressIndicator, AbstractBlastXmlHandler handler, String identifier, RetrieveCallback retrieveCallback)
            throws IOException, JDOMException, DatabaseServiceException;

    /**
     * @param identifier the entry to load (may be null when the loader reads a single source)
     * @throws DatabaseServiceException if every attempt failed and failures are not warnings
     */
    public void load(AbstractBlastXmlHandler handler, String identifier, RetrieveCallback retrieveCallback) throws DatabaseServiceException {
        retrieveCallback.setMessage(message);
        Exception failure = null;
        for (int attempt = 0; attempt < attempts; attempt++) {
            if (retrieveCallback.isCanceled()) {
                return;
            }
            try {
                loadEntry(new ProgressIndicator(), handler, identifier, retrieveCallback);
                return;
            } catch (IOException | JDOMException | DatabaseServiceException e) {
                failure = e;
            }
        }
        if (failureIsWarning) {
            retrieveCallback.issueWarning(getFailureMessage(identifier) + ": " + failure.getMessage(), "BLAST results not loaded");
        } else if (failure instanceof DatabaseServiceException) {
            throw (DatabaseServiceException) failure;
        } else {
            throw new DatabaseServiceException(failure, getFailureMessage(identifier) + ": " + failure.getMessage(), false);
        }
    }
}
