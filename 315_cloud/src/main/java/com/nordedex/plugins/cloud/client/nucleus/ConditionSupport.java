/*
 * Maps a value's Java class to the search conditions allowed on it. Both supports and
 * supportsCondition are answered through conditionsFor, so the table below is the single source of
 * the rules.
 */
package com.nordedex.plugins.cloud.client.nucleus;

import com.nordedex.geneious.publicapi.documents.Condition;
import com.nordedex.plugins.cloud.workspace.search.SearchValidator;

import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.Map;

public class ConditionSupport implements SearchValidator {
    /**
     * Numbers and booleans allow only equality tests. Strings also allow CONTAINS and
     * NOT_CONTAINS.
     */
    private static final Map<Class<?>, Collection<Condition>> CONDITIONS_BY_TYPE = Map.of(
            Number.class, List.of(Condition.EQUAL, Condition.NOT_EQUAL),
            String.class, List.of(Condition.EQUAL, Condition.NOT_EQUAL, Condition.CONTAINS, Condition.NOT_CONTAINS),
            Boolean.class, List.of(Condition.EQUAL, Condition.NOT_EQUAL));

    @Override
    public boolean supports(Class<?> aClass) {
        return !conditionsFor(aClass).isEmpty();
    }

    @Override
    public boolean supportsCondition(Class<?> aClass, Condition condition) {
        return conditionsFor(aClass).contains(condition);
    }

    @Override
    public Collection<Condition> conditionsFor(Class<?> aClass) {
        // A key matches when the given class is that key or a subtype of it. For example,
        // Integer.class matches Number, but the primitive int.class matches no key. The three keys
        // are unrelated types, so at most one entry can match and findFirst does not depend on map
        // order. An unmatched class gets an empty list, which makes supports return false.
        return CONDITIONS_BY_TYPE.entrySet().stream()
                .filter(e -> e.getKey().isAssignableFrom(aClass))
                .map(Map.Entry::getValue)
                .findFirst()
                .orElse(Collections.emptyList());
    }
}
