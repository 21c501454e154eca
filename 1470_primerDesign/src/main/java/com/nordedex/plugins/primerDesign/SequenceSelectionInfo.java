/*
 * Summarises a selection over one or more sequence documents: which sequence indices are selected,
 * their minimum and maximum lengths and circularity, and, when the selection holds one residue
 * range or two nested ranges on the same sequences, those residue intervals. fromSelection walks
 * the chain of SelectionRange objects through getNext, then takes lengths from one of three
 * sources: a list summary, the alignment's length field, or a visit to each selected sequence.
 * Index -1 denotes an alignment itself rather than one of its rows. The per-index accessors fall
 * back to the aggregate values when the per-sequence lists are empty or hold a single entry.
 */
package com.nordedex.plugins.primerDesign;

import com.nordedex.geneious.publicapi.documents.AnnotatedPluginDocument;
import com.nordedex.geneious.publicapi.documents.DocumentField;
import com.nordedex.geneious.publicapi.documents.PluginDocument;
import com.nordedex.geneious.publicapi.documents.sequence.NucleotideSequenceDocument;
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
 * Provides information about a (potentially complex) sequence selection
 */
public class SequenceSelectionInfo {

    /**
     * Ranges of sequences in the selection.
     */
    public final List<Interval> intervals;

    /**
     * True only when no SelectionRange was given, meaning every sequence of the documents is
     * selected.
     */
    public final boolean wholeSelection;

    /**
     * For zero documents this is 1 and maxLength is Integer.MAX_VALUE. For a summarised list both
     * come from gap-excluded lengths.
     */
    public final int minLength;

    public final int maxLength;
    /**
     * Equals allCircular's complement rule only loosely: it is true if at least one visited
     * sequence is circular, and it is also true in the zero-document case.
     */
    public final boolean anyCircular;

    public final boolean allCircular;
    /**
     * When two selected ranges nest, this holds the containing residue interval and firstInterval
     * the contained one. With a single range only firstInterval is set. Both are end-exclusive.
     */
    @Nullable
    public final Interval secondInterval;
    @Nullable
    public final Interval firstInterval;

    /**
     * Null means the whole selection was requested.
     */
    @Nullable
    public final SelectionRange selectionRange;

    /**
     * Contains the length for each sequence index
     */
    private final List<Integer> sequenceLengths;

    /**
     * Contains a boolean of whether each sequence index is circular.
     */
    private final List<Boolean> sequenceCircular;

    /**
     * Private, so instances come only from fromSelection, which fixes how the per-sequence lists
     * relate to the aggregate fields.
     */
    private SequenceSelectionInfo(SelectionRange range, List<Interval> intervals, boolean wholeSelection, int minLength, int maxLength, List<Integer> sequenceLengths, boolean allCircular, boolean anyCircular, List<Boolean> sequenceCircular, Interval firstInterval, Interval secondInterval) {
        this.intervals = intervals;
        this.wholeSelection = wholeSelection;
        this.minLength = minLength;
        this.maxLength = maxLength;
        this.sequenceLengths = sequenceLengths;
        this.allCircular = allCircular;
        this.anyCircular = anyCircular;
        this.sequenceCircular = sequenceCircular;
        this.firstInterval = firstInterval;
        this.secondInterval = secondInterval;
        this.selectionRange = range;
    }

    /**
     * Throws DocumentOperationException when a document cannot be loaded. Throws
     * IllegalStateException when a ranged selection covers no real sequence and the documents are
     * not an alignment.
     */
    public static SequenceSelectionInfo fromSelection(final AnnotatedPluginDocument[] documents, SelectionRange selectionRange) throws DocumentOperationException {
        SequenceSelectionWithDocuments selection;

        List<AnnotatedPluginDocument> annotatedDocuments = Arrays.asList(documents);
        selection = new SequenceSelectionWithDocuments(annotatedDocuments);

        List<Interval> intervals = new ArrayList<Interval>();
        Interval firstInterval = null;
        Interval secondInterval = null;
        boolean wholeSelection = false;

        // A whole selection becomes one index interval covering every sequence, for example [0,
        // 12) for a list of 12 sequences.
        if(selectionRange == null) {
            wholeSelection = true;
            intervals = Collections.singletonList(new Interval(0, selection.getSequences().size()));
            // With a summary available, lengths and circularity come straight from it. The
            // per-sequence lists stay empty, so the accessors answer with maxLength and
            // anyCircular.
            if(documents.length == 1) { //All the sequences selected in a list document
                SequenceListSummary summary = getSequenceListSummary(documents[0]);
                if(summary != null) {
                    boolean allCircular = summary.getNumberOfCircularSequences() == summary.getNumberOfSequences();
                    boolean anyCircular = summary.getNumberOfCircularSequences() > 0;
                    // The summary's gap-excluded lengths are truncated to int.
                    Integer minSequenceLength = (int) summary.getSequenceLengthsExcludingGaps().getMin();
                    Integer maxSequenceLength = (int) summary.getSequenceLengthsExcludingGaps().getMax();
                    return new SequenceSelectionInfo(selectionRange, intervals, wholeSelection, minSequenceLength, maxSequenceLength, Collections.<Integer>emptyList(), allCircular, anyCircular, Collections.<Boolean>emptyList(), firstInterval, secondInterval);
                }
            } else if(documents.length == 0) {
                // Zero documents yields no intervals and an open length range of 1 to
                // Integer.MAX_VALUE.
                return new SequenceSelectionInfo(selectionRange, Collections.<Interval>emptyList(), true, 1, Integer.MAX_VALUE, Collections.<Integer>emptyList(), false, true, Collections.<Boolean>emptyList(), firstInterval, secondInterval);
            }
        } else {
            // This list keeps collecting while the selection is still either a single range or two
            // ranges on the same sequences where one contains the other. It becomes null once a
            // non-nesting pair or a third range disproves that.
            List<SelectionRange> collectingRangesUntilProofOtherwise = new ArrayList<SelectionRange>();
            SelectionRange range = selectionRange;
            do {
                // Sequence rows are converted to an end-exclusive interval, so rows 2 to 4 become
                // [2, 5).
                Interval interval = new Interval(range.getFirstSelectedSequence(), range.getLastSelectedSequence() + 1);
                intervals.add(interval);
                if(collectingRangesUntilProofOtherwise != null) {
                    if(collectingRangesUntilProofOtherwise.isEmpty()) {
                        collectingRangesUntilProofOtherwise.add(range);
                    } else if(collectingRangesUntilProofOtherwise.size() == 1) {
                        List<Interval> overlaps = findOverlappingIntervals(annotatedDocuments, collectingRangesUntilProofOtherwise.get(0), range);
                        if(overlaps != null) {
                            collectingRangesUntilProofOtherwise.add(range);
                        } else {
                            collectingRangesUntilProofOtherwise = null;
                        }
                    } else {
                        collectingRangesUntilProofOtherwise = null;
                    }
                }
            } while((range = range.getNext()) != null);
            if(collectingRangesUntilProofOtherwise != null) {
                if(collectingRangesUntilProofOtherwise.size() == 1) {
                    SelectionRange uniqueRange = collectingRangesUntilProofOtherwise.get(0);
                    firstInterval = toInterval(uniqueRange);
                } else {
                    List<Interval> firstAndSecond = findOverlappingIntervals(annotatedDocuments, collectingRangesUntilProofOtherwise.get(0), collectingRangesUntilProofOtherwise.get(1));
                    // The containing interval goes to secondInterval and the contained one to
                    // firstInterval.
                    secondInterval = firstAndSecond.get(0);
                    firstInterval = firstAndSecond.get(1);
                }
            }
        }

        // A fresh ArrayList is passed because intervals may still be the immutable singleton list
        // from the whole-selection branch.
        intervals = Interval.merge(new ArrayList<Interval>(intervals));
        boolean alignment = documents.length == 1 && SequenceAlignmentDocument.class.isAssignableFrom(annotatedDocuments.get(0).getDocumentClass());
        boolean isContig = alignment && ((SequenceAlignmentDocument)annotatedDocuments.get(0).getDocument()).isContig();
        // For a contig, every length comes from the document's SEQUENCE_LENGTH field, and
        // circularity is false.
        if(isContig) {
            Integer value = (Integer) annotatedDocuments.get(0).getFieldValue(DocumentField.SEQUENCE_LENGTH);
            return new SequenceSelectionInfo(selectionRange, intervals, wholeSelection, value, value, Collections.singletonList(value), false, false, Collections.singletonList(false), firstInterval, secondInterval);
        }

        // We cannot assume that the range will start at 0 and might be selecting from other parts of the alignment
        // that have their own length so we store each length individually.
        List<Integer> sequenceLengths = new ArrayList<Integer>();
        List<Boolean> sequenceCircular = new ArrayList<Boolean>();

        boolean foundSequence = false;
        boolean allCircular = true;
        boolean anyCircular = false;
        Integer minimumLength = null;
        Integer maximumLength = null;

        for(Interval interval : intervals) {
            // Iterating an Interval yields each index it covers, from start to end-exclusive.
            for(Integer selectedIndex : interval) {
                // An index of -1 refers to the alignment itself rather than one of its sequences
                if(selectedIndex != -1) {
                    // The lists are padded so set(selectedIndex) works. Indices that were not
                    // selected keep length 0 and false.
                    while(sequenceLengths.size() <= selectedIndex) {
                        sequenceLengths.add(0);
                        sequenceCircular.add(false);
                    }
                    foundSequence = true;

                    SequenceDocument sequence = selection.getSequences().get(selectedIndex);
                    allCircular = allCircular && sequence.isCircular();
                    anyCircular = anyCircular || sequence.isCircular();

                    int selectedLength = sequence.getSequenceLength();
                    sequenceLengths.set(selectedIndex, selectedLength);
                    sequenceCircular.set(selectedIndex, sequence.isCircular());

                    // The first visited sequence seeds both bounds; later sequences narrow or
                    // widen them.
                    minimumLength = minimumLength == null ? selectedLength : Math.min(minimumLength, selectedLength);
                    maximumLength = maximumLength == null ? selectedLength : Math.max(maximumLength, selectedLength);
                }
            }
        }
        // An alignment where only the -1 row was selected takes its length from the alignment
        // document's field.
        if(alignment && !foundSequence) {
            Integer value = (Integer) annotatedDocuments.get(0).getFieldValue(DocumentField.SEQUENCE_LENGTH);
            return new SequenceSelectionInfo(selectionRange, intervals, wholeSelection, value, value, Collections.singletonList(value), false, false, Collections.singletonList(false), firstInterval, secondInterval);
        }
        // Reached when the selection covered no sequence that was visited, so there is no length
        // to report.
        if(minimumLength == null) {
            throw new IllegalStateException("min sequence length was null. This shouldn't happen, it might mean that we had an empty selection (bug in code). All ranges was "+intervals);
        }
        return new SequenceSelectionInfo(selectionRange, intervals, wholeSelection, minimumLength, maximumLength, sequenceLengths, allCircular, anyCircular, sequenceCircular, firstInterval, secondInterval);
    }

    /**
     * Returns an index only when there is exactly one merged interval of length 1. That index can
     * be -1.
     */
    @Nullable
    public Integer getSingleIndex() {
        if(intervals.size() == 1 && intervals.get(0).getLength() == 1) {
            return intervals.get(0).iterator().next();
        }
        return null;
    }
    
    public boolean isAlignmentSelection() {
        Integer singleIndex = getSingleIndex();
        return singleIndex != null && singleIndex == -1;
    }

    /**
     * Partial means a range was given, it is non-empty, and it is not just the alignment row.
     */
    public boolean isPartialSelection() {
        return !wholeSelection && !intervals.isEmpty() && !isAlignmentSelection();
    }

    /**
     * Strips the alignment row -1 from the first interval: [-1, 0) is dropped entirely, and [-1,
     * 3) becomes [0, 3). Later intervals are left unchanged.
     */
    public List<Interval> getSequenceIntervals() {
        List<Interval> intervalsCopy = new ArrayList<Interval>(intervals);
        if (intervalsCopy.size() > 0) {
            Interval first = intervalsCopy.get(0);
            if (first.contains(-1)) {
                if (first.equals(new Interval(-1, 0))) {
                    intervalsCopy.remove(0);
                } else {
                    intervalsCopy.set(0, new Interval(0, first.getMaxExclusive()));
                }
            }
        }
        return intervalsCopy;
    }

    /**
     * Returns null unless the document is a sequence list whose nucleotide list implements
     * SequenceListSummary.Provider. On null, fromSelection scans the sequences one by one.
     */
    private static SequenceListSummary getSequenceListSummary(AnnotatedPluginDocument document) throws DocumentOperationException {
        PluginDocument pluginDocument = document.getDocument();
        SequenceListSummary summary = null;
        if(pluginDocument instanceof SequenceListDocument) {
            SequenceListDocument listDocument = (SequenceListDocument) pluginDocument;
            List<NucleotideSequenceDocument> nucleotideSequences = listDocument.getNucleotideSequences();
            if(nucleotideSequences instanceof SequenceListSummary.Provider) {
                summary = ((SequenceListSummary.Provider)nucleotideSequences).getSummary();
            }
        }
        return summary;
    }

    /**
     * Works out if one range contains the other (allowing for circular sequences) and if so returns the containing
     * interval followed by the contained one.
     * @throws DocumentOperationException if a document could not be loaded
     */
    private static List<Interval> findOverlappingIntervals(List<AnnotatedPluginDocument> allDocuments, SelectionRange firstRange, SelectionRange nextRange) throws DocumentOperationException {
        // Returns null unless both ranges cover exactly the same sequence rows.
        SelectionRange range1, range2;
        if(firstRange.getFirstSelectedSequence() == nextRange.getFirstSelectedSequence() && firstRange.getLastSelectedSequence() == nextRange.getLastSelectedSequence()) {
            range1 = firstRange;
            range2 = nextRange;
        } else {
            return null;
        }
        Interval int1 = toInterval(range1);
        Interval int2 = toInterval(range2);
        if(int1.contains(int2)) {
            return Arrays.asList(int1, int2);
        } else if(int2.contains(int1)) {
            return Arrays.asList(int2, int1);
        } else {
            int index;
            // A non-nesting pair spanning several rows cannot be compared, so it returns null. On
            // a single row, a circular wrap is tried instead.
            if((index = range1.getFirstSelectedSequence()) != range1.getLastSelectedSequence()) {
                return null;
            } else {
                boolean circular;
                int plus;
                // Index -1 requires exactly one alignment document. Its circularity comes from a
                // non-zero circular length, and its period from the SEQUENCE_LENGTH field.
                if(index == -1) {
                    if(allDocuments.size() != 1) {
                        throw new IllegalArgumentException("Index of -1: Expected 1 document, got " + allDocuments.size());
                    }
                    if(!SequenceAlignmentDocument.class.isAssignableFrom(allDocuments.get(0).getDocumentClass())) {
                        throw new IllegalArgumentException("Index of -1: Expected alignment, got a " + allDocuments.get(0).getDocumentClass());
                    }
                    circular = ((SequenceAlignmentDocument)allDocuments.get(0).getDocument()).getCircularLength() != 0;
                    Integer value = (Integer) allDocuments.get(0).getFieldValue(DocumentField.SEQUENCE_LENGTH);
                    plus = value;
                } else {
                    // The sequence is looked up through the index-th interval of the documents'
                    // own sequence selection.
                    SequenceSelectionWithDocuments selection = new SequenceSelectionWithDocuments(allDocuments);
                    List<SequenceSelection.SelectionInterval> selectionIntervals = selection.getSequenceSelection().getIntervals(true);
                    SequenceDocument sequence = selectionIntervals.get(index).getSequenceIndex().getSequence(allDocuments);
                    circular = sequence.isCircular();
                    plus = sequence.getSequenceLength();
                }
                // An interval running past the end is compared with the other interval shifted by
                // one full length. For example, with length 100, [95, 105) and [0, 3) shift to
                // [95, 105) and [100, 103), which nest.
                if(circular) {
                    if(int1.getMaxExclusive() > plus) {
                        int2 = shiftInterval(int2, plus);
                    } else if(int2.getMaxExclusive() > plus) {
                        int1 = shiftInterval(int1, plus);
                    }
                    if(int1.contains(int2)) {
                        return Arrays.asList(int1, int2);
                    } else if(int2.contains(int1)) {
                        return Arrays.asList(int2, int1);
                    }
                }
                return null;
            }
        }
    }

    /**
     * Shifts only an interval lying entirely within the first period. An interval already reaching
     * past plus is returned unchanged.
     */
    private static Interval shiftInterval(Interval offwardInterval, int plus) {
        if(offwardInterval.getMaxExclusive() <= plus) {
            offwardInterval = new Interval(offwardInterval.getFrom() + plus, offwardInterval.getToExclusive() + plus);
        }
        return offwardInterval;
    }

    /**
     * Converts inclusive selected residues to an end-exclusive interval, so residues 10 to 19
     * become [10, 20).
     */
    private static Interval toInterval(SelectionRange range1) {
        return new Interval(range1.getFirstSelectedResidue(), range1.getLastSelectedResidue() + 1);
    }

    /**
     * An empty list, as in the summary cases, returns maxLength. A single entry, as in contig or
     * alignment-only cases, is returned whatever the index. Otherwise the lookup is by index,
     * giving 0 for unselected padded indices; an index beyond the list throws
     * IndexOutOfBoundsException.
     */
    public int getSequenceLength(int index) {
        if(sequenceLengths.isEmpty()) {
            return maxLength;
        } else if(sequenceLengths.size() == 1) {
            return sequenceLengths.get(0);
        } else {
            return sequenceLengths.get(index);
        }
    }

    /**
     * Follows the same fallback order as getSequenceLength, answering anyCircular when the list is
     * empty.
     */
    public boolean isSequenceCircular(int index) {
        if(sequenceCircular.isEmpty()) {
            return anyCircular;
        } else if(sequenceCircular.size() == 1) {
            return sequenceCircular.get(0);
        } else {
            return sequenceCircular.get(index);
        }
    }
}
