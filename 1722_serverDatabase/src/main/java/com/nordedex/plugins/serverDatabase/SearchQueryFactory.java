/*
 * Chooses the query builder for a search query by its runtime type, testing basic text searches,
 * single advanced terms and compound queries in that order. Any other query type raises a
 * DatabaseServiceException naming its class, so callers see an unsupported search as a service
 * error.
 */
package com.nordedex.plugins.serverDatabase;

import com.nordedex.geneious.publicapi.databaseservice.AdvancedSearchQueryTerm;
import com.nordedex.geneious.publicapi.databaseservice.BasicSearchQuery;
import com.nordedex.geneious.publicapi.databaseservice.CompoundSearchQuery;
import com.nordedex.geneious.publicapi.databaseservice.DatabaseServiceException;
import com.nordedex.geneious.publicapi.databaseservice.Query;

public class SearchQueryFactory {
    public static QueryBuilder create(Query query) throws DatabaseServiceException {
        if(query instanceof BasicSearchQuery) {
            return new BasicSearchQueryBuilder((BasicSearchQuery)query);
        }
        else if(query instanceof AdvancedSearchQueryTerm) {
            return new AdvancedSearchQueryBuilder((AdvancedSearchQueryTerm)query);
        }
        else if(query instanceof CompoundSearchQuery) {
            return new CompoundQuerySql((CompoundSearchQuery)query);
        }
        throw new DatabaseServiceException("The shared database plugin does not support queries of type " + query.getClass(), false);
    }
}
