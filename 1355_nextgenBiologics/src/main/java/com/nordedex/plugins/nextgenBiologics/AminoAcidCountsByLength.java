/*
 * Groups weighted amino-acid sequences by length, keeping one AminoAcidCounts per distinct length,
 * and turns each group into a table, in ascending length order.
 */
package com.nordedex.plugins.nextgenBiologics;

import com.nordedex.geneious.common.documents.tables.SingleTableDocument;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class AminoAcidCountsByLength {
    private Map<Integer, AminoAcidCounts> countsByLength = new HashMap<>();

    public void addSequence(String sequence, int frequency) {
        // The first sequence of a length creates its counter, passing that length to the
        // constructor; later sequences of that length add to it.
        countsByLength.computeIfAbsent(sequence.length(), AminoAcidCounts::new).addSequence(sequence, frequency);
    }

    public List<SingleTableDocument> toTables(String name) {
        ArrayList<Integer> lengths = new ArrayList<>(countsByLength.keySet());
        Collections.sort(lengths);
        List<SingleTableDocument> tables = new ArrayList<>();
        for(Integer length : lengths) {
            AminoAcidCounts counts = countsByLength.get(length);
            // The length is appended without a separator, so name "len" and length 12 give
            // "len12".
            tables.add(counts.toTable(name + length));
        }
        return tables;
    }

}
