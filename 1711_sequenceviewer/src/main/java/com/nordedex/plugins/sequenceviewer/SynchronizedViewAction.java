package com.nordedex.plugins.sequenceviewer;

/**
 * Describes a change to be made to a synchronized viewer so that it matches
 * the state of the viewer that posted it.
 */
public abstract class SynchronizedViewAction {

    public abstract void apply(SequenceViewerManager context);

    public abstract String toString();
}
