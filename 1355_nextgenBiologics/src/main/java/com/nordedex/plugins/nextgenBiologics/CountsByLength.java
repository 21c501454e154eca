/*
 * Groups amino acid strings by length, keeping one AminoAcidCounts per length, so that strings of
 * different lengths never share positions. It then emits one table per length, in ascending length
 * order.
 */
package com.nordedex.plugins.nextgenBiologics;

import com.nordedex.geneious.common.documents.tables.SingleTableDocument;
import com.nordedex.geneious.publicapi.utilities.IntList;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 *
 * Mappings from length to {@link AminoAcidCounts}
 */
public class CountsByLength {
    private Map<Integer, AminoAcidCounts> countsByLength = new HashMap<>();

    public void add(String aminos, int count, IntList.Array index) {
        // The first string of a given length decides whether that length tracks sequence indices,
        // depending on whether its index is non-null.
        AminoAcidCounts aminoAcidCounts = countsByLength.computeIfAbsent(aminos.length(), length ->
                new AminoAcidCounts(length, index != null));
        aminoAcidCounts.addCounts(aminos, count, index);
    }

    public List<SingleTableDocument> toTableDocuments(String namePrefix) {
        List<SingleTableDocument> tableDocuments = new ArrayList<>();
        List<Integer> keys = new ArrayList<>(countsByLength.keySet());
        // Keys are sorted so tables come out by increasing length; each table is named prefix plus
        // length, for example prefix + 12.
        Collections.sort(keys);
        for (Integer key : keys) {
            tableDocuments.add(countsByLength.get(key).toTableDocument(namePrefix + key));
        }
        return tableDocuments;
    }
}
