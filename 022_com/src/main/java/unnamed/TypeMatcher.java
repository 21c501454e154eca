/*
 * Accepts rows whose "Type" value equals the given type exactly, case included; items that are not
 * AnnotationRow fail on the cast.
 */
package unnamed;

import ca.odell.glazedlists.matchers.Matcher;

public class TypeMatcher<E> implements Matcher<E> {
    private final String type;

    public TypeMatcher(String type) {
        this.type = type;
    }

    public boolean matches(E o) {
        AnnotationRow row = (AnnotationRow)o;
        return row.getValue("Type").equals(type);
    }
}
