package com.nordedex.geneious.common.operations;

/**
 * Named work, other than document operations, that must finish before the application shuts down.
 * Shown by {@link OperationManager#getPendingOperationNames()}.
 */
public final class OperationsInProgress {
    private OperationsInProgress() {
    }

    public static void begin(String name) {
        OperationManager.pendingOperationNames.add(name);
    }

    /**
     * Ends one piece of work of this name begun with {@link #begin(String)}.
     */
    public static void end(String name) {
        OperationManager.pendingOperationNames.remove(name);
    }
}
