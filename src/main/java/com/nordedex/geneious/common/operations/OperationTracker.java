package com.nordedex.geneious.common.operations;

import com.nordedex.geneious.publicapi.plugin.DocumentOperationException;

import java.util.List;

/**
 * Keeps track of the document operations in progress, using the same registry as {@link OperationManager}.
 */
public final class OperationTracker {
    private OperationTracker() {
    }

    /**
     * Work done for a document operation (for instance by plugin code) that returns a result.
     */
    public static abstract class ResultTask<T> {
        protected abstract T compute() throws DocumentOperationException;

        /**
         * @return the result of {@link #compute()}
         */
        public T evaluate() throws DocumentOperationException {
            return compute();
        }
    }

    /**
     * Work done for a document operation (for instance by plugin code) without a result.
     */
    public static abstract class VoidTask {
        protected abstract void run() throws DocumentOperationException;

        public void execute() throws DocumentOperationException {
            run();
        }
    }

    public static void addOperation(OperationManagerCallback callback) {
        OperationManager.beginOperation(callback);
    }

    public static void notifyOperationStarted(OperationManagerCallback callback) {
        OperationManager.startOperation(callback);
    }

    public static void removeOperation(OperationManagerCallback callback) {
        OperationManager.endOperation(callback);
    }

    /**
     * @param resumable true for the operations that can be resumed after a restart, false for the others
     */
    public static List<OperationManagerCallback> getOperations(boolean resumable) {
        return OperationManager.getCallbacks(resumable);
    }

    /**
     * @return the names of the work in progress, other than document operations, that holds up shutting down
     */
    public static List<String> getServerOperationNames() {
        return OperationManager.getPendingOperationNames();
    }

    /**
     * Starts named work that must finish before shutting down.
     */
    public static void start(String name) {
        OperationsInProgress.begin(name);
    }

    public static void finish(String name) {
        OperationsInProgress.end(name);
    }
}
