/*
 * Accepts an AnnotationRow only when, for every qualifier given an allowed set, the row's value is
 * non-empty and equal to one of the allowed values; with no sets registered, every item matches.
 */
package unnamed;

import ca.odell.glazedlists.matchers.Matcher;

import java.util.HashMap;
import java.util.Map;
import java.util.Set;

public class QualifierMatcher<E> implements Matcher<E> {

    /**
     * Items are cast to AnnotationRow, so E must be that type; setting a qualifier again replaces
     * its earlier set.
     */
    Map<String,Set<String>> valuesByQualifier = new HashMap<String, Set<String>>();

    public void setAllowedValues(String qualifierName, Set<String> allowedValues) {
        valuesByQualifier.put(qualifierName, allowedValues);
    }

    public boolean matches(E item) {
        for (Map.Entry<String, Set<String>> entry : valuesByQualifier.entrySet()) {
            String qualifierValue = ((AnnotationRow)item).getValue(entry.getKey());
            // A missing or empty value fails even if the allowed set contains an empty string.
            if(qualifierValue == null || qualifierValue.equals("")){
                return false;
            }
            boolean foundValue = false;
            for (String allowedValue : entry.getValue()) {
                if(qualifierValue.equals(allowedValue)) {
                    foundValue = true;
                }
            }
            if(!foundValue) {
                return false;
            }

        }
        return true;
    }
}
