package com.nordedex.plugins.cloud.workspace.search;

import com.nordedex.geneious.publicapi.documents.Condition;

import java.util.Collection;

/**
 * The implementation defines which field value types and conditions a search may use.
 */
public interface SearchValidator {
    /** @return if the search value type is supported */
    boolean supports(Class<?> valueType);

    /** @return if the condition type is supported for the term */
    boolean supportsCondition(Class<?> valueType, Condition condition);

    /** @return the conditions supported for the value type */
    Collection<Condition> conditionsFor(Class<?> valueType);

}
