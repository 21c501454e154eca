/*
 * Builds and holds the result of one gap-hiding calculation: which display columns are hidden, and
 * an index mapping between the full column range and the visible columns. create takes the hidden
 * set from precomputed summary columns, from a per-column count of gaps among the sequences
 * covering it, from a supplied column mask, or from the union of a computed set and the mask. It
 * wraps that set in a MaskedSequence whose hidden positions read as gaps and gives it to
 * SequenceGapInformation, whose gapped/ungapped index conversions then serve as the column
 * mapping. Each result keeps the percentage and mask it was built for, so matches can tell whether
 * it still fits.
 */
package com.nordedex.plugins.sequenceviewer;

import com.nordedex.geneious.publicapi.documents.sequence.SequenceCharSequence;
import com.nordedex.geneious.publicapi.documents.sequence.SequenceListSummary;
import com.nordedex.geneious.publicapi.implementations.EndGapsManager;
import com.nordedex.geneious.publicapi.implementations.SequenceGapInformation;
import com.nordedex.geneious.publicapi.plugin.DocumentOperationException;
import com.nordedex.geneious.publicapi.utilities.CharSequenceUtilities;
import com.nordedex.geneious.publicapi.utilities.GeneralUtilities;
import com.nordedex.geneious.publicapi.utilities.Logs;

import java.util.BitSet;

import javax.swing.SwingUtilities;

import jebl.util.CompositeProgressListener;
import jebl.util.ProgressListener;

/**
 * Encapsulates and calculates information required for gap hiding, for a particular maximum proportion of gaps(e.g 30%)
 */
public class GapHidingInfo {

    /**
     * Index mapping built from the masked sequence; null in empty results.
     */
    private SequenceGapInformation gapInfo;
    /**
     * Columns to hide, one bit per display column; null marks an empty result with nothing hidden.
     */
    private BitSet hiddenColumns;

    private final int percentage;

    /**
     * The caller's mask this result was built for, kept so matches can compare it.
     */
    private BitSet maskedColumns;

    /**
     * False only for results made by createEmpty.
     */
    public boolean hasHiddenColumns() {
        return hiddenColumns != null;
    }

    /**
     * Result that hides nothing yet still records its percentage for matches; its gap information
     * is null, so only hasHiddenColumns may be asked of it.
     */
    private static GapHidingInfo createEmpty(int percentage) {
        return new GapHidingInfo(null, null, percentage, null);
    }

    /**
     * Synthetic sequence of a given length that reads as gapChar where the mask bit is set and
     * baseChar elsewhere, so SequenceGapInformation treats hidden columns as gaps.
     */
    private static class MaskedSequence implements CharSequence {
        private final BitSet mask;
        private final char gapChar;
        private final char baseChar;

        private final int length;

        private MaskedSequence(BitSet mask, int length, char gapChar, char baseChar) {
            this.mask = mask;
            this.gapChar = gapChar;
            this.baseChar = baseChar;
            this.length = length;
        }

        public int length() {
            return length;
        }
        public char charAt(int index) {
            return mask.get(index) ? gapChar : baseChar;
        }

        public CharSequence subSequence(int start, int end) {
            return CharSequenceUtilities.subSequence(this, start, end);
        }
    }

    /**
     * Returns null only when the progress listener reports cancellation. Returns an empty result
     * when nothing is to be hidden or memory runs out, and otherwise a result for the chosen
     * columns. A negative percentage1 means hide only the columns in mask, which must then be
     * non-null.
     */
    public static GapHidingInfo create(final SequenceViewerManager viewer, final int percentage1, BitSet mask, ProgressListener progressListener) {
        // Converts the threshold to a proportion, e.g. 5000 becomes 0.5.
        double percent = ((double)percentage1)/10000;
        int gappedSequenceLength = viewer.alignmentLength;
        int consensusWidth = viewer.getConsensusWidth();
        // With a consensus width, the scan covers that many display columns, each gathering
        // several alignment columns; otherwise there is one display column per alignment column.
        int length = consensusWidth > 0 ? consensusWidth : gappedSequenceLength;

        BitSet columnsToMask = null;
        boolean useNoColumnsToMask = false;
        SequenceListSummary sequenceListSummary = viewer.getSequenceListSummary();
        // Splits progress into two subtasks weighted 9 and 1: the column scan, then building the
        // gap information after beginNextSubtask.
        CompositeProgressListener compositeProgressListener = new CompositeProgressListener(progressListener, 9, 1);
        if(percentage1 >= 0) {
            if(sequenceListSummary != null) {
                // The summary takes the threshold as a percentage, so 5000 is passed as 50.0. A
                // null answer falls through to the scan below.
                columnsToMask = sequenceListSummary.getColumnsWithGapsOverPercentage(percentage1 / 100.0);
            }
            if(columnsToMask != null) {
                // An empty precomputed set means no column passes the threshold.
                if(columnsToMask.isEmpty()) {
                    useNoColumnsToMask = true;
                }
            }
            else {
                try {
                    // Allocating the bit set can run out of memory for very long alignments; a
                    // warning is then shown and no scan is done.
                    columnsToMask = new BitSet(length);
                }
                catch(OutOfMemoryError e) {
                    showMemoryWarning(viewer);
                    useNoColumnsToMask = true;
                }

                if(!useNoColumnsToMask) {
                    // When a reference sequence is set, only columns where it has a gap are
                    // candidates, so columns holding reference residues are never hidden by the
                    // threshold.
                    SequenceCharSequence underlyingVisibleSequence = viewer.referenceSequence.isSet() ? viewer.sequences.getSequence(viewer.referenceSequence.getIndex()) : null;


                    int counter = 0;
                    int cancelCheckCounter = 0;
                    int makedColumnCount = 0;
                    long now1 = Logs.start();

                    EndGapsManager endGaps = viewer.alignmentData.getEndGapsManager();

                    for(int i = 0; i < length; i++) {
                        // Reports progress once every 101 columns; a true return from setProgress
                        // aborts the scan with null.
                        if(counter++ == 100) {
                            counter = 0;
                            if(compositeProgressListener.setProgress(i, length)) {
                                return null;
                            }
                        }
                        if(underlyingVisibleSequence == null || underlyingVisibleSequence.isGap(i)) {
                            long nonGaps = 0;
                            long gaps = 0;
                            // Visits column i and every column a multiple of length beyond it,
                            // e.g. a width of 100 over 300 columns sums columns 5, 105 and 205
                            // into display column 5.
                            for(int currentColumnInVisibleRange = i; currentColumnInVisibleRange < gappedSequenceLength; currentColumnInVisibleRange += length) {
                                int[] array = endGaps.getPotentialSequencesCoveringArray(currentColumnInVisibleRange);
                                for(int j : array) {
                                    // Checks cancellation about once every thousand sequence
                                    // visits, since a single column can touch many sequences.
                                    if(cancelCheckCounter++ == 1000) {
                                        cancelCheckCounter = 0;
                                        if(compositeProgressListener.isCanceled()) {
                                            return null;
                                        }
                                    }
                                    SequenceCharSequence seq = viewer.sequences.getSequence(j);
                                    // Only sequences covering this column, between their leading
                                    // and trailing end gaps, are counted, so end gaps never count
                                    // as gaps.
                                    if(currentColumnInVisibleRange >= seq.getLeadingGapsLength() && currentColumnInVisibleRange < seq.getTrailingGapsStartIndex()) {
                                        nonGaps++;
                                        if(seq.isGap(currentColumnInVisibleRange)) {
                                            gaps++;
                                        }
                                    }
                                }
                            }
                            // Fraction of covering sequences with a gap here, e.g. 6 gaps among 10
                            // covering sequences gives 0.6, which is hidden at threshold 5000
                            // because 0.6 > 0.5. A column that no sequence covers gives 0 and
                            // stays visible.
                            double proportion = nonGaps == 0 ? 0 : (double)gaps/nonGaps;
                            if(proportion > percent) {
                                columnsToMask.set(i);
                                makedColumnCount++;
                            }
                        }
                    }
                    Logs.duration(now1, 1000, "Calculate whether to hide "+makedColumnCount+" of "+length);

                    // No column passed the threshold, so the result reduces to the mask alone or
                    // to an empty result.
                    if(makedColumnCount == 0) {
                        useNoColumnsToMask = true;
                    }
                }
            }
            // With a mask, the hidden set is either the mask alone or the computed columns united
            // with it.
            if(mask != null) {
                if(useNoColumnsToMask) {
                    // The mask object itself becomes the hidden set.
                    columnsToMask = mask;
                }
                else {
                try {
                    // get(0, length) copies the first length bits into a new BitSet, so the OR
                    // below changes neither the summary's set nor the mask.
                    columnsToMask = columnsToMask.get(0, length);
                }
                catch(OutOfMemoryError e) {
                    showMemoryWarning(viewer);
                    return createEmpty(percentage1);
                }
                columnsToMask.or(mask);
                }
            }
            else {
                if(useNoColumnsToMask) {
                    return createEmpty(percentage1);
                }
            }
        }
        else {
            // A negative percentage means only masked columns are to be hidden, so a mask is
            // required.
            if(mask == null) {
                throw new IllegalArgumentException("either percentage should be >=0 or maskedColumns!=null");
            }
            columnsToMask = mask;
        }
        long now = Logs.start();
        compositeProgressListener.beginNextSubtask();
        SequenceGapInformation gapInformation;
        try {
            // Hidden columns read as '-' and visible ones as 'A', so the ungapped positions of
            // SequenceGapInformation are exactly the visible columns.
            MaskedSequence maskedSequence = new MaskedSequence(columnsToMask, length, '-', 'A');
            try {
                gapInformation = new SequenceGapInformation(maskedSequence, compositeProgressListener);
            }
            catch(OutOfMemoryError e) {
                showMemoryWarning(viewer);
                return createEmpty(percentage1);
            }
        }
        catch(DocumentOperationException.Canceled canceled) {
            // Cancellation while the gap information is built also yields null.
            return null;
        }
        Logs.duration(now, 1000, "Calculating sequence gap information");


        // Keeps the mask argument, not the merged set, so matches compares against what the caller
        // passed.
        return new GapHidingInfo(gapInformation, columnsToMask, percentage1, mask);

    }

    private static void showMemoryWarning(final SequenceViewerManager viewer) {
        SwingUtilities.invokeLater(new Runnable() {
                        public void run() {
                            viewer.statusBar.showMessage("There isn't enough free memory to hide columns of gaps", true);
                        }
                    });
    }

    private GapHidingInfo(SequenceGapInformation gapInformation, BitSet columnsToMask, int percentage, BitSet mask) {
        this.gapInfo = gapInformation;
        this.hiddenColumns = columnsToMask;
        this.percentage = percentage;
        this.maskedColumns = mask;
    }

    /**
     * Each hidden column is a gap in the masked sequence, so the gapped length minus the ungapped
     * length counts them, e.g. 100 columns with 7 hidden gives 7.
     */
    public long getHiddenColumnCount() {
        return gapInfo.getGappedSequenceLength()-gapInfo.getUngappedSequenceLength();
    }

    /**
     * A result can be reused only for the same threshold value, including -1, and a mask equal
     * under GeneralUtilities.safeEquals.
     */
    public boolean matches(int percentage, BitSet mask) {
        return getPercentage() == percentage &&
                GeneralUtilities.safeEquals(maskedColumns, mask);
    }

    /**
     * Takes a display-column index; the controller shifts indices past the consensus width before
     * calling this.
     */
    public boolean isColumnHidden(int aboveResiduesIndex) {
        return hiddenColumns.get(aboveResiduesIndex);
    }

    /**
     * Delegates to the gap information built from the masked sequence, so indices here are display
     * columns and ungapped indices count visible columns.
     */
    public int getUngappedIndex(int sequenceIndex) {
        return gapInfo.getUngappedIndexOfThisOrNextResidueTreatingEndGapsLikeInternalGaps(sequenceIndex);
    }

    public int getGappedIndex(int nonGappedIndex) {
        return  gapInfo.getGappedIndexTreatingEndGapsLikeInternalGaps(nonGappedIndex);
    }

    private int getPercentage() {
        return percentage;
    }
}
