/*
 * Combines the outcomes of several retrievals into one exception that counts the failures by
 * message and records the total number of successes. Nested composite failures are flattened:
 * their per-message counts and success counts are merged into the new exception. If any failure
 * reports a network connection error, the combined exception is marked as one too.
 */
package com.nordedex.plugins.p2p.rosterEntry;

import com.nordedex.geneious.publicapi.databaseservice.DatabaseServiceException;

import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class CompositeDocumentRetrieverException extends DatabaseServiceException {
    /**
     * Maps each failure message to the number of documents that failed with it; the map is wrapped
     * as unmodifiable once the exception is built.
     */
    private final Map<String, Integer> errorMessageFrequencies;
    private final int numSuccessfulRetrievals;

    /**
     * Returns null when no result failed. For example, one success, one failure with message
     * "timeout", and a composite holding {timeout:2} with 3 successes together give {timeout:3}
     * and 4 successes.
     */
    public static CompositeDocumentRetrieverException forRetrieveResults(List<RetrieveResult> results) {
        boolean networkError = false;
        Map<String, Integer> errorMessageFrequencies = new HashMap<String, Integer>();
        int successes = 0;
        for (RetrieveResult result : results) {
            if (result.isSuccess()) {
                successes++;
            } else {
                DatabaseServiceException exception = result.getException();
                // A failed result must carry an exception.
                assert exception != null;
                if (exception.isNetworkConnectionError()) {
                    networkError = true;
                }
                if(exception instanceof CompositeDocumentRetrieverException) {
                    CompositeDocumentRetrieverException myException = (CompositeDocumentRetrieverException) exception;
                    for (Map.Entry<String, Integer> failureEntry : myException.errorMessageFrequencies.entrySet()) {
                        increment(errorMessageFrequencies, failureEntry.getKey(), failureEntry.getValue());
                    }
                    successes += myException.numSuccessfulRetrievals;
                } else {
                    increment(errorMessageFrequencies, result.getException().getMessage(), 1);
                }
            }
        }
        if(errorMessageFrequencies.isEmpty()) return null;
        return new CompositeDocumentRetrieverException(errorMessageFrequencies, networkError, successes);
    }

    private CompositeDocumentRetrieverException(Map<String, Integer> errorMessageFrequencies, boolean networkConnectionError, int numSuccesses) {
        super(getMessage(errorMessageFrequencies, numSuccesses), networkConnectionError);
        this.errorMessageFrequencies = Collections.unmodifiableMap(errorMessageFrequencies);
        this.numSuccessfulRetrievals = numSuccesses;
    }


    /**
     * Adds value to the existing count for key, starting from 0 when the key is absent.
     */
    private static void increment(Map<String, Integer> map, String key, int value) {
        Integer toPut = map.get(key);
        if(toPut == null) toPut = 0;
        map.put(key, toPut + value);
    }

    private static String getMessage(Map<String, Integer> errorMessageFrequencies, int numSuccesses) {
        StringBuilder message = new StringBuilder();
        // The opening line depends on whether at least one retrieval succeeded.
        if(numSuccesses == 0) {
            message.append("Documents did not download successfully:\n\n");
        } else {
            message.append("Not all documents downloaded successfully:\n\n");
        }
        for (Map.Entry<String, Integer> entry : errorMessageFrequencies.entrySet()) {
            // Entries keyed by RetrieveResult.success() are left out of the message.
            if(!entry.getKey().equals(RetrieveResult.success())) {
                int count = entry.getValue();
                message.append(count).append(" document");
                // Produces lines such as "1 document failed due to reason: x" and "3 documents
                // failed due to reason: x".
                if(!(count == 1)) {
                    message.append("s");
                }
                message.append(" failed due to reason: ").append(entry.getKey()).append("\n");
            }
        }
        return message.toString();
    }
}
