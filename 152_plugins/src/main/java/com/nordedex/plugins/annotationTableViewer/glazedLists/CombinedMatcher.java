/*
 * Joins an optional text matcher and a value matcher with logical AND. An item passes only if it
 * passes the text matcher, when one is given, and then the value matcher.
 */
package com.nordedex.plugins.annotationTableViewer.glazedLists;

import ca.odell.glazedlists.matchers.Matcher;

public class CombinedMatcher<E> implements Matcher<E> {
    private final Matcher<? super E> textMatcher;
    private final AnnotationValueMatcher<? super E> valueMatcher;

    public CombinedMatcher(Matcher<? super E> textMatcher, AnnotationValueMatcher<? super E> valueMatcher) {
        this.textMatcher = textMatcher;
        this.valueMatcher = valueMatcher;
    }

    @Override
    public boolean matches(E item) {
        // A null textMatcher means no text filter, so every item passes this step.
        if (textMatcher != null && !textMatcher.matches(item)) {
            return false;
        }
        return valueMatcher.matches(item); //valueMatcher cannot be null
    }
}
