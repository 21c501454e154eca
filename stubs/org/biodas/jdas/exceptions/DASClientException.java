// Stand-in for the DAS client library org.biodas.jdas, which no registry serves: only what DasClientDemo calls.
package org.biodas.jdas.exceptions;

/**
 * A DAS request failed: the server could not be reached or its answer could not be read.
 */
public class DASClientException extends Exception {
    public DASClientException(String message) {
        super(message);
    }

    public DASClientException(String message, Throwable cause) {
        super(message, cause);
    }
}
