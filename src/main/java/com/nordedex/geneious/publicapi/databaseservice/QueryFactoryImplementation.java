/*
 * Adapts the public query factory onto the core search-query factory. setImplementation registers
 * one instance with Query.Factory. After that, each create method hands its arguments to the
 * matching SearchQuery.SearchQueryFactory method and returns that result, so this class builds
 * nothing itself.
 */
package com.nordedex.geneious.publicapi.databaseservice;

import com.nordedex.core.documents.Field;
import com.nordedex.core.documents.SearchQuery;
import com.nordedex.geneious.publicapi.documents.Condition;
import com.nordedex.geneious.publicapi.documents.DocumentField;

import java.util.Map;

public class QueryFactoryImplementation implements Query.Factory.Implementation {

    public static void setImplementation() {
        Query.Factory.setImplementation(new QueryFactoryImplementation());
    }

    public Query createAndQuery(Query[] queries, Map<String,Object> extraParameters) {
        return SearchQuery.SearchQueryFactory.createAndQuery(queries, extraParameters);
    }

    public Query createOrQuery(Query[] queries, Map<String,Object> extraParameters) {
        return SearchQuery.SearchQueryFactory.createOrQuery(queries, extraParameters);
    }

    public BasicSearchQuery createQuery(String queryString, Map<String, Object> extraParameters) {
        return SearchQuery.SearchQueryFactory.createBasicQuery(queryString, extraParameters);
    }

    public BasicSearchQuery createBrowseQuery() {
        return SearchQuery.SearchQueryFactory.createBrowseQuery();
    }

    /**
     * The public DocumentField is wrapped in a new core Field, which is what the core field-query
     * method takes. Condition, values and extra parameters are passed along exactly as given.
     */
    public Query createFieldQuery(DocumentField documentField, Condition condition, Object[] values, Map<String,Object> extraParameters) {
        return SearchQuery.SearchQueryFactory.createFieldQueryWithOptions(new Field(documentField), condition, values, extraParameters);
    }
}
