/*
 * Requests a fixed list of ids, copied once here; each call makes a new IdListSource over that
 * copy.
 */
package com.nordedex.plugins.ncbi.ncbidocumentretriever;

import java.util.ArrayList;
import java.util.List;

/**
 * The records with the given ids.
 */
public class IdSetRequest extends DocumentRequest {
    private final List<String> ids;

    public IdSetRequest(List<String> ids) {
        this.ids = new ArrayList<String>(ids);
    }

    @Override
    public IdSource createIdSource() {
        return new IdListSource(ids);
    }
}
