/*
 * Pairs a display name with a cancel source and the factory that builds the request to poll;
 * DocumentsPoller drops the item once the source reports cancellation.
 */
package com.nordedex.plugins.cloud.workspace.polling;

import com.nordedex.plugins.cloud.workspace.requests.CloudRequest;

import java.util.function.Function;

import jebl.util.Cancelable;
import jebl.util.ProgressListener;

public class PollItem {
    public final String name;
    private final Cancelable cancelable;
    public Function<ProgressListener, CloudRequest<?,?,?>> requestFactory = null;

    public PollItem(Cancelable cancelable, String name) {
        this.name = name;
        this.cancelable = cancelable;
    }

    public boolean isCancelled() {
        return this.cancelable.isCanceled();
    }
}
