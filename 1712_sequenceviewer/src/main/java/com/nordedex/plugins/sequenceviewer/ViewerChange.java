/*
 * Base for viewer updates, each applied to a manager and named by toString.
 */
package com.nordedex.plugins.sequenceviewer;

public abstract class ViewerChange {
    public abstract void apply(SequenceViewerManager context);
    public abstract String toString();
}
