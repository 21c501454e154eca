package com.nordedex.plugins.geneiouscloud.utils;

import com.nordedex.geneious.publicapi.databaseservice.AdvancedSearchQueryTerm;
import com.nordedex.geneious.publicapi.databaseservice.BasicSearchQuery;
import com.nordedex.geneious.publicapi.databaseservice.Query;
import com.nordedex.geneious.publicapi.documents.Condition;
import com.nordedex.geneious.publicapi.documents.DocumentField;

/**
 * Utility for search methods on the connector.
 *
 */
public class SearchUtils {

    /**
     * Returns true if the supplied query should be executed as a browse query rather than a search.
     *
     * @param query the query
     *
     * @return true if the query is just a browse for all
     */
    public static boolean isBrowse(Query query) {
        if(query.isBrowse()) {
            return true;
        }

        // check for a basic query with completely empty search box
        if(query instanceof BasicSearchQuery) {
            BasicSearchQuery basicSearchQuery = (BasicSearchQuery) query;
            // Only a completely empty box counts as a browse. Whitespace-only text is searched
            // like any other text.
            return basicSearchQuery.getSearchText().length() == 0;
        } else if(query instanceof AdvancedSearchQueryTerm) {
            AdvancedSearchQueryTerm advancedQuery = (AdvancedSearchQueryTerm)query;
            // Only an all-fields "contains" search for a single empty value matches everything.
            // Any other field, condition or value count is treated as a real search.
            if(advancedQuery.getField().equals(DocumentField.ALL)  // search in all
                    && advancedQuery.getValues().length == 1 // single entered value
                    && advancedQuery.getValues()[0].toString().length() == 0 // that value is just an empty string ie all results should be returned
                    && advancedQuery.getCondition().equals(Condition.CONTAINS)) // condition is "contains"
                return true;
        }

        // Compound queries and any other query type always count as a search.
        return false;
    }

}
