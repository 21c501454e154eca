package com.nordedex.geneious.common.operations;

/**
 * Registers document operations that are run outside the operation manager (e.g. from the command
 * line), so they are known to be in progress while they run.
 */
public class ActiveOperations {

    private ActiveOperations() {
    }

    /**
     * Registers the operation as started; must be followed by {@link #unregister(OperationManagerCallback)}.
     */
    public static void register(OperationManagerCallback callback) {
        OperationManager.addCallback(callback);
    }

    /**
     * Registers the operation as finished.
     */
    public static void unregister(OperationManagerCallback callback) {
        OperationManager.removeCallback(callback);
    }
}
