/*
 * Holds one named poll target for PollItemSync: a factory that builds a fresh request on every
 * poll, and a cancel source that makes the sync drop the item once it is canceled. Equality is by
 * identity.
 */
package com.nordedex.plugins.cloud.workspace.sync;

import com.nordedex.geneious.publicapi.documents.AnnotatedPluginDocument;
import com.nordedex.plugins.cloud.workspace.requests.WorkspaceRequest;

import java.util.Collection;
import java.util.function.Function;

import jebl.util.Cancelable;
import jebl.util.ProgressListener;

public class PollItem {
    public final String name;
    private final Cancelable cancelable;
    public Function<ProgressListener, WorkspaceRequest<?, ?, ? extends Collection<AnnotatedPluginDocument>>> requestFactory = null;

    public PollItem(Cancelable cancelable, String name) {
        this.name = name;
        this.cancelable = cancelable;
    }

    public boolean isCanceled() {
        return cancelable.isCanceled();
    }
}
