package com.nordedex.geneious.common.operations;

/**
 * The document operations running without a user interface, e.g. from the command line.
 */
public final class RunningOperations {
    private static volatile OperationManagerCallback active;

    private RunningOperations() {
    }

    public static void add(OperationManagerCallback callback) {
        OperationManager.addCallback(callback);
    }

    /**
     * Records the operation that is currently doing its work.
     */
    public static void setActive(OperationManagerCallback callback) {
        active = callback;
    }

    public static void remove(OperationManagerCallback callback) {
        if (active == callback) {
            active = null;
        }
        OperationManager.removeCallback(callback);
    }
}
