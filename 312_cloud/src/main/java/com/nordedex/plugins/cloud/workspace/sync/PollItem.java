/*
 * Pairs a display name with a cancelable that tells SyncPoller when to drop the item. It also
 * holds a loader that builds a fresh query on each poll. The loader starts null and must be set
 * before polling, since SyncPoller calls it unchecked.
 */
package com.nordedex.plugins.cloud.workspace.sync;

import com.nordedex.geneious.publicapi.documents.AnnotatedPluginDocument;
import com.nordedex.plugins.cloud.workspace.requests.DocumentQuery;

import java.util.Collection;
import java.util.function.Function;

import jebl.util.Cancelable;
import jebl.util.ProgressListener;

public class PollItem {
    public final String name;
    private final Cancelable cancelable;
    public Function<ProgressListener, DocumentQuery<?, ?, ? extends Collection<AnnotatedPluginDocument>>> documentLoader = null;

    public PollItem(Cancelable cancelable, String name) {
        this.name = name;
        this.cancelable = cancelable;
    }

    public boolean isCancelled() {
        return cancelable.isCanceled();
    }
}
