package com.nordedex.plugins.ncbi.ncbidocumentretriever;

import com.nordedex.geneious.publicapi.databaseservice.Query;

/**
 * The records of an NCBI database that match a search query.
 */
public class QueryRequest extends DocumentRequest {
    private final Query query;
    private final String database;

    public QueryRequest(Query query, String database) {
        this.query = query;
        this.database = database;
    }

    @Override
    public IdSource createIdSource() {
        return new EntrezSearchIdSource(query, database);
    }
}
