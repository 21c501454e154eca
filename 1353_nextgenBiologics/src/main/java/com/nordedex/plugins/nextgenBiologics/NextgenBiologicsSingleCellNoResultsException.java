/*
 * A DocumentOperationException subtype whose only constructor passes a message to the superclass.
 */
package com.nordedex.plugins.nextgenBiologics;

import com.nordedex.geneious.publicapi.plugin.DocumentOperationException;

public class NextgenBiologicsSingleCellNoResultsException extends DocumentOperationException {
    public NextgenBiologicsSingleCellNoResultsException(String message) {
        super(message);
    }
}
