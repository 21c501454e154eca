/*
 * Says which field value types, and which conditions per type, a search supports; SearchTerm
 * checks the type before the condition.
 */
package com.nordedex.plugins.cloud.workspace.search;

import com.nordedex.geneious.publicapi.documents.Condition;

import java.util.Collection;

public interface SearchValidator {
    boolean isSupportedFieldType(Class<?> type);
    boolean isSupportedCondition(Class<?> fieldType, Condition condition);
    Collection<Condition> getSupportedConditions(Class<?> valueType);
}
