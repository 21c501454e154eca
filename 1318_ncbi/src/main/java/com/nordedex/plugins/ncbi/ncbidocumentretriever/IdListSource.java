/*
 * Hands out a fixed list of ids in consecutive slices of getStep ids. markProcessed removes the
 * processed ids and restarts from the first id that remains.
 */
package com.nordedex.plugins.ncbi.ncbidocumentretriever;

import com.nordedex.plugins.ncbi.SequenceIdUtils;

import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;
import java.util.Set;
import java.util.TreeSet;

public class IdListSource extends IdSource {
    private int position = 0;
    private final List<String> ids = new LinkedList<String>();

    public IdListSource(List<String> ids) {
        this.ids.addAll(ids);
    }

    @Override
    public long getProgressValue() {
        return 0;
    }

    @Override
    public void markProcessed(List<ProcessedEntry> entries) {
        // Because a TreeSet is used, the remaining ids come back sorted with duplicates collapsed.
        // Each entry is removed both as given and in normalized accession form.
        Set<String> remaining = new TreeSet<String>(this.ids);
        for(ProcessedEntry entry : entries) {
            remaining.remove(entry.id);
            remaining.remove(SequenceIdUtils.normalizeAccession(entry.id));
        }

        ids.clear();
        ids.addAll(remaining);

        position = 0;
    }

    @Override
    public FetchRequest nextBatch() {
        // Returns an empty request once every id has been handed out.
        if(position >= ids.size()) {
            return new FetchRequest(new ArrayList<String>());
        }

        // Example: 7 ids with a step of 3 give the slices 0-3, 3-6 and 6-7, then an empty request.
        ArrayList<String> nextBatch = new ArrayList<String>(ids.subList(position, position + Math.min(getStep(), ids.size() - position)));
        position += getStep();
        return new FetchRequest(nextBatch);
    }
}
