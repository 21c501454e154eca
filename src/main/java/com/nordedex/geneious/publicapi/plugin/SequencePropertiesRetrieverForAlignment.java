/*
 * Supplies an alignment's per-row properties to the sequence graph: names, the reference row,
 * trimmed regions, nucleotide graphs, char sequences, end gaps and the list summary. Trim lengths
 * come from one of two paths. If a DefaultAlignmentDocument has a summary, the summary only
 * decides whether any rows are trimmed, and their trims are then re-derived from the row on each
 * query. Without a summary, one pass over all rows stores the trims in arrays. A row's trim starts
 * from the ImmutableSequence trim lengths and is widened by "trimmed" annotations that reach, or
 * chain back to, either end of its residues.
 */
package com.nordedex.geneious.publicapi.plugin;

import com.nordedex.geneious.publicapi.documents.sequence.ExtendedNucleotideGraph;
import com.nordedex.geneious.publicapi.documents.sequence.ImmutableSequence;
import com.nordedex.geneious.publicapi.documents.sequence.SequenceAlignmentDocument;
import com.nordedex.geneious.publicapi.documents.sequence.SequenceAnnotation;
import com.nordedex.geneious.publicapi.documents.sequence.SequenceAnnotationInterval;
import com.nordedex.geneious.publicapi.documents.sequence.SequenceCharSequence;
import com.nordedex.geneious.publicapi.documents.sequence.SequenceDocument;
import com.nordedex.geneious.publicapi.documents.sequence.SequenceListOnDisk;
import com.nordedex.geneious.publicapi.documents.sequence.SequenceListSummary;
import com.nordedex.geneious.publicapi.implementations.DefaultAlignmentDocument;
import com.nordedex.geneious.publicapi.implementations.EndGapsManager;
import com.nordedex.geneious.publicapi.utilities.GeneralUtilities;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

/**
 * Implementation of {@link SequenceGraph.SequencePropertyRetriever} for sequences in a {@link SequenceAlignmentDocument}.
 *
 */
class SequencePropertiesRetrieverForAlignment extends SequenceGraph.SequencePropertyRetriever {

    /**
     * Built lazily by getEndGapsManager and reused on later calls.
     */
    private EndGapsManager endGapsManager = null;
    private final SequenceAlignmentDocument alignment;
    /**
     * Compared directly in isReferenceSequnece, so a negative value matches no row.
     */
    private final int referenceIndex;

    /**
     * Set only at the end of the full per-row scan; the summary branch returns before it, so with
     * a summary the summary is read again on each trim query.
     */
    private boolean trimsComputed = false;
    /**
     * Each array stays null until some row has a nonzero trim on that side, and a null array reads
     * as zero for every row.
     */
    private int[] leadingTrimLengths;
    private int[] trailingTrimLengths;
    /**
     * True only when the summary reports at least one trimmed sequence; trims are then recomputed
     * per row instead of read from the arrays.
     */
    private boolean hasTrimmedSequences = false;


    SequencePropertiesRetrieverForAlignment(SequenceAlignmentDocument alignment) {
        this.alignment = alignment;
        this.referenceIndex = alignment.getContigReferenceSequenceIndex();
    }

    private void computeTrimLengths() {
        if(trimsComputed) {
            return;
        }

        SequenceListSummary summary = null;
        // Only DefaultAlignmentDocument exposes a summary, so any other alignment always takes the
        // full scan below.
        if(alignment instanceof DefaultAlignmentDocument) {
            DefaultAlignmentDocument defaultAlignment = (DefaultAlignmentDocument)alignment;
            summary = defaultAlignment.getSummary();
        }
        
        // A summary replaces the scan; when it reports zero trimmed sequences nothing is set and
        // every trim reads as 0.
        if(summary != null) {
            if(summary.getNumberOfTrimmedSequences() > 0) {
                hasTrimmedSequences = true;   
            }
            return;
        }

        final int alignmentSize = alignment.getNumberOfSequences();
        // One TrimLengths is reused for all rows; evaluateFor resets both lengths first, so values
        // never carry over from the previous row.
        TrimLengths trimLengths = new TrimLengths();
        for (int i = 0; i < alignmentSize; i++) {
            trimLengths.evaluateFor(alignment.getSequence(i));
            if(trimLengths.leading != 0) {
                if(leadingTrimLengths == null) {
                    // Sized for the whole alignment on first need, so index i lines up with row i.
                    leadingTrimLengths = new int[alignmentSize];
                }
                leadingTrimLengths[i] = trimLengths.leading;
            }
            if(trimLengths.trailing != 0) {
                if(trailingTrimLengths == null) {
                    trailingTrimLengths = new int[alignmentSize];
                }
                trailingTrimLengths[i] = trimLengths.trailing;
            }
        }

        trimsComputed = true;
    }

    /**
     * Leading and trailing trim counts in residues for one row, counted forward from the first
     * residue after the leading gaps and back from the start of the trailing gaps.
     */
    private static class TrimLengths {
        int leading;
        int trailing;

        private TrimLengths(SequenceDocument sequence) {
            evaluateFor(sequence);
        }

        public TrimLengths() {
        }

        /**
         * Starts from the ImmutableSequence trim lengths, if any, and widens them with "trimmed"
         * annotations; each update uses Math.max, so a length never shrinks.
         */
        public void evaluateFor(SequenceDocument sequence) {
            SequenceCharSequence charSeq = sequence.getCharSequence();
            leading = 0;
            trailing = 0;
            if(sequence instanceof ImmutableSequence) {
                ImmutableSequence immutableSequence = (ImmutableSequence)sequence;
                leading = immutableSequence.getLeadingTrimLength();
                trailing = immutableSequence.getTrailingTrimLength();
            }
            List<SequenceAnnotationInterval> ambiguousTrimming = null; //intervals which are either not near the end of the sequence or are discontiguous
            for(SequenceAnnotation annotation : sequence.getSequenceAnnotations()) {
                if("trimmed".equals(annotation.getType())) {
                    for(SequenceAnnotationInterval interval : annotation.getIntervals()) {
                        // Annotation indices are 1-based and inclusive; subtracting 1 puts them in
                        // the same 0-based gapped coordinates as the char sequence.
                        int min = interval.getMinimumIndex() -  1;
                        int max = interval.getMaximumIndex() - 1;
                        if(min > max) { //malformed - ignore
                            continue;
                        }
                        boolean ambiguous = false;
                        // An interval starting at or before the first residue makes the leading
                        // trim cover through its end, e.g. 5 leading gaps and interval 3..10 (min
                        // 2, max 9) give 9 - 5 + 1 = 5.
                        if((min <= charSeq.getLeadingGapsLength())) {
                            leading = Math.max(leading, max - charSeq.getLeadingGapsLength() + 1);
                            ambiguous = true;
                        }
                        // An interval reaching the last residue makes the trailing trim cover back
                        // to its start, e.g. trailing gaps starting at 100 and min 90 give 100 -
                        // 90 = 10.
                        if(max >= charSeq.getTrailingGapsStartIndex() - 1) {
                            trailing = Math.max(trailing, charSeq.getTrailingGapsStartIndex() - min);
                            ambiguous = true;
                        }
                        // Intervals touching neither end are kept for the chaining passes below.
                        if(!ambiguous) {
                            if(ambiguousTrimming == null) {
                                ambiguousTrimming = new ArrayList<SequenceAnnotationInterval>();
                            }
                            ambiguousTrimming.add(interval);
                        }
                    }
                }
            }
            int newLeading;
            int newTrailing;
            if(ambiguousTrimming != null) {
                // Sorting by start lets a leading trim extended by one interval reach a later
                // interval that begins inside it or right after it.
                GeneralUtilities.sort(ambiguousTrimming, new Comparator<SequenceAnnotationInterval>() {
                    public int compare(SequenceAnnotationInterval intervalA, SequenceAnnotationInterval intervalB) {
                        return intervalA.getMinimumIndex() - intervalB.getMinimumIndex();
                    }
                });
                for(SequenceAnnotationInterval interval : ambiguousTrimming) {
                    int min = interval.getMinimumIndex() - 1;
                    int max = interval.getMaximumIndex() - 1;
                    // Example: with 0 leading gaps, leading 5 covers 0..4; an interval with min 5
                    // and max 12 passes the test and leading becomes 13, which may then reach the
                    // next interval.
                    if (min <= charSeq.getLeadingGapsLength() + leading) {
                        newLeading = Math.max(leading, max - charSeq.getLeadingGapsLength() + 1);
                        leading = newLeading;
                    }
                }
                // Reversed so the trailing pass walks from the highest start toward the front,
                // mirroring the leading pass.
                Collections.reverse(ambiguousTrimming);
                for(SequenceAnnotationInterval interval : ambiguousTrimming) {
                    int min = (interval.getMinimumIndex()-1);
                    int max =  (interval.getMaximumIndex()-1);
                    // Example: with trailing gaps starting at 100, trailing 10 covers 90..99; an
                    // interval with min 80 and max 89 passes since 89 >= 99 - 10, and trailing
                    // becomes 20.
                    if(max >= (charSeq.getTrailingGapsStartIndex() - 1) - trailing) {
                        newTrailing = Math.max(trailing, charSeq.getTrailingGapsStartIndex()-min);
                        trailing = newTrailing;
                    }
                }
            }
        }
    }

    @Override
    public String getSequenceName(int index) {
        return alignment.getSequence(index).getName();
    }

    @Override
    public boolean isReferenceSequnece(int index) {
        return index == referenceIndex;
    }

    @Override
    public int getReferenceSequenceIndex() {
        return referenceIndex;
    }

    @Override
    public boolean isTrimmed(int sequenceIndex, int sequencePosition0based) {
        SequenceCharSequence charSequence = getSequenceCharSequence(sequenceIndex);
        // Positions are gapped alignment coordinates, so leading gaps count as trimmed too: 5
        // leading gaps and a leading trim of 3 mark positions 0..7.
        return sequencePosition0based < getLeadingTrimLength(sequenceIndex) + charSequence.getLeadingGapsLength()
                || sequencePosition0based >= charSequence.getTrailingGapsStartIndex() - getTrailingTrimLength(sequenceIndex);
    }

    @Override
    public int getLeadingTrimLength(int index) {
        // computeTrimLengths has to run before the flag or the arrays are read, so every call goes
        // through it.
        computeTrimLengths();
        if (hasTrimmedSequences) {
            // This path builds a new TrimLengths from the row on every call.
            return trimLengthsFor(index).leading;
        } else {
            return leadingTrimLengths != null ? leadingTrimLengths[index] : 0;
        }
    }

    private TrimLengths trimLengthsFor(int index) {
        return new TrimLengths(alignment.getSequence(index));
    }

    @Override
    public int getTrailingTrimLength(int index) {
        computeTrimLengths();
        if (hasTrimmedSequences) {
            return trimLengthsFor(index).trailing;
        } else {
            return trailingTrimLengths != null ? trailingTrimLengths[index] : 0;
        }
    }

    @Override
    public ExtendedNucleotideGraph getNucleotideGraph(int index) {
        SequenceDocument sequence = alignment.getSequence(index);
        // Rows that do not implement ExtendedNucleotideGraph yield null rather than an exception.
        if(sequence instanceof ExtendedNucleotideGraph) {
            return (ExtendedNucleotideGraph)sequence;
        }
        return null;
    }

    @Override
    public EndGapsManager getEndGapsManager() {
        // End gaps recorded for rows not held in memory are preferred over computing a new
        // manager.
        if(endGapsManager == null && alignment instanceof DefaultAlignmentDocument) {
            DefaultAlignmentDocument defaultAlignment = (DefaultAlignmentDocument)alignment;

            // use the end gaps recorded for the sequences not held in memory, if any
            SequenceListOnDisk.AlignmentData alignmentData = defaultAlignment.getAlignmentDataForSequencesNotInMemory();
            if(alignmentData != null) {
                EndGapsManager dataEndGapsManager = alignmentData.getEndGapsManager();
                int contigReferenceSequenceIndex = defaultAlignment.getContigReferenceSequenceIndex();
                // if there is a contig reference sequence, wrap the recorded end gaps together with its CharSequence
                if(contigReferenceSequenceIndex >= 0) {
                    // Only a reference at row 0 is accepted and any other non-negative index
                    // throws IllegalStateException; a negative index uses the recorded manager as
                    // it is.
                    if (contigReferenceSequenceIndex == 0) {
                        SequenceDocument sequence = defaultAlignment.getSequence(contigReferenceSequenceIndex);
                        SequenceCharSequence charSequence = sequence.getCharSequence();
                        endGapsManager = new EndGapsManager(dataEndGapsManager, charSequence);
                    } else {
                        // the contig reference sequence is expected to be at index zero
                        throw new IllegalStateException();
                    }
                } else {
                    endGapsManager = dataEndGapsManager;
                }
            }
        }

        // instantiate a new instance of EndGapsManager when no alignment data exists
        if(endGapsManager == null) {
            // Reached for non-default alignments and when no recorded data exists; the result is
            // cached in the field.
            endGapsManager = new EndGapsManager(alignment, 100);
        }
        
        return endGapsManager;
    }

    @Override
    public SequenceCharSequence getSequenceCharSequence(int sequenceIndex) {
        return alignment.getSequence(sequenceIndex).getCharSequence();
    }

    @Override
    public SequenceListSummary getSequenceListSummary() {
        // Other alignment types have no summary and return null.
        if(alignment instanceof DefaultAlignmentDocument) {
            return ((DefaultAlignmentDocument)alignment).getSummary();
        }
        return null;
    }
}
