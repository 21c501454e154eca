/*
 * Base type for changes that are applied to viewer state and described by a toString label.
 */
package com.nordedex.plugins.sequenceviewer;

public abstract class ViewerAction {
    public abstract void apply(SequenceViewerManager state);

    @Override
    public abstract String toString();
}
