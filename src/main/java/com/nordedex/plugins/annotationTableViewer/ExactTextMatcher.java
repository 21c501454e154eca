/*
 * Glazed Lists matcher that accepts an item only when one of its filter strings equals the given
 * text exactly, case included. The strings come from the filterator, or from the item itself when
 * no filterator is set.
 */
package com.nordedex.plugins.annotationTableViewer;

import ca.odell.glazedlists.TextFilterable;
import ca.odell.glazedlists.TextFilterator;
import ca.odell.glazedlists.matchers.Matcher;

import java.util.ArrayList;
import java.util.List;

public class ExactTextMatcher<E> implements Matcher<E> {
    private final String text;
    private final TextFilterator<E> filterator;
    private final List<String> filterStrings = new ArrayList<String>();

    public ExactTextMatcher(String text, TextFilterator<E> filterator) {
        this.text = text;
        this.filterator = filterator;
    }

    public boolean matches(E item) {
        // The list is reused across calls, so it is cleared first to keep strings from the
        // previous item out of this check.
        filterStrings.clear();
        if (filterator == null) {
            // without a filterator the items supply their own filter strings
            ((TextFilterable)item).getFilterStrings(filterStrings);
        } else {
            filterator.getFilterStrings(filterStrings, item);
        }
        for (String value : filterStrings) {
            // Plain equals, so "CDS" does not match "cds" or "CDS1".
            if(value.equals(text)) {
                return true;
            }
        }
        return false;
    }
}
