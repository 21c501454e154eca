package com.nordedex.plugins.ncbi.ncbidocumentretriever;

import com.nordedex.geneious.publicapi.databaseservice.Query;

/**
 * Runs a search query against an NCBI database, giving the ids of the matching records. Services with their own
 * way of searching subclass it.
 */
public class QueryRunner extends QueryRequest {

    public QueryRunner(Query query, String database) {
        super(query, database);
    }
}
