package com.nordedex.plugins.annotationTableViewer;

import ca.odell.glazedlists.matchers.Matcher;

/**
 * A filter which allows items through for which at least one of the underlying matchers matches
 */
public class AnyOfMatcher<E> implements Matcher<E> {

    // The underlying matchers
    private final Matcher<? super E>[] matchers;

    /**
     * Creates a new instance of this matcher which will allow rows through if any of the matchers allow them
     * @param matchers The underlying matchers
     */
    public AnyOfMatcher(Matcher<? super E> ... matchers) {
        // Keeps the given array itself, so later changes to that array change which rows match.
        this.matchers = matchers;
    }

    @Override
    public boolean matches(E item) {
        // Stops at the first matcher that accepts the item, so later matchers may not be called;
        // with no matchers nothing matches.
        for(int i = 0; i < matchers.length; i++) {
            if(matchers[i].matches(item)) {
                return true;
            }
        }

        return false;
    }
}
