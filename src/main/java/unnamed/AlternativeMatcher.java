/*
 * Matches an item only if the base matcher, when present, accepts it and at least one alternative
 * also accepts it.
 */
package unnamed;

import ca.odell.glazedlists.matchers.Matcher;

import java.util.List;

public class AlternativeMatcher<E> implements Matcher<E> {
    private final Matcher<? super E> baseMatcher;
    private final List<Matcher<? super E>> alternatives;

    public AlternativeMatcher(Matcher<? super E> baseMatcher, List<Matcher<? super E>> alternatives) {
        this.baseMatcher = baseMatcher;
        this.alternatives = alternatives;
    }

    public boolean matches(E item) {
        // A null base matcher imposes no condition.
        if(baseMatcher != null && !baseMatcher.matches(item)) return false;
        for (Matcher<? super E> matcher : alternatives) {
            if(matcher.matches(item)) {
                return true;
            }
        }
        // With an empty alternatives list nothing matches, even when the base matcher accepts the
        // item.
        return false;
    }
}
