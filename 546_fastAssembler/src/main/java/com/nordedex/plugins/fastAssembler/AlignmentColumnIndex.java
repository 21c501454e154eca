package com.nordedex.plugins.fastAssembler;

import com.nordedex.geneious.common.a.f;
import com.nordedex.geneious.publicapi.documents.sequence.SequenceCharSequence;
import com.nordedex.geneious.publicapi.utilities.Logs;
import com.nordedex.utilities.av;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * Provides shifting and gapping on columns of an alignment,
 * as well as lookup optimisations in the form of a column index.
 *
 *
 */
public class AlignmentColumnIndex {

    private final f[] columns;
    private final List<av> columnIndex;
    private final int bucketWidth;

    private static f[] toColumns(SequenceCharSequence[] sequences) {
        f[] columns = new f[sequences.length];
        for (int i = 0; i < sequences.length; i++) {
            columns[i] = new f(sequences[i]);
        }
        return columns;
    }

    /**
     * Creates an Alignment with the given base sequences
     *
     * @param sequences the base sequences to base the alignment on
     * @param bucketWidth the number of bases covered by each index bucket
     */
    public AlignmentColumnIndex(SequenceCharSequence[] sequences, int bucketWidth) {
        this(toColumns(sequences), bucketWidth);
    }

    /**
     * Creates an Alignment with the given column sequences.
     *
     * @param columns  the columns to base the alignment on
     * @param bucketWidth  the number of bases covered by each index bucket
     */
    public AlignmentColumnIndex(f[] columns, int bucketWidth) {
        this.columns = columns;

        this.bucketWidth = bucketWidth;

        int max = 0;
        for (f column : columns) {
            max = Math.max(max, column.c());
        }

        /**
         * columnIndex, for each bucket of bases,
         * lists all sequences which overlap that bucket
         */
        int bucketCount = bucketOf(max - 1);

        columnIndex = new ArrayList<av>(bucketCount);

        //fill with empty lists:
        for (int i = 0; i <= bucketCount; i++) {
            columnIndex.add(new av(1)); //todo do we need to be able to "trim" the array list
        }

        //populate:
        for (int i = 0; i < columns.length; i++) {
            f column = columns[i];
            // A column is listed in every bucket from the one holding its first base to the one
            // holding its last base.
            int leftBucket = bucketStart(column);
            int rightBucket = bucketEnd(column);
            for (int j = leftBucket; j <= rightBucket; j++) {
                columnIndex.get(j).c(i);
            }
        }
    }

    public f getSequence(int i) {
        return columns[i];
    }

    public int getSequenceCount() {
        return columns.length;
    }


    /**
     * Returns a list of sequence which cover the given position, i.e. have a char in that base.
     * (the position might be inside a gap)
     *
     * @param baseNumber the base number to find sequences covering.
     * @return a list of sequence numbers covering the base.
     */
    public int[] getCoveringSequences(final int baseNumber) {
        // Covering candidates are taken from a single bucket, then narrowed to columns whose
        // half-open range a() to b() holds the base.
        av top = getBucket(baseNumber);
        av top2 = new av(top.b);
        for (int i = 0; i < top.b; i++) {
            int s = top.a[i];
            f column = columns[s];
            //check the requested baseNumber is between the left and right bounds
            //of the column (remembering that here the right end is exclusive)
            if (column.a() <= baseNumber && column.b() > baseNumber) {
                top2.c(s);
            } else {
                //TODO: This assertion does not hold in two circumstances:
                // 1. If sequences are allowed to overlap.
                // 2. If sequences have been completely shifted left.
                // Need to modify logic not to use this assumption.
                if (bucketWidth == 1)
                    throw new IllegalStateException();
            }
        }
        return top2.a();

    }

    public int[] getOverlapping(final int left, final int right) {
        return collectSequences(left, right, false);
    }

    public int[] getContaining(final int left, final int right) {
        return collectSequences(left, right, true);
    }

    /**
     * Collects the sequences from the buckets between the left and right bounds
     * and filters them by their extent.
     *
     *
     * @param left the left base number
     * @param right the right base number
     * @param returnWholeExtent if true, then return any sequences which overlap
     *        the area at all, otherwise returns only the sequences that cover
     *        the <b>whole</b> extent of the area.
     * @return possible sequences matching the above requirements.
     */
    private int[] collectSequences(final int left, final int right, boolean returnWholeExtent) {

        // If left and right share a bucket, that bucket alone holds every candidate; otherwise the
        // union over all spanned buckets is needed.
        int leftBucketNo = bucketOf(left);
        int rightBucketNo = bucketOf(right);
        av rowsToCheck;
        if (leftBucketNo == rightBucketNo) {
            //normal path
            rowsToCheck = getBucket(left);
        } else {
            //else we collect up the union of required rows.
            //todo there might be a lot of contents in rows, so will need to optimize at some point.
            Set<Integer> rows = new HashSet<Integer>();
            for (int i = leftBucketNo; i <= rightBucketNo; i++) {
                av rows2 = columnIndex.get(i);
                for (int j = 0; j < rows2.b; j++) {
                    int s = rows2.a[j];
                    rows.add(s);
                }
            }
            rowsToCheck = new av(rows.size());
            for (Integer row : rows) {
                rowsToCheck.c(row);
            }
        }
        av containedOrOverlaps = new av(rowsToCheck.b);

        for (int i = 0; i < rowsToCheck.b; i++) {
            int s = rowsToCheck.a[i];
            f column = columns[s];
            // The flag works the opposite way to its name: true keeps any overlap, false keeps
            // only columns that span the whole range from left to right.
            if (returnWholeExtent) {
                if (column.a() <= right && column.b() > left) {
                    containedOrOverlaps.c(s);
                } else {
                    //TODO: This assertion does not hold in two circumstances:
                    // 1. If sequences are allowed to overlap.
                    // 2. If sequences have been completely shifted left.
                    // Need to modify logic not to use this assumption.
                    if (bucketWidth == 1)
                        throw new IllegalStateException();
                }
            } else {
                if (column.a() <= left && column.b() > right) {
                    containedOrOverlaps.c(s);
                }
            }
        }
        return containedOrOverlaps.a();
    }


    private av getBucket(int baseNumber) {
        return columnIndex.get(bucketOf(baseNumber));
    }

    /**
     * Returns true if the column at the given base position
     * consists only of gap characters.
     *
     * @param position the base position of the column
     * @return true if it's all gaps, otherwise false.
     */
    public boolean isGapColumn(int position) {
        // Row 0 is checked directly because it might not be in the bucket's list.
        if (columns[0].a(position) != '-') {
            return false;
        }

        av sequenceIds = getBucket(position);
        for (int i1 = 0; i1 < sequenceIds.b; i1++) {
            int row = sequenceIds.a[i1];
            char charAtPosition = columns[row].a(position);
            if (charAtPosition != '-') {
                return false;
            }
        }
        return true;
    }

    /**
     * @param shiftSequence which sequence in the alignment to do the shift
     * @param start         the first column to be shifted
     * @param end           the distance to shift by
     * @param target        the number of columns to shift
     */
    public f shiftSegment(int shiftSequence, int start, int end, int target) {
        return shiftSegmentTo(shiftSequence, start, start + end, target);
    }

    /**
     * Shifts a run of columns of one sequence so that the column at start ends up at end.
     *
     * @param shiftSequence which sequence in the alignment to do the shift
     * @param start the first column to be shifted
     * @param end position where the start column should be shifted to.
     * @param target the number of columns to shift
     * @return the f touched by the shift.
     */
    public f shiftSegmentTo(int shiftSequence, int start, int end, int target) {
        f column = columns[shiftSequence];
        // Buckets are read before the column changes so updateBuckets can compare the old range
        // with the new one.
        int leftBucket = bucketStart(column);
        int rightBucket = bucketEnd(column);

        // A zero-distance shift leaves the column and the index as they are.
        if (start == end) {
            return column;
        }

        if (start < end) {
            //then the end must be shifted to the right.
            int width = end - start;
            // Moving right, columns are handled from the far end back, so a base is never
            // overwritten before it is moved.
            for (int i = 0; i < target; i++) {
                int newStart = start + target - 1 - i;
                int newEnd = end + target - 1 - i;
                if (column.b(newStart)) {
                    column.d(newEnd);
                    column.c(newStart);
                } else if (newStart == column.b() - 1) {
                    //we are near the end.
                    column.b -= width;
                    column.d = column.d.h(column.c.length() - 1, width);
                } else {
                    //other side of the column, so need to move left.
                    int dashesRemaining = width;
                    while (dashesRemaining > 0 && newStart == column.a() && column.b(newStart + 1)) {
                        column.a++;
                        column.d = column.d.h(1);
                        dashesRemaining--;
                        newStart++;
                    }

                    if (dashesRemaining > 0) {
                        column.d = column.d.e(newStart - column.a + dashesRemaining, dashesRemaining);
                    }
                }
            }
        } else {
            //start > end
            int width = start - end;

            // Moving left, columns are handled from the start forward for the same reason.
            for (int i = 0; i < target; i++) {
                int newStart = start + i;
                int newEnd = end + i;

                if (column.b(newStart)) {
                    column.c(newStart);
                    column.d(newEnd);
                } else if (newStart == column.a) {
                    column.a -= width; //new position zero.
                    column.d = column.d.h(1, width);

                } else {
                    //other side of the column, so need to move right.
                    int dashesRemaining = width;
                    while (dashesRemaining > 0 && newStart == column.b() - 1 && column.b(newStart - 1)) {
                        column.b++;
                        column.d = column.d.h(column.e() - column.d.c() - 1);
                        dashesRemaining--;
                        newStart--;
                    }

                    if (dashesRemaining > 0) {
                        column.d = column.d.f(newEnd - column.a, dashesRemaining);
                    }
                }
            }
        }
        // Columns are changed in place, so this store and the bucket update below must follow
        // every shift.
        columns[shiftSequence] = column;
        updateBuckets(shiftSequence, leftBucket, rightBucket);
        return column;
    }

    /**
     * Inserts a gap into one sequence at the given column.
     * @param shiftSequence which sequence in the alignment to gap
     * @param start         the first column to be shifted
     * @param width         the number of gaps to introduce
     */
    public void gapSegment(int shiftSequence, int start, int width) {
        f column = columns[shiftSequence];
        int leftBucket = bucketStart(column);
        int rightBucket = bucketEnd(column);
        columns[shiftSequence].a(start, start + width);
        updateBuckets(shiftSequence, leftBucket, rightBucket);
    }

    public void shiftAll(int left, int width) {
        for (int i = 0; i < columns.length; i++) {
            gapSegment(i, left, width);
        }
    }

    /**
     * Ensures bucket updated called when a column is resized or shifted.
     *
     * @param s the sequence that changed
     * @param leftBucket the previous left bucket number
     * @param rightBucket the previous right bucket number
     */
    private void updateBuckets(int s, int leftBucket, int rightBucket) {

        //update buckets:
        int newLeftBucket = bucketStart(columns[s]);
        int newRightBucket = bucketEnd(columns[s]);

        //if left has moved left, then add s to the new buckets on the left:
        if (newLeftBucket < leftBucket) {
            for (int i = newLeftBucket; i <= Math.min(leftBucket - 1, newRightBucket); i++) {
                addToBucket(i, s);
            }
        }

        //if left has moved right then remove s from buckets to the left
        // of the new left:
        if (newLeftBucket > leftBucket) {
            for (int i = leftBucket; i <= Math.min(rightBucket, newLeftBucket - 1); i++) {
                removeFromBucket(i, s);
            }
        }

        //if right expands then add s to the new buckets on the right:
        if (newRightBucket > rightBucket) {
            for (int i = Math.max(rightBucket + 1, newLeftBucket); i <= newRightBucket; i++) {
                addToBucket(i, s);
            }

        }


        if (newRightBucket < rightBucket) {
            //then take off buckets to the right:
            for (int i = Math.max(newRightBucket + 1, leftBucket); i <= rightBucket; i++) {
                removeFromBucket(i, s);
            }
        }
    }

    private void removeFromBucket(int i, int s) {
        av rows = columnIndex.get(i);
        for (int i1 = 0; i1 < rows.b; i1++) {
            if (rows.a[i1] == s) {
                // Removal overwrites the match with the last entry, so bucket order is not kept.
                rows.a[i1] = rows.a[rows.b - 1]; //swap
                rows.b--;

                return;
            }
        }
    }

    private void addToBucket(int i, int s) {
        columnIndex.get(i).c(s);
    }

    /**
     * The first bucket the column is in.
     */
    private int bucketStart(f column) {
        return bucketOf(column.a());
    }

    /**
     * The last bucket this column is in.
     */
    private int bucketEnd(f column) {
        // The right bound b() is exclusive, so the last base sits at b() minus 1.
        return bucketOf(column.b() - 1);
    }

    private int bucketOf(int baseNumber) {
        // Integer division, so with width 10, bases 0 to 9 fall in bucket 0 and 10 to 19 in bucket
        // 1.
        return baseNumber / bucketWidth;
    }

    public void printAlignment() {
        int maxEndGap = columns[0].f().length();
        StringBuilder b2 = new StringBuilder();
        for (int i = 0; i < maxEndGap; i += 10) {
            String s = (i + "");
            b2.append(s);
            for (int x = 0; x < 10 - s.length(); x++) {
                b2.append(" ");
            }
        }
        Logs.info("     : " + b2);

        for (int i = 0; i < columns.length; i++) {
            Logs.info("%5d: %s", i, columns[i].f().toString());
        }
    }

}
