/*
 * Splits sequences by length and keeps one AminoAcidCounts per length, so strings of different
 * lengths are tallied apart. It then emits one table per length, in ascending length order.
 */
package com.nordedex.plugins.nextgenBiologics;

import com.nordedex.geneious.common.documents.tables.SingleTableDocument;
import com.nordedex.geneious.publicapi.utilities.IntList;
import com.nordedex.utilities.MemoryEfficientHashMap;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;

public class SequenceCountsByLength {
    private Map<Integer, AminoAcidCounts> countsByLength = new MemoryEfficientHashMap();

    public void add(String sequence, int weight, IntList.Array positions) {
        // The first sequence of a given length decides whether that length's counts track
        // positions.
        AminoAcidCounts aminoAcidCounts = countsByLength.computeIfAbsent(sequence.length(), key -> new AminoAcidCounts(key, positions != null));
        aminoAcidCounts.add(sequence, weight, positions);
    }

    public List<SingleTableDocument> toTableDocuments(String baseName) throws IOException {
        ArrayList<Integer> lengths = new ArrayList(countsByLength.keySet());
        Collections.sort(lengths);

        List<SingleTableDocument> tables = new ArrayList<>();

        for (Integer length : lengths) {
            // Each table is named by appending the length to the base name, so base name "Len" and
            // length 12 give "Len12".
            tables.add(countsByLength.get(length).toTableDocument(baseName + length));
        }
        return tables;
    }
}
