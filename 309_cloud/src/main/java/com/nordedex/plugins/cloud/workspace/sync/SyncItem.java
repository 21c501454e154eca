/*
 * Names one item to keep syncing and reports cancellation through the given Cancelable.
 */
package com.nordedex.plugins.cloud.workspace.sync;

import com.nordedex.plugins.cloud.workspace.requests.WorkspaceRequest;

import java.util.function.Function;

import jebl.util.Cancelable;
import jebl.util.ProgressListener;

public class SyncItem {
    public final String name;
    private final Cancelable cancelable;
    /**
     * Builds the request to run for this item; left null until a caller assigns it.
     */
    public Function<ProgressListener, WorkspaceRequest<?, ?, ?>> requestFactory = null;

    public SyncItem(Cancelable cancelable, String name) {
        this.name = name;
        this.cancelable = cancelable;
    }

    public boolean isCanceled() {
        return cancelable.isCanceled();
    }
}
