/*
 * Static helpers that inspect a Query's type and extended options to decide which extra fields a
 * search result carries, whether folder children are searched, whether the query asks for nothing,
 * and which folder ids it covers. A search counts as advanced when its "searchType" option is set
 * to anything other than "Text Search". Subfolders are included by default unless the query is a
 * browse or sets "includeSubfolders" itself.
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

final class QueryUtils {
    private QueryUtils() {}

    /**
     * The type field is added only for advanced searches, and the folder field only when child
     * services will be searched or the caller forces it, so a plain text search with neither
     * condition yields an empty list.
     */
    protected static List<DocumentField> getSearchFields(GeneiousService service, Query query, boolean includeSubCategory) {
        List<DocumentField> searchFields = new ArrayList<DocumentField>();
        if(isAdvancedSearch(query)) {
            searchFields.add(ServerSearchFields.searchTypeField);
        }
        if(hasChildServicesToSearch(query, service) || includeSubCategory) {
            searchFields.add(ServerDatabaseService.folderField);
        }
        return searchFields;
    }

    static boolean isAdvancedSearch(Query query) {
        // A missing option counts as a text search, so a query without "searchType" is never
        // advanced.
        return query.getExtendedOptionValue("searchType") != null && !query.getExtendedOptionValue("searchType").equals("Text Search");
    }

    public static boolean hasChildServicesToSearch(Query query, GeneiousService service) {
        // All three conditions must hold: the service has at least one child, the query is not a
        // browse, and subfolders are included.
        if(service.getChildServices().size() == 0) {
            return false;
        }
        if(query.isBrowse()) {
            return false;
        }
        if(includesSubfolders(query)) {
            return true;
        }
        return false;
    }

    public static boolean includesSubfolders(Query query) {
        if(query.isBrowse()) {
            return false;
        }
        Object includeSubfoldersOption = query.getExtendedOptionValue("includeSubfolders");
        if(includeSubfoldersOption != null) {
            // The option is cast directly, so it must hold a Boolean.
            return (Boolean)includeSubfoldersOption;
        }
        return true;
    }

    public static DocumentField getSearchField(Query query) {
        if(isAdvancedSearch(query)) {
            return ServerSearchFields.searchTypeField;
        }
        else {
            return null;
        }
    }

    public static boolean isEmptySearch(Query query) {
        if(query.isBrowse()) {
            return true;
        }
        if(query instanceof BasicSearchQuery) {
            return ((BasicSearchQuery)query).getSearchText().length()==0;
        }
        else if(query instanceof AdvancedSearchQueryTerm) {
            AdvancedSearchQueryTerm term = (AdvancedSearchQueryTerm)query;
            // An advanced term is empty only when it is a CONTAINS over all fields with exactly
            // one value whose text is blank.
            if(term.getField().equals(DocumentField.ALL) && term.getValues().length == 1 && term.getValues()[0].toString().length()==0 && term.getCondition().equals(Condition.CONTAINS)) {
                return true;
            }
        }
        return false;
    }

    static List<Integer> getDatabaseIds(ServerDatabaseService service, Query query) {
        List<Integer> ids = new ArrayList<Integer>();
        // The service's own folder id always comes first, so the list is never empty; the ids from
        // getAllFolderIds are appended only when subfolders are included.
        ids.add(service.getFolderId());
        if(QueryUtils.includesSubfolders(query)) {
            ids.addAll(service.getAllFolderIds());
        }
        return ids;
    }
}
