/*
 * Reads a Query's type, browse flag and extended options to decide which extra result fields to
 * show, whether subfolders are searched, whether the search is empty and which folder ids to
 * query.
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

final class SearchQueryUtils {

    private SearchQueryUtils() {
        //static util class
    }

    protected static List<DocumentField> getSearchFields(GeneiousService service, Query query, boolean isProperSearch) {
        List<DocumentField> includedFields = new ArrayList<DocumentField>();
        if(isNonTextSearch(query)) {
            includedFields.add(LocalBlastSearch.eValueField);
        }

        boolean includeFolder = hasChildServicesToSearch(query,service) || isProperSearch;
        
        if(includeFolder) {
            includedFields.add(ServerDatabaseService.FOLDER_FIELD);
        }
        return includedFields;
    }

    static boolean isNonTextSearch(Query query) {
        // A missing searchType option counts as a text search.
        return query.getExtendedOptionValue("searchType") != null && !query.getExtendedOptionValue("searchType").equals("Text Search");
    }

    /**
     * A service with no child services never needs a subfolder search, whatever the query options.
     */
    public static boolean hasChildServicesToSearch(Query query,GeneiousService service) {
        if(service.getChildServices().size() == 0) {
            return false;
        }
        return !query.isBrowse() && isIncludingSubfolders(query);

    }

    public static boolean isIncludingSubfolders(Query query) {
        if(!query.isBrowse()) {
            Object extendedOptionValue = query.getExtendedOptionValue("includeSubfolders");
            if(extendedOptionValue != null) {
                // For a non-browse query a missing includeSubfolders option means true; a value
                // that is present must be a Boolean, or the cast throws.
                return (Boolean)extendedOptionValue;
            }
            return true;
        }
        return false;
    }

    public static DocumentField getSearchField(Query query) {
        if(isNonTextSearch(query)) {
            return LocalBlastSearch.eValueField;
        }
        return null;
    }

    /**
     * Browses count as empty, as do basic searches with zero-length text and a single-value
     * CONTAINS term on all fields with an empty value. Whitespace-only text and compound queries
     * are not empty.
     */
    public static boolean isEmptySearch(Query query) {
        if(query.isBrowse()) {
            return true;
        }
        if(query instanceof BasicSearchQuery) {
            return ((BasicSearchQuery)query).getSearchText().length() == 0;
        }
        if(query instanceof AdvancedSearchQueryTerm) {
            AdvancedSearchQueryTerm term = (AdvancedSearchQueryTerm)query;

            if(term.getField().equals(DocumentField.ALL) && term.getValues().length == 1 && term.getValues()[0].toString().length() == 0 && term.getCondition().equals(Condition.CONTAINS)){
                return true;
            }
        }
        return false;
    }


    static List<Integer> getFolderIds(ServerDatabaseService service, Query query) {
        List<Integer> folderIds = new ArrayList<Integer>();
        // The list always starts with getDisplayOrder's value. getIds is appended only when
        // subfolders are included, so a browse yields one id.
        folderIds.add(service.getDisplayOrder());
        if(isIncludingSubfolders(query)) {
            folderIds.addAll(service.getIds());
        }
        return folderIds;
    }


}
