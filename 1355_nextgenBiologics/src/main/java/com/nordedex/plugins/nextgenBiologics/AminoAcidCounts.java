/*
 * Accumulates per-position counts of the characters in equal-length amino acid strings, optionally
 * with the indices of the sequences behind each count, and renders them as a table with one row
 * per residue and one percentage column per position. Each addCounts call adds its count to every
 * position of its string and to the overall total, which is the denominator of every percentage.
 * toTableDocument reads the accumulated arrays, so it reflects all addCounts calls made before it.
 */
package com.nordedex.plugins.nextgenBiologics;

import com.nordedex.geneious.common.documents.tables.GeneralTableDocument;
import com.nordedex.geneious.common.documents.tables.SingleTableDocument;
import com.nordedex.geneious.publicapi.utilities.IntList;

import java.util.ArrayList;
import java.util.List;

import jebl.evolution.sequences.AminoAcidState;
import jebl.evolution.sequences.AminoAcids;

/**
 *
 * Counts of {@link jebl.evolution.sequences.AminoAcids}s by position
 */
public class AminoAcidCounts {
    /**
     * A character's slot is its code minus BASE_CHAR, so the second array dimension covers codes
     * 42 to 90 inclusive, which is 49 slots, with '*' in slot 0.
     */
    private static final int BASE_CHAR = 42;
    private static final int LAST_CHAR = 90; //last valid amino acid char is 'Z'
    private final int[][] counts;
    /**
     * Holds one index list per position and character, created lazily on first use; the whole
     * array is null when the counts were built without sequences.
     */
    private final IntList.Array[][] sequenceIndices;
    /**
     * Sum of the count arguments over all addCounts calls.
     */
    private int total = 0;

    public AminoAcidCounts(int length, boolean withSequences) {
        counts = new int[length][LAST_CHAR - BASE_CHAR + 1];
        if (withSequences) {
            sequenceIndices = new IntList.Array[length][LAST_CHAR - BASE_CHAR + 1];
        } else {
            sequenceIndices = null;
        }
    }

    /**
     * Example: "AC" with count 3 adds 3 to the 'A' slot at position 0, 3 to the 'C' slot at
     * position 1, and 3 to total; index is read only when sequence indices are tracked.
     */
    public void addCounts(String sequence, int count, IntList.Array index) {
        if(sequence.length() != counts.length) {
            throw new IllegalArgumentException("got '" + sequence + "' but expected length " + counts.length);
        }
        total += count;
        for (int i = 0; i < sequence.length(); i++) {
            char aminoAcidChar = sequence.charAt(i);
            // '?' is counted as 'X', so unknown residues land in the same slot as X.
            if(aminoAcidChar == '?') {
                aminoAcidChar = 'X';
            }
            // The range matches BASE_CHAR..LAST_CHAR, so lowercase letters (codes above 90) are
            // rejected along with other out-of-range characters.
            if (aminoAcidChar < 42 || aminoAcidChar > 90) throw new IllegalArgumentException("Invalid amino at at position " + i + " in '" + sequence + "'");
            int aminoAcidIndex = aminoAcidChar - BASE_CHAR;
            counts[i][aminoAcidIndex] += count;
            if(sequenceIndices != null) {
                if(sequenceIndices[i][aminoAcidIndex] == null) {
                    sequenceIndices[i][aminoAcidIndex] = new IntList.Array(index.size());
                }
                // The same index list is appended at every position, so each cell lists every
                // sequence that has that residue at that position.
                sequenceIndices[i][aminoAcidIndex].addAll(index);
            }
        }
    }

    public SingleTableDocument toTableDocument(String name) {
        List<String> columnsTitles = new ArrayList<>();
        List<Integer> columnWidths = new ArrayList<>();
        List<Boolean> editable = new ArrayList<>();
        columnsTitles.add("Amino Acid");
        // The label column has width 0 and is not editable; position columns are titled from 1,
        // not 0.
        columnWidths.add(0);
        editable.add(false);
        for (int i = 1; i <= counts.length; i++) {
            columnsTitles.add("" + i);
            columnWidths.add(50);
            editable.add(true);
        }

        List<List<String>> data = new ArrayList<>();
        List<List<IntList>> sequenceIndices1 = sequenceIndices != null ? new ArrayList<>() : null;
        for (AminoAcidState aa : (List<AminoAcidState>) (List) AminoAcids.getStates()) {
            if(aa.isGap()) continue;
            char c = aa.toString().charAt(0);
            // Only '*' and uppercase letters have a slot, so any other state symbols are skipped.
            if(c == '*' || (c >= 'A' && c <= 'Z')) {
                List<String> row = new ArrayList<>();
                List<IntList> idRow = sequenceIndices1 != null ? new ArrayList<>() : null;

                row.add(c + " (" + aa.getThreeLetterName() + ")");
                if(idRow != null) {
                    // A leading empty list keeps the index row aligned with the label column of
                    // the data row.
                    idRow.add(IntList.EMPTY);
                }
                int totalFor = 0;
                for(int i = 0; i < counts.length; i++) {
                    int count = counts[i][c - BASE_CHAR];
                    totalFor += count;
                    // Example: a count of 3 out of a total of 12 is written as "25.00%".
                    double percentage = 100.0 * count / total;
                    row.add(String.format("%1.2f%%", percentage));
                    if(idRow != null) {
                        IntList intList = sequenceIndices[i][c - BASE_CHAR];
                        if(intList == null) intList = IntList.EMPTY;
                        idRow.add(intList);
                    }
                }
                // Ambiguity and stop rows are dropped only when they have no count at any
                // position; other residues always get a row, even if all of its values are zero.
                if(totalFor == 0 && (aa.isAmbiguous() || aa.isStop())) {
                    continue;
                }
                data.add(row);
                if(sequenceIndices1 != null) {
                    sequenceIndices1.add(idRow);
                }
            }

        }

        GeneralTableDocument document = new GeneralTableDocument(name, columnsTitles, columnWidths, editable, 0, data, true);
        // The rows of sequenceIndices1 line up one-to-one with the rows in data, because both are
        // added or skipped together.
        if(sequenceIndices1 != null) {
            document.a(SingleTableDocument.AssociatedSequences.b(sequenceIndices1));
        }
        return document;
    }
}
