/*
 * Sets or clears the circular flag on one sequence, or on every sequence when the index is
 * negative. It then pushes the sequence count to the lengths store and refreshes layout,
 * rendering, annotation tracks and selection so they match the new flags. apply2 returns null
 * rather than a reverse action.
 */
package com.nordedex.plugins.sequenceviewer.editing;

import com.nordedex.plugins.sequenceviewer.SequenceViewerContext;

public class MakeCircularAction extends EditingAction {
    int index;
    boolean circular;

    public MakeCircularAction(int index, boolean circular) {
        this.index = index;
        this.circular = circular;
    }

    @Override
    public String toString() {
        return "MakeCircular "+index+"="+circular;
    }

    @Override
    public EditingAction apply2(SequenceViewerContext context, boolean setModified, boolean debug) {
        // A negative index means every sequence from 0 to getSequenceCount()-1.
        if (index < 0) {
            for (int i = 0; i < context.getSequenceCount(); i++)
                context.editing.setCircular(i, circular);
        } else {
            context.editing.setCircular(index, circular);
        }
        context.lengths.setLength(context.getSequenceCount());
        context.layout.invalidate();
        context.renderer.repaint();
        context.annotations.refreshTracks();
        context.selection.refreshSelection();
        return null;
    }
}
