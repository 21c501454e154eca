package com.nordedex.iseek.application.globalSearch;

import java.util.List;

/**
 * Receives the matches a find-all search through a viewer finds, a batch at a time, as they are
 * found.
 */
public interface FindableListener {
    /**
     * @param results the matches found since the last call, in the order found
     */
    void resultsAdded(List<FindableResult> results);
}
