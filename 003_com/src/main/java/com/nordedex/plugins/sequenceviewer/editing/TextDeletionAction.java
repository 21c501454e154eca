/*
 * Shared deletion routine for the backspace and forward-delete actions: removeText repeats one
 * deletion step repeatCount times. Each step gets the spans of the current selection from the
 * editor and deletes one column per span at its anchor, or the column before it for backspace. It
 * moves later spans and already-built carets through shiftRegion, then replaces the selection with
 * one caret per span. Because the selection is replaced at the end of each step, the next repeat
 * starts from the new caret positions.
 */
package com.nordedex.plugins.sequenceviewer.editing;

import com.nordedex.geneious.publicapi.utilities.Interval;
import com.nordedex.plugins.sequenceviewer.SequenceViewer2;

import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;

import unnamed.SequenceRegion;

/**
 * Base class for backspace and forward-delete actions.
 */
abstract class TextDeletionAction extends EditingAction {
    /**
     * Number of key presses this action stands for; subclasses start it at 1 and add the counts
     * together when merging.
     */
    final int repeatCount;
    /**
     * Passed unchanged to shiftBases for every deletion this action makes.
     */
    final boolean fillFromLeft;

    public TextDeletionAction(boolean fillFromLeft, int repeatCount) {
        this.fillFromLeft = fillFromLeft;
        this.repeatCount = repeatCount;
    }

    protected EditingAction removeText(SequenceViewer2 viewer, boolean backspace) {
        int repeatCount = this.repeatCount;
        assert !viewer.selection.isEmpty();

        for (int i = 0; i < repeatCount; i++) {
            List<SequenceRegion> remainingSpans = viewer.editor.getSpansFor(viewer.selection.getSelectedRegions());
            List<SequenceRegion> newSelectedSpans = new ArrayList<SequenceRegion>();

            for(int spanIndex = 0; spanIndex < remainingSpans.size(); spanIndex++) {
                SequenceRegion affectedSpan = remainingSpans.get(spanIndex);
                SequenceRegion partner = affectedSpan.getPartner();
                Interval base = affectedSpan.getInterval();
                // selPos starts at the anchor's first column; for backspace it drops by one, so a
                // caret at column 7 deletes column 6.
                int selPos = affectedSpan.getAnchor().getMin();
                if (backspace) {
                    selPos--; // we are examining the base BEFORE the selected base as per standard backspace
                }
                int removalRow = selPos;
                // A negative position, as with backspace at column 0, deletes nothing and leaves
                // the caret at column 0.
                if(selPos >= 0) {
                    viewer.editor.shiftBases(base.getMin(),
                            base.getMaxInclusive(),
                            selPos,
                            selPos,
                            viewer.gapIndex,
                            fillFromLeft);

                    // now adjust all the spans in the list if they happen to have been affected.
                    for(int adjustIndex = spanIndex + 1; adjustIndex < remainingSpans.size(); adjustIndex++) {
                        // Spans not yet processed in this step may lie on the edited rows, so each
                        // is passed through shiftRegion with those rows and the deleted column
                        // before it is used.
                        SequenceRegion src = remainingSpans.get(adjustIndex);
                        SequenceRegion adjusted = AnnotationEditor.shiftRegion(src, base, selPos);
                        remainingSpans.set(adjustIndex, adjusted);
                    }
                    // Carets already built in this step go through the same shiftRegion
                    // adjustment, so they stay consistent with the deletion just made.
                    for(int adjustIndex = 0; adjustIndex < newSelectedSpans.size(); adjustIndex++) {
                        SequenceRegion src = newSelectedSpans.get(adjustIndex);
                        SequenceRegion adjusted = AnnotationEditor.shiftRegion(src, base, selPos);
                        newSelectedSpans.set(adjustIndex, adjusted);
                    }
                }
                else {
                    removalRow = 0;
                    selPos = 0;
                }

                if(partner != null && partner.isUnbounded()) {
                    // an unbounded partner gets its caret on interval -1
                    newSelectedSpans.add(new SequenceRegion(new Interval(-1), new Interval(removalRow, removalRow)));
                }
                else {
                    // The caret keeps the span's row interval and is a single-column interval at
                    // the deleted position.
                    newSelectedSpans.add(new SequenceRegion(base, new Interval(removalRow, removalRow)));
                }
            }

            // combine multiple spans of the same region, but lose the partner.
            LinkedHashSet<SequenceRegion> selectIntervals = new LinkedHashSet<SequenceRegion>(newSelectedSpans);
            // replaceIntervals installs the new carets here, and the next repeat reads them back
            // through getSelectedRegions.
            viewer.selection.replaceIntervals(new ArrayList<SequenceRegion>(selectIntervals));
        }

        // Always returns null, so neither subclass gets an undo action from this routine.
        return null;
    }
}
