package com.nordedex.plugins.serverDatabase;

import com.nordedex.geneious.publicapi.databaseservice.AdvancedSearchQueryTerm;
import com.nordedex.geneious.publicapi.databaseservice.Query;
import com.nordedex.geneious.publicapi.documents.Condition;
import com.nordedex.geneious.publicapi.documents.DocumentField;
import com.nordedex.geneious.publicapi.plugin.DocumentType;

/** A class for indicating if a query is a document type term with a particular Condition
 *
 */
final class QueryConditionMatcher {

    /**
     * Returns true only for a single advanced term on the document type field whose condition
     * equals the given one.
     */
    public static boolean isConditionQuery(Query query, Condition condition) {            //is this query a single document type term
        if(query instanceof AdvancedSearchQueryTerm) {
            AdvancedSearchQueryTerm advancedQuery = (AdvancedSearchQueryTerm)query;

            DocumentField field = advancedQuery.getField();
            return DocumentType.DOCUMENT_TYPE_FIELD.getCode().equals(field.getCode())

            // the condition of this query matches the condition given to the method
                   && advancedQuery.getCondition().equals(condition);
        }
        return false;
    }




}
