/*
 * Accepts an item only when the optional base matcher, skipped when null, and the qualifier
 * matcher both accept it; the base is checked first, so the qualifier lookups are avoided for
 * items it rejects.
 */
package unnamed;

import ca.odell.glazedlists.matchers.Matcher;

public class CombinedMatcher<E> implements Matcher<E> {

    private final Matcher<? super E> baseMatcher;
    private final QualifierMatcher<? super E> qualifierMatcher;

    public CombinedMatcher(Matcher<? super E> baseMatcher, QualifierMatcher<? super E> qualifierMatcher) {
        this.baseMatcher = baseMatcher;
        this.qualifierMatcher = qualifierMatcher;
    }

    public boolean matches(E item) {
        if(baseMatcher != null && !baseMatcher.matches(item)) {
            return false;
        }
        return qualifierMatcher.matches(item);
    }
}
