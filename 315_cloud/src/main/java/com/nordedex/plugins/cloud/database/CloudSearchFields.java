/*
 * Static helpers that choose which extra document fields a cloud search result carries.
 * getSearchFields makes three independent checks: a similarity search adds the E value field; a
 * non-browse search over subfolders of a service with children, or an explicit request, adds the
 * database location; a service inside Deleted Items adds the original location. The location check
 * depends on includesSubfolders, and both read the query's browse flag and extended options.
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

final class CloudSearchFields {

    public static final DocumentField eValueField = DocumentField.createCustomField("E Value", "search local documents E Value", "searchEValue", EValue.class);

    public static final DocumentField originalLocationField = DocumentField.createStringField(
            "Original Location",
            "The folder from which this document was deleted",
            "originalLocationCloud", true, false);

    private CloudSearchFields() {
        //util
    }

    /**
     * Fields come in the fixed order E value, database location, original location, each added at
     * most once; the list is empty when no check applies. For example, a non-browse query with no
     * includeSubfolders option on a trash folder that has children gives [DATABASE_LOCATION_FIELD,
     * originalLocationField].
     */
    protected static List<DocumentField> getSearchFields(GeneiousService service, Query query, boolean addDatabaseLocationForDocument) {
        List<DocumentField> fields = new ArrayList<>();
        if (isSimilaritySearch(query)) {
            fields.add(eValueField);
        }
        if (includesDatabaseLocation(query, service) || addDatabaseLocationForDocument) {
            fields.add(DocumentField.DATABASE_LOCATION_FIELD);
        }
        if (service instanceof WritableDatabaseService && ((WritableDatabaseService) service).isDeletedItemsRootOrChildFolder()) {
            fields.add(originalLocationField);
        }
        return fields;
    }

    static boolean isSimilaritySearch(Query query) {
        // Only checks whether a "searchType" option is present; any non-null value counts, and
        // TextOrSimilaritySearchOption decides from that boolean.
        return TextOrSimilaritySearchOption.isSimilaritySearch(query.getExtendedOptionValue("searchType") != null);
    }

    public static boolean includesDatabaseLocation(Query query, GeneiousService service) {
        // A service with no child services never gets the location column, whatever the query
        // says.
        if (service.getChildServices().size() == 0) {
            return false;
        }
        if (!query.isBrowse() && includesSubfolders(query)) {
            return true;
        }
        return false;
    }

    public static boolean includesSubfolders(Query query) {
        // Browse queries never include subfolders. A non-browse query defaults to true when the
        // option is absent. A present option must be a Boolean, or the cast throws
        // ClassCastException.
        if (!query.isBrowse()) {
            Object includeSubFolders = query.getExtendedOptionValue("includeSubfolders");
            if (includeSubFolders != null) {
                return (Boolean) includeSubFolders;
            }
            return true;
        }
        return false;
    }

    public static DocumentField getSimilarityField(Query query) {
        if (isSimilaritySearch(query)) {
            return eValueField;
        }
        // Returns null for non-similarity queries, so callers must handle null.
        return null;
    }
}
