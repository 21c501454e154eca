package com.nordedex.geneious.common.operations;

import com.nordedex.geneious.publicapi.plugin.DocumentOperationException;
import com.nordedex.geneious.publicapi.plugin.License;

/**
 * Checks that the license allows operations that need the professional version.
 */
public final class OperationAvailability {
    private OperationAvailability() {
    }

    /**
     * @throws DocumentOperationException if the professional version's license is not active
     */
    public static void checkAvailable() throws DocumentOperationException {
        if (!License.isProVersion()) {
            throw new DocumentOperationException("This feature is only available in " + License.proVersionName() + ".");
        }
    }
}
