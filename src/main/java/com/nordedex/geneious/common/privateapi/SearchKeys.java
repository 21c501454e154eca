package com.nordedex.geneious.common.privateapi;

/**
 * Constant names for various search query keys
 */
public final class SearchKeys {

    private SearchKeys() {
    }

    /**
     * Key names used in search queries.
     */
    public static final String KEY_SEARCH_TYPE = "searchType";

    public static final String KEY_SEARCH_SUBFOLDERS = "includeSubfolders";
}
