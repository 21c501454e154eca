/*
 * Tells the cloud search which comparison conditions each value type allows. isSupported and
 * supports both work from conditionsFor's lookup in one fixed table.
 */
package com.nordedex.plugins.cloud.client.nucleus;

import com.nordedex.geneious.publicapi.documents.Condition;
import com.nordedex.plugins.cloud.workspace.search.ConditionRules;

import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.Map;

public class ConditionSupport implements ConditionRules {
    private static final Map<Class<?>, Collection<Condition>> SUPPORTED_CONDITIONS = Map.of(
            Number.class, List.of(Condition.EQUAL, Condition.NOT_EQUAL),
            String.class, List.of(Condition.EQUAL, Condition.NOT_EQUAL, Condition.CONTAINS, Condition.NOT_CONTAINS),
            Boolean.class, List.of(Condition.EQUAL, Condition.NOT_EQUAL)
    );

    @Override
    public boolean isSupported(Class<?> clazz) {
        return !conditionsFor(clazz).isEmpty();
    }

    @Override
    public boolean supports(Class<?> clazz, Condition condition) {
        return conditionsFor(clazz).contains(condition);
    }

    @Override
    public Collection<Condition> conditionsFor(Class<?> clazz) {
        // Picks the entry whose key is the class or one of its supertypes, so Integer.class gets
        // the Number list. The three keys are unrelated types, so at most one matches and the
        // unordered Map.of iteration does not matter. Unlisted types such as Object get an empty
        // list.
        return SUPPORTED_CONDITIONS.entrySet().stream()
                .filter(e -> e.getKey().isAssignableFrom(clazz))
                .map(Map.Entry::getValue)
                .findFirst().orElse(Collections.emptyList());
    }
}
