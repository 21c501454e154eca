/*
 * Decides which alignment columns to hide, either because too many sequences have gaps there or
 * because they are in a given mask, and builds the mapping between full and visible column
 * indices. computeHiddenColumns takes gappy columns from the sequence list summary when it
 * provides them and otherwise scans the columns itself. It then merges in the masked columns and
 * builds a SequenceGapInformation over a synthetic sequence in which each hidden column is a gap.
 * The resulting instance answers whether a column is hidden and converts indices. When nothing is
 * hidden, its state is null and isHiding() reports false.
 */
package com.nordedex.plugins.sequenceviewer;

import com.nordedex.geneious.common.debug.DebugLog;
import com.nordedex.geneious.publicapi.documents.sequence.SequenceCharSequence;
import com.nordedex.geneious.publicapi.documents.sequence.SequenceListSummary;
import com.nordedex.geneious.publicapi.implementations.EndGapsManager;
import com.nordedex.geneious.publicapi.implementations.SequenceGapInformation;
import com.nordedex.geneious.publicapi.plugin.DocumentOperationException;
import com.nordedex.geneious.publicapi.utilities.CharSequenceUtilities;
import com.nordedex.geneious.publicapi.utilities.GeneralUtilities;

import java.util.BitSet;

import javax.swing.SwingUtilities;

import jebl.util.CompositeProgressListener;
import jebl.util.ProgressListener;

/**
 * Manages hiding columns where greater than some percentage of the sequences are gaps
 *
 */
public class GapColumnSet {

    /**
     * Maps between full column indices and visible ones; null when nothing is hidden.
     */
    private SequenceGapInformation gapInformation;
    /**
     * Columns to hide, indexed by display column; null means no hiding, which is what isHiding
     * tests.
     */
    private BitSet hiddenColumns;
    private final int gapPercentage;
    /**
     * The hand-selected columns this set was built from, kept so matches() can compare them; it
     * may be the very same object as hiddenColumns.
     */
    private BitSet maskedColumns;

    public boolean isHiding() {
        return hiddenColumns != null;
    }


    /**
     * Result for when nothing can or need be hidden: with null gap information and null hidden
     * columns, isHiding() is false, and the index and hidden-column methods must not be called.
     */
    private static GapColumnSet createUnmasked(int gapPercentage) {
        return new GapColumnSet(null, null, gapPercentage, null);
    }

    /**
     * Returns null if the listener cancels. A gapPercentage below zero means only maskedColumns
     * are hidden, and then maskedColumns must be non-null.
     */
    public static GapColumnSet computeHiddenColumns(final SequenceViewerManager model, int gapPercentage, BitSet maskedColumns, final ProgressListener listener) {
        final double threshold = gapPercentage / 10000.0;
        int maxLength = model.maxSequenceLength;
        // Works in display columns: the display length when one is set (positive), otherwise the
        // longest sequence.
        int length = maxLength;
        int displayMaxLength = model.getDisplayMaxLength();
        if (displayMaxLength > 0) {
            length = displayMaxLength;
        }

        BitSet hiddenColumns = null;
        final SequenceListSummary summary = model.getSequenceListSummary();
        // Progress is split 9 to 1 between the column scan and building the gap information.
        CompositeProgressListener progress = new CompositeProgressListener(listener, new double[] {9, 1});
        // Set when there is nothing gap-based to hide, or not enough memory to record it; then
        // only masked columns, if any, are hidden.
        boolean maskNow = false;
        if(gapPercentage >= 0) {
            if(summary != null) {
                // The summary may already know the gappy columns and takes the threshold as a
                // fraction, so 50 becomes 0.5; a null result means the columns must be scanned
                // here.
                hiddenColumns = summary.getColumnsWithGapsOverPercentage(gapPercentage / 100.0);
            }
            if(hiddenColumns != null) {
                if(hiddenColumns.isEmpty()) {
                    maskNow = true;
                }
            }
            else {
                try {
                    // Allocation can fail for very long alignments; that is reported to the user
                    // and treated as nothing to hide instead of failing the view.
                    hiddenColumns = new BitSet(length);
                } catch (OutOfMemoryError e) {
                    warnOutOfMemory(model);
                    maskNow = true;
                }
                if(!maskNow) {
                    // With a reference sequence set, only columns where the reference itself has a
                    // gap are candidates for hiding.
                    SequenceCharSequence referenceSequence = model.referenceSequence.isSet() ? model.residues.getCharSequence(model.referenceSequence.getIndex()) : null;

                    EndGapsManager endGaps = model.propertyRetriever.getEndGapsManager();
                    int countDown = 0;
                    int progressCountDown = 0;
                    int hiddenCount = 0;
                    long t = DebugLog.startTiming();
                    for(int col = 0; col < length; col++) {
                        // Progress is reported, and cancellation checked, once every 101 columns
                        // to keep overhead low; a cancel returns null.
                        if(progressCountDown++ == 100) {
                            progressCountDown = 0;
                            if(progress.setProgress(col, length)) {
                                return null;
                            }
                        }
                        if(referenceSequence == null || referenceSequence.isGap(col)) {
                            int gapCount = 0;
                            int residueCount = 0;
                            // If the display length is shorter than the longest sequence,
                            // positions col, col+length, col+2*length and so on all count toward
                            // display column col; with maxLength 250 and length 100, column 30
                            // counts positions 30, 130 and 230.
                            for(int gappedResidueIndex = col; gappedResidueIndex < maxLength; gappedResidueIndex += length) {
                                // Only sequences the end-gaps manager reports as possibly covering
                                // this position are visited.
                                for(int sequenceIndex : endGaps.getPotentialSequencesCoveringArray(gappedResidueIndex)) {
                                    // Cancellation is polled every 1001 sequence visits, since one
                                    // column may touch many sequences.
                                    if(countDown++ == 1000) {
                                        countDown = 0;
                                        if(progress.isCanceled()) {
                                            return null;
                                        }
                                    }

                                    SequenceCharSequence s = model.residues.getCharSequence(sequenceIndex);
                                    // Sequences whose leading or trailing end gaps span this
                                    // position are not counted, so end gaps add neither to the
                                    // gaps nor to the total.
                                    if(gappedResidueIndex >= s.getLeadingGapsLength() && gappedResidueIndex < s.getTrailingGapsStartIndex()) {
                                        residueCount++;
                                        if(s.isGap(gappedResidueIndex)) {
                                            gapCount++;
                                        }
                                    }
                                }
                            }
                            // A column that no sequence covers gets proportion 0 and is never
                            // hidden; 3 gaps among 4 covering sequences give 0.75.
                            double gapProportion = residueCount == 0 ? 0 : (double) gapCount / residueCount;
                            if(gapProportion > threshold) {
                                hiddenColumns.set(col);
                                hiddenCount++;
                            }
                        }
                    }
                    DebugLog.logIfSlow(t, 1000, "Calculate whether to hide " + hiddenCount + " of " + length);

                    if(hiddenCount == 0) {
                        maskNow = true;
                    }
                }
            }

            // In this branch, masked columns are hidden in addition to any gap-based ones.
            if(maskedColumns != null) {
                if(maskNow) {
                    // only hidden columns are hand-selected columns
                    hiddenColumns = maskedColumns;
                }
                else {
                    //need to merge the masked and hidden columns
                    try {
                        // BitSet.get returns a new set trimmed to the display length, so the or
                        // below writes into a copy rather than into the set obtained above.
                        hiddenColumns = hiddenColumns.get(0, length);
                    } catch (OutOfMemoryError e) {
                        warnOutOfMemory(model);
                        return createUnmasked(gapPercentage);
                    }
                    hiddenColumns.or(maskedColumns);
                }
            }
            else if(maskNow) {
                // nothing to hide, so no need to compute the gap information
                return createUnmasked(gapPercentage); //Unmasked
            }
        }
        else if(maskedColumns != null) {
            // A negative percentage turns off gap-based hiding; only the mask is used, and the
            // caller's set is kept as the hidden set.
            hiddenColumns = maskedColumns;
        }
        else {
            throw new IllegalArgumentException("either percentage should be >=0 or maskedColumns!=null");
        }

        long t = DebugLog.startTiming();
        // Second progress share: building the index mapping.
        progress.beginNextSubtask();
        final SequenceGapInformation gapInformation;

        try {
            // Encodes hidden columns as '-' and shown ones as 'A', so SequenceGapInformation
            // treats hidden columns as gaps and its gapped/ungapped conversions become
            // full/visible column conversions.
            CharSequence maskedSequence = new MaskedColumnSequence(hiddenColumns, length, '-', 'A');
            try {
                gapInformation = new SequenceGapInformation(maskedSequence, progress);
            } catch (OutOfMemoryError e) {
                warnOutOfMemory(model);
                return createUnmasked(gapPercentage);
            }
        } catch (DocumentOperationException.Canceled canceled) {
            // Cancellation while building the gap information also yields null, as during the
            // scan.
            return null;
        }
        DebugLog.logIfSlow(t, 1000, "Calculating sequence gap information");


        return new GapColumnSet(gapInformation, hiddenColumns, gapPercentage, maskedColumns);
    }

    /**
     * The message is queued on the Swing event thread, so this can be called from whatever thread
     * runs the computation.
     */
    private static void warnOutOfMemory(final SequenceViewerManager model) {
        SwingUtilities.invokeLater(new Runnable() {
            @Override
            public void run() {
                model.statusMessages.showMessage("There isn't enough free memory to hide columns of gaps", true);
            }
        });
    }



    /**
     * Character view of a BitSet of fixed length; it keeps a reference to the set rather than a
     * copy, so later changes to the set show through.
     */
    private static class MaskedColumnSequence implements CharSequence {
        private final BitSet hidden;
        private final char gapChar;
        private final char residueChar;
        private final int length;

        private MaskedColumnSequence(BitSet hidden, int length, char gapChar, char residueChar) {
            this.hidden = hidden;
            this.gapChar = gapChar;
            this.residueChar = residueChar;
            this.length = length;
        }

        public int length() {
            return length;
        }

        public char charAt(int index) {
            // Indices beyond the set's highest set bit read as clear, so they become residues.
            return hidden.get(index) ? gapChar : residueChar;
        }

        public CharSequence subSequence(int start, int end) {
            return CharSequenceUtilities.subSequence(this, start, end);
        }
    }


    private GapColumnSet(SequenceGapInformation gapInformation, BitSet hiddenColumns, int gapPercentage, BitSet maskedColumns) {
        this.gapInformation = gapInformation;
        this.hiddenColumns = hiddenColumns;
        this.gapPercentage = gapPercentage;
        this.maskedColumns = maskedColumns;
    }


    /**
     * Number of hidden columns: mask length minus the count of shown columns. Requires isHiding().
     */
    public long getGapCount() {
        return gapInformation.getGappedSequenceLength() - gapInformation.getUngappedSequenceLength();
    }

    /**
     * Tells whether this set was built for the same percentage and mask, so a caller can reuse it
     * instead of recomputing.
     */
    public boolean matches(int gapPercentage, BitSet maskedColumns) {
        return getGapPercentage() == gapPercentage && GeneralUtilities.safeEquals(this.maskedColumns, maskedColumns);
    }

    /**
     * Requires isHiding(), since an unmasked set has no column set.
     */
    public boolean isColumnHidden(int column) {
        return hiddenColumns.get(column);
    }

    /**
     * Maps a full column to its visible index, or to that of the next shown column when it is
     * hidden; end gaps count as ordinary gaps here.
     */
    public int getUngappedIndex(int gappedIndex) {
        return gapInformation.getUngappedIndexOfThisOrNextResidueTreatingEndGapsLikeInternalGaps(gappedIndex);
    }

    /**
     * Reverse of getUngappedIndex for shown columns: visible index to full column.
     */
    public int getGappedIndex(int index) {
        return gapInformation.getGappedIndexTreatingEndGapsLikeInternalGaps(index);
    }

    private int getGapPercentage() {
        return gapPercentage;
    }
}
