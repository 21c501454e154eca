/*
 * Decides which comparison conditions a field's value type allows for search: numbers and booleans
 * get equal and not-equal, strings also get contains and not-contains, and any other type gets
 * none. Both yes/no checks derive from getSupportedConditions, so the static table is the one
 * place to change.
 */
package com.nordedex.plugins.cloud.client.nucleus;

import com.nordedex.geneious.publicapi.documents.Condition;
import com.nordedex.plugins.cloud.workspace.search.ConditionProvider;

import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.Map;

public class FieldConditions implements ConditionProvider {

    private static final Map<Class<?>, Collection<Condition>> CONDITIONS_BY_TYPE = Map.of(
            Number.class, List.of(Condition.EQUAL, Condition.NOT_EQUAL),
            String.class, List.of(Condition.EQUAL, Condition.NOT_EQUAL, Condition.CONTAINS, Condition.NOT_CONTAINS),
            Boolean.class, List.of(Condition.EQUAL, Condition.NOT_EQUAL)
    );

    @Override
    public boolean isSupportedType(Class<?> aClass) {
        return !getSupportedConditions(aClass).isEmpty();
    }

    @Override
    public boolean isSupportedCondition(Class<?> aClass, Condition condition) {
        return getSupportedConditions(aClass).contains(condition);
    }

    @Override
    public Collection<Condition> getSupportedConditions(Class<?> aClass) {
        // Matches with isAssignableFrom, so subtypes count: Integer.class finds the Number entry
        // and returns [EQUAL, NOT_EQUAL]. No class is a subtype of two of these keys, so at most
        // one entry matches even though Map.of iterates in no fixed order. No match gives an empty
        // list.
        return CONDITIONS_BY_TYPE.entrySet()
                .stream()
                .filter(e -> e.getKey().isAssignableFrom(aClass))
                .map(Map.Entry::getValue)
                .findFirst()
                .orElse(Collections.emptyList());
    }

}
