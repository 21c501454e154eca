/*
 * Places a position label within a row: blank columns before and after it, the document interval
 * whose end positions are printed, and the label width, all derived from one end length of the
 * FragmentGeometry.
 */
package unnamed;

import com.nordedex.geneious.publicapi.documents.sequence.NucleotideSequenceDocument;
import com.nordedex.geneious.publicapi.documents.sequence.SequenceAnnotationInterval;

class EndSpan {
    final int startOffset;
    final int endOffset;
    final int length;
    final SequenceAnnotationInterval span;

    private EndSpan(int startOffset, int endOffset, SequenceAnnotationInterval span, int length) {
        this.startOffset = startOffset;
        this.endOffset = endOffset;
        this.span = span;
        this.length = length;
    }

    static EndSpan forwardSpan(NucleotideSequenceDocument document, FragmentGeometry geometry) {
        return new EndSpan(0, geometry.rightLength * 2, IntervalFinder.reverseInterval(document, geometry.getLeftEnd()), labelWidth(geometry.getLeftEnd()));
    }

    private static int labelWidth(int end) {
        // This is the width between the two end letters: an end of 7 bases gives 11, the same gap
        // that EndLabeler leaves between its two bars.
        return end * 2 - 3;
    }

    static EndSpan reverseSpan(NucleotideSequenceDocument document, FragmentGeometry geometry) {
        return new EndSpan(geometry.leftLength * 2, 0, IntervalFinder.forwardInterval(document, geometry.getRightEnd()), labelWidth(geometry.getRightEnd()));
    }
}
