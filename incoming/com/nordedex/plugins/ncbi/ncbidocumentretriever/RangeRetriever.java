package com.nordedex.plugins.ncbi.ncbidocumentretriever;

import com.nordedex.plugins.ncbi.SequenceRange;

import java.util.List;
import java.util.Map;

/**
 * Hands out records by id, fetching only part of each sequence.
 */
public final class RangeRetriever {

    private RangeRetriever() {
    }

    /**
     * @param idsByRange the ids to fetch, grouped by the part of the sequence to fetch
     */
    public static IdSource fromMap(Map<SequenceRange, List<String>> idsByRange) {
        return IdRangeSource.ofMap(idsByRange);
    }
}
