/*
 * Builds and queries a set of alignment columns to hide. create takes gap columns from a
 * sequence-list summary when it has them, and otherwise scans every column, counting gaps only
 * inside each sequence's non-end-gap span. Manually masked columns are ORed in. The final bit set
 * is turned into a '-'/'A' character sequence, so that SequenceGapInformation can map between full
 * column indices and indices with the hidden columns removed. Running out of memory yields a mask
 * that hides nothing, and cancellation yields null.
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
 * Represents a set of gapped sequence columns to be hidden.
 * Can map coordinates in the gap-hidden sequence to actual sequence coordinates
 */
public class GapColumnMask {
    /**
     * Built from the final mask, with hidden columns as gaps; it does the coordinate mapping and
     * the hidden-column count. It is null for the empty mask.
     */
    private SequenceGapInformation gapInformation;
    // true means hide
    private BitSet columnMask;
    private final int percentage;
    // allow columns to be specifically hidden
    private BitSet maskedColumns;
    
    public boolean hasMask() {
        return columnMask != null;
    }

    /**
     * A mask that hides nothing (hasMask is false) but still records its percentage, so
     * matchesSettings can recognise it and no rebuild is triggered.
     */
    private static GapColumnMask empty(int percentage) {
        return new GapColumnMask(null, null, percentage, null);
    }

    /**
     * Returns null only when progress reports cancellation; otherwise it returns a mask, which is
     * empty when nothing qualifies or memory runs out.
     */
    public static GapColumnMask create(SequenceViewerContext viewer, int percentage, BitSet maskedColumns, ProgressListener progress) {
        // Percentage is in hundredths of a percent: 9500 gives a fraction of 0.95 and asks the
        // summary for columns over 95.0 percent.
        double fraction = percentage / 10000.0; // max % is 100
        int gappedColumnLength = viewer.totalLength;
        // With a repeat length, all repeats fold onto the first columnCount columns; otherwise
        // every column of the full length is its own column.
        int columnCount = gappedColumnLength;
        int trimmedLength = viewer.getRepeatLength();
        if(trimmedLength > 0) {
            columnCount = trimmedLength;
        }
        BitSet mask=null;

        SequenceListSummary gapSummary = viewer.getSequenceListSummary();

        // Progress is split 9:1 between the column scan and building the gap information.
        CompositeProgressListener mainProgress = new CompositeProgressListener(progress, new double[]{9,1});
        boolean empty = false;
        if(percentage >= 0) {
            if (gapSummary != null) {
                // A precomputed summary spares the scan entirely; an empty result from it means no
                // column qualifies.
                mask = gapSummary.getColumnsWithGapsOverPercentage(percentage / 100.0);
            }
            if(mask != null) {
                if(mask.isEmpty()) {
                    empty = true;
                }
            }
            else {
                try {
                    mask = new BitSet(columnCount);
                } catch (OutOfMemoryError e) {
                    showMemoryWarning(viewer);
                    empty = true;
                }

                if (!empty) {
                    // Only used for checking if it is a gap
                    SequenceCharSequence resuableCharSequence = viewer.displayedSequence.isSingle()
                            ? viewer.sequences.getCharSequence(viewer.displayedSequence.getIndex())
                            : null;
                    EndGapsManager egm = viewer.sequenceList.getEndGapsManager();
                    int progressCounter = 0;
                    int counter = 0;
                    int gapsToHide = 0;
                    long start = DebugLog.startTimer();
                    // Progress is reported, and cancellation checked, about every hundred columns
                    // rather than on every column.
                    for(int i=0; i<columnCount; i++) {
                        if(progressCounter++ == 100) {
                            progressCounter = 0;
                            if(mainProgress.setProgress(i, columnCount)) {
                                return null;
                            }
                        }
                        // With a single sequence displayed, only columns where that sequence has a
                        // gap are examined, so a column is never hidden where it shows a residue.
                        if(resuableCharSequence == null || resuableCharSequence.isGap(i)) {
                            int gapCount = 0;
                            int columnLength = 0;
                            // Visits position i and each repeat of it at i + columnCount, i +
                            // 2·columnCount, and so on, counting over all sequences the end-gap
                            // manager reports as possibly covering that position.
                            for(int endCount=i; endCount<gappedColumnLength; endCount+=columnCount) {
                                for(int j : egm.getPotentialSequencesCoveringArray(endCount)) {
                                    if(counter++ == 1000) {
                                        counter = 0;
                                        if (mainProgress.isCanceled()) {
                                            return null;
                                        }
                                    }

                                    SequenceCharSequence charSequence = viewer.sequences.getCharSequence(j);
                                    if (endCount >= charSequence.getLeadingGapsLength() && endCount < charSequence.getTrailingGapsStartIndex()) {
                                        // lies within the sequence, outside its end gaps
                                        columnLength++;
                                        if (charSequence.isGap(endCount)) {
                                            gapCount++;
                                        }
                                    }
                                }
                            }
                            // A column that no sequence covers counts as 0.0 and is kept. The test
                            // is strict: 19 gaps in 20 covering sequences is 0.95, which at a
                            // fraction of 0.95 is kept, while 20 of 20 is hidden.
                            double gapProportion = columnLength == 0 ? 0.0D : (double)gapCount / columnLength;
                            if(gapProportion > fraction ) {
                                mask.set(i);
                                gapsToHide++;
                            }
                        }
                    }
                    DebugLog.logIfSlow(start, 1000, "Calculate whether to hide " + gapsToHide + " of " + columnCount);
                    if(gapsToHide == 0) {
                        empty = true;
                    }
                }
            }
            // When gaps hide nothing, the manual mask is used as it is. Otherwise BitSet.get
            // returns a new set limited to columnCount bits, so the or() below does not alter the
            // summary's set.
            if (maskedColumns != null) {
                if (empty) {
                    mask = maskedColumns;
                } else {
                    try {
                        mask = mask.get(0, columnCount);
                    } catch (OutOfMemoryError e) {
                        showMemoryWarning(viewer);
                        return empty(percentage);
                    }
                    mask.or(maskedColumns);
                }
            } else if (empty) {
                return empty(percentage); // no hidden columns
            }
        }
        else {
            // A negative percentage means gap hiding is off, so only a manual mask can supply
            // columns.
            if(maskedColumns == null) {
                throw new IllegalArgumentException("either percentage should be >=0 or maskedColumns!=null");
            }
            mask = maskedColumns;
        }
        SequenceGapInformation sequenceGapInfo;
        long start = DebugLog.startTimer();
        mainProgress.beginNextSubtask();
        try {
            // Hidden columns read as gaps and the rest as residues, so the gapped and ungapped
            // coordinates of this sequence map full columns to visible columns.
            MaskCharSequence charSequence = new MaskCharSequence(mask, columnCount, '-', 'A');
            try {
                sequenceGapInfo = new SequenceGapInformation(charSequence, mainProgress);
            } catch (OutOfMemoryError e) {
                showMemoryWarning(viewer);
                return empty(percentage);
            }
        } catch (DocumentOperationException.Canceled e) {
            return null;
        }
        
        DebugLog.logIfSlow(start, 1000, "Calculating sequence gap information");
        return new GapColumnMask(sequenceGapInfo, mask, percentage, maskedColumns);
    }

    /**
     * Posted to the Swing thread because create runs on the background evaluator as well.
     */
    private static void showMemoryWarning(final SequenceViewerContext viewer) {
        SwingUtilities.invokeLater(() -> viewer.statusDisplay.showWarning("There isn't enough free memory to hide columns of gaps", true));
    }

    private GapColumnMask(SequenceGapInformation gapInformation, BitSet columnMask, int percentage, BitSet maskedColumns) {
        this.gapInformation = gapInformation;
        this.columnMask = columnMask;
        this.percentage = percentage;
        this.maskedColumns = maskedColumns;
    }

    /**
     * Gapped minus ungapped length is the number of hidden columns; 100 columns with 12 hidden
     * gives 100 − 88 = 12. Callers check hasMask first, because the empty mask has no gap
     * information.
     */
    public long getGapCount() {
        return gapInformation.getGappedSequenceLength() - gapInformation.getUngappedSequenceLength();
    }

    /**
     * A mask built with percentage -1 matches only a request with -1; the manual masks are
     * compared by value through GeneralUtilities.safeEquals.
     */
    public boolean matchesSettings(int newPercentage, BitSet newMaskedColumns) {
        return getPercentage() == newPercentage
                && GeneralUtilities.safeEquals(maskedColumns, newMaskedColumns);
    }

    /**
     * Read-only CharSequence view over a BitSet; it copies nothing, and subSequence is delegated
     * to CharSequenceUtilities.
     */
    private static class MaskCharSequence implements CharSequence {
        private final BitSet bits;
        private final char gapChar;
        private final char residueChar;
        private final int length;

        private MaskCharSequence(BitSet bits, int length, char gapChar, char residueChar) {
            this.bits = bits;
            this.gapChar = gapChar;
            this.residueChar = residueChar;
            this.length = length;
        }

        @Override
        public int length() {
            return length;
        }

        @Override
        public char charAt(int index) {
            return bits.get(index) ? gapChar : residueChar;
        }

        @Override
        public CharSequence subSequence(int start, int end) {
            return CharSequenceUtilities.subSequence(this, start, end);
        }
    }

    /**
     * Requires hasMask; indices are full column positions, already folded by the controller when
     * columns repeat.
     */
    public boolean isColumnHidden(int gappedIndex) {
        return columnMask.get(gappedIndex);
    }

    public int getUngappedIndex(int gappedIndex) {
        // A hidden column maps to the visible index of the next visible residue, and end gaps are
        // treated like internal gaps.
        return gapInformation.getUngappedIndexOfThisOrNextResidueTreatingEndGapsLikeInternalGaps(gappedIndex);
    }

    public int getGappedIndex(int ungappedIndex) {
        return gapInformation.getGappedIndexTreatingEndGapsLikeInternalGaps(ungappedIndex);
    }

    private int getPercentage() {
        return percentage;
    }
}
