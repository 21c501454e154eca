package com.nordedex.plugins.sequenceviewer.editing;

import com.nordedex.plugins.sequenceviewer.selection.SelectedRegion;

/**
 * An edit of residues made by dragging in the viewer.
 */
public abstract class SequenceEdit extends EditOperation {

    /** @return the region the edit changes */
    public abstract SelectedRegion getTarget();
}
