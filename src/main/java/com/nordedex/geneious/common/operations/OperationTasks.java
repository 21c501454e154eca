package com.nordedex.geneious.common.operations;

import com.nordedex.geneious.publicapi.plugin.DocumentOperationException;
import com.nordedex.geneious.usagetracking.UsageTrackingConstants;

/**
 * Work done for document operations.
 */
public final class OperationTasks {
    private OperationTasks() {
    }

    /**
     * Work done away from the event thread for an operation, such as fetching its options.
     */
    public static abstract class BackgroundTask {
        protected abstract void execute() throws DocumentOperationException;
    }

    /**
     * Records in the local usage log that the operation was run.
     */
    public static void recordOperationUse(String operationId) {
        UsageTrackingConstants.getUsageLogger().info("operationUsed=" + operationId);
    }
}
