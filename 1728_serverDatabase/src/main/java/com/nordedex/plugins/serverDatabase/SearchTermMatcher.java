/*
 * Decides whether a search query term filters on the document-type field with one particular
 * condition, so callers can spot document-type restrictions in a query.
 */
package com.nordedex.plugins.serverDatabase;

import com.nordedex.geneious.publicapi.databaseservice.AdvancedSearchQueryTerm;
import com.nordedex.geneious.publicapi.databaseservice.Query;
import com.nordedex.geneious.publicapi.documents.Condition;
import com.nordedex.geneious.publicapi.documents.DocumentField;
import com.nordedex.geneious.publicapi.plugin.DocumentType;

final class SearchTermMatcher {

    public static boolean isDocumentTypeCondition(Query term, Condition condition) {
        if (term instanceof AdvancedSearchQueryTerm) {
            AdvancedSearchQueryTerm advancedSearchQueryTerm = (AdvancedSearchQueryTerm) term;
            DocumentField field = advancedSearchQueryTerm.getField();
            // Fields are compared by code rather than by object, and both code and condition must
            // match; any non-advanced term yields false.
            return DocumentType.DOCUMENT_TYPE_FIELD.getCode().equals(field.getCode()) && advancedSearchQueryTerm.getCondition().equals(condition);
        }
        return false;
    }
}
