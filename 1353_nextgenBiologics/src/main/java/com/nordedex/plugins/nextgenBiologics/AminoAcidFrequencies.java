/*
 * Tallies, for each position of fixed-length peptides, how many sequences carry each residue
 * symbol, and can also record which sequence indices contributed, then turns the tallies into a
 * table of per-position percentages. Callers feed peptides through addCounts, each exactly as long
 * as the constructor's length, and call buildDocument once all counts are in. Both methods share
 * the counts grid, the optional index grid and the running total, which is the denominator for
 * every percentage.
 */
package com.nordedex.plugins.nextgenBiologics;

import com.nordedex.geneious.common.documents.tables.GeneralTableDocument;
import com.nordedex.geneious.common.documents.tables.ListOnDisk;
import com.nordedex.geneious.common.documents.tables.SingleTableDocument;
import com.nordedex.geneious.privateApi.biologics.BiologicsTableMetaData;
import com.nordedex.geneious.publicapi.utilities.IntList;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import jebl.evolution.sequences.AminoAcidState;
import jebl.evolution.sequences.AminoAcids;

/**
 * Accumulates amino acid frequencies for each position of a region.
 */
public class AminoAcidFrequencies {
    /**
     * A symbol is stored at its character code minus MIN_SYMBOL, giving 90 - 42 + 1 = 49 slots per
     * position; for example 'X' (88) lands in slot 46.
     */
    private static final int MIN_SYMBOL = 42;
    private static final int MAX_SYMBOL = 90;

    /**
     * Indexed [position][symbol code - MIN_SYMBOL] and holds summed sequence counts.
     */
    private final int[][] counts;
    /**
     * Same shape as counts but holds the sequence indices behind each cell, or is null when the
     * constructor was told not to collect them; a cell stays null until its symbol first appears
     * at that position.
     */
    private final IntList.Array[][] sequenceIndices;
    /**
     * Sum of countAllSequences over all addCounts calls, kept once rather than per position, so
     * every column divides by the same number.
     */
    private int total = 0;

    public AminoAcidFrequencies(int length, boolean accumulateSequenceIds) {
        counts = new int[length][MAX_SYMBOL - MIN_SYMBOL + 1];

        if(accumulateSequenceIds) {
            sequenceIndices = new IntList.Array[length][MAX_SYMBOL - MIN_SYMBOL + 1];
        } else {
            sequenceIndices = null;
        }
    }

    /**
     * Adds countAllSequences to one cell per character, at that character's position; the
     * sequenceIndices argument is read only when index collection was switched on.
     */
    public void addCounts(String peptide, int countAllSequences, IntList.Array sequenceIndices) {
        if(peptide.length() != counts.length) {
            throw new IllegalArgumentException("got '" + peptide + "' but expected length " + counts.length);
        }
        total += countAllSequences;
        for(int i=0; i<peptide.length(); i++) {
            char c = peptide.charAt(i);
            // accumulate '?' as X
            if(c == '?') {
                // '?' shares X's slot, so unknown residues are reported in the X row.
                c = 'X';
            }
            if(c < MIN_SYMBOL || c > MAX_SYMBOL) {
                throw new IllegalArgumentException("Invalid amino at at position " + i + " in '" + peptide + "'");
            }
            counts[i][c - MIN_SYMBOL] += countAllSequences;
            if(this.sequenceIndices != null) {
                if(this.sequenceIndices[i][c - MIN_SYMBOL] == null) {
                    // Created lazily on the first hit and sized for that first batch of indices.
                    this.sequenceIndices[i][c - MIN_SYMBOL] = new IntList.Array(sequenceIndices.size());
                }
                this.sequenceIndices[i][c - MIN_SYMBOL].addAll(sequenceIndices);
            }
        }
    }

    
    /**
     * Builds a table listing each amino acid and its frequency at each position.
     * 
     * @param region Region to create frequencies for.  Used for table naming.
     * @param sourceDocument Document the frequencies were calculated from.
     */
    public SingleTableDocument buildDocument(String region, ClusteringDocument sourceDocument) throws IOException {
        List<String> columnNames = new ArrayList<String>();
        List<Integer> columnWidths = new ArrayList<Integer>();
        List<Boolean> columnEditable = new ArrayList<Boolean>();

        columnNames.add("Amino Acid");
        columnWidths.add(0);
        columnEditable.add(false);

        // Position headers are 1-based ("1" to length) and follow the fixed label column.
        for(int i=1; i<=counts.length; i++) {
            columnNames.add("" + i);
            columnWidths.add(50);
            columnEditable.add(true);
        }

        List<List<String>> valuesMatrix = new ArrayList<List<String>>();
        List<ListOnDisk> associatedSequences = sequenceIndices != null ? new ArrayList<ListOnDisk>() : null;
        // Rows follow the order of AminoAcids.getStates(); gaps and states whose first character
        // is neither '*' nor a capital letter are skipped, which keeps acidName - MIN_SYMBOL
        // inside the grid.
        for(AminoAcidState aminoAcidState : AminoAcids.getStates()) {
            if(aminoAcidState.isGap()) {
                continue;
            }
            char acidName = aminoAcidState.toString().charAt(0);
            if(!(acidName == '*' || (acidName >= 'A' && acidName <= 'Z'))) {   
                continue;
            }
            
            List<String> thisRowCounts = new ArrayList<String>();
            ListOnDisk thisRowSequenceIndices = sequenceIndices != null ? new ListOnDisk() : null;

            thisRowCounts.add(acidName + " ("+aminoAcidState.getThreeLetterName()+")");
            if(thisRowSequenceIndices != null) {
                // The label column gets an empty index list so that the row's index lists line up
                // with its columns.
                thisRowSequenceIndices.a(IntList.EMPTY);
            }

            int countForAminoAcid = 0;
            for(int i=0; i<counts.length; i++) {
                int count = counts[i][acidName - MIN_SYMBOL];
                countForAminoAcid += count;
                // Percentage of all added sequences, for example count 5 with total 20 gives 25.0;
                // with nothing added, total is 0 and the double division yields NaN.
                double frequency = 100.0 * count / total;
                thisRowCounts.add(FormatUtilities.formatPercent(frequency, 2));
                if(thisRowSequenceIndices != null) {
                    IntList value = sequenceIndices[i][acidName - MIN_SYMBOL];
                    if(value == null) {
                        value = IntList.EMPTY;
                    }
                    thisRowSequenceIndices.a(value);
                }
            }

            if(countForAminoAcid == 0 && (aminoAcidState.isAmbiguous() || aminoAcidState.isStop())) {
                // don't include the entire ambiguous and/or stop codon rows unless they are actually used
                continue;
            }

            valuesMatrix.add(thisRowCounts);
            if(associatedSequences != null) {
                thisRowSequenceIndices.a();
                associatedSequences.add(thisRowSequenceIndices);
            }
        }
        
        BiologicsTableMetaData metadata = new BiologicsTableMetaData(
                BiologicsTableMetaData.TableContentType.AminoAcidFrequenciesByPosition,
                sourceDocument.getSourceReference(),
                BiologicsTableMetaData.generateDisplayName(region)+" Amino Acids",
                region,
                sourceDocument.getSourceDetails()
        );

        GeneralTableDocument document = new BiologicsGeneralTableDocument(
                metadata,
                GeneralTableDocument.a(columnNames),
                columnWidths, columnEditable, 0, valuesMatrix, true);
        if(associatedSequences != null) {
            document.a(SingleTableDocument.AssociatedSequences.b(associatedSequences));
        }
        return document;
    }

    
}
