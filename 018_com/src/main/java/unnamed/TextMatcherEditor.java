/*
 * Joins a free-text filter with per-qualifier allowed-value filters. Whenever either changes, or
 * on refresh, it publishes a new CombinedMatcher through fireChanged. The text matcher is null
 * while no text is set, so only the qualifier filters apply then.
 */
package unnamed;

import ca.odell.glazedlists.TextFilterator;
import ca.odell.glazedlists.impl.filter.TextMatcher;
import ca.odell.glazedlists.matchers.AbstractMatcherEditor;

import java.util.Set;

public class TextMatcherEditor<E> extends AbstractMatcherEditor<E> {
    private final TextFilterator<E> textFilterator;
    private final QualifierMatcher<E> qualifierFilter = new QualifierMatcher<E>();
    private TextMatcher<E> textMatcher = null;

    public TextMatcherEditor(TextFilterator<E> textFilterator) {
        this.textFilterator = textFilterator;
    }

    public void setText(String text) {
        // Empty text with no text filter, or text equal to the current filter string, fires
        // nothing.
        if(textMatcher == null && (text == null || text.equals(""))) {
            return;
        }

        if(textMatcher != null && textMatcher.getFilters()[0].equals(text)) {
            return;
        }

        if(text != null && !text.equals("")) {
            // mode 0: match text contained anywhere
            textMatcher = new TextMatcher<E>(new String[] { text }, textFilterator, 0);
        } else {
            textMatcher = null;
        }

        // fireChanged sends a CHANGED event, so listening filter lists recheck every row instead
        // of only part of them.
        fireChanged(new CombinedMatcher<E>(textMatcher, qualifierFilter));

    }

    public void setQualifierFilter(String qualifier, Set<String> allowedValues) {
        qualifierFilter.setAllowedValues(qualifier, allowedValues);
        fireChanged(new CombinedMatcher<E>(textMatcher, qualifierFilter));

    }

    public void refresh() {
        fireChanged(new CombinedMatcher<E>(textMatcher, qualifierFilter));

    }

}
