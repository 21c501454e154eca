package com.nordedex.plugins.cloud.workspace;

import com.nordedex.geneious.publicapi.utilities.Logs;
import com.nordedex.plugins.cloud.client.exceptions.RequestCancelledException;
import com.nordedex.plugins.cloud.client.exceptions.RequestExecutionException;
import com.nordedex.plugins.cloud.client.CloudWorkspaceClient;
import com.nordedex.plugins.cloud.signposting.SignpostingSetup;
import com.nordedex.plugins.cloud.signposting.TimedEvent;
import com.nordedex.plugins.cloud.workspace.requests.WorkspaceRequest;

import java.util.concurrent.atomic.AtomicInteger;

import jebl.util.Cancelable;

/**
 * Executes {@link WorkspaceRequest}s. The item locks of a request are acquired first; while holding them the request
 * is pre-executed under the workspace state lock, executed in the background and post-executed under the state lock
 * again. Tasks that the request queued to run without the state lock are run last.
 */
public final class WorkspaceRequestExecutor {
    /**
     * In milliseconds, going by the 10000 value and the millisecond durations logged here.
     */
    public static final int DEFAULT_LOCK_TIMEOUT = 10000;

    /**
     * Count of the {@link WorkspaceRequest}s currently executing whose {@link WorkspaceRequest#isReadOnly2()} is true.
     */
    private static final AtomicInteger activeRequests = new AtomicInteger();

    private final LockRegistry lockManager = new LockRegistry();

    private final WorkspaceLocalDataManager workspace;

    private final SignpostingSetup signpostTracker;

    public WorkspaceRequestExecutor(WorkspaceLocalDataManager workspace, SignpostingSetup timeTracker) {
        this.workspace = workspace;
        this.signpostTracker = timeTracker;
    }


    /**
     * Executes the given request, recording its timing as a signposting event.
     *
     * @param <R> the result type of the request
     * @return the result of the request's post-execute step
     */
    public <R> R execute(WorkspaceRequest<?, ?, R> operation, CloudWorkspaceClient client) throws RequestExecutionException {
        try {
            // The flag is read twice, here and in finally; it must not change during execution or
            // the count drifts.
            if (operation.isReadOnly2()) {
                activeRequests.incrementAndGet();
            }

            String commandName = operation.getClass().getSimpleName();
            // The event is named after the request class, so each request type is timed
            // separately.
            TimedEvent event = signpostTracker.recorder.createEvent(commandName, "WorkspaceRequest");
            signpostTracker.recorder.startEvent(event);

            operation.setWorkspace(workspace);
            return executeWithLock(operation, client, event);
        } finally {
            if (operation.isReadOnly2()) {
                activeRequests.decrementAndGet();
            }
        }
    }

    /** Returns true if there are any in-progress read-only {@link WorkspaceRequest}s. */
    public static boolean hasActiveRequests() {
        return activeRequests.get() > 0;
    }


    /**
     * Acquires the item locks of the request, then runs its pre-execute, background and post-execute steps, and
     * finally the tasks it queued to run without the state lock.
     *
     * @param <R> the result type of the request
     * @return the result of the request's post-execute step
     */
    private <N, R> R executeWithLock(WorkspaceRequest<N, ?, R> operation, CloudWorkspaceClient client, TimedEvent event)
            throws RequestExecutionException {
        try {
            WorkspaceLockManager itemLockManager = new WorkspaceLockManager(lockManager);
            long t2 = Logs.start();

            final WorkspaceItemLock lock = new WorkspaceItemLock();
            operation.applyLock(lock);
            itemLockManager.setItemLock(lock);

            event.startPhase("lock acquisition");
            Cancelable cancelable = operation.getCancelable();
            // Item locks are held until the try block exits, covering all three steps and the
            // queued tasks.
            try (DocumentCallback handle = itemLockManager.acquireLocks(cancelable)) {
                // Acquisition may return after the cancelable is canceled; checking here stops
                // work before start is called.
                if (cancelable.isCanceled()) {
                    throw new RequestCancelledException();
                }
                event.endPhase();
                Logs.duration(t2, 5000L,
                        "Lock acquisition complete for a Cloud request (" + operation.getClass().getName() + ")");

                operation.start(handle);
                // Later steps, and the finally block, rely on start having run.
                assert operation.isStarted(): "Workspace request should be started by now";
                long t4 = Logs.start();

                event.startPhase("preExecute");
                try {
                    // Pre-execute runs under the state lock so it sees a consistent local state.
                    synchronized (workspace.getStateLock()) {
                        operation.prepare(workspace);
                    }
                } finally {
                    event.endPhase();
                }
                Logs.duration(t4, 100L,
                        "pre-executing a Cloud request (" + operation.getClass().getName() + ")");

                event.startPhase("doInBackground");
                N result;
                try {
                    // The background step runs without the state lock, so other requests can read
                    // or change state meanwhile; post-execute must cope.
                    result = operation.execute(client);
                } finally {
                    event.endPhase();
                }

                CallbackRegistry callbackRegistry = new CallbackRegistry();
                R finished;
                try {
                    long t5 = Logs.start();
                    synchronized (workspace.getStateLock()) {
                        event.startPhase("postExecute");
                        try {
                            // Tasks queued here run only after the state lock is released, so they
                            // can take other locks without a deadlock.
                            finished = operation.finishRequest(workspace, result, callbackRegistry);
                        } finally {
                            event.endPhase();
                        }
                    }
                    Logs.duration(t5, 1000L,
                            "post-executing a Cloud request (" + operation.getClass().getName() + ")");
                } finally {
                    // Queued tasks run even when post-execute throws.
                    event.startPhase("noLockTaskList.exec");
                    try {
                        callbackRegistry.runAll();
                    } finally {
                        event.endPhase();
                    }
                }
                return finished;
            }
        } finally {
            synchronized (workspace.getStateLock()) {
                // When locking failed or was canceled, start is called with no handle so that
                // finish always follows a start.
                if (!operation.isStarted()) {
                    operation.start(null);
                }
                operation.finish();
                // The event ends here even on failure, after every phase has been closed.
                signpostTracker.recorder.endEvent(event);
            }
        }
    }
}
