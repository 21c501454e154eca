package com.nordedex.core.documents;

/**
 * Base for in-memory document lists that fill themselves when populated. Interrupting marks the
 * list cancelled; subclasses check {@link #isCancelled()} while populating.
 */
public abstract class AbstractDocumentList extends MemoryDocumentList implements PopulatableDocumentList {
    private volatile boolean cancelled = false;

    public void interrupt() {
        cancelled = true;
    }

    public boolean isCancelled() {
        return cancelled;
    }
}
