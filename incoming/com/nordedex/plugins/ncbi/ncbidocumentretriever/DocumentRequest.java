package com.nordedex.plugins.ncbi.ncbidocumentretriever;

/**
 * Which NCBI records to fetch: gives the source of their ids.
 */
public abstract class DocumentRequest {

    /** @return a new source of the ids of the records */
    public abstract IdSource createIdSource();
}
