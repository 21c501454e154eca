/*
 * Deletes count residues through the inherited deleteResidues. Two such actions can be merged into
 * one that deletes their summed count.
 */
package com.nordedex.plugins.sequenceviewer.editing;

import com.nordedex.plugins.sequenceviewer.SequenceViewerManager;

public class DeleteText extends AbstractDeleteResidues {

    /**
     * The flag given here as fillFromLeft is stored by the superclass and read back as wrapAround.
     */
    public DeleteText(boolean fillFromLeft) {
        super(fillFromLeft, 1);
    }

    public DeleteText(DeleteText actionA, DeleteText actionB) {
        super(actionA.wrapAround, actionA.count + actionB.count);
        // This check runs after the super call, so mismatched flags still throw, but only once the
        // combined object is built.
        if(actionA.wrapAround != actionB.wrapAround) throw new IllegalArgumentException("DeleteText combination must have same fillFromLeft status");
    }

    @Override
    public String toString() {
        return (wrapAround ? "alt-" : "") + "delete " + count;
    }

    @Override
    public EditingAction apply(SequenceViewerManager manager, boolean now, boolean oneOfMACT) {
        deleteResidues(manager, false);
        return null;
    }

}
