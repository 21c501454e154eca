/*
 * Defines one criteria row: a field to test (annotation type, annotation name, any qualifier,
 * every qualifier or one named qualifier), a condition (is, is not, contains, does not contain)
 * and a value. The constructor that takes annotations gathers suggested values for each field into
 * extraValues. A listener on the field box loads the matching suggestions into the value box
 * whenever the field changes. extraValues is written to XML and read back along with the base
 * options, so the suggestions survive saving. matches picks the text to test from the chosen
 * field, and the private matches(String) applies the condition without regard to case.
 */
package com.nordedex.plugins.extractAnnotations;

import com.nordedex.geneious.publicapi.documents.XMLSerializationException;
import com.nordedex.geneious.publicapi.documents.sequence.SequenceAnnotation;
import com.nordedex.geneious.publicapi.documents.sequence.SequenceAnnotationQualifier;
import com.nordedex.geneious.publicapi.plugin.Options;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.jdom.Element;
import org.virion.jam.util.SimpleListener;

class ExtractAnnotationsRowOptions extends Options {
    
    static final OptionValue CONTAINS = new OptionValue("contains", "Contains");
    static final OptionValue DOES_NOT_CONTAIN = new OptionValue("does_not_contain", "Does not contain");
    static final OptionValue IS = new OptionValue("is", "Is");
    static final OptionValue IS_NOT = new OptionValue("is_not", "Is not");
    
    static final String FIELD_CODE = "field";
    static final String CONDITION_CODE = "condition";
    static final String VALUE_CODE = "value";

    static final String ANY_QUALIFIER = "Any annotation qualifier";
    static final String EVERY_QUALIFIER = "Every annotation qualifier";
    static final String ANNOTATION_NAME = "Annotation name";
    static final String ANNOTATION_TYPE = "Annotation type";
    static final String QUALIFIER = "Qualifier: ";
    
    /**
     * Keyed by the exact label shown in the field box (for example "Annotation type" or
     * "Qualifier: gene"); each list holds the suggestions for the value box.
     */
    private final Map<String, List<String>> extraValues = new HashMap<String, List<String>>();

    /**
     * Rebuilds extraValues from the "extraValues" children written by toXML. Listeners are
     * attached afterwards because their first run reads extraValues at once.
     */
    public ExtractAnnotationsRowOptions(Element e) throws XMLSerializationException {
        super(e);
        for(Element extraValue : (List<Element>)e.getChildren("extraValues")) {
            String name = extraValue.getAttributeValue("name");
            List<String> values = new ArrayList<String>();
            for(Element value : (List<Element>)extraValue.getChildren("value")) {
                values.add(value.getText());
            }
            extraValues.put(name, values);
        }
        addListeners();
    }

    @Override
    public Element toXML() {
        Element e = super.toXML();
        // Each map entry becomes one "extraValues" element with a name attribute and one "value"
        // child per suggestion, which is the layout the XML constructor reads.
        for (Map.Entry<String, List<String>> entry: extraValues.entrySet()) {
            Element extraValues = new Element("extraValues");
            extraValues.setAttribute("name", entry.getKey());
            for(String value : entry.getValue()) {
                extraValues.addContent(new Element("value").setText(value));
            }
            e.addContent(extraValues);
        }
        return e;
    }

    private EditableComboBoxOption getFieldOption() {
        return (EditableComboBoxOption)getOption(FIELD_CODE);
    }

    private ComboBoxOption<OptionValue> getConditionOption() {
        return (ComboBoxOption<OptionValue>)getOption(CONDITION_CODE);
    }
    
    private EditableComboBoxOption getValueOption() {
        return (EditableComboBoxOption)getOption(VALUE_CODE);
    }

    public ExtractAnnotationsRowOptions(List<SequenceAnnotation> annotations) {
        super(ExtractAnnotationsRowOptions.class);
        Map<String, Set<String>> qualifierValues = new HashMap<String, Set<String>>();
        List<String> fields = new ArrayList<String>();
        fields.add(ANNOTATION_TYPE);
        fields.add(ANNOTATION_NAME);
        fields.add(ANY_QUALIFIER);
        fields.add(EVERY_QUALIFIER);
        // LinkedHashSets drop duplicates while keeping the order in which values were first seen.
        Set<String> qualifierNames = new LinkedHashSet<String>();
        Set<String> allQualifierValues = new LinkedHashSet<String>();
        Set<String> annotationTypes = new LinkedHashSet<String>();
        Set<String> annotationNames = new LinkedHashSet<String>();
        for(SequenceAnnotation annotation : annotations) {
            annotationTypes.add(annotation.getType());
            annotationNames.add(annotation.getName());
            List<SequenceAnnotationQualifier> qualifiers = annotation.getQualifiers();
            for(SequenceAnnotationQualifier qualifier : qualifiers) {
                String qualifierName = qualifier.getName();
                qualifierNames.add(qualifierName);
                Set<String> values = qualifierValues.get(qualifierName);
                if(values == null) {
                    values = new LinkedHashSet<String>();
                    qualifierValues.put(qualifierName, values);
                }
                String qualifierValue = qualifier.getValue();
                // Suggestions for a named qualifier are cut to 50 characters, so a 120-character
                // note shows only its first 50; the any/every lists below keep the full text.
                if (qualifierValue.length() > 50) {
                    qualifierValue = qualifierValue.substring(0, 50);
                }

                values.add(qualifierValue);
                allQualifierValues.add(qualifier.getValue());
            }
        }

        // A qualifier named "gene" becomes the field "Qualifier: gene"; matches strips the prefix
        // to look the qualifier up again.
        for(String qualifierName : qualifierNames) {
            fields.add(QUALIFIER + qualifierName);
        }



        beginAlignHorizontally(null, false);
        
        // The field box is editable, so a typed label that is not a listed choice reaches the
        // final branch of matches and is used as a qualifier name as it stands.
        addEditableComboBoxOption(FIELD_CODE, "", ANNOTATION_TYPE, fields.toArray(new String[0]));
        
        List<OptionValue> values = Arrays.asList(IS, IS_NOT, CONTAINS, DOES_NOT_CONTAIN);
        // The condition defaults to IS, the first value.
        addComboBoxOption(CONDITION_CODE, "", values, values.get(0));
        
        extraValues.put(ANNOTATION_NAME, new ArrayList<String>(annotationNames));
        extraValues.put(ANNOTATION_TYPE, new ArrayList<String>(annotationTypes));
        extraValues.put(ANY_QUALIFIER, new ArrayList<String>(allQualifierValues));
        extraValues.put(EVERY_QUALIFIER, new ArrayList<String>(allQualifierValues));

        // The value box starts with no choices; the field listener fills it once addListeners
        // runs.
        addEditableComboBoxOption(VALUE_CODE, "", "", new String[0]);

        for(String qualifierName : qualifierNames) {
            String fieldName = QUALIFIER + qualifierName;
            fields.add(fieldName);
            List<String> qualifierValuesList = new ArrayList<String>(qualifierValues.get(qualifierName));
            // Each named qualifier's suggestion list is stored under the same prefixed label that
            // the field box shows.
            extraValues.put(fieldName, qualifierValuesList);
        }

        endAlignHorizontally();

        // Listeners go last so that their first run sees extraValues fully filled.
        addListeners();
    }

    private String getFieldValue() {
        return (String) getFieldOption().getValue();
    }

    private void addListeners() {
        SimpleListener simpleListener = new SimpleListener() {
            public void objectChanged() {
                String key = getFieldValue();
                List<String> values = extraValues.get(key);
                // A field with no stored suggestions, such as a typed label, gives an empty choice
                // list.
                if(values == null) {
                    values = new ArrayList<String>();
                }
                String[] options;
                // At most 1000 suggestions are offered; for example, 1500 values show only the
                // first 1000.
                if(values.size() > 1000) {
                    options = values.subList(0, 1000).toArray(new String[0]);
                } else {
                    options = values.toArray(new String[0]);
                }
                getValueOption().setSelectableValues(options);
            }
        };
        getFieldOption().addChangeListener(simpleListener);
        simpleListener.objectChanged();
    }

    /**
     * A missing qualifier reaches the string check as null. With no qualifiers at all, "every
     * qualifier" returns true and "any qualifier" returns false.
     */
    public boolean matches(SequenceAnnotation annotation) {
        String value = getFieldValue();
        if(value.equals(ANNOTATION_NAME)) {
            return matches(annotation.getName());
        } else if(value.equals(ANNOTATION_TYPE)) {
            return matches(annotation.getType());
        } else if(value.equals(ANY_QUALIFIER)) {
            for (SequenceAnnotationQualifier qualifier : annotation.getQualifiers()) {
                if (matches(qualifier.getValue())) {
                    return true;
                }
            }
            return false;
        } else if(value.equals(EVERY_QUALIFIER)) {
            for (SequenceAnnotationQualifier qualifier : annotation.getQualifiers()) {
                if (!matches(qualifier.getValue())) {
                    return false;
                }
            }
            return true;
        } else {
            // The prefix is removed only when present, so a typed plain name such as "gene" is
            // looked up unchanged.
            if(value.startsWith(QUALIFIER)) {
                value = value.substring(QUALIFIER.length());
            }
            return matches(annotation.getQualifierValue(value));
        }
    }

    private boolean matches(String value) {
        // A null value is compared as "", so "is" with an empty value matches annotations that
        // lack the qualifier.
        if(value == null) {
            value = "";
        }
        value = value.toLowerCase();
        // Both sides are lower-cased, so "CDS" and "cds" count as equal. With an empty value,
        // CONTAINS matches everything because indexOf("") returns 0, and DOES_NOT_CONTAIN matches
        // nothing.
        String against = getOption(VALUE_CODE).getValue().toString().toLowerCase();
        OptionValue comparison = getConditionOption().getValue();
        if(comparison.equals(CONTAINS)) {
            return value.indexOf(against) >= 0;
        } else if(comparison.equals(DOES_NOT_CONTAIN)) {
            return value.indexOf(against) < 0;
        } else if(comparison.equals(IS)) {
            return value.equals(against);
        } else if(comparison.equals(IS_NOT)) {
            return !value.equals(against);
        } else {
            // Reached only if the condition holds a value other than the four offered in the
            // constructor.
            throw new IllegalStateException("invalid condition=" + comparison);
        }
    }
}
