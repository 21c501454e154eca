/*
 * Runs each request through fixed phases. First it takes the item and document locks the request
 * declares, then starts it. It runs beforeExecute under the store's state lock, runs the
 * background part without that lock, and applies the result under the state lock. The follow-up
 * tasks collected on the way run last, after the state lock is released. Each request is traced as
 * a profiling span with one phase per step. A static count of exclusive requests in flight is
 * shared by every executor and read through hasActiveWriteRequests.
 */
package com.nordedex.plugins.cloud.workspace;

import com.nordedex.geneious.publicapi.utilities.Logs;
import com.nordedex.plugins.cloud.bootstrap.CloudBootstrap;
import com.nordedex.plugins.cloud.bootstrap.ProfileSpan;
import com.nordedex.plugins.cloud.client.exceptions.RequestCancelledException;
import com.nordedex.plugins.cloud.client.exceptions.RequestExecutionException;
import com.nordedex.plugins.cloud.client.CloudService;
import com.nordedex.plugins.cloud.workspace.requests.UiAwareWorkspaceRequest;

import java.util.concurrent.atomic.AtomicInteger;

import jebl.util.Cancelable;

/**
 * Executes workspace requests on the calling thread while holding the workspace locks they need.
 */
public final class RequestExecutor {
    public static final int MAX_QUEUED_REQUESTS = 10000;

    /**
     * Static, so it counts exclusive requests across all executors. It is raised and lowered in
     * execute's try/finally, so a failing request still gives its count back.
     */
    private static final AtomicInteger writeRequestCount = new AtomicInteger();

    private final WorkspaceLocks locks = new WorkspaceLocks();
    private final CloudWorkspaceManager2 store;
    private final CloudBootstrap tracker;

    public RequestExecutor(CloudWorkspaceManager2 store, CloudBootstrap tracker) {
        this.store = store;
        this.tracker = tracker;
    }

    public <R> R execute(final UiAwareWorkspaceRequest<?, ?, R> request, CloudService implementation) throws RequestExecutionException {
        ProfileSpan executeSpan = null;

        try {
            if (request.isExclusive()) {
                writeRequestCount.incrementAndGet();
            }
            String spanName = request.getClass().getSimpleName();
            executeSpan = tracker.cloudService.createSpan(spanName, "WorkspaceRequest");
            tracker.cloudService.startSpan(executeSpan);
            // Bound to this executor's store before any lock is taken.
            request.setWorkspaceManager(store);
            return executeWithLocks(request, implementation, executeSpan);
        } finally {
            if (request.isExclusive()) {
                writeRequestCount.decrementAndGet();
            }
        }
    }
    
    public static boolean hasActiveWriteRequests() {
        return writeRequestCount.get() > 0;
    }
    
    private <N, R> R executeWithLocks(final UiAwareWorkspaceRequest<N, ?, R> request, CloudService implementation, ProfileSpan traceSpan) throws RequestExecutionException {
        R result;

        try {
            WorkspaceLockAcquirer lockAcquirer = new WorkspaceLockAcquirer(locks);

            long start = Logs.start();

            WorkspaceItemLock itemLock = new WorkspaceItemLock();
            // The request records the items it needs in a fresh WorkspaceItemLock, and the
            // acquirer then locks them through the shared WorkspaceLocks.
            request.applyLock(itemLock);
            lockAcquirer.setItemLock(itemLock);

            traceSpan.beginPhase("lock acquisition");
            Cancelable cancelable = request.getCancelable();
            // The try-with-resources releases every document lock still held when the block ends,
            // including after a failure or cancellation.
            try (DocumentLockSet documentLocks = lockAcquirer.acquireLocks(cancelable)) {
                // Checked after acquisition, so a request canceled while waiting for locks never
                // starts; its locks are still released by the try.
                if (cancelable.isCanceled()) {
                    throw new RequestCancelledException();
                }
                traceSpan.endPhase(); // lock acquisition span finished
                Logs.duration(start, 5000, "Lock acquisition complete for a Cloud request (" + request.getClass().getName() + ")");

                request.start(documentLocks);
                assert request.hasStarted() : "Workspace request should be started by now";

                start = Logs.start();
                traceSpan.beginPhase("preExecute");

                try {
                    synchronized (this.store.getStateLock()) {
                        request.beforeExecute(this.store);
                    }
                } finally {
                    traceSpan.endPhase(); // preExecuteSpan finished
                }

                Logs.duration(start, 100, "pre-executing a Cloud request (" + request.getClass().getName() + ")");
                traceSpan.beginPhase("doInBackground");

                N ntr;
                try {
                    // This phase runs without the state lock, so other threads can use the store
                    // while it runs.
                    ntr = request.runInBackground(implementation);
                } finally {
                    traceSpan.endPhase(); // backgroundSpan finished
                }

                // Tasks queued by applyResult run only after the state lock is released, but while
                // the document locks are still held.
                NamedRunnableList postExecuteEdtTaskList = new NamedRunnableList();
                try {
                    start = Logs.start();

                    synchronized (this.store.getStateLock()) {
                        traceSpan.beginPhase("postExecute");
                        try {
                            result = request.applyResult(this.store, ntr, postExecuteEdtTaskList);
                        } finally {
                            traceSpan.endPhase();  // postExecuteSpan finished
                        }
                    }

                    Logs.duration(start, 1000L, "post-executing a Cloud request (" + request.getClass().getName() + ")");
                } finally {
                    // In a finally block, so the queued tasks run even when applyResult throws.
                    traceSpan.beginPhase("noLockTaskList.exec");
                    try {
                        postExecuteEdtTaskList.runAll();
                    } finally {
                        traceSpan.endPhase();  //noLockTaskListSpan closed.
                    }
                }
            }
        } finally {
            // Makes sure every request is started and finished on every path, even when lock
            // acquisition throws; start(null) passes no document locks. The span is finished here
            // too.
            synchronized (this.store.getStateLock()) {
                //if start(...) was not called somehow, make sure to call it.
                if(!request.hasStarted()) {
                    request.start(null);
                }
                request.finish();
                tracker.cloudService.finishSpan(traceSpan);
            }
        }

        return result;
    }
}
