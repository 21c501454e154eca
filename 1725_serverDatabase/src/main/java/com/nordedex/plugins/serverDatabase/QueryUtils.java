/*
 * Derives search settings from a query and the service it runs against: which extra fields to
 * search, whether child folders are included, whether the query is effectively empty and which
 * folder ids to cover. The "includeSubfolders" and "searchType" extended options drive most of
 * these decisions, and browsing always counts as empty and never includes subfolders.
 */
package com.nordedex.plugins.serverDatabase;

import com.nordedex.geneious.publicapi.databaseservice.AdvancedSearchQueryTerm;
import com.nordedex.geneious.publicapi.databaseservice.BasicSearchQuery;
import com.nordedex.geneious.publicapi.databaseservice.Query;
import com.nordedex.geneious.publicapi.documents.Condition;
import com.nordedex.geneious.publicapi.documents.DocumentField;
import com.nordedex.geneious.publicapi.plugin.GeneiousService;

import java.util.ArrayList;
import java.util.List;

/**
 * Tools for working with queries for the shared server plugin
 */
final class QueryUtils {

    private QueryUtils() {}

    /**
     * The search-type field is added for advanced searches, and the folder field is added whenever
     * child services will be searched or the caller is doing a search.
     */
    protected static List<DocumentField> getSearchFields(GeneiousService service, Query query, boolean isSearch) {
        List<DocumentField> searchFields = new ArrayList<DocumentField>();

        if (isAdvancedSearch(query)) {
            searchFields.add(SearchOptions.SEARCH_TYPE_FIELD);
        }

        if (shouldSearchChildServices(query,service) || isSearch) {
            searchFields.add(ServerDatabaseService.FOLDER_FIELD);
        }
        return searchFields;
    }

    /**
     * Advanced means a searchType option is set to anything other than "Text Search"; with no
     * option, the search is plain text.
     */
    static boolean isAdvancedSearch(Query query) {
        return query.getExtendedOptionValue("searchType") != null &&
                !query.getExtendedOptionValue("searchType").equals("Text Search");
    }

    public static boolean shouldSearchChildServices(Query query, GeneiousService service) {
        if (service.getChildServices().size() == 0) {
            return false;
        }
        if (!query.isBrowse() && isIncludeSubfoldersEnabled(query)) {
            return true;
        }
        return false;
    }

    public static boolean isIncludeSubfoldersEnabled(Query query) {
        // Browsing never includes subfolders; a search includes them unless the option explicitly
        // holds false.
        if (!query.isBrowse()) {
            Object individualSetting = query.getExtendedOptionValue("includeSubfolders");
            if (individualSetting != null) {
                return (Boolean)individualSetting;
            }
            return true;
        }
        return false;
    }

    public static DocumentField getSearchTypeField(Query query) {
        if(isAdvancedSearch(query))
            return SearchOptions.SEARCH_TYPE_FIELD;
        else
            return null;
    }

    /**
     * Counts as empty when browsing, when the basic text is empty, or when the query is a single
     * empty "contains" term on all fields.
     */
    public static boolean isEmptySearch(Query query) {
        if (query.isBrowse()) {
            return true;
        } else if (query instanceof BasicSearchQuery) {
            return ((BasicSearchQuery)query).getSearchText().length() == 0;
        } else if (query instanceof AdvancedSearchQueryTerm) {
            AdvancedSearchQueryTerm advancedSearchQueryTerm = (AdvancedSearchQueryTerm)query;
            return advancedSearchQueryTerm.getField().equals(DocumentField.ALL) &&
                    advancedSearchQueryTerm.getValues().length == 1 &&
                    advancedSearchQueryTerm.getValues()[0].toString().length() == 0 &&
                    advancedSearchQueryTerm.getCondition().equals(Condition.CONTAINS);
        }
        return false;
    }

    static List<Integer> getTableIds(ServerDatabaseService service,Query query) {
        List<Integer> tableIds = new ArrayList<Integer>();
        // The service's own folder id always comes first; subfolder ids follow only when
        // subfolders are included.
        tableIds.add(service.getFolderId());
        if(isIncludeSubfoldersEnabled(query)){
            tableIds.addAll(service.getSubfolderIds());    
        }
        return tableIds; 
    }
}
