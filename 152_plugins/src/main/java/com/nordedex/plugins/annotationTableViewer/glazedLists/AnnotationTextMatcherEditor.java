/*
 * Publishes a new combined matcher to the filtered list whenever the filter text or a required
 * value set changes. Free text is matched through a TextMatcher built on the filterator, and
 * label-value restrictions through a single AnnotationValueMatcher kept for the editor's lifetime.
 * Each change fires a fresh CombinedMatcher holding the current text matcher, null when there is
 * no text, and the shared value matcher; refresh fires the current pair again unchanged.
 */
package com.nordedex.plugins.annotationTableViewer.glazedLists;

import ca.odell.glazedlists.TextFilterator;
import ca.odell.glazedlists.impl.filter.TextMatcher;
import ca.odell.glazedlists.matchers.AbstractMatcherEditor;

import java.util.Set;

public class AnnotationTextMatcherEditor<E> extends AbstractMatcherEditor<E> {
    private final TextFilterator<E> filterator;
    private final AnnotationValueMatcher<E> valueMatcher = new AnnotationValueMatcher<E>();
    private TextMatcher<E> textMatcher = null;

    public AnnotationTextMatcherEditor(TextFilterator<E> filterator) {
        this.filterator = filterator;
    }

    public void setFilterText(String filterText) {
        // Clearing text that is already clear fires nothing.
        if(textMatcher == null && (filterText == null || filterText.equals(""))) {
            return;
        }
        // Text equal to the current matcher's first filter also fires nothing, so repeated
        // identical input does not refilter.
        if(textMatcher != null && textMatcher.getFilters()[0].equals(filterText)) {
            return;
        }

        if(filterText == null || filterText.equals("")) {
            textMatcher = null;
        }
        else {
            textMatcher = new TextMatcher<E>(new String[]{filterText}, filterator, 0);
        }

        fireChanged(new CombinedMatcher<E>(textMatcher, valueMatcher));
    }

    /**
     * @param label the label that these values are for
     * @param values the acceptable values for this label
     * @see com.nordedex.plugins.annotationTableViewer.glazedLists.AnnotationValueMatcher
     */
    public void requireValues(String label, Set<String> values) {
        // Replaces the allowed set for this label, then refilters with the current text matcher
        // kept.
        valueMatcher.requireValues(label, values);
        fireChanged(new CombinedMatcher<E>(textMatcher, valueMatcher));
    }

    public void refresh() {
        fireChanged(new CombinedMatcher<E>(textMatcher, valueMatcher));
    }
}
