package unnamed;

import com.nordedex.geneious.publicapi.documents.sequence.SequenceCharSequence;

import java.util.HashMap;
import java.util.Map;
import java.util.TreeMap;

/**
 * Lays out reads mapped to a reference as the rows of a contig. Reads that carry inserted bases (bases the
 * reference lacks) widen the contig: every row gets gap columns there, except the reads whose insertion it is.
 * <p>
 * Positions are 0-based reference positions. The inserted columns of a position come before the reference base
 * at that position. Use: {@link #addInsertion} for every read first, then {@link #setBounds}, then
 * {@link #alignReference} and {@link #alignRead}.
 */
public class ContigBuilder {
    private final int referenceLength;
    private int basesBeforeReference;
    private int basesAfterReference;
    /** reference position -> number of inserted columns before the reference base there */
    private final TreeMap<Integer, Integer> insertionColumns = new TreeMap<Integer, Integer>();
    /** read index -> {reference position, number of inserted bases} */
    private final Map<Integer, int[]> readInsertions = new HashMap<Integer, int[]>();

    public ContigBuilder(int referenceLength) {
        this.referenceLength = referenceLength;
    }

    /**
     * Sets how far the reads reach past the reference: before its first base and after its last base.
     * Negative values (the reads stay inside the reference) count as 0.
     */
    public void setBounds(int basesBeforeReference, int basesAfterReference) {
        this.basesBeforeReference = Math.max(0, basesBeforeReference);
        this.basesAfterReference = Math.max(0, basesAfterReference);
    }

    /**
     * Records that read number readIndex has length inserted bases before the reference base at referencePosition.
     */
    public void addInsertion(int referencePosition, int length, int readIndex) {
        Integer columns = insertionColumns.get(referencePosition);
        insertionColumns.put(referencePosition, columns == null ? length : Math.max(columns, length));
        readInsertions.put(readIndex, new int[]{referencePosition, length});
    }

    private int insertedColumnsAt(int referencePosition) {
        Integer columns = insertionColumns.get(referencePosition);
        return columns == null ? 0 : columns;
    }

    /**
     * @return the contig column of the reference base at referencePosition
     */
    private int columnOf(int referencePosition) {
        int column = referencePosition + basesBeforeReference;
        for (int columns : insertionColumns.headMap(referencePosition, true).values()) {
            column += columns;
        }
        return column;
    }

    private int numberOfColumns() {
        return columnOf(referenceLength - 1 + basesAfterReference) + 1;
    }

    /**
     * @return the reference with gaps in the inserted columns and end gaps where only reads reach
     */
    public Row alignReference(CharSequence reference) {
        StringBuilder row = new StringBuilder();
        for (int position = -basesBeforeReference; position < referenceLength + basesAfterReference; position++) {
            appendGaps(row, insertedColumnsAt(position));
            row.append(position >= 0 && position < referenceLength ? reference.charAt(position) : '-');
        }
        int leading = 0;
        while (leading < row.length() && row.charAt(leading) == '-') {
            leading++;
        }
        int end = row.length();
        while (end > leading && row.charAt(end - 1) == '-') {
            end--;
        }
        return new Row(SequenceCharSequence.withTerminalGaps(leading, row.subSequence(leading, end), row.length() - end));
    }

    /**
     * Lays out a read as a contig row.
     *
     * @param start        the reference position of the first aligned base
     * @param leadingTrim  the number of bases at the start of the read that are not aligned and are left out
     * @param gapEdits     deletions: gaps to put after a number of the aligned bases
     * @param bases        the bases of the read
     * @param readIndex    the number under which the read's insertion was given to {@link #addInsertion}
     */
    public Row alignRead(int start, int leadingTrim, GapEdits gapEdits, CharSequence bases, int readIndex) {
        int[] ownInsertion = readInsertions.get(readIndex);
        StringBuilder row = new StringBuilder();
        int position = start;
        int i = leadingTrim;
        int deletionDoneAt = -1;
        boolean firstColumn = true;
        while (i < bases.length()) {
            if (!firstColumn) {
                int inserted = insertedColumnsAt(position);
                if (inserted > 0) {
                    int own = ownInsertion != null && ownInsertion[0] == position ? Math.min(ownInsertion[1], bases.length() - i) : 0;
                    row.append(bases, i, i + own);
                    i += own;
                    appendGaps(row, inserted - own);
                }
                if (i >= bases.length()) {
                    break;
                }
            }
            firstColumn = false;
            int deleted = gapEdits.getGapLength(i - leadingTrim);
            if (deleted > 0 && deletionDoneAt != i) {
                deletionDoneAt = i;
                for (int k = 0; k < deleted; k++) {
                    if (k > 0) {
                        appendGaps(row, insertedColumnsAt(position));
                    }
                    row.append('-');
                    position++;
                }
                continue;
            }
            row.append(bases.charAt(i));
            i++;
            position++;
        }
        int leading = columnOf(start);
        int trailing = Math.max(0, numberOfColumns() - leading - row.length());
        return new Row(SequenceCharSequence.withTerminalGaps(leading, row, trailing));
    }

    private static void appendGaps(StringBuilder row, int count) {
        for (int k = 0; k < count; k++) {
            row.append('-');
        }
    }

    /**
     * One row of the contig.
     */
    public static final class Row {
        private final SequenceCharSequence sequence;

        Row(SequenceCharSequence sequence) {
            this.sequence = sequence;
        }

        public SequenceCharSequence toCharSequence() {
            return sequence;
        }
    }
}
