/*
 * Works out, from selected documents and an optional linked chain of selection ranges, which
 * sequence indices are involved, their shortest length, whether all are circular, and up to two
 * residue intervals for primer design. fromDocuments walks the chain, collecting sequence-index
 * intervals and trying to pair two ranges whose residue intervals nest, using resolveIntervalPair,
 * which can shift an interval by the sequence length on circular sequences. A single alignment
 * document is reported by its alignment length with no index intervals, and a single list document
 * with a summary is answered from that summary.
 */
package com.nordedex.plugins.primerDesign;

import com.nordedex.geneious.publicapi.documents.AnnotatedPluginDocument;
import com.nordedex.geneious.publicapi.documents.DocumentField;
import com.nordedex.geneious.publicapi.documents.PluginDocument;
import com.nordedex.geneious.publicapi.documents.sequence.SequenceAlignmentDocument;
import com.nordedex.geneious.publicapi.documents.sequence.SequenceDocument;
import com.nordedex.geneious.publicapi.documents.sequence.SequenceListDocument;
import com.nordedex.geneious.publicapi.documents.sequence.SequenceListSummary;
import com.nordedex.geneious.publicapi.plugin.DocumentOperationException;
import com.nordedex.geneious.publicapi.plugin.SequenceAnnotationGenerator;
import com.nordedex.geneious.publicapi.plugin.SequenceSelection;
import com.nordedex.geneious.publicapi.plugin.SequenceSelectionWithDocuments;
import com.nordedex.geneious.publicapi.utilities.Interval;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

public class SequenceRegionInfo {
    /**
     * Merged sequence-index intervals with exclusive ends; null when the input is a single
     * alignment document.
     */
    public final List<Interval> intervals;

    /**
     * Shortest length of the covered sequences; gap-excluded on the summary path, the alignment
     * length for an alignment.
     */
    public final int minLength;
    public final boolean circular;
    /**
     * The inner residue interval of a nested pair, or the only range's interval; null with no
     * range given or when the ranges could not all be kept as primer ranges.
     */
    public final Interval primaryInterval;
    /**
     * The outer interval of a nested pair; null unless exactly two ranges paired.
     */
    public final Interval secondaryInterval;

    private SequenceRegionInfo(List<Interval> intervals, int minLength, boolean circular, Interval primaryInterval, Interval secondaryInterval) {
        this.intervals = intervals;
        this.minLength = minLength;
        this.circular = circular;
        this.primaryInterval = primaryInterval;
        this.secondaryInterval = secondaryInterval;
    }

    public static SequenceRegionInfo fromDocuments(AnnotatedPluginDocument[] docs, SequenceAnnotationGenerator.SelectionRange selectionRange) throws DocumentOperationException {
        List<AnnotatedPluginDocument> documentsList = Arrays.asList(docs);
        SequenceSelectionWithDocuments selection = new SequenceSelectionWithDocuments(documentsList);

        List<Interval> intervals;
        List<SequenceAnnotationGenerator.SelectionRange> primerRanges = null;
        Interval primaryInterval = null;
        Interval secondaryInterval = null;
        if (selectionRange == null) {
            // With no selection range, every sequence is covered: indices 0 up to the sequence
            // count.
            intervals = Collections.singletonList(new Interval(0, selection.getSequences().size()));
            if (docs.length == 1) {
                SequenceListSummary summary = getSummary2(docs[0]);
                if (summary != null) {
                    // Circular only when every sequence in the summary is circular.
                    boolean circular = summary.getNumberOfCircularSequences() == summary.getNumberOfSequences();
                    int minLength = (int) summary.getSequenceLengthsExcludingGaps().getMin();
                    // Returns before the merge and alignment checks, so this path skips both.
                    return new SequenceRegionInfo(intervals, minLength, circular, primaryInterval, secondaryInterval);
                }
            }
        } else {
            SequenceAnnotationGenerator.SelectionRange currentSelectionRange = selectionRange;
            intervals = new ArrayList<Interval>();
            primerRanges = new ArrayList<SequenceAnnotationGenerator.SelectionRange>();
            // primerRanges turns null once a range cannot be kept: a third range, or a second one
            // that does not pair with the first. After that it stays null for the rest of the
            // chain.
            do {
                intervals.add(new Interval(currentSelectionRange.getFirstSelectedSequence(), currentSelectionRange.getLastSelectedSequence() + 1));
                if(primerRanges != null) {
                    if(primerRanges.isEmpty()) {
                        primerRanges.add(currentSelectionRange);
                    } else if(primerRanges.size() == 1 && resolveIntervalPair(documentsList, primerRanges.get(0), currentSelectionRange) != null) {
                        primerRanges.add(currentSelectionRange);
                    } else {
                        primerRanges = null;
                    }
                }
            } while ((currentSelectionRange = currentSelectionRange.getNext()) != null);

            if(primerRanges != null) {
                if(primerRanges.size() == 1) {
                    primaryInterval = toInterval(primerRanges.get(0));
                } else {
                    // For example, ranges over residues 10..50 and 20..30 on the same sequence
                    // resolve to [10,51) as secondary and [20,31) as primary.
                    List<Interval> resolved = resolveIntervalPair(documentsList, primerRanges.get(0), primerRanges.get(1));
                    secondaryInterval = resolved.get(0);
                    primaryInterval = resolved.get(1);
                }
            }
        }

        // Passes a mutable copy, since the list may be the immutable singleton built above.
        intervals = Interval.merge(new ArrayList<Interval>(intervals));

        boolean isAlignment = documentsList.size() == 1 && SequenceAlignmentDocument.class.isAssignableFrom(documentsList.get(0).getDocumentClass());
        if (isAlignment) {
            // Alignment circularity is reported as false here whatever the alignment holds.
            return new SequenceRegionInfo(null, (Integer)documentsList.get(0).getFieldValue(DocumentField.SEQUENCE_LENGTH), false, primaryInterval, secondaryInterval);
        }

        boolean allCircular = true;
        // If the intervals cover no index, for example with zero sequences, this stays
        // Integer.MAX_VALUE.
        int minimumLength = Integer.MAX_VALUE;
        for (Interval interval : intervals) {
            // Iterating an Interval yields each sequence index it covers.
            for (int sequenceIndex : interval) {
                SequenceDocument sequence = selection.getSequences().get(sequenceIndex);
                allCircular = allCircular && sequence.isCircular();
                minimumLength = Math.min(minimumLength, sequence.getSequenceLength());
            }
        }

        return new SequenceRegionInfo(intervals, minimumLength, allCircular, primaryInterval, secondaryInterval);
    }

    /**
     * Returns null unless the document is a sequence list whose nucleotide list can supply a
     * summary.
     */
    private static SequenceListSummary getSummary2(AnnotatedPluginDocument apd) throws DocumentOperationException {
        SequenceListSummary summary = null;
        PluginDocument document = apd.getDocument();
        if (document instanceof SequenceListDocument) {
            List<?> nucSeqs = ((SequenceListDocument) document).getNucleotideSequences();
            if (nucSeqs instanceof SequenceListSummary.Provider) {
                summary = ((SequenceListSummary.Provider)nucSeqs).getSummary();
            }
        }
        return summary;
    }

    /**
     * Returns [outer, inner] when one residue interval contains the other, else null. Both ranges
     * must span exactly the same sequences.
     */
    private static List<Interval> resolveIntervalPair(List<AnnotatedPluginDocument> documents, SequenceAnnotationGenerator.SelectionRange r1, SequenceAnnotationGenerator.SelectionRange r2) throws DocumentOperationException {
        if(r1.getFirstSelectedSequence() != r2.getFirstSelectedSequence() || r1.getLastSelectedSequence() != r2.getLastSelectedSequence()) {
            return null;
        }
        Interval i1 = toInterval(r1);
        Interval i2 = toInterval(r2);
        if(i1.contains(i2)) {
            return Arrays.asList(i1, i2);
        } else if(i2.contains(i1)) {
            return Arrays.asList(i2, i1);
        }
        // Wrap-around handling below applies only to a range on a single sequence.
        if(r1.getFirstSelectedSequence() != r1.getLastSelectedSequence()) {
            return null;
        }
        int index = r1.getFirstSelectedSequence();
        boolean circular;
        int length;
        // Index -1 is accepted only for a lone alignment document, taking its length from the
        // document field and treating a nonzero circular length as circular.
        if(index == -1) {
            if(documents.size() != 1) {
                throw new IllegalArgumentException("Index of -1: Expected 1 document, got " + documents.size());
            }
            if(!SequenceAlignmentDocument.class.isAssignableFrom(documents.get(0).getDocumentClass())) {
                throw new IllegalArgumentException("Index of -1: Expected alignment, got a " + documents.get(0).getDocumentClass());
            }
            circular = ((SequenceAlignmentDocument)documents.get(0).getDocument()).getCircularLength() != 0;
            length = (Integer)documents.get(0).getFieldValue(DocumentField.SEQUENCE_LENGTH);
        } else {
            SequenceSelectionWithDocuments selection = new SequenceSelectionWithDocuments(documents);
            // The index selects among the selection's intervals to find the sequence the range
            // lies on.
            SequenceSelection.SelectionInterval interval = selection.getSequenceSelection().getIntervals(true).get(index);
            SequenceDocument sequence = interval.getSequenceIndex().getSequence(documents);
            circular = sequence.isCircular();
            length = sequence.getSequenceLength();
        }
        // One interval may run past the origin (end beyond length); the other is shifted up by
        // length so both use the same coordinates. For example, with length 100, i1 [90,120) and
        // i2 [5,15), i2 becomes [105,115), which i1 contains.
        if(circular) {
            if(i1.getMaxExclusive() > length) {
                i2 = shiftInterval(i2, length);
            } else if(i2.getMaxExclusive() > length) {
                i1 = shiftInterval(i1, length);
            }
            // check that they contain, again
            if(i1.contains(i2)) {
                return Arrays.asList(i1, i2);
            } else if(i2.contains(i1)) {
                return Arrays.asList(i2, i1);
            }
        }
        return null;
    }

    private static Interval shiftInterval(Interval i, int amount) {
        // Shifts only an interval that ends at or before amount; one already past it is returned
        // unchanged.
        if(i.getMaxExclusive() <= amount) {
            return new Interval(i.getFrom() + amount, i.getToExclusive() + amount);
        }
        return i;
    }

    private static Interval toInterval(SequenceAnnotationGenerator.SelectionRange r1) {
        // Converts the inclusive last residue to an exclusive end: residues 10..50 become [10,51).
        return new Interval(r1.getFirstSelectedResidue(), r1.getLastSelectedResidue() + 1);
    }
}
