/*
 * Combines a free-text filter and a set of type filters into one matcher and announces it to
 * listeners whenever either changes. Each setter replaces its own part and then fires a new
 * AlternativeMatcher built from the current text matcher and type matchers. Calling refresh fires
 * the same pair again. typeMatchers is null until setTypeFilters is called, so that call has to
 * come before setFilterText or refresh.
 */
package unnamed;

import ca.odell.glazedlists.TextFilterator;
import ca.odell.glazedlists.impl.filter.TextMatcher;
import ca.odell.glazedlists.matchers.AbstractMatcherEditor;
import ca.odell.glazedlists.matchers.Matcher;

import java.util.ArrayList;

public class FilterMatcherEditor<E> extends AbstractMatcherEditor<E> {

    private final TextFilterator<E> textFilterator;
    private ArrayList<Matcher<? super E>> typeMatchers;
    private TextMatcher<E> textMatcher = null;

    public FilterMatcherEditor(TextFilterator<E> textFilterator) {
        this.textFilterator = textFilterator;
    }

    /**
     * Sets the text filter and notifies listeners that the filter has changed.
     */
    public void setFilterText(String filterText) {
        // A null or empty text removes the text condition, leaving only the type filters.
        if(filterText == null || filterText.equals("")) {
            textMatcher = null;
        } else {
            textMatcher = new TextMatcher<E>(new String[]{filterText}, textFilterator, 0);
        }
        fireChanged(new AlternativeMatcher<E>(textMatcher, typeMatchers));
    }

    public void setTypeFilters(String[] types) {
        // A new list replaces the old one, so each call sets the whole set of allowed types.
        typeMatchers = new ArrayList<Matcher<? super E>>();
        for (String type : types) {
            @SuppressWarnings("unchecked")
            TypeMatcher typeMatcher = new TypeMatcher<E>(type);
            typeMatchers.add(typeMatcher);
        }
        fireChanged(new AlternativeMatcher<E>(textMatcher, typeMatchers));
    }

    public void refresh() {
        fireChanged(new AlternativeMatcher<E>(textMatcher, typeMatchers));
    }
}
