package com.nordedex.iseek.application.globalSearch;

/**
 * One match found by a find-all search through a viewer.
 */
public interface FindableResult {
    /**
     * @return the text that matched, as shown to the user
     */
    String getMatchLabel();
}
