/*
 * Reduces a sequence-viewer selection over the input documents to an immutable summary. The
 * summary holds merged ranges of selected sequence indices, whether everything is selected, the
 * minimum length across the selected sequences, whether they are all circular, and an optional
 * forward and reverse residue interval. fromSelection walks the chain of SelectionRanges and uses
 * resolveOverlap to pair one or two nested ranges on the same sequence, directly or across the
 * origin of a circular sequence. Length and topology come from a list summary, from the
 * alignment's length field, or from each selected sequence. Index -1 stands for the alignment row,
 * which the instance methods treat specially.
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
import com.nordedex.geneious.publicapi.plugin.SequenceAnnotationGenerator.SelectionRange;
import com.nordedex.geneious.publicapi.plugin.SequenceSelectionWithDocuments;
import com.nordedex.geneious.publicapi.utilities.Interval;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;

import javax.annotation.Nullable;

public class OligoSelectionResolver {
    /**
     * These are half-open intervals of sequence indices that may begin at -1 for the alignment
     * row.
     */
    public final List<Interval> intervals;
    public final boolean wholeSequence;
    /**
     * This is the minimum length among the selected sequences, or the alignment's length when no
     * individual sequence is involved.
     */
    public final int sequenceLength;
    public final boolean allCircular;
    /**
     * This is set only when the selection is one range, or two ranges that resolveOverlap can
     * pair.
     */
    @Nullable
    public final Interval forwardInterval;
    @Nullable
    public final Interval reverseInterval;

    private OligoSelectionResolver(List<Interval> intervals, boolean wholeSequence, int sequenceLength, boolean allCircular,
                                  @Nullable Interval forwardInterval, @Nullable Interval reverseInterval) {
        this.intervals = intervals;
        this.wholeSequence = wholeSequence;
        this.sequenceLength = sequenceLength;
        this.allCircular = allCircular;
        this.forwardInterval = forwardInterval;
        this.reverseInterval = reverseInterval;
    }
    
    public static OligoSelectionResolver fromSelection(AnnotatedPluginDocument[] docs, SelectionRange currentSelection) throws DocumentOperationException {
        List<Interval> allRanges;
        List<AnnotatedPluginDocument> inputDocuments = Arrays.asList(docs);
        SequenceSelectionWithDocuments selection = new SequenceSelectionWithDocuments(inputDocuments);
        allRanges = new ArrayList<Interval>();
        List<SelectionRange> recentSelections = new ArrayList<SelectionRange>();
        boolean selectAll = false;
        Interval forwardInterval = null;
        Interval reverseInterval = null;
        // A null selection means everything is selected: sequence indices 0 up to the number of
        // sequences.
        if(currentSelection == null) {
            selectAll = true;
            allRanges = Collections.singletonList(new Interval(0, selection.getSequences().size()));
            // We can optimise a bit for the whole interval by not resolving sequences
            if(docs.length == 1) {
                // A single list document that supplies a summary lets length and topology be read
                // without loading each sequence.
                SequenceListSummary summary = getSequenceListSummary(docs[0]);
                if(summary != null) {
                    // Circular only if every sequence is circular
                    boolean allCircular = summary.getNumberOfCircularSequences() == summary.getNumberOfSequences();
                    // Use the minimum ungapped length
                    int minLength = (int)summary.getSequenceLengthsExcludingGaps().getMin();
                    // This early return reports a whole-sequence selection with no forward or
                    // reverse interval.
                    return new OligoSelectionResolver(allRanges, true, minLength, allCircular, null, null);
                }
            }
        } else {
            recentSelections = new ArrayList<SelectionRange>();
            SelectionRange mostRecentSelection = currentSelection;
            // Each range in the chain adds its sequence interval [first, last+1). recentSelections
            // keeps up to two pairable ranges, and once it is set to null it stays null for the
            // rest of the loop.
            do {
                allRanges.add(new Interval(mostRecentSelection.getFirstSelectedSequence(), mostRecentSelection.getLastSelectedSequence() + 1));
                if(recentSelections != null) {
                    if(recentSelections.isEmpty()) {
                        recentSelections.add(mostRecentSelection);
                    } else if(recentSelections.size() == 1 && resolveOverlap(inputDocuments, recentSelections.get(0), mostRecentSelection) != null) {
                        recentSelections.add(mostRecentSelection);
                    } else { // Either we have 3 selections, or the range can't be paired with the previous one
                        recentSelections = null;
                    }
                }
            } while((mostRecentSelection = mostRecentSelection.getNext()) != null);

            //find forward and reverse intervals, if any
            if(recentSelections != null) { //there are at most two selections made, see if we can find forward and reverse intervals
                if(recentSelections.size() == 1) {
                    // A single range becomes the forward interval only.
                    forwardInterval = toInterval(recentSelections.get(0));
                } else {
                    // resolveOverlap returns [outer, inner] and was already non-null for this pair
                    // when the second range was accepted; the outer interval becomes reverse and
                    // the inner becomes forward.
                    List<Interval> goodOverlap = resolveOverlap(inputDocuments, recentSelections.get(0), recentSelections.get(1));
                    reverseInterval = goodOverlap.get(0);
                    forwardInterval = goodOverlap.get(1);
                }
            }
        }

        // This merges the per-range index intervals. For example, two selections on sequence 2
        // both contribute [2,3).
        allRanges = Interval.merge(new ArrayList<Interval>(allRanges));

        boolean alignmentSelection = inputDocuments.size() == 1 && SequenceAlignmentDocument.class.isAssignableFrom(inputDocuments.get(0).getDocumentClass());
        //there is only one document for a contig selection
        boolean contigSelection = alignmentSelection && ((SequenceAlignmentDocument)inputDocuments.get(0).getDocument()).isContig();
        // For a contig, the length comes from the document's SEQUENCE_LENGTH field and circularity
        // is reported as false.
        if (contigSelection) //if there is selection in contig you don't need to look at the documents inside the contig - to prevent getting "none" (-1)
            return new OligoSelectionResolver(allRanges, selectAll, (Integer) inputDocuments.get(0).getFieldValue(DocumentField.SEQUENCE_LENGTH), false, forwardInterval, reverseInterval);
        // Otherwise check the selected sequences
        boolean anySequenceSelected = false;
        // This starts true so that the conjunction below stays true only if every visited sequence
        // is circular.
        boolean isCircular = true;
        Integer minInternalSequenceLength = null;
        for(Interval range : allRanges) {
            for (Iterator<Integer> it = range.iterator(); it.hasNext();) {
                int sequenceIndex = it.next();
                // Index -1 is the alignment row and has no sequence of its own, so it does not
                // affect length or topology.
                if(sequenceIndex == -1) {
                    continue; // Skip the whole alignment row
                }
                anySequenceSelected = true;
                SequenceDocument currentSequence = (SequenceDocument)selection.getSequences().get(sequenceIndex);
                // All circular
                isCircular = isCircular && currentSequence.isCircular();
                // Min ungapped length
                minInternalSequenceLength = (minInternalSequenceLength == null ? currentSequence.getSequenceLength() : Math.min(minInternalSequenceLength, currentSequence.getSequenceLength()));
            }
        }
        // If only alignment selection
        if(alignmentSelection && !anySequenceSelected) {
            return new OligoSelectionResolver(allRanges, selectAll, (Integer) inputDocuments.get(0).getFieldValue(DocumentField.SEQUENCE_LENGTH), false, forwardInterval, reverseInterval);
        }
        // This happens if min is null (we have no sequence selection)
        if(minInternalSequenceLength == null) {
            throw new IllegalStateException("min sequence length was null. This shouldn't happen, it might mean that we had an empty selection (bug in code). All ranges was " + allRanges);
        }
        return new OligoSelectionResolver(allRanges, selectAll, minInternalSequenceLength, isCircular, forwardInterval, reverseInterval);
    }


    @Nullable
    public Integer getSingleIndex() {
        // A single index exists only for exactly one interval of length 1. [4,5) gives 4 and
        // [-1,0) gives -1.
        if(intervals.size() != 1 || intervals.get(0).getLength() != 1) {
            return null;
        }
        return intervals.get(0).iterator().next();
    }

    public boolean isAlignmentSelection() {
        final Integer singleIndex = getSingleIndex();
        return singleIndex != null  && singleIndex == -1;
    }

    public boolean hasSpecificSelection() {
        // A specific selection is not the whole sequence, not empty, and not only the alignment
        // row.
        return !wholeSequence && !intervals.isEmpty() && !isAlignmentSelection();
    }

    /**
     * Makes a leading interval containing -1 start at 0, or removes it if it only covers -1. Otherwise, it does nothing
     * @return the sequence intervals
     */
    public List<Interval> getSequenceIntervals() {
        // The list is copied so that the resolver's own intervals are not altered. For example,
        // [-1,3) becomes [0,3).
        List<Interval> primerIntervals = new ArrayList<Interval>(intervals);
        if (primerIntervals.size() > 0) {
            Interval possAlignInterval = primerIntervals.get(0);
            if (possAlignInterval.contains(-1)) {
                if (possAlignInterval.equals(new Interval(-1, 0))) {
                    primerIntervals.remove(0);
                } else
                    primerIntervals.set(0, new Interval(0, possAlignInterval.getMaxExclusive()));
            }
        }
        return primerIntervals;
    }

    private static SequenceListSummary getSequenceListSummary(AnnotatedPluginDocument document) throws DocumentOperationException {
        PluginDocument doc = document.getDocument();
        if(!(doc instanceof SequenceListDocument)) {
            return null;
        }
        // A summary is available only when the list implements SequenceListSummary.Provider;
        // otherwise null sends fromSelection down the per-sequence path.
        List nucSeqs = ((SequenceListDocument)doc).getNucleotideSequences();
        SequenceListSummary summary = null;
        if(nucSeqs instanceof SequenceListSummary.Provider) {
            summary = ((SequenceListSummary.Provider)nucSeqs).getSummary();
        }
        return summary;
    }

    private static List<Interval> resolveOverlap(List<AnnotatedPluginDocument> documents, SelectionRange a, SelectionRange b) throws DocumentOperationException {
        // Both ranges must cover the same span of sequence indices to be paired.
        if(a.getFirstSelectedSequence() != b.getFirstSelectedSequence() || a.getLastSelectedSequence() != b.getLastSelectedSequence()) {
            return null; // Don't support more than one sequence yet
        }
        Interval rangeInterval = toInterval(a);
        Interval selectionInterval = toInterval(b);
        //check for simple containment
        if(rangeInterval.contains(selectionInterval)) {
            return Arrays.asList(rangeInterval, selectionInterval);
        }
        if(selectionInterval.contains(rangeInterval)) {
            return Arrays.asList(selectionInterval, rangeInterval);
        }

        // Checking for rollover-type overlap

        // Get topology and length
        if(a.getFirstSelectedSequence() != a.getLastSelectedSequence()) {
            return null; // Don't support more than one sequence yet
        }
        boolean circular;
        int sequenceLength;
        // For the alignment row, the alignment counts as circular when its circular length is
        // nonzero, and its length comes from the document field.
        if(a.getFirstSelectedSequence() == -1) {
            if(documents.size() != 1) {
                throw new IllegalArgumentException("Index of -1: Expected 1 document, got " + documents.size());
            }
            if(!(SequenceAlignmentDocument.class.isAssignableFrom(documents.get(0).getDocumentClass()))) {
                throw new IllegalArgumentException("Index of -1: Expected alignment, got a " + documents.get(0).getDocumentClass());

            }
            circular = ((SequenceAlignmentDocument)documents.get(0).getDocument()).getCircularLength() != 0;
            sequenceLength = (Integer) documents.get(0).getFieldValue(DocumentField.SEQUENCE_LENGTH);
        } else {
            SequenceSelectionWithDocuments selection = new SequenceSelectionWithDocuments(documents);
            // The sequence is found through the selection interval at index
            // a.getFirstSelectedSequence().
            SequenceDocument s = selection.getSequenceSelection().getIntervals(true).get(a.getFirstSelectedSequence()).getSequenceIndex().getSequence(documents);
            circular = s.isCircular();
            sequenceLength = s.getSequenceLength();
        }
        
        if(circular) {
            // Convert to version without rollover
            if(rangeInterval.getMaxExclusive() > sequenceLength) {
                selectionInterval = shiftInterval(selectionInterval, sequenceLength);
            } else if(selectionInterval.getMaxExclusive() > sequenceLength) {
                rangeInterval = shiftInterval(rangeInterval, sequenceLength);
            }
            if(rangeInterval.contains(selectionInterval)) {
                return Arrays.asList(rangeInterval, selectionInterval);
            }
            if(selectionInterval.contains(rangeInterval)) {
                return Arrays.asList(selectionInterval, rangeInterval);
            }
        }
        return null;
    }

    private static Interval shiftInterval(Interval selectionInterval, int sequenceLength) {
        // An interval that already extends past the sequence end is returned unchanged; otherwise
        // it is moved up by one full length.
        if(selectionInterval.getMaxExclusive() <= sequenceLength) {
            return new Interval(selectionInterval.getFrom() + sequenceLength, selectionInterval.getToExclusive() + sequenceLength);
        }
        return selectionInterval;
    }

    private static Interval toInterval(SelectionRange range) {
        // The last residue is inclusive, so it becomes an exclusive end: residues 5..9 give
        // [5,10).
        return new Interval(range.getFirstSelectedResidue(), range.getLastSelectedResidue() + 1);
    }
}
