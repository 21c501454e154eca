/*
 * Backspace-style text deletion whose work is done by AbstractDeleteText.deleteText. This class
 * only fixes the direction flag and the character count, and lets two presses in the same
 * direction merge into one action.
 */
package com.nordedex.plugins.sequenceviewer.editing;

import com.nordedex.plugins.sequenceviewer.SequenceViewerContext;

public class BackspaceTextAction extends AbstractDeleteText {

    /** Create a BackspaceTextAction that goes left if <code>fillFromLeft</code> is true, or right otherwise. */
    public BackspaceTextAction(final boolean fillFromLeft) {
        super(fillFromLeft, 1);
    }

    /**
     * Merging sums the counts, so backspace 2 and backspace 3 give "backspace 5"; both actions
     * must share fillFromLeft.
     */
    public BackspaceTextAction(BackspaceTextAction a, BackspaceTextAction b) {
        super(a.fillFromLeft, a.count + b.count);
        if(a.fillFromLeft != b.fillFromLeft) throw new IllegalArgumentException("BackspaceText combination must have same fillFromLeft status");
        if(a.fillFromLeft != b.fillFromLeft) throw new IllegalArgumentException("BackspaceText combination must have same fillFromLeft status");
    }

    public String toString() {
        return (fillFromLeft ? "alt-" : "") + "backspace " + count;
    }

    public EditingAction apply2(final SequenceViewerContext context, final boolean forUndo, boolean allowPartialAlignments) {
        return deleteText(context, true);
    }
}
