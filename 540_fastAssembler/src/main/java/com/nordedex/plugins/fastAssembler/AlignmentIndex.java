/*
 * Keeps a set of aligned rows with a column-bin index, so callers can find the rows covering a
 * column or a range without scanning every row. Columns are grouped into bins of binSize columns.
 * Each bin lists the indices of rows whose span [start, end) touches that bin. The constructor
 * builds the index once and the queries read it. Each method that edits a row first records the
 * row's old first and last bin, then calls updateBins to bring the index back in line. Queries
 * filter the bin candidates by each row's exact span, because a bin can list rows that miss the
 * column asked about.
 */
package com.nordedex.plugins.fastAssembler;

import com.nordedex.geneious.common.alignment.AlignedSequence;
import com.nordedex.geneious.common.logging.Logger;
import com.nordedex.geneious.publicapi.documents.sequence.SequenceCharSequence;
import com.nordedex.utilities.IntList;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

public class AlignmentIndex {
    /**
     * Rows addressed by index; edits change these objects in place, and the bins store their
     * indices.
     */
    private final AlignedSequence[] alignments;
    /**
     * Indexed by bin number; entry b holds the row indices whose span touches columns b*binSize to
     * b*binSize+binSize-1, in no particular order.
     */
    private final List<IntList> bins;

    /**
     * Columns per bin; must be positive, because toBin divides by it.
     */
    private final int binSize;

    /**
     * Wraps each sequence as an unedited AlignedSequence and indexes it.
     */
    public AlignmentIndex(SequenceCharSequence[] sequences, int binSize) {
        this(toAlignments(sequences), binSize);
    }

    private static AlignedSequence[] toAlignments(SequenceCharSequence[] sequences) {
        AlignedSequence[] fs = new AlignedSequence[sequences.length];
        for (int i = 0; i < sequences.length; i++) {
            fs[i] = new AlignedSequence(sequences[i]);
        }
        return fs;
    }

    public AlignmentIndex(AlignedSequence[] alignments, int binSize) {
        this.alignments = alignments;
        this.binSize = binSize;
        // The longest row fixes the number of bins. For example, with binSize 100 and a longest
        // length of 250, lastBin is toBin(249) = 2, so bins 0 to 2 exist. With no rows, toBin(-1)
        // truncates to 0, giving one empty bin.
        int i = 0;
        for (AlignedSequence f : alignments)
            i = Math.max(i, f.length());
        int lastBin = toBin(i - 1);
        bins = new ArrayList<IntList>(lastBin);
        for (int i1 = 0; i1 <= lastBin; i1++) {
            bins.add(new IntList(1));
        }

        // Each row is filed under every bin from the bin of its start to the bin of end-1, so a
        // row is listed in several bins when it crosses a bin boundary.
        for (int i1 = 0; i1 < alignments.length; i1++) {
            AlignedSequence f = alignments[i1];
            int first = firstBin(f);
            int last = lastBin(f);
            for (int i2 = first; i2 <= last; i2++) {
                bins.get(i2).add(i1);
            }
        }
    }

    public AlignedSequence getAlignment(int i) {
        return alignments[i];
    }

    public int size() {
        return alignments.length;
    }

    /**
     * Returns the indices of rows with start <= i < end. Only the bin holding column i is scanned,
     * and its entries are then checked against each row's span.
     */
    public int[] getRowsAtColumn(int i) {
        IntList c = binFor(i);
        IntList c1 = new IntList(c.size);
        for (int i1 = 0; i1 < c.size; i1++) {
            int i2 = c.data[i1];
            AlignedSequence f = alignments[i2];
            if (f.start() <= i && f.end() > i) {
                c1.add(i2);
            }
            else if (binSize == 1) {
                throw new IllegalStateException();
            }
        }
        return c1.toArray();
    }

    public int[] getRowsInRange(int i, int i1) {
        return collectRows(i, i1, false);
    }

    public int[] getRowsInRangeShifted(int i, int i1) {
        return collectRows(i, i1, true);
    }

    /**
     * With z false, keeps rows that cover the whole range from i to i1 (start <= i and end > i1).
     * With z true, keeps rows that overlap it (start <= i1 and end > i).
     */
    private int[] collectRows(int i, int i1, boolean z) {
        int firstBin = toBin(i);
        int lastBin = toBin(i1);
        IntList c;
        // A range inside one bin reuses that bin's list directly, with no copy.
        if (firstBin == lastBin) {
            c = binFor(i);
        }
        else {
            // A row appears in every bin it touches, so the set drops repeats. The result order
            // then follows the HashSet's iteration order.
            Set set = new HashSet();
            for (int i2 = firstBin; i2 <= lastBin; i2++) {
                IntList c1 = this.bins.get(i2);
                for (int i3 = 0; i3 < c1.size; i3++) {
                    set.add(c1.data[i3]);
                }
            }
            c = new IntList(set.size());
            for (Integer integer : (Set<Integer>)set) {
                c.add(integer);
            }
        }
        IntList c1 = new IntList(c.size);
        for (int i2 = 0; i2 < c.size; i2++) {
            int i3 = c.data[i2];
            AlignedSequence f = alignments[i3];
            if (z) {
                if (f.start() <= i1 && f.end() > i) {
                    c1.add(i3);
                }
                else if (binSize == 1) {
                    throw new IllegalStateException();
                }
            }
            else {
                if (f.start() <= i && f.end() > i1) {
                    c1.add(i3);
                }
            }
        }
        return c1.toArray();
    }

    private IntList binFor(int i) {
        return bins.get(toBin(i));
    }

    /**
     * Row 0 is checked first. After that, only rows filed in the bin of column i are tested, and
     * the first character other than '-' returns false.
     */
    public boolean isGapColumn(int i) {
        if (alignments[0].charAt(i) != '-') {
            return false;
        }
        IntList c = binFor(i);
        for (int i1 = 0; i1 < c.size; i1++) {
            int i2 = c.data[i1];
            if (alignments[i2].charAt(i) != '-') {
                return false;
            }
        }
        return true;
    }

    /**
     * i2 is an offset from the source column: moveGapsRelative(r, 10, 3, n) moves the block at 10
     * to 13.
     */
    public AlignedSequence moveGapsRelative(int i, int i1, int i2, int i3) {
        return moveGaps(i, i1, i1 + i2, i3);
    }

    /**
     * Moves an i3-column block of row i from column i1 to column i2, then re-files the row. The
     * bins it had before the edit are captured first, so updateBins can compare old and new spans.
     */
    public AlignedSequence moveGaps(int i, int i1, int i2, int i3) {
        AlignedSequence f1 = alignments[i];
        int first = firstBin(f1);
        int last = lastBin(f1);
        // A zero move returns the row untouched and skips the bin update.
        if (i1 == i2) {
            return f1;
        }
        else if (i1 < i2) {
            // Rightward move: the columns are visited from the block's last to its first. For
            // example, i1=10, i2=13, i3=3 gives pairs 12→15, 11→14 and 10→13, with distance i4=3.
            int i4 = i2 - i1;
            for (int i5 = 0; i5 < i3; i5++) {
                int i6 = i1 + i3 - 1 - i5;
                int i7 = i2 + i3 - 1 - i5;
                if (f1.isGap(i6)) {
                    f1.setGap(i7);
                    f1.isGap(i6);
                }
                else if (i6 == f1.end() - 1) {
                    f1.end -= i4;
                    f1.sequence = f1.sequence.insertGaps(f1.original.length() - 1, i4);
                }
                else {
                    int i8;
                    // While the column is the row's first and the next column is a gap, the start
                    // advances one column at a time, using up one unit of the distance each step.
                    // Any distance still left over is padded in, relative to the new start.
                    for (i8 = i4; i8 > 0 && i6 == f1.start() && f1.isGap(i6 + 1); i8--, i6++) {
                        f1.start++;
                        f1.sequence = f1.sequence.shift(1);
                    }
                    if (i8 > 0)
                        f1.sequence = f1.sequence.padAt(i6 - f1.start + i8, i8);
                }
            }
        }
        else {
            // Leftward move: the columns are visited from first to last. For example, i1=13,
            // i2=10, i3=2 gives pairs 13→10 and 14→11.
            int i4 = i1 - i2;
            for (int i5 = 0; i5 < i3; i5++) {
                int i6 = i1 + i5;
                int i7 = i2 + i5;
                if (f1.isGap(i6)) {
                    f1.isGap(i6);
                    f1.setGap(i7);
                }
                else if (i6 == f1.start) {
                    f1.start -= i4;
                    f1.sequence = f1.sequence.insertGaps(1, i4);
                }
                else {
                    int i8;
                    // Mirror of the rightward case: while the column is the row's last and the
                    // previous column is a gap, the end grows by one per step. The remainder is
                    // padded in relative to the start.
                    for (i8 = i4; i8 > 0 && i6 == f1.end() - 1 && f1.isGap(i6 - 1); i8--, i6--) {
                        f1.end++;
                        f1.sequence = f1.sequence.shift(f1.gappedLength() - f1.sequence.length() - 1);
                    }
                    if (i8 > 0)
                        f1.sequence = f1.sequence.padShifted(i7 - f1.start, i8);
                }
            }
        }
        // The row object was edited in place; storing it back keeps the array entry and the bins
        // consistent before re-filing.
        alignments[i] = f1;
        updateBins(i, first, last);
        return f1;
    }

    /**
     * Sets row i to start at i1 and end at i1+i2. For example, setRegion(3, 40, 10) passes 40 and
     * 50 to setRange.
     */
    public void setRegion(int i, int i1, int i2) {
        AlignedSequence f1 = alignments[i];
        int first = firstBin(f1);
        int last = lastBin(f1);
        alignments[i].setRange(i1, i1 + i2);
        updateBins(i, first, last);
    }

    /**
     * Applies the same start and length to every row, re-filing each one.
     */
    public void setRegionForAll(int i, int i1) {
        for (int i2 = 0; i2 < alignments.length; i2++) {
            setRegion(i2, i, i1);
        }
    }

    /**
     * Compares the row's old bin range i1..i2 with its current range first..last, and adds or
     * removes only the bins that differ. For example, old 2..5 and new 4..7 removes the row from
     * bins 2 and 3 and adds it to 6 and 7. The bins list is sized only in the constructor, so a
     * new span past the last bin cannot be filed.
     */
    private void updateBins(int i, int i1, int i2) {
        int first = firstBin(alignments[i]);
        int last = lastBin(alignments[i]);
        if (first < i1) {
            for (int i3 = first; i3 <= Math.min(i1 - 1, last); i3++) {
                addToBin(i3, i);
            }
        }
        if (first > i1) {
            for (int i3 = i1; i3 <= Math.min(i2, first - 1); i3++) {
                removeFromBin(i3, i);
            }
        }
        if (last > i2) {
            for (int max = Math.max(i2 + 1, first); max <= last; max++) {
                addToBin(max, i);
            }
        }
        if (last < i2) {
            for (int max = Math.max(last + 1, i1); max <= i2; max++) {
                removeFromBin(max, i);
            }
        }
    }

    /**
     * Removes one occurrence by moving the last entry into its slot, which changes the order. If
     * the row is absent, nothing happens.
     */
    private void removeFromBin(int i, int i1) {
        IntList c = bins.get(i);
        for (int i2 = 0; i2 < c.size; i2++) {
            if (c.data[i2] == i1) {
                c.data[i2] = c.data[c.size - 1];
                c.size--;
                return;
            }
        }
    }

    private void addToBin(int i, int i1) {
        bins.get(i).add(i1);
    }

    private int firstBin(AlignedSequence f) {
        return toBin(f.start());
    }

    private int lastBin(AlignedSequence f) {
        return toBin(f.end() - 1);
    }

    /**
     * Integer division: with binSize 100, column 250 is in bin 2.
     */
    private int toBin(int i) {
        return i / binSize;
    }


    /**
     * Logs a header with a column number every 10 positions, each padded to width 10, then each
     * row's text prefixed by its index in a width-5 field. The header width follows row 0's text.
     */
    public void dump() {
        int length = alignments[0].text().length();
        StringBuilder builder = new StringBuilder();
        for (int i = 0; i < length; i += 10) {
            String s = "" + i;
            builder.append(s);
            for (int i1 = 0; i1 < 10 - s.length(); i1++)
                builder.append(" ");
        }
        Logger.log("     : " + builder);
        for (int i = 0; i < alignments.length; i++) {
            Logger.log("%5d: %s", i, alignments[i].text().toString());
        }
    }
}
