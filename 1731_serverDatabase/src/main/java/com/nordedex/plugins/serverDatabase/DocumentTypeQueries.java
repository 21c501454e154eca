package com.nordedex.plugins.serverDatabase;

import com.nordedex.geneious.publicapi.databaseservice.AdvancedSearchQueryTerm;
import com.nordedex.geneious.publicapi.databaseservice.Query;
import com.nordedex.geneious.publicapi.documents.Condition;
import com.nordedex.geneious.publicapi.documents.DocumentField;
import com.nordedex.geneious.publicapi.plugin.DocumentType;

/**
 * A set of utilities for documentType queries
 */
final class DocumentTypeQueries {

    /**
     * Determines if the given {@link Query} is searching by the given {@link Condition} on the documentTypeField
     *
     * @param query                The {@link Query} to check.
     * @param conditionToCheckFor  The query {@link Condition} that this query must search by to be considered as a documentType query
     * @return True if the given query is searching by documentType, false otherwise
     */
    public static boolean isDocumentTypeQuery(Query query,
            Condition conditionToCheckFor) {
        // Only single advanced-search terms count; any other query returns false.
        if( query instanceof AdvancedSearchQueryTerm) {
            AdvancedSearchQueryTerm term = (AdvancedSearchQueryTerm)query;
            DocumentField field = term.getField();
            // Fields are matched by code, not by object identity.
            boolean isDocTypeSearch = DocumentType.DOCUMENT_TYPE_FIELD.getCode().equals(field.getCode());
            // The condition must match exactly, so EQUAL does not match other conditions.
            return isDocTypeSearch && term.getCondition().equals(conditionToCheckFor);

        } else {
            return false;
        }
    }
}
