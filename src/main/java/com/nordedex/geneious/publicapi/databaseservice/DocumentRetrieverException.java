package com.nordedex.geneious.publicapi.databaseservice;

/**
 * A {@link DatabaseServiceException} thrown while retrieving documents; kept for code written against
 * its older name.
 */
public class DocumentRetrieverException extends DatabaseServiceException {
    public DocumentRetrieverException(String message, boolean isNetworkConnectionError) {
        super(message, isNetworkConnectionError);
    }

    public DocumentRetrieverException(Throwable cause, String message, boolean isNetworkConnectionError) {
        super(cause, message, isNetworkConnectionError);
    }
}
