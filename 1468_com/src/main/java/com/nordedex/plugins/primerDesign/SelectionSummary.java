/*
 * Condenses a set of selected documents and an optional chain of residue selection ranges into one
 * summary. The summary holds merged intervals of selected sequence indices, the minimum and
 * maximum sequence lengths, and circularity. It also holds per-index lengths and circular flags,
 * and, for one range or two nested ranges, a primary and secondary residue interval. `create`
 * covers several cases: no range (whole selection), a single document with a list summary, no
 * documents, a contig alignment, an alignment with only its consensus row selected, and the
 * general per-sequence case. The getters then answer queries per index. They fall back to
 * `maxLength`/`anyCircular` when the lists are empty, or to the only element when a list holds one
 * value.
 */
package com.nordedex.plugins.primerDesign;

import com.nordedex.geneious.publicapi.documents.AnnotatedPluginDocument;
import com.nordedex.geneious.publicapi.documents.DocumentField;
import com.nordedex.geneious.publicapi.documents.sequence.SequenceAlignmentDocument;
import com.nordedex.geneious.publicapi.documents.sequence.SequenceDocument;
import com.nordedex.geneious.publicapi.documents.sequence.SequenceListDocument;
import com.nordedex.geneious.publicapi.documents.sequence.SequenceListSummary;
import com.nordedex.geneious.publicapi.plugin.DocumentOperationException;
import com.nordedex.geneious.publicapi.plugin.SequenceAnnotationGenerator.SelectionRange;
import com.nordedex.geneious.publicapi.plugin.SequenceSelection;
import com.nordedex.geneious.publicapi.plugin.SequenceSelectionWithDocuments;
import com.nordedex.geneious.publicapi.utilities.Interval;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import javax.annotation.Nullable;

/**
 * Convert a selection into a more usable form.
 */
public class SelectionSummary {
    //NOTE: valid options are -1 for alignment, [0..numberOfDocuments) for individual selected sequences
    @SuppressWarnings("FieldCanBeLocal")
    public final List<Interval> intervals;
    /**
     * True only when no selection range was given, meaning every sequence of the documents is
     * selected.
     */
    public final boolean wholeSelection;
    public final int minLength;
    public final int maxLength;
    public final boolean allCircular;
    public final boolean anyCircular;
    /**
     * The enclosed residue interval when the ranges nest, or the only range's interval; null when
     * there are three or more ranges or two that do not nest.
     */
    @Nullable
    public final Interval primaryInterval;
    /**
     * The enclosing residue interval of two nested ranges; null otherwise.
     */
    @Nullable
    public final Interval secondaryInterval;
    @Nullable
    public final SelectionRange selectionRange;

    /*
     * lengths and circularFlags may be empty, in which case maxLength and anyCircular apply to every sequence.
     */
    private final List<Integer> lengths;
    /**
     * `circularFlags`, like `lengths`, is indexed by sequence index when filled per sequence;
     * index positions that were not selected hold false, and length positions hold 0.
     */
    private final List<Boolean> circularFlags;

    private SelectionSummary(List<Interval> intervals, boolean wholeSelection, int minLength, int maxLength, List<Integer> lengths,
                             boolean allCircular, boolean anyCircular, List<Boolean> circularFlags,
                             Interval primaryInterval, Interval secondaryInterval, SelectionRange selectionRange) {
        this.intervals = intervals;
        this.wholeSelection = wholeSelection;
        this.minLength = minLength;
        this.maxLength = maxLength;
        this.lengths = lengths;
        this.allCircular = allCircular;
        this.anyCircular = anyCircular;
        this.circularFlags = circularFlags;
        this.primaryInterval = primaryInterval;
        this.secondaryInterval = secondaryInterval;
        this.selectionRange = selectionRange;
    }

    /**
     * Builds the summary; a null `selectionRange` means the whole of every document is selected.
     * Throws `IllegalStateException` when no sequence index could be found in the selection.
     */
    public static SelectionSummary create(AnnotatedPluginDocument[] annotatedDocuments, SelectionRange selectionRange) throws DocumentOperationException {
        List<AnnotatedPluginDocument> documents = Arrays.asList(annotatedDocuments);
        SequenceSelectionWithDocuments selectionWithDocuments = new SequenceSelectionWithDocuments(documents);
        List<Interval> intervals = new ArrayList<Interval>();
        Interval primaryInterval = null;
        Interval secondaryInterval = null;
        boolean wholeSelection = false;
        if(selectionRange == null) {
            wholeSelection = true;
            // A whole selection covers sequence indices 0 up to the number of sequences,
            // exclusive.
            intervals = Collections.singletonList(new Interval(0, selectionWithDocuments.getSequences().size()));
            if(annotatedDocuments.length == 1) {
                // A single document that can provide a list summary gets its statistics directly,
                // with empty per-index lists, so `getLengthAt` and `isCircularAt` return
                // `maxLength` and `anyCircular`.
                SequenceListSummary summary = getSummary(annotatedDocuments[0]);
                if(summary != null) {
                    boolean allCircular = summary.getNumberOfCircularSequences() == summary.getNumberOfSequences();
                    boolean anyCircular = summary.getNumberOfCircularSequences() > 0;
                    Integer minLength = (int)summary.getSequenceLengthsExcludingGaps().getMin();
                    Integer maxLength = (int)summary.getSequenceLengthsExcludingGaps().getMax();
                    return new SelectionSummary(intervals, wholeSelection, minLength, maxLength, Collections.<Integer>emptyList(),
                            allCircular, anyCircular, Collections.<Boolean>emptyList(), null, null, selectionRange);
                }
            } else if(annotatedDocuments.length == 0) {
                // With no documents, the summary is permissive: lengths 1 to `Integer.MAX_VALUE`,
                // `anyCircular` true, and no intervals.
                return new SelectionSummary(Collections.<Interval>emptyList(), true, 1, Integer.MAX_VALUE, Collections.<Integer>emptyList(),
                        false, true, Collections.<Boolean>emptyList(), null, null, selectionRange);
            }
        } else {
            SelectionRange next = selectionRange;
            List<SelectionRange> allRanges = new ArrayList<SelectionRange>();
            do {
                // Each range adds its sequence span as an interval from first to last sequence
                // plus one; for example, sequences 2..4 become [2, 5).
                intervals.add(new Interval(next.getFirstSelectedSequence(), next.getLastSelectedSequence() + 1));
                // check to see if we are in a case primaryInterval and secondaryInterval get populated
                if(allRanges != null) {
                    if(allRanges.isEmpty()) {
                        allRanges.add(next);
                    } else if(allRanges.size() == 1 && findCompatibleRanges(documents, allRanges.get(0), next) != null) {
                        allRanges.add(next);
                    } else {
                        allRanges = null;
                    }
                }
            } while((next = next.getNext()) != null);
            if(allRanges != null) {
                if(allRanges.size() == 1) {
                    primaryInterval = toInterval(allRanges.get(0));
                } else {
                    List<Interval> primaryAndSecondary = findCompatibleRanges(documents, allRanges.get(0), allRanges.get(1));
                    // `findCompatibleRanges` returns the enclosing interval first, so the larger
                    // one becomes the secondary interval and the enclosed one the primary.
                    secondaryInterval = primaryAndSecondary.get(0);
                    primaryInterval = primaryAndSecondary.get(1);
                }
            }
        }

        // Merging joins overlapping or duplicate sequence intervals from separate ranges before
        // the indices are walked below.
        intervals = Interval.merge(new ArrayList<Interval>(intervals));

        // Special case detecting a contig alignment
        boolean isAlignmentOnly = documents.size() == 1 && SequenceAlignmentDocument.class.isAssignableFrom(documents.get(0).getDocumentClass());
        boolean containsAlignment = isAlignmentOnly && ((SequenceAlignmentDocument)documents.get(0).getDocument()).isContig();
        if(containsAlignment) {
            // For a contig, every sequence is treated as having the alignment's `SEQUENCE_LENGTH`,
            // stored as a single-element list so every index reports it.
            Integer fixedLength = (Integer)documents.get(0).getFieldValue(DocumentField.SEQUENCE_LENGTH);
            return new SelectionSummary(intervals, wholeSelection, fixedLength, fixedLength, Collections.singletonList(fixedLength),
                    false, false, Collections.singletonList(false), primaryInterval, secondaryInterval, selectionRange);
        }

        /* Default case, will do for any normal document
         * lengths and circularFlags are filled for every selected sequence index.
         */

        boolean validSequenceFound = false;
        boolean allCircular = true;
        boolean anyCircular = false;
        Integer minLength = null;
        Integer maxLength = null;
        List<Integer> lengths = new ArrayList<Integer>();
        List<Boolean> circularFlags = new ArrayList<Boolean>();
        for(Interval interval : intervals) {
            // Index -1 stands for the alignment row and is skipped; it has no entry in
            // `selectionWithDocuments`' sequences.
            for(int index : interval) {
                if(index == -1) {
                    continue;
                }
                // Pads both lists so position `index` exists; for example, selecting only index 3
                // leaves lengths [0, 0, 0, len].
                while(lengths.size() <= index) {
                    lengths.add(0);
                    circularFlags.add(false);
                }
                validSequenceFound = true;
                SequenceDocument sequenceDocument = selectionWithDocuments.getSequences().get(index);
                allCircular = allCircular && sequenceDocument.isCircular();
                anyCircular = anyCircular || sequenceDocument.isCircular();
                int length = sequenceDocument.getSequenceLength();
                lengths.set(index, length);
                circularFlags.set(index, sequenceDocument.isCircular());
                minLength = minLength == null ? length : Math.min(minLength, length);
                maxLength = maxLength == null ?  length : Math.max(maxLength, length);
            }
        }

        // An alignment where only index -1 was selected has no real sequence to measure, so its
        // `SEQUENCE_LENGTH` field is used instead.
        if ((isAlignmentOnly && !validSequenceFound)) {
            Integer fixedLength = (Integer) documents.get(0).getFieldValue(DocumentField.SEQUENCE_LENGTH);
            return new SelectionSummary(intervals, wholeSelection, fixedLength, fixedLength, Collections.singletonList(fixedLength),
                    false, false, Collections.singletonList(false),
                    primaryInterval, secondaryInterval, selectionRange);
        }

        if(minLength == null) {
            throw new IllegalStateException("min sequence length was null. This shouldn't happen, it might mean that we had an empty selection (bug in code). All ranges was " + intervals);
        }
        return new SelectionSummary(intervals, wholeSelection, minLength, maxLength, lengths, allCircular, anyCircular, circularFlags, primaryInterval, secondaryInterval, selectionRange);
    }

    @Nullable
    public Integer getSingleValue() {
        // Returns the sole index only when the merged selection is exactly one interval of length
        // one, which may be -1.
        if(intervals.size() == 1 && intervals.get(0).getLength() == 1) {
            return intervals.get(0).iterator().next();
        }
        return null;
    }
    public boolean isAlignmentOnly() {
        Integer singleValue = getSingleValue();
        return singleValue != null && singleValue == -1;
    }

    public boolean isSubselection() {
        // A sub-selection needs an explicit range, at least one interval, and more than the
        // alignment row alone.
        return !wholeSelection && !intervals.isEmpty() && !isAlignmentOnly();
    }

    /**
     * @return Intervals excluding the alignment.
     *      If there is one interval, and it is the whole alignment, the returned list will be empty.
     */
    public List<Interval> getIntervalsExcludingAlignment() {
        List<Interval> out = new ArrayList<Interval>(intervals);
        if(out.size() > 0) {
            Interval firstInterval = out.get(0);
            if(firstInterval.contains(-1)) {
                // [-1, 0) is the alignment row on its own and is dropped; a wider interval such as
                // [-1, 3) becomes [0, 3).
                if(firstInterval.equals(new Interval(-1, 0))) { // wholly selected, remove out
                    out.remove(0);
                } else {    // partly selected, drop the alignment index
                    out.set(0, new Interval(0, firstInterval.getMaxExclusive()));
                }
            }
        }
        return out;
    }

    /**
     * Returns null unless the document is a sequence list whose nucleotide sequences can provide a
     * summary.
     */
    private static SequenceListSummary getSummary(AnnotatedPluginDocument document) throws DocumentOperationException {
        SequenceListSummary summary = null;
        if(document.getDocument() instanceof SequenceListDocument listDocument
                && listDocument.getNucleotideSequences() instanceof SequenceListSummary.Provider provider) {
            summary = provider.getSummary();
        }
        return summary;
    }

    /**
     * @param documents documents
     * @param primary one selection
     * @param secondary the other selection
     * @return either a list of two intervals, [larger enclosing selection interval, smaller enclosed selection interval].
     * or null if not defined
     */
    private static List<Interval> findCompatibleRanges(List<AnnotatedPluginDocument> documents, SelectionRange primary, SelectionRange secondary) throws DocumentOperationException {

        // Ranges spanning different first or last sequences are never compatible, so the method
        // only compares residue spans over the same sequences.
        if(primary.getFirstSelectedSequence() != secondary.getFirstSelectedSequence() || primary.getLastSelectedSequence() != secondary.getLastSelectedSequence()) {
            return null;
        }

        Interval primaryInterval = toInterval(primary);
        Interval secondaryInterval = toInterval(secondary);
         // a single sub selection
        if(primaryInterval.contains(secondaryInterval)) {
            return Arrays.asList(primaryInterval, secondaryInterval);
        } else if(secondaryInterval.contains(primaryInterval)) {
            return Arrays.asList(secondaryInterval, primaryInterval);
        }

        // If neither range contains the other, a circular single sequence may still nest once
        // wrap-around is taken into account.
        if(primary.getFirstSelectedSequence() == primary.getLastSelectedSequence()) {   // we are splitting a single sequence
            boolean circular;
            int length;
            int selectedIndex = primary.getFirstSelectedSequence();
            // Index -1 is the alignment row, so its circularity and length come from the single
            // alignment document rather than from a sequence.
            if(selectedIndex == -1) {
                if(documents.size() != 1) {
                    throw new IllegalArgumentException("Index of -1: Expected 1 document, got " + documents.size());
                }
                if(!SequenceAlignmentDocument.class.isAssignableFrom(documents.get(0).getDocumentClass())) {
                    throw new IllegalArgumentException("Index of -1: Expected alignment, got a " + documents.get(0).getDocumentClass());
                }
                circular = ((SequenceAlignmentDocument)documents.get(0).getDocument()).getCircularLength() != 0;
                length = (Integer)documents.get(0).getFieldValue(DocumentField.SEQUENCE_LENGTH);
            } else {
                SequenceSelection sequenceSelection = new SequenceSelectionWithDocuments(documents).getSequenceSelection();
                SequenceDocument document = sequenceSelection.getIntervals(true).get(selectedIndex).getSequenceIndex().getSequence(documents);
                circular = document.isCircular();
                length = document.getSequenceLength();
            }
            // The range that does not run past the end is shifted up by one length into the same
            // frame as the one that wraps. For example, with a length of 100, a primary of [90,
            // 110) and a secondary of [2, 5), the secondary becomes [102, 105) and is enclosed.
            if(circular) {
                if(primaryInterval.getMaxExclusive() > length) {
                    secondaryInterval = shiftInterval(secondaryInterval, length);
                } else if(secondaryInterval.getMaxExclusive() > length) {
                    primaryInterval = shiftInterval(primaryInterval, length);
                }
                if(primaryInterval.contains(secondaryInterval)) {
                    return Arrays.asList(primaryInterval, secondaryInterval);
                } else if(secondaryInterval.contains(primaryInterval)) {
                    return Arrays.asList(secondaryInterval, primaryInterval);
                }
            }
        }
        return null;
    }

    private static Interval shiftInterval(Interval interval, int length) {
        // Intervals already reaching past the length are returned unchanged; the others are moved
        // up by exactly one sequence length.
        return interval.getMaxExclusive() <= length ? new Interval(interval.getFrom() + length, interval.getToExclusive() + length) : interval;
    }

    private static Interval toInterval(SelectionRange previous) {
        // Converts the range's inclusive first and last residues into an interval with an
        // exclusive end.
        return new Interval(previous.getFirstSelectedResidue(), previous.getLastSelectedResidue() + 1);
    }

    public int getLengthAt(int index) {
        // An empty list means per-index lengths were not recorded, so `maxLength` stands for every
        // sequence; a single entry (the contig and alignment-only cases) answers for any index.
        if(lengths.isEmpty()) {
            return maxLength;
        } else if(lengths.size() == 1) {
            return lengths.get(0);
        } else {
            return lengths.get(index);
        }
    }

    public boolean isCircularAt(int index) {
        // Falls back in the same way as `getLengthAt`: `anyCircular` when no flags were recorded,
        // and the only flag when there is exactly one.
        if(circularFlags.isEmpty()) {
            return anyCircular;
        } else if(circularFlags.size() == 1) {
            return circularFlags.get(0);
        } else {
            return circularFlags.get(index);
        }
    }
}
