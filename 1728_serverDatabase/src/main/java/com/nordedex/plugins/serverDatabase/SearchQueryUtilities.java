/*
 * Reads a search Query to answer questions the server database needs: which extra fields results
 * may carry, whether a search spans subgroups, whether it matches everything and which group ids
 * to search. Every method is static and reads the query and service without changing them.
 */
package com.nordedex.plugins.serverDatabase;

import com.nordedex.geneious.publicapi.databaseservice.AdvancedSearchQueryTerm;
import com.nordedex.geneious.publicapi.databaseservice.BasicSearchQuery;
import com.nordedex.geneious.publicapi.databaseservice.Query;
import com.nordedex.geneious.publicapi.databaseservice.TextOrSimilaritySearchOption;
import com.nordedex.geneious.publicapi.documents.Condition;
import com.nordedex.geneious.publicapi.documents.DocumentField;
import com.nordedex.geneious.publicapi.plugin.GeneiousService;

import java.util.ArrayList;
import java.util.List;

/**
 * Utilities for testing or extracting search query info
 */
final class SearchQueryUtilities {

    private SearchQueryUtilities(){}

    /**
     * @return A list of DocumentFields which may be returned by a search for the Query.
     * @param databaseService in case searching a group
     * @param query the query being searched
     * @param forceLocation whether the database location field should be included
     */
    protected static List<DocumentField> listDocumentFieldsForQuery(GeneiousService databaseService, Query query, boolean forceLocation) {
        // Similarity results add the similarity field. Searches spanning child services, or
        // forced, add the location field, and the list is empty when neither applies.
        List<DocumentField> fields = new ArrayList<DocumentField>();

        if(isSimilaritySearch(query)) {
            fields.add(SearchFieldConstants.SIMILARITY_FIELD);
        }
        if(isSearchingChildServices(query, databaseService) || forceLocation) {
            fields.add(DocumentField.DATABASE_LOCATION_FIELD);
        }
        return fields;
    }

    static boolean isSimilaritySearch(Query query) {
        // The result depends only on whether the query has any searchType option value, which is
        // passed on as a boolean.
        return TextOrSimilaritySearchOption.isSimilaritySearch(query.getExtendedOptionValue("searchType") != null);
    }

    /**
     * Returns true only when the service has child services, the query is not a browse and
     * subfolders are included.
     */
    public static boolean isSearchingChildServices(Query query, GeneiousService databaseService) {
        if(databaseService.getChildServices().size() == 0) {
            return false;//not searching a db that has subgroups
        }
        if(query.isBrowse() || !includesSubfolders(query)) {
            return false;
        }
        return true;
    }

    /**
     * Browse queries never include subfolders. Other queries use the includeSubfolders option,
     * cast to Boolean, and default to true when it is unset.
     */
    public static boolean includesSubfolders(Query query) {
        if(!query.isBrowse()) {
            Object existingChoice = query.getExtendedOptionValue("includeSubfolders");
            if(existingChoice != null) {
                return (Boolean)existingChoice;
            } else {
                return true;//default was 'search subfolders'
            }
        }
        return false;
    }

    public static DocumentField getSimilarityField(Query query) {
        if (isSimilaritySearch(query)) {
            return SearchFieldConstants.SIMILARITY_FIELD;
        }
        return null;
    }

    /**
     * Util for checking if Query is an empty search or list all.
     */
    public static boolean isEmptySearch(Query query) {
        // Matches browse queries, basic queries with empty text and advanced terms that search all
        // fields with "contains" on a single empty value. Any other query type returns false.
        if(query.isBrowse())
            return true;

        if(query instanceof BasicSearchQuery) {
            BasicSearchQuery basicQuery = (BasicSearchQuery) query;
            return basicQuery.getSearchText().length() == 0;
        }
        if(query instanceof AdvancedSearchQueryTerm) {
            AdvancedSearchQueryTerm advancedQuery = (AdvancedSearchQueryTerm) query;
            return  (advancedQuery.getField().equals(DocumentField.ALL)
                    && advancedQuery.getValues().length == 1
                    && advancedQuery.getValues()[0].toString().length() == 0
                    && advancedQuery.getCondition().equals(Condition.CONTAINS)
            );

        }
        return false;
    }

    static List<Integer> getDatabaseIdsForQuery(ServerDatabaseService service, Query query) {
        return getDatabaseIds(service, includesSubfolders(query));
    }

    /**
     * Puts the service's own group id first, then adds its subgroup ids when subfolders are
     * included.
     */
    static List<Integer> getDatabaseIds(ServerDatabaseService db, boolean includeSubfolders) {
        List<Integer> dbIds = new ArrayList<Integer>();
        dbIds.add(db.getGroupId());
        if (includeSubfolders) {
            dbIds.addAll(db.getSubgroupIds());
        }
        return dbIds;
    }

}
