/*
 * Adapts a sequence alignment document to the per-row queries of
 * SequenceGraph.SequencePropertyRetriever: row names, the reference row, residues, quality graph,
 * end gaps and trimmed regions. Trim lengths come either from the alignment's summary or from a
 * scan of every row, and computeTrimLengths runs first in both trim getters to decide which. When
 * the summary reports trimmed rows, each query re-derives that row's lengths through TrimLengths;
 * otherwise the getters read arrays filled by the scan. isTrimmed combines those lengths with the
 * row's gap extents, and the end gaps manager is built on first request and then kept.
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

class SequencePropertiesRetrieverForAlignment extends SequenceGraph.SequencePropertyRetriever {
    /**
     * Created lazily by getEndGapsManager and reused on later calls.
     */
    private EndGapsManager endGapsManager = null;
    private final SequenceAlignmentDocument alignment;
    /**
     * Read once at construction, so later changes to the alignment's reference row are not seen
     * here.
     */
    private final int referenceSequenceIndex;
    private boolean trimLengthsComputed = false;
    /**
     * Per-row trim lengths from the full scan; each array stays null until some row has a nonzero
     * value, and a null array reads as zero for every row.
     */
    private int[] leadingTrimLengths;
    private int[] trailingTrimLengths;
    /**
     * Set when the summary reports at least one trimmed row; it makes both trim getters evaluate
     * the row on every call instead of reading the arrays.
     */
    private boolean hasTrimmedSequences = false;

    SequencePropertiesRetrieverForAlignment(SequenceAlignmentDocument alignment) {
        this.alignment = alignment;
        referenceSequenceIndex = alignment.getContigReferenceSequenceIndex();
    }

    /**
     * With a summary, only the flag may change and the arrays stay null; without one, a single
     * reused TrimLengths scans each row, and an array is sized to the row count when its first
     * nonzero value appears.
     */
    private void computeTrimLengths() {
        if (trimLengthsComputed) {
            return;
        }
        SequenceListSummary summary = null;
        if (alignment instanceof DefaultAlignmentDocument) {
            summary = ((DefaultAlignmentDocument) alignment).getSummary();
        }
        if (summary != null) {
            if (summary.getNumberOfTrimmedSequences() > 0) {
                hasTrimmedSequences = true;
            }
            // This return skips the flag set at the end of the method, so the summary is consulted
            // again on each call.
            return;
        } else {
            int nSequences = alignment.getNumberOfSequences();
            TrimLengths trimLengths = new TrimLengths();
            for (int i = 0; i < nSequences; i++) {
                trimLengths.evaluateFor(alignment.getSequence(i));
                if (trimLengths.leadingTrimLength != 0) {
                    if (leadingTrimLengths == null) {
                        leadingTrimLengths = new int[nSequences];
                    }
                    leadingTrimLengths[i] = trimLengths.leadingTrimLength;
                }
                if (trimLengths.trailingTrimLength != 0) {
                    if (trailingTrimLengths == null) {
                        trailingTrimLengths = new int[nSequences];
                    }
                    trailingTrimLengths[i] = trimLengths.trailingTrimLength;
                }

            }
        }
        trimLengthsComputed = true;
    }

    /**
     * Trim lengths for one row, counted in residues inward from the end of its leading gaps and
     * from the start of its trailing gaps.
     */
    private static class TrimLengths {
        int leadingTrimLength;
        int trailingTrimLength;

        /**
         * Evaluates immediately; used by trimLengthsFor for single rows.
         */
        private TrimLengths(SequenceDocument sequence) {
            evaluateFor(sequence);
        }

        /**
         * Used by the full scan, which reuses one instance across rows.
         */
        public TrimLengths() {

        }

        public void evaluateFor(SequenceDocument sequence) {
            SequenceCharSequence charSequence = sequence.getCharSequence();

            // The reset matters because the scan reuses this object; without it, a row whose
            // residues are not an ImmutableSequence would inherit the previous row's values.
            leadingTrimLength = 0;
            trailingTrimLength = 0;
            if (charSequence instanceof ImmutableSequence) {
                ImmutableSequence immutable = (ImmutableSequence) charSequence;
                leadingTrimLength = immutable.getLeadingTrimLength();
                trailingTrimLength = immutable.getTrailingTrimLength();
            }

            List<SequenceAnnotationInterval> otherIntervals = null;

            List<SequenceAnnotation> annotations = sequence.getSequenceAnnotations();
            for (SequenceAnnotation annotation : annotations) {
                if ("trimmed".equals(annotation.getType())) {
                    List<SequenceAnnotationInterval> intervals = annotation.getIntervals();
                    for (SequenceAnnotationInterval interval : intervals) {
                        // Interval bounds are 1-based and inclusive; subtracting one gives 0-based
                        // columns comparable with the gap accessors.
                        int minIndex = interval.getMinimumIndex() - 1;
                        int maxIndex = interval.getMaximumIndex() - 1;
                        if (minIndex > maxIndex) {
                            // Invalid annotation
                            continue;
                        }

                        // check the case of the annotation being due
                        // to leading gap length
                        boolean handled = false;
                        // Example: with 5 leading gaps, interval 1..8 gives columns 0..7, and the
                        // leading trim becomes at least 7 - 5 + 1 = 3.
                        if (minIndex <= charSequence.getLeadingGapsLength()) {
                            leadingTrimLength = Math.max(leadingTrimLength,
                                    maxIndex - charSequence.getLeadingGapsLength() + 1);
                            handled = true;
                        }

                        // *** and the same for trailing gaps
                        if (maxIndex >= charSequence.getTrailingGapsStartIndex() - 1) {
                            // Example: with trailing gaps starting at column 100, interval 91..100
                            // gives columns 90..99; since 99 >= 99, the trailing trim becomes at
                            // least 100 - 90 = 10.
                            trailingTrimLength = Math.max(trailingTrimLength,
                                    charSequence.getTrailingGapsStartIndex() - minIndex);
                            handled = true;
                        }
                        // An interval may count toward both ends; only one touching neither end is
                        // kept for the chaining passes below.
                        if (!handled) {
                            if (otherIntervals == null) {
                                otherIntervals = new ArrayList<SequenceAnnotationInterval>();
                            }
                            otherIntervals.add(interval);
                        }
                    }
                }
            }

            if (otherIntervals != null) {
                // Other intervals may extend the leading/trailing trimming when they reach
                // the end of the trimming found so far.
                GeneralUtilities.sort(otherIntervals, new Comparator<SequenceAnnotationInterval>() {
                    public int compare(SequenceAnnotationInterval o1, SequenceAnnotationInterval o2) {
                        return o1.getMinimumIndex() - o2.getMinimumIndex();
                    }
                });

                for (SequenceAnnotationInterval interval : otherIntervals) {
                    int minIndex = interval.getMinimumIndex() - 1;
                    int maxIndex = interval.getMaximumIndex() - 1;
                    // Example: with no leading gaps and a trim of 3 so far, interval 4..6 starts
                    // at column 3 <= 0 + 3, so the trim grows to 5 - 0 + 1 = 6; the ascending sort
                    // lets each extension enable the next interval.
                    if (minIndex <= charSequence.getLeadingGapsLength() + leadingTrimLength) {
                        leadingTrimLength = Math.max(leadingTrimLength, maxIndex - charSequence.getLeadingGapsLength() + 1);
                    }
                }
                // Reversing gives descending start order, so the trailing pass meets intervals
                // nearest the right end first and can chain inward the same way.
                Collections.reverse(otherIntervals);
                for (SequenceAnnotationInterval interval : otherIntervals) {
                    int minIndex = interval.getMinimumIndex() - 1;
                    int maxIndex = interval.getMaximumIndex() - 1;
                    // Mirrors the leading test: the interval must reach the current trailing edge,
                    // which is the trailing gaps start minus one minus the trim so far.
                    if (maxIndex >= charSequence.getTrailingGapsStartIndex() - 1 - trailingTrimLength) {
                        trailingTrimLength = Math.max(trailingTrimLength,
                                charSequence.getTrailingGapsStartIndex() - minIndex);
                    }
                }
            }
        }
    }

    @Override
    public String getSequenceName(final int sequenceIndex) {
        return alignment.getSequence(sequenceIndex).getName();
    }

    @Override
    public boolean isReferenceSequnece(final int sequenceIndex) {
        // When the alignment has no reference, the stored index is negative (as getEndGapsManager
        // treats it) and matches no row.
        return sequenceIndex == referenceSequenceIndex;
    }

    @Override
    public int getReferenceSequenceIndex() {
        return referenceSequenceIndex;
    }

    @Override
    public boolean isTrimmed(int sequenceIndex, int i) {
        SequenceCharSequence charSequence = getSequenceCharSequence(sequenceIndex);
        // Example: with 5 leading gaps and a leading trim of 3, columns 0..7 are trimmed; with
        // trailing gaps starting at 100 and a trailing trim of 10, columns 90 and above are
        // trimmed.
        return i < getLeadingTrimLength(sequenceIndex) + charSequence.getLeadingGapsLength() || i >=
                charSequence.getTrailingGapsStartIndex() - getTrailingTrimLength(sequenceIndex);
    }

    @Override
    public int getLeadingTrimLength(final int sequenceIndex) {
        computeTrimLengths();
        // Summary-backed alignments take this branch, so each call evaluates the row's annotations
        // anew.
        if (hasTrimmedSequences) {
            return trimLengthsFor(sequenceIndex).leadingTrimLength;
        } else {
            // A null array means no row had a leading trim, or a summary reported none, so zero is
            // returned.
            return leadingTrimLengths == null ? 0 : leadingTrimLengths[sequenceIndex];
        }
    }

    private TrimLengths trimLengthsFor(int sequenceIndex) {
        // Builds a new evaluation on each call; nothing is stored on this path.
        return new TrimLengths(alignment.getSequence(sequenceIndex));
    }

    @Override
    public int getTrailingTrimLength(final int sequenceIndex) {
        computeTrimLengths();
        if (hasTrimmedSequences) {
            return trimLengthsFor(sequenceIndex).trailingTrimLength;
        } else {
            return trailingTrimLengths == null ? 0 : trailingTrimLengths[sequenceIndex];
        }
    }

    @Override
    public ExtendedNucleotideGraph getNucleotideGraph(final int sequenceIndex) {
        SequenceDocument sequenceDocument = alignment.getSequence(sequenceIndex);
        // The row's document serves as its own graph when it implements the interface; callers get
        // null otherwise.
        if (sequenceDocument instanceof ExtendedNucleotideGraph) {
            return (ExtendedNucleotideGraph) sequenceDocument;
        }
        return null;
    }

    @Override
    public EndGapsManager getEndGapsManager() {
        // Only a DefaultAlignmentDocument with on-disk alignment data can supply a prebuilt
        // manager; the check is skipped once a manager exists.
        if (endGapsManager == null && alignment instanceof DefaultAlignmentDocument) {
            DefaultAlignmentDocument defaultAlignment = ((DefaultAlignmentDocument) alignment);
            SequenceListOnDisk.AlignmentData alignmentData = defaultAlignment.getAlignmentDataForSequencesNotInMemory();
            if (alignmentData != null) {
                EndGapsManager sequenceEndGapsManager = alignmentData.getEndGapsManager();
                int contigSequence = defaultAlignment.getContigReferenceSequenceIndex();
                if (contigSequence >= 0) {
                    // Only a reference sequence at index 0 is supported.
                    if (contigSequence == 0) {
                        // Combines the on-disk end gaps with the reference row's residues.
                        SequenceCharSequence ref = defaultAlignment.getSequence(contigSequence).getCharSequence();
                        endGapsManager = new EndGapsManager(sequenceEndGapsManager, ref);
                    } else {
                        throw new IllegalStateException();
                    }
                } else {
                    // Without a reference the on-disk manager is used as it is; if that is null,
                    // the fallback below builds one.
                    endGapsManager = sequenceEndGapsManager;
                }
            }
        }
        // Also reached for any other alignment type and when no on-disk data exists.
        if (endGapsManager == null) {
            // Fall back to computing end gaps from the alignment itself
            endGapsManager = new EndGapsManager(alignment, 100);
        }
        return endGapsManager;
    }

    @Override
    public SequenceCharSequence getSequenceCharSequence(final int sequenceIndex) {
        return alignment.getSequence(sequenceIndex).getCharSequence();
    }

    @Override
    public SequenceListSummary getSequenceListSummary() {
        if (alignment instanceof DefaultAlignmentDocument) {
            // Other alignment types have no summary, so callers must handle null.
            return ((DefaultAlignmentDocument) alignment).getSummary();
        }
        return null;
    }
}
