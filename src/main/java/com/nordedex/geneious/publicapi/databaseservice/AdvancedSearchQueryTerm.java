package com.nordedex.geneious.publicapi.databaseservice;

import com.nordedex.geneious.publicapi.documents.Condition;
import com.nordedex.geneious.publicapi.documents.DocumentField;

/**
 * A query on one field: documents match when the field's value meets the condition for the values.
 * Create one with {@link Query.Factory#createFieldQuery(DocumentField, Condition, Object[])}.
 */
public interface AdvancedSearchQueryTerm extends Query {

    /**
     * @return the field searched
     */
    DocumentField getField();

    /**
     * @return how the field's value is compared with the values
     */
    Condition getCondition();

    /**
     * @return the values the field's value is compared with
     */
    Object[] getValues();
}
