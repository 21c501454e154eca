/*
 * Groups strings by their length, with one LengthGroup per distinct length that receives each
 * string with its index and optional offsets. toTables then emits one table per length in
 * ascending order.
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

/**
 * Index that is grouped by sequence length, producing one table per length.
 */
public class LengthGroupedIndex
{
    private Map<Integer, LengthGroup> groups = new MemoryEfficientHashMap<>();


    public void add(String resolvedCDR3, int index, IntList.Array offset)
    {
        // Whether a group keeps offsets is decided by the first add for that length; later adds
        // reuse that group.
        groups.computeIfAbsent(resolvedCDR3.length(), l -> new LengthGroup(l, offset != null)).add(resolvedCDR3, index, offset);
    }


    public List<SingleTableDocument> toTables(String name, AnalysisOptions options) throws IOException 
    {
        // Sorting the lengths makes the table order independent of map iteration order.
        List<Integer> sorted = new ArrayList<>(groups.keySet());
        Collections.sort(sorted);
        List<SingleTableDocument> tables = new ArrayList<>();
        for(int size : sorted)
        {                                                               
            // The table name is the given name with the length appended, e.g. "len" and 12 give
            // "len12".
            tables.add(groups.get(size).toTables(name + (size), options));
        }
        return tables;
    }
}
