package com.nordedex.geneious.common.operations;

/**
 * Records which operations are used, in the local usage log only.
 */
public final class OperationUsageTracker {
    private OperationUsageTracker() {
    }

    public static void recordUsage(String operationId) {
        OperationTasks.recordOperationUse(operationId);
    }
}
