/*
 * Tallies, for each position, how much weight each residue letter receives across amino-acid
 * strings of one fixed length, then turns the tallies into a percentage table. Each add call adds
 * its weight to a shared total and to one cell per position. toTableDocument divides every cell by
 * that total, so it should run after all adds. When built with positions, each cell also gathers
 * the caller's position lists, which become one list per table row attached to the document.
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

public class AminoAcidCounts {

    /**
     * Counts are indexed by character minus FIRST_CHAR, so '*' lands in slot 0 and 'Z' in slot 48,
     * giving 49 slots per position.
     */
    private static final int FIRST_CHAR = 42; // *
    private static final int LAST_CHAR = 90; // Z
    private final int[][] counts;
    private final IntList.Array[][] positionLists;
    /**
     * Sum of all weights added, and the denominator for every percentage.
     */
    private int total = 0;

    public AminoAcidCounts(int length, boolean withPositions) {
        counts = new int[length][LAST_CHAR - FIRST_CHAR + 1];
        if(withPositions) {
            positionLists = new IntList.Array[length][LAST_CHAR - FIRST_CHAR + 1];
        }
        else {
            positionLists = null;
        }
    }

    /**
     * A wrong-length string is rejected before total changes. A bad character further on throws
     * after total and the earlier positions were already updated. When positions are tracked,
     * positionList is read, so it must be non-null.
     */
    public void add(String aminoAcids, int weight, IntList.Array positionList) {
        if(aminoAcids.length() != counts.length) {
            throw new IllegalArgumentException("got '" + aminoAcids + "' but expected length " + counts.length);
        }
        total += weight;
        for (int i = 0; i < aminoAcids.length(); i++) {
            char aminoAcid = aminoAcids.charAt(i);
            if(aminoAcid == '?') {
                aminoAcid = 'X';
            }
            if(aminoAcid < FIRST_CHAR || aminoAcid > LAST_CHAR) {
                throw new IllegalArgumentException("Invalid amino at at position " + i + " in '" + aminoAcids + "'");
            }
            counts[i][aminoAcid - FIRST_CHAR] += weight;
            if(positionLists != null) {
                if(positionLists[i][aminoAcid -FIRST_CHAR] == null) {
                    // Created on first use for a cell, sized to the incoming list.
                    positionLists[i][aminoAcid -FIRST_CHAR] = new IntList.Array(positionList.size());
                }
                positionLists[i][aminoAcid-FIRST_CHAR].addAll(positionList);
            }
        }
    }

    public SingleTableDocument toTableDocument(String name) throws IOException {

        List<String> headers = new ArrayList<>();
        List<Integer> widths = new ArrayList<>();
        List<Boolean> editable = new ArrayList<>();

        headers.add("Amino Acid");
        widths.add(0);
        editable.add(false);

        // One editable column per position, numbered from 1.
        for (int i = 1; i <= counts.length; i++) {
            headers.add(i + "");
            widths.add(50);
            editable.add(true);
        }

        List<List<String>> table = new ArrayList<>();
        // This local shadows the field, hence this.positionLists below; it is null exactly when
        // position tracking is off.
        List<ListOnDisk> positionLists = this.positionLists != null ? new ArrayList<>() : null;
        for (AminoAcidState aminoAcid : (List<AminoAcidState>) (List) AminoAcids.getStates()) {
            if(aminoAcid.isGap()) {
                continue;
            }
            char singleLetter = aminoAcid.toString().charAt(0);
            // Only '*' and the letters A to Z get rows, matching the characters add stores.
            if(singleLetter != '*' && (singleLetter < 'A' || singleLetter > 'Z')) {
                continue;
            }
            List<String> row = new ArrayList<>();

            ListOnDisk positionLists1 = positionLists != null ? new ListOnDisk() : null;
            row.add(singleLetter + " (" + aminoAcid.getThreeLetterName() + ")");
            if(positionLists1 != null) {
                // A leading empty entry lines up with the label column, so entry i+1 holds
                // position i.
                positionLists1.a(IntList.EMPTY);
            }
            int anyAtAll = 0;
            for (int i = 0; i < counts.length; i++) {
                int count = counts[i][singleLetter - FIRST_CHAR];
                anyAtAll += count;
                // For example, a count of 3 out of a total weight of 12 prints as 25.00%.
                double percent = 100.0 * count / total;
                row.add(String.format("%1.2f%%", percent));

                if(positionLists1 != null) {
                    IntList positionList = this.positionLists[i][singleLetter - FIRST_CHAR];
                    if(positionList == null) {
                        positionList = IntList.EMPTY;
                    }
                    positionLists1.a(positionList);
                }
            }
            // Ambiguous and stop states appear only when seen at least once, while other states
            // always get a row, even at 0.00% throughout.
            if(anyAtAll == 0 && (aminoAcid.isAmbiguous() || aminoAcid.isStop())) {
                continue;
            }

            table.add(row);
            if(positionLists1 != null) {
                positionLists1.a();
                positionLists.add(positionLists1);
            }
        }

        GeneralTableDocument doc = new GeneralTableDocument(name, headers, widths, editable, 0, table, true);
        if(positionLists != null) {
            doc.a(SingleTableDocument.AssociatedSequences.b(positionLists));
        }
        return doc;
    }
}
