package com.nordedex.geneious.common.operations;

import com.nordedex.geneious.publicapi.documents.AnnotatedPluginDocument;
import com.nordedex.geneious.publicapi.plugin.DocumentOperation;
import com.nordedex.geneious.publicapi.plugin.DocumentOperationException;
import com.nordedex.geneious.publicapi.plugin.SequenceSelection;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import javax.swing.JComponent;

/**
 * Keeps track of the document operations in progress: their callbacks, and the names of other work that
 * must finish before the application shuts down (see {@link OperationsInProgress}). Listeners are told when
 * an operation starts and finishes.
 */
public final class OperationManager {
    private static final List<OperationManagerCallback> callbacks = new CopyOnWriteArrayList<OperationManagerCallback>();
    static final List<String> pendingOperationNames = new CopyOnWriteArrayList<String>();
    private static final List<OperationListener> listeners = new CopyOnWriteArrayList<OperationListener>();
    private static volatile OperationLauncher operationLauncher;

    private OperationManager() {
    }

    /**
     * Told when a document operation starts and finishes.
     */
    public interface OperationListener {
        void operationStarted(OperationManagerCallback operation);

        void operationFinished(OperationManagerCallback operation);
    }

    /**
     * Starts a document operation chosen by the user, for instance from a viewer.
     */
    public interface OperationLauncher {
        void launch(DocumentOperation operation, List<AnnotatedPluginDocument> documents, SequenceSelection sequenceSelection,
                    String label, JComponent component);
    }

    /**
     * Work done for a document operation (for instance by plugin code) that returns a result.
     */
    public static abstract class ResultTask<T> {
        protected abstract Object perform() throws DocumentOperationException;

        /**
         * @return the result of {@link #perform()}
         */
        @SuppressWarnings("unchecked")
        public T execute() throws DocumentOperationException {
            return (T) perform();
        }
    }

    /**
     * Work done for a document operation (for instance by plugin code) without a result.
     */
    public static abstract class VoidTask {
        protected abstract void perform() throws DocumentOperationException;

        public void execute() throws DocumentOperationException {
            perform();
        }
    }

    public static void setOperationLauncher(OperationLauncher launcher) {
        operationLauncher = launcher;
    }

    public static void addOperationListener(OperationListener listener) {
        listeners.add(listener);
    }

    /**
     * Registers the callback of an operation about to run, without telling listeners yet
     * (see {@link #startOperation(OperationManagerCallback)}).
     */
    public static void beginOperation(OperationManagerCallback callback) {
        callbacks.add(callback);
    }

    /**
     * Tells listeners that the registered operation has started.
     */
    public static void startOperation(OperationManagerCallback callback) {
        for (OperationListener listener : listeners) {
            listener.operationStarted(callback);
        }
    }

    /**
     * Unregisters the callback of an operation and tells listeners it has finished.
     */
    public static void endOperation(OperationManagerCallback callback) {
        if (callbacks.remove(callback)) {
            for (OperationListener listener : listeners) {
                listener.operationFinished(callback);
            }
        }
    }

    /**
     * Registers the callback of an operation about to run and tells listeners it has started.
     */
    public static void addCallback(OperationManagerCallback callback) {
        beginOperation(callback);
        startOperation(callback);
    }

    public static void removeCallback(OperationManagerCallback callback) {
        endOperation(callback);
    }

    /**
     * @param resumable true for the operations that can be resumed after a restart, false for the others
     */
    public static List<OperationManagerCallback> getCallbacks(boolean resumable) {
        List<OperationManagerCallback> result = new ArrayList<OperationManagerCallback>();
        for (OperationManagerCallback callback : callbacks) {
            if (callback.canResume() == resumable) {
                result.add(callback);
            }
        }
        return result;
    }

    /**
     * @param resumable       true for the operations that can be resumed after a restart, false for the others
     * @param includeCanceled whether to include operations that have been canceled but not yet finished
     */
    public static List<OperationManagerCallback> getCallbacks(boolean resumable, boolean includeCanceled) {
        List<OperationManagerCallback> result = new ArrayList<OperationManagerCallback>();
        for (OperationManagerCallback callback : getCallbacks(resumable)) {
            if (includeCanceled || callback.getProgressFrame() == null || !callback.getProgressFrame().isCanceled()) {
                result.add(callback);
            }
        }
        return result;
    }

    /**
     * @return the names of the work in progress, other than document operations, that holds up shutting down
     */
    public static List<String> getPendingOperationNames() {
        return new ArrayList<String>(pendingOperationNames);
    }

    public static List<String> getBlockingCallbacks() {
        return getPendingOperationNames();
    }

    public static String getSemiDisabledMessage(String actionName, String help) {
        return OperationMessages.getSemiDisabledMessage(actionName, help);
    }
}
