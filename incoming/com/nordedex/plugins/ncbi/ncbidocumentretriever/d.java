package com.nordedex.plugins.ncbi.ncbidocumentretriever;

import com.nordedex.geneious.publicapi.databaseservice.Query;

/**
 * The ids of the records of an NCBI database that match a query.
 */
public class d extends EntrezSearchIdSource {

    public d(Query query, String database) {
        super(query, database);
    }
}
