/*
 * Reads the overhang annotations at both ends of one nucleotide sequence document and keeps them
 * as a left and a right Overhang. Their match states are set later, when neighbouring documents
 * are linked through joinTo. Each annotation interval is checked against the sequence ends: an
 * interval starting at the first base is the left overhang, and one ending at the last base is the
 * right overhang. Intervals touching neither end are ignored.
 */
package com.nordedex.geneious.common.sequenceconcatenation.documentorderingoption;

import com.nordedex.geneious.publicapi.documents.AnnotatedPluginDocument;
import com.nordedex.geneious.publicapi.documents.sequence.NucleotideSequenceDocument;
import com.nordedex.geneious.publicapi.documents.sequence.SequenceAnnotation;
import com.nordedex.geneious.publicapi.documents.sequence.SequenceAnnotationInterval;
import com.nordedex.geneious.publicapi.plugin.DocumentOperationException;
import com.nordedex.geneious.publicapi.utilities.SequenceUtilities;

class DocumentOverhangs {
    final AnnotatedPluginDocument document;
    final Overhang left;
    final Overhang right;

    DocumentOverhangs(AnnotatedPluginDocument document) throws DocumentOperationException {
        this.document = document;

        Overhang leftOverhang = null;
        Overhang rightOverhang = null;

        // The cast assumes the document holds a nucleotide sequence; any other kind throws
        // ClassCastException.
        NucleotideSequenceDocument d = (NucleotideSequenceDocument)document.getDocument();
        for (SequenceAnnotation annotation : SequenceUtilities.getAnnotationsOfType(d, "overhang")) {
            for (SequenceAnnotationInterval interval : annotation.getIntervals()) {
                // Intervals are 1-based and inclusive. For a sequence of length 10, the interval
                // 7..10 becomes substring(6, 10), which is the last four bases.
                String overhangSequence =
                        d.getSequenceString().substring(interval.getMinimumIndex() - 1, interval.getMaximumIndex());

                // An interval covering the whole sequence starts at 1, so it is taken as the left
                // overhang only.
                if (interval.getMinimumIndex() == 1) {
                    // A second interval at the same end aborts the whole read instead of
                    // overwriting the first one.
                    if (leftOverhang != null) {
                        throw new DocumentOperationException(
                                "Document " + document.getName() + " has more than one left overhang");
                    }
                    // A right-to-left interval marks the overhang as reversed, and matching
                    // requires neighbouring overhangs to have opposite directions.
                    leftOverhang = new Overhang(overhangSequence, interval.getDirection() == SequenceAnnotationInterval.Direction.rightToLeft);
                } else if (interval.getMaximumIndex() == d.getSequenceLength()) {
                    if (rightOverhang != null) {
                        throw new DocumentOperationException(
                                "Document " + document.getName() + " has more than one right overhang");
                    }
                    rightOverhang = new Overhang(overhangSequence, interval.getDirection() == SequenceAnnotationInterval.Direction.rightToLeft);
                }
            }
        }

        // An end with no annotation gets an empty, blunt overhang rather than null, so callers can
        // use left and right without checks.
        left = leftOverhang == null ? new Overhang("", false) : leftOverhang;
        right = rightOverhang == null ? new Overhang("", false) : rightOverhang;
    }

    /**
     * Matches this document's right end against the next document's left end, and sets the state
     * on both ends.
     */
    void joinTo(DocumentOverhangs overhangs) {
        right.matchWith(overhangs.left);
    }

    void clearLeft() {
        left.clearMatchedness();
    }

    void clearRight() {
        right.clearMatchedness();
    }
}
