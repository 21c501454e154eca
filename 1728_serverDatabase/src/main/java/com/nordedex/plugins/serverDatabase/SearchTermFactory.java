/*
 * Maps each public query type to the SearchQueryImpl that renders it as SQL. Basic and advanced
 * terms get their own wrappers, and compound queries get CompoundSearchQueryImpl. Any other Query
 * class is rejected with a DatabaseServiceException naming that class.
 */
package com.nordedex.plugins.serverDatabase;

import com.nordedex.geneious.publicapi.databaseservice.AdvancedSearchQueryTerm;
import com.nordedex.geneious.publicapi.databaseservice.BasicSearchQuery;
import com.nordedex.geneious.publicapi.databaseservice.CompoundSearchQuery;
import com.nordedex.geneious.publicapi.databaseservice.DatabaseServiceException;
import com.nordedex.geneious.publicapi.databaseservice.Query;

public class SearchTermFactory {
    /**
     * The instanceof checks run in order, so an object of more than one of these types gets the
     * first match.
     */
    public static SearchQueryImpl createSearchTerm(Query query) throws DatabaseServiceException {
        if (query instanceof BasicSearchQuery) {
            return new BasicSearchQueryImpl((BasicSearchQuery) query);
        } else if (query instanceof AdvancedSearchQueryTerm) {
            return new AdvancedSearchQueryImpl((AdvancedSearchQueryTerm) query);
        } else if (query instanceof CompoundSearchQuery) {
            return new CompoundSearchQueryImpl((CompoundSearchQuery) query);
        } else {
            throw new DatabaseServiceException("The shared database plugin does not support queries of type " + query.getClass(), false);
        }
    }
}
