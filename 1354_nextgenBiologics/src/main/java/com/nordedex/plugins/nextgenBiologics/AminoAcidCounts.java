/*
 * Accumulates, for sequences that all share one length, how many times each amino acid character
 * occurs at each site, and can also remember which sequence indices put each character there.
 * Callers feed sequences through addCounts, each weighted by a repeat count. They then call
 * toTable, which turns the counts into a table document with one row per amino acid and one
 * percentage column per site. Percentages are taken against the running total of repeats, so every
 * addCounts call made before toTable affects every cell.
 */
package com.nordedex.plugins.nextgenBiologics;

import com.nordedex.geneious.common.documents.tables.GeneralTableDocument;
import com.nordedex.geneious.common.documents.tables.ListOnDisk;
import com.nordedex.geneious.common.documents.tables.SingleTableDocument;
import com.nordedex.geneious.publicapi.utilities.IntList;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import jebl.evolution.sequences.AminoAcidState;
import jebl.evolution.sequences.AminoAcids;

/**
 * Stores a table of amino acid counts for each site of sequences of a fixed length.
 */
public class AminoAcidCounts {
    /**
     * Lowest in the range of Amino Acids we count (inclusive).
     */
    private static final int MIN_CHAR = ((int)'*');
    /**
     * With MIN_CHAR at '*' (42) and MAX_CHAR at 'Z' (90), each site has 49 slots, indexed by the
     * character minus 42.
     */
    private static final int MAX_CHAR = (int)'Z';
    /**
     * counts[site][char - MIN_CHAR] holds the summed repeats of the sequences with that character
     * at that site; the first dimension fixes the only sequence length addCounts accepts.
     */
    private final int[][] counts;
    /**
     * Same shape as counts, but null when indices are not kept; a cell stays null until some
     * sequence puts its character there.
     */
    private final IntList.Array[][] sequenceIndices;
    /**
     * Sum of the repeats of every added sequence, used as the denominator of every percentage in
     * toTable.
     */
    private int total = 0;

    public AminoAcidCounts(int numberOfSites, boolean keepIndices) {
        counts = new int[numberOfSites][MAX_CHAR - MIN_CHAR + 1];
        if(keepIndices) {
            sequenceIndices = new IntList.Array[numberOfSites][MAX_CHAR - MIN_CHAR + 1];
        } else {
            sequenceIndices = null;
        }
    }

    //note that sequenceIndices will be converted into a ListOnDisk. To reduce the number of indirections the IntList
    //param is not also stored. This means that any case where 0 sequences go into a column we store the empty IntList
    //instead of the List indices
     public void addCounts(String sequence, int repeats, IntList.Array sequenceListIndices) {
        if(sequence.length() != counts.length) {
            throw new IllegalArgumentException("got '" + sequence + "' but expected length " + counts.length);
        }
        total += repeats;
        for(int i = 0; i < sequence.length(); i++) {
            char aminoChar = sequence.charAt(i);
            // '?' is counted as 'X', so it lands in the X row.
            if(aminoChar == '?') {
                aminoChar = 'X';
            }
            if(aminoChar < MIN_CHAR || aminoChar > MAX_CHAR) {
                throw new IllegalArgumentException("Invalid amino at at position " + i + " in '" + sequence + "'");
            }
            // For example 'A' (65) lands in slot 23 and 'C' (67) in slot 25, so adding "AC" with
            // repeats 3 adds 3 to counts[0][23] and counts[1][25].
            int aminoIndex = aminoChar - MIN_CHAR;
            counts[i][aminoIndex] += repeats;

            if(sequenceIndices != null) {
                // The list is created lazily, sized for the incoming indices. Each call appends
                // all of sequenceListIndices, so a cell lists every index from every sequence that
                // had this character here.
                if(sequenceIndices[i][aminoIndex] == null) {
                    sequenceIndices[i][aminoIndex] = new IntList.Array(sequenceListIndices.size());
                }
                sequenceIndices[i][aminoIndex].addAll(sequenceListIndices);
            }
        }
    }

    /**
     * Builds one read-only label column, then one editable column per site, numbered from 1.
     */
    public SingleTableDocument toTable(String documentName) throws IOException {
        List<String> columnNames = new ArrayList<String>();
        List<Integer> widths = new ArrayList<Integer>();
        List<Boolean> editable = new ArrayList<Boolean>();

        columnNames.add("Amino Acid");
        widths.add(0);
        editable.add(false);
        for(int i = 1; i <= counts.length; i++) {
            columnNames.add(""+i);
            widths.add(50);
            editable.add(true);
        }

        List<List<String>> rows = new ArrayList<List<String>>();
        List<ListOnDisk> associatedSequences = sequenceIndices != null ? new ArrayList<>() : null;
        // Rows follow the order of the library's amino acid states; gap states, and states whose
        // code starts with neither '*' nor an upper-case letter, get no row.
        for(AminoAcidState aa : AminoAcids.getStates()) {
            if(aa.isGap()) {
                continue;
            }
            char aminoChar = aa.toString().charAt(0);
            if(aminoChar == '*' || (aminoChar >= 'A' && aminoChar <= 'Z')) {
                List<String> row = new ArrayList<String>();
                ListOnDisk currentSequences = associatedSequences != null ? new ListOnDisk() : null;
                row.add(aminoChar + " (" + aa.getThreeLetterName() + ')');

                if(currentSequences != null) {
                    // Goes in ahead of the per-site lists, so the values passed line up with the
                    // columns: label column first, then one per site.
                    currentSequences.a(IntList.EMPTY);
                }

                int rowTotal = 0;
                for(int siteIndex = 0; siteIndex < counts.length; siteIndex++) {
                    int currentCount = counts[siteIndex][aminoChar - MIN_CHAR];
                    rowTotal += currentCount;
                    // For example, a count of 3 out of a total of 4 repeats gives "75.00%".
                    double percent = 100.0 * currentCount / total;
                    row.add(String.format("%1.2f%%", percent));

                    if(currentSequences != null) {
                        @SuppressWarnings({"MismatchedReadAndWriteOfArray" })
                        IntList sequenceIndicesForCell = sequenceIndices[siteIndex][aminoChar - MIN_CHAR];
                        // No sequence had this character at this site, so the empty list stands
                        // in.
                        if(sequenceIndicesForCell == null) {
                            sequenceIndicesForCell = IntList.EMPTY;
                        }
                        currentSequences.a(sequenceIndicesForCell);
                    }
                }

                // Ambiguous and stop states get a row only when seen at some site; every other
                // state keeps its row even at 0%.
                if(rowTotal > 0 || !(aa.isAmbiguous() || aa.isStop())) {
                    rows.add(row);

                    if(associatedSequences != null) {
                        currentSequences.a();
                        associatedSequences.add(currentSequences);
                    }
                }
            }
        }

        GeneralTableDocument table = new GeneralTableDocument(documentName, GeneralTableDocument.a(columnNames), widths, editable, 0, rows, true);
        if(associatedSequences != null) {
            table.a(SingleTableDocument.AssociatedSequences.b(associatedSequences));
        }
        return table;
    }
}
