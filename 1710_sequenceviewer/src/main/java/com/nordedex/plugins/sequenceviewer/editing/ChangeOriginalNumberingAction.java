/*
 * Sets a custom residue numbering on one sequence using "extracted region" annotations. apply2
 * first removes the existing extracted and translated region annotations. Unless the numbering is
 * the default (ascending from 1), it then adds one or two annotations whose "Extracted interval"
 * qualifier holds the numbers for a residue range. Afterwards the editor is told the sequence
 * changed, the layout is updated and the numbering panel is refreshed.
 */
package com.nordedex.plugins.sequenceviewer.editing;

import com.nordedex.geneious.publicapi.documents.sequence.SequenceAnnotation;
import com.nordedex.geneious.publicapi.documents.sequence.SequenceAnnotationInterval;
import com.nordedex.plugins.sequenceviewer.SequenceViewerContext;

/**
 * Renumbers a sequence by replacing its extracted and translated region annotations with
 * 'extracted region' annotations that carry an 'Extracted interval' qualifier.
 */
public class ChangeOriginalNumberingAction extends EditingAction {
    final int sequenceIndex;
    final int startNumber;
    final boolean descending;

    /** Create a ChangeOriginalNumberingAction which make the first annotation numbered <code>startNumber</code>,
     * counting upwards if <code>descending</code> is false, or downwards otherwise. */
    public ChangeOriginalNumberingAction(final int sequenceIndex, final int startNumber, final boolean descending) {
        this.sequenceIndex = sequenceIndex;
        this.startNumber = startNumber;
        this.descending = descending;
    }

    @Override
    public String toString() {
        return "ChangeOriginalNumbering:" + sequenceIndex + "," + startNumber + "," + descending;
    }

    @Override
    public EditingAction apply2(final SequenceViewerContext context, final boolean forUndo, final boolean allowPartialAlignments) {
        context.annotations.removeAnnotations("extracted region", null, -2, false);
        context.annotations.removeAnnotations("translated region", null, -2, false);
        final int length = context.sequences.getLength(sequenceIndex);
        // Ascending from 1 is the default numbering, so in that case only the removals above
        // happen and no annotation is added.
        if(descending || startNumber != 1) {
            if(length > 0) {
                final int end = descending ? startNumber - length : startNumber + length;
                // Ascending example: start -2 and length 5 give end 3 and residuesBeforeZero 2, so
                // residues 1-2 get -2..-1 and residues 3-5 get 1..3. Descending example: start 2
                // and length 5 give end -3 and residuesBeforeZero 2, so residues 1-2 get 2..1 and
                // residues 3-5 get -1..-3.
                final int residuesBeforeZero = length > end ? (descending ? length + end : length - end) : length;
                // Numbering skips zero, so a range that crosses it is split into two annotations
                final boolean crossesZero = residuesBeforeZero >= 1 && residuesBeforeZero < length;
                // Without a crossing, the last number is one short of end. For example, start 5
                // with length 3 ascending gives end 8 and last number 7, so a single annotation
                // covers residues 1-3.
                final int lastNumber = crossesZero ? end : (descending ? end + 1 : end - 1);

                addNumberingAnnotation(context, startNumber, crossesZero ? (descending ? 1 : -1) : lastNumber, 1, crossesZero ? residuesBeforeZero : length);
                if(crossesZero) {
                    addNumberingAnnotation(context, descending ? -1 : 1, lastNumber, residuesBeforeZero + 1, length);
                }
            }
        }
        context.editor.annotationsChanged(sequenceIndex);
        context.annotations.updateLayout();
        context.view.numberingPanel.refresh();
        return null;
    }

    /**
     * annotateStart and annotateEnd are 1-based residue positions; the annotation's name and its
     * qualifier both use the range's string form.
     */
    private void addNumberingAnnotation(final SequenceViewerContext context, final int startNumber, final int endNumber, final int annotateStart, final int annotateEnd) {
        final SequenceAnnotationInterval range = new SequenceAnnotationInterval(startNumber, endNumber);
        final SequenceAnnotation sa = new SequenceAnnotation("Modified Numbering " + range.toString(), "extracted region");
        sa.addInterval(annotateStart, annotateEnd);
        sa.addQualifier("Extracted interval", range.toString());
        context.annotations.addAnnotation(sequenceIndex, sa, false);
    }
}
