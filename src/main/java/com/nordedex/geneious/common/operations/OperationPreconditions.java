package com.nordedex.geneious.common.operations;

import com.nordedex.geneious.publicapi.plugin.DocumentOperationException;

/**
 * The checks every licensed operation runs before it touches its documents.
 */
public final class OperationPreconditions {
    private OperationPreconditions() {
    }

    /**
     * @throws DocumentOperationException if the license does not allow the operation to run
     */
    public static void check() throws DocumentOperationException {
        OperationAvailability.checkAvailable();
    }
}
