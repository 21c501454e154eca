package com.nordedex.geneious.publicapi.databaseservice;

/**
 * A query for text anywhere in the searchable fields of documents. Create one with
 * {@link Query.Factory#createQuery(String)}.
 */
public interface BasicSearchQuery extends Query {

    /**
     * @return the text to search for
     */
    String getSearchText();
}
