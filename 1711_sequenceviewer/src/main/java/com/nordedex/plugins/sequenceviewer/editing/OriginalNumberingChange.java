/*
 * Sets custom numbering for one sequence by storing it as "extracted region" annotations. Each of
 * these maps a residue range to a start and end number. Existing extracted and translated region
 * annotations are removed first. Forward numbering from 1, or an empty sequence, adds nothing, so
 * the call only clears. Otherwise one annotation covers the whole sequence, or two when the
 * numbering crosses zero, which is skipped. Afterwards the row, the annotations and the numbering
 * track are refreshed.
 */
package com.nordedex.plugins.sequenceviewer.editing;

import com.nordedex.geneious.publicapi.documents.sequence.SequenceAnnotation;
import com.nordedex.geneious.publicapi.documents.sequence.SequenceAnnotationInterval;
import com.nordedex.plugins.sequenceviewer.SequenceViewerContext;

public class OriginalNumberingChange extends EditAction {
    final int sequenceIndex;
    final int numberingStart;
    final boolean reverse;

    public OriginalNumberingChange(int sequenceIndex, int numberingStart, boolean reverse) {
        this.sequenceIndex = sequenceIndex;
        this.numberingStart = numberingStart;
        this.reverse = reverse;
    }

    public String toString() {
        return "ChangeOriginalNumbering:" + sequenceIndex + "," + numberingStart + "," + reverse;
    }

    @Override
    public EditAction apply2(SequenceViewerContext context, boolean adjustSelection, boolean silent) {

        context.annotations.deleteAnnotations("extracted region", null, -2, false);
        context.annotations.deleteAnnotations("translated region", null, -2, false);

        final int length = context.sequences.getLength(sequenceIndex);
        if( (reverse || numberingStart != 1) && length > 0) {
            // The number one past the last residue, e.g. a forward start of -20 over 100 residues
            // gives 80.
            int nextNumber = reverse ? numberingStart - length : numberingStart + length;
            // Counts the residues before the numbering reaches zero: -20 and 100 give next 80, and
            // 100 > 80, so 100 - 80 = 20. In reverse, a start of 20 gives next -80 and 100 + -80 =
            // 20. If next is at least the length, the whole sequence is used.
            final int wrapEnd = (length > nextNumber) ? (reverse ? length + nextNumber : length - nextNumber) : length;
            // A wrap only exists when the split falls strictly inside the sequence.
            final boolean wraps = wrapEnd >= 1 && wrapEnd < length;

            // Without a wrap the end number is one back from next, e.g. start 50 over 100 residues
            // ends at 149. With a wrap the second part ends at next itself because zero is
            // skipped, e.g. 80.
            int secondStart = wraps ? nextNumber : (reverse ? nextNumber+1 : nextNumber-1);

            // First part: in the examples, residues 1..20 numbered -20..-1 forward or 20..1 in
            // reverse; without a wrap, the whole sequence.
            addNumberingAnnotation(context, numberingStart, wraps ? (reverse ? 1 : -1) : secondStart, 1, wraps ? wrapEnd : length);

            if(wraps) {
                // Second part: residues 21..100 numbered 1..80 forward or -1..-80 in reverse.
                addNumberingAnnotation(context, reverse ? -1 : 1, secondStart, wrapEnd+1, length);
            }
        }

        context.rows.annotationsChanged(sequenceIndex);
        context.annotations.refreshAnnotations();
        context.trackList.numbering.update();
        return null;
    }

    /**
     * rangeStart..rangeEnd are residue positions; start and end are the numbers shown for them,
     * stored in the name and in a qualifier.
     */
    private void addNumberingAnnotation(final SequenceViewerContext context, int start, int end, int rangeStart, int rangeEnd) {
        SequenceAnnotationInterval interval = new SequenceAnnotationInterval(start, end);

        SequenceAnnotation a = new SequenceAnnotation("Modified Numbering " + interval.toString(), "extracted region");
        a.addInterval(rangeStart, rangeEnd);
        a.addQualifier("Extracted interval", interval.toString());
        context.annotations.addAnnotation(sequenceIndex, a, false);
    }
}
