package com.nordedex.plugins.ncbi.ncbidocumentretriever;

import java.util.List;

/**
 * Hands out whole records by id: the default when no part of the sequences is asked for.
 */
public class DefaultRetriever extends IdListSource {

    public DefaultRetriever(List<String> ids) {
        super(ids);
    }
}
