package com.nordedex.plugins.annotationTableViewer.glazedLists;

import ca.odell.glazedlists.matchers.Matcher;

import java.util.HashMap;
import java.util.Map;
import java.util.Set;

/**
 * A convenience class for matching a set of specific label->value pairs and excluding anything that doesn't match.
 */
public class AnnotationValueMatcher<E> implements Matcher<E> {
    /**
     * Label to allowed values. The sets are kept by reference, so changing one outside this class
     * changes filtering without firing a change.
     */
    Map<String, Set<String>> requiredValues = new HashMap<String, Set<String>>();

    /**
     * Will require that the value for the supplied label be present in the supplied set of values.
     * Replaces the set of values that was previously there.
     * The set itself is not copied, so modifying the set outside of this object will modify the filter.
     * USE WITH CAUTION
     *
     * @param label the label that these values are for
     * @param values the acceptable values
     */
    public void requireValues(String label, Set<String> values) {
        requiredValues.put(label, values);
    }

    /**
     * Our matcher will filter out any {@link AnnotationRow} that has a value for one of these labels that was not set using requireValues()
     * Importantly, if the AnnotationRow doesn't have a value set for label, it is excluded.
     *
     * @param element the {@link AnnotationRow} to test
     * @return true if the {@link AnnotationRow} should be included, otherwise false
     */
    @Override
    public boolean matches(E element) {
        for (Map.Entry<String, Set<String>> entry : requiredValues.entrySet()) {
            String label = entry.getKey();

            String rowValue = ((AnnotationRow)element).getValue(label);
            // A missing or empty value fails every requirement, even if the allowed set contains
            // "".
            if(rowValue == null || rowValue.equals("")) {
                return false;
            }

            boolean matches = false;
            // Allowed values are compared exactly, so case and whitespace must match.
            for(String requiredValue : entry.getValue()) {
               if(rowValue.equals(requiredValue)) {
                    matches = true;
               }
            }
            if(!matches) {
                return false;
            }
        }
        return true;
    }
}
