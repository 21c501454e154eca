/*
 * Chooses which extra document fields a query's results should expose, from the query's extended
 * options and the service it runs against; fieldsFor combines the similarity, subfolder and
 * deleted-items checks below.
 */
package com.nordedex.plugins.cloud.database;

import com.nordedex.geneious.publicapi.databaseservice.Query;
import com.nordedex.geneious.publicapi.databaseservice.TextOrSimilaritySearchOption;
import com.nordedex.geneious.publicapi.databaseservice.WritableDatabaseService;
import com.nordedex.geneious.publicapi.documents.DocumentField;
import com.nordedex.geneious.publicapi.implementations.EValue;
import com.nordedex.geneious.publicapi.plugin.GeneiousService;

import java.util.ArrayList;
import java.util.List;

final class SearchFields {
    public static final DocumentField eValueField = DocumentField.createCustomField("E Value", "search local documents E Value", "searchEValue", EValue.class);

    public static final DocumentField originalLocationField = DocumentField.createStringField("Original Location", "The folder from which this document was deleted", "originalLocationCloud", true, false);

    private SearchFields() {
    }

    /**
     * Fields are added in a fixed order: E value, then database location, then original location,
     * each only when its condition holds, so the list may be empty.
     */
    protected static List<DocumentField> fieldsFor(GeneiousService service, Query query, boolean searchWrittenDocumentFields) {
        List<DocumentField> searchFields = new ArrayList<>();
        if (isSimilaritySearch(query)) {
            searchFields.add(eValueField);
        }
        if (hasSubfolderSearch(query, service) || searchWrittenDocumentFields) {
            searchFields.add(DocumentField.DATABASE_LOCATION_FIELD);
        }
        if (service instanceof WritableDatabaseService && ((WritableDatabaseService) service).isDeletedItemsRootOrChildFolder()) {
            searchFields.add(originalLocationField);
        }
        return searchFields;
    }

    static boolean isSimilaritySearch(Query query) {
        // Only whether a searchType option is present is passed on, not its value.
        return TextOrSimilaritySearchOption.isSimilaritySearch(query.getExtendedOptionValue("searchType") != null);
    }

    /**
     * False for any service without child services; otherwise true only for a non-browse query
     * whose includeSubfolders check holds.
     */
    public static boolean hasSubfolderSearch(Query query, GeneiousService service) {
        if (service.getChildServices().size() == 0) {
            return false;
        }
        if (!query.isBrowse() && includeSubfolders(query)) {
            return true;
        }
        return false;
    }

    /**
     * Browse queries never include subfolders; other queries default to true when the option is
     * absent, and a non-Boolean option value makes the cast throw ClassCastException.
     */
    public static boolean includeSubfolders(Query query) {
        if (!query.isBrowse()) {
            Object includeSubfolders = query.getExtendedOptionValue("includeSubfolders");
            if (includeSubfolders != null) {
                return ((Boolean) includeSubfolders).booleanValue();
            }
            return true;
        }
        return false;
    }

    public static DocumentField similarityField(Query query) {
        if (isSimilaritySearch(query)) {
            return eValueField;
        }
        // Non-similarity queries get null here, so callers must handle a missing field.
        return null;
    }
}
