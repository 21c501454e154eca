/*
 * Defines one condition row of the extraction settings: a field choice, a comparison (is, is not,
 * contains, does not contain) and an editable value. The document-scanning constructor collects
 * annotation types, names, qualifier keys and values, and track names from the selected alignments
 * and sequences. It turns them into field choices and into per-field suggestion lists kept in
 * qualifierValues. updateValueChoices refreshes the value suggestions whenever the field changes,
 * and toXML and the XML constructor store and restore those lists alongside the option values.
 * matches picks the text to test according to the field, and matchesValue compares it with the
 * entered value, ignoring case.
 */
package com.nordedex.plugins.extractAnnotations;

import com.nordedex.geneious.publicapi.documents.AnnotatedPluginDocument;
import com.nordedex.geneious.publicapi.documents.XMLSerializationException;
import com.nordedex.geneious.publicapi.documents.sequence.ImmutableSequence;
import com.nordedex.geneious.publicapi.documents.sequence.SequenceAlignmentDocument;
import com.nordedex.geneious.publicapi.documents.sequence.SequenceAnnotation;
import com.nordedex.geneious.publicapi.documents.sequence.SequenceAnnotationQualifier;
import com.nordedex.geneious.publicapi.documents.sequence.SequenceDocument;
import com.nordedex.geneious.publicapi.implementations.sequence.SequenceTrack;
import com.nordedex.geneious.publicapi.plugin.DocumentOperationException;
import com.nordedex.geneious.publicapi.plugin.Options;
import com.nordedex.geneious.publicapi.utilities.SequenceUtilities;
import com.google.common.base.Function;
import com.google.common.collect.Lists;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import jebl.util.ProgressListener;

import org.jdom.Element;
import org.virion.jam.util.SimpleListener;

class ExtractAnnotationsRowOptions extends Options {

    /**
     * The comparison choices. matchesValue compares the selected value with these constants and
     * throws for anything else.
     */
    static final OptionValue containsCondition = new OptionValue("contains", "Contains");
    static final OptionValue doesNotContainCondition = new OptionValue("does_not_contain", "Does not contain");
    static final OptionValue isCondition = new OptionValue("is", "Is");
    static final OptionValue isNotCondition = new OptionValue("is_not", "Is not");

    static final String fieldKey = "field";
    static final String conditionKey = "condition";
    static final String valueKey = "value";

    /**
     * The field labels double as option value names and as keys into qualifierValues. Qualifier
     * fields are this prefix followed by the qualifier key, such as "Qualifier: note".
     */
    static final String anyQualifierLabel = "Any annotation qualifier";
    static final String everyQualifierLabel = "Every annotation qualifier";
    static final String annotationNameLabel = "Annotation name";
    static final String annotationTypeLabel = "Annotation type";
    static final String trackNameLabel = "Annotation track name";
    static final String noneLabel = "[none]";
    static final String qualifierPrefix = "Qualifier: ";

    /**
     * Maps each field label to the suggestions offered for the value box, in the order they were
     * collected.
     */
    private final Map<String, List<String>> qualifierValues = new HashMap<String, List<String>>();
    /**
     * Annotations from the selected alignments, kept in insertion order without duplicates; the
     * outer settings reuse this set.
     */
    private final Set<SequenceAnnotation> annotations = new LinkedHashSet<SequenceAnnotation>();

    /**
     * Restores the suggestion lists from the extraValues children before wiring the field
     * listener, so the first refresh already sees them.
     */
    public ExtractAnnotationsRowOptions(Element element) throws XMLSerializationException {
        super(element);
        for(Element el : ((List<Element>)element.getChildren("extraValues"))) {
            String name = el.getAttributeValue("name");
            List<String> values = new ArrayList<String>();
            for(Element v : ((List<Element>)el.getChildren("value"))) {
                values.add(v.getText());
            }
            qualifierValues.put(name, values);
        }

        updateValueChoices();
    }

    @Override
    public Element toXML() {
        Element ret = super.toXML();
        for(Map.Entry<String,List<String>> e : qualifierValues.entrySet()) {
            Element e2 = new Element("extraValues");
            e2.setAttribute("name", e.getKey());
            for(String v2 : e.getValue()) {
                e2.addContent(new Element("value").setText(v2));
            }
            ret.addContent(e2);
        }
        return ret;
    }

    @SuppressWarnings({"unchecked"})
    private ComboBoxOption<OptionValue> getFieldOption() {
        return (ComboBoxOption<OptionValue>)getOption(fieldKey);
    }

    @SuppressWarnings({"unchecked"})
    private ComboBoxOption<OptionValue> getConditionOption() {
        return (ComboBoxOption<OptionValue>)getOption(conditionKey);
    }

    EditableComboBoxOption getValueOption() {
        return (EditableComboBoxOption)getOption(valueKey);
    }

    /**
     * Field choices always start with type, name, any qualifier and every qualifier, in that
     * order, so annotation type is the default field.
     */
    public ExtractAnnotationsRowOptions(AnnotatedPluginDocument[] selectedDocuments, List<? extends SequenceDocument> sequences) throws DocumentOperationException {
        super(ExtractAnnotationsRowOptions.class);
        Map<String, Set<String>> qualifierKeyValues = new HashMap<String, Set<String>>();
        List<String> fieldChoiceStrings = new ArrayList<String>();

        fieldChoiceStrings.add(annotationTypeLabel);
        fieldChoiceStrings.add(annotationNameLabel);
        fieldChoiceStrings.add(anyQualifierLabel);
        fieldChoiceStrings.add(everyQualifierLabel);

        Set<String> qualifierKeys = new LinkedHashSet<String>();
        Set<String> annotationTypes = new LinkedHashSet<String>();
        Set<String> annotationNames = new LinkedHashSet<String>();
        Set<String> anyValues = new LinkedHashSet<String>();
        Set<String> trackNames = new LinkedHashSet<String>();
        
        int count = 0;

        for(AnnotatedPluginDocument d : selectedDocuments) {
            if(d.getDocument() instanceof SequenceAlignmentDocument) { // Happens for alignments
                SequenceAlignmentDocument alignment = (SequenceAlignmentDocument) d.getDocument();
                SequenceTrack.Manager manager = SequenceTrack.getTrackManager(alignment);
                addTrackNames(trackNames, manager);
                if(manager != null) {
                    for(SequenceTrack track : manager.getTracks()) {
                        annotations.addAll(track.getSequenceAnnotations(ProgressListener.EMPTY));
                    }
                }
                annotations.addAll(alignment.getAnnotationsOnConsensus());
                for(SequenceAnnotation annotation : annotations) {
                    collectAnnotation(qualifierKeyValues, qualifierKeys, annotationTypes, annotationNames, anyValues, annotation);
                }
            }
        }

        for(SequenceDocument d : sequences) { // Happens for sequences
            // Limit how many documents are scanned
            if(count++ > 10000) {
                break;
            }
            SequenceTrack.Manager sequenceManager = SequenceTrack.getTrackManager(d);
            addTrackNames(trackNames, sequenceManager);
            List<SequenceAnnotation> annotations = SequenceUtilities.getSequenceAndTrackAnnotations(d);
            for(SequenceAnnotation a : annotations) {
                collectAnnotation(qualifierKeyValues, qualifierKeys, annotationTypes, annotationNames, anyValues, a);
            }

            // A trimmed immutable sequence, for example one with a leading trim length of 5, adds
            // the type "trimmed" to the type suggestions.
            if(d instanceof ImmutableSequence) {
                if(((ImmutableSequence)d).getLeadingTrimLength() > 0 || ((ImmutableSequence)d).getTrailingTrimLength() > 0) {
                    annotationTypes.add("trimmed");
                }
            }
        }

        // The track-name field is offered only when some track was found. Its suggestions begin
        // with "[none]", the value matches uses for annotations tested without a track.
        if(!trackNames.isEmpty()) {
            fieldChoiceStrings.add(trackNameLabel);
            List<String> trackValues = new ArrayList<String>();
            trackValues.add(noneLabel);
            trackValues.addAll(trackNames);
            qualifierValues.put(trackNameLabel, trackValues);
        }
        for(String qualifierKey : qualifierKeys) {
            fieldChoiceStrings.add(qualifierPrefix+qualifierKey);
        }
        beginAlignHorizontally(null, false);

        // Each label becomes an OptionValue whose name and label are the same string, so
        // getSelectedField can compare names with the label constants.
        List<OptionValue> fieldChoices = Lists.transform(fieldChoiceStrings, new Function<String, OptionValue>() {
            public OptionValue apply(String input) {
                return new OptionValue(input, input);
            }
        });
        addComboBoxOption(fieldKey, "", fieldChoices, fieldChoices.get(0) );

        List<OptionValue> conditionValues = Arrays.asList(isCondition, isNotCondition, containsCondition, doesNotContainCondition);
        addComboBoxOption(conditionKey, "", conditionValues, conditionValues.get(0));

        // The any and every qualifier fields share the same full, untruncated qualifier values,
        // each in its own copy of the list.
        qualifierValues.put(annotationNameLabel, new ArrayList<String>(annotationNames));
        qualifierValues.put(annotationTypeLabel, new ArrayList<String>(annotationTypes));
        qualifierValues.put(anyQualifierLabel, new ArrayList<String>(anyValues));
        qualifierValues.put(everyQualifierLabel, new ArrayList<String>(anyValues));


        addEditableComboBoxOption(valueKey, "", "");

        // Each qualifier key's suggestions are the values collected for it, stored under the
        // prefixed label.
        for(String qualifierKey : qualifierKeys) {
            String qualifierFullKey = qualifierPrefix+qualifierKey;
            fieldChoiceStrings.add(qualifierFullKey);
            List<String> values = new ArrayList<String>(qualifierKeyValues.get(qualifierKey));
            qualifierValues.put(qualifierFullKey, values);
        }

        endAlignHorizontally();
        // Wires the field listener last, once every suggestion list is in place.
        updateValueChoices();
    }

    /**
     * Adds the annotation's type and name, and each qualifier's key and value, to the shared sets.
     * Per-key values are cut to their first 50 characters while the any/every set keeps the whole
     * value: a 70-character value appears as its first 50 characters under its key but in full
     * under the any list.
     */
    private void collectAnnotation(Map<String, Set<String>> qualifierKeyValues, Set<String> qualifierKeys, Set<String> annotationTypes, Set<String> annotationNames, Set<String> anyValues, SequenceAnnotation annotation) {
        annotationTypes.add(annotation.getType());
        annotationNames.add(annotation.getName());
        for(SequenceAnnotationQualifier qualifier : annotation.getQualifiers()) {
            String qualifierKey = qualifier.getName();
            qualifierKeys.add(qualifierKey);
            Set<String> values = qualifierKeyValues.get(qualifierKey);
            if(values == null) {
                values = new LinkedHashSet<String>();
                qualifierKeyValues.put(qualifierKey, values);
            }
            String shortenedValue = qualifier.getValue();
            if(shortenedValue.length() > 50) {
                shortenedValue = shortenedValue.substring(0, 50);
            }
            values.add(shortenedValue);
            anyValues.add(qualifier.getValue());
        }
    }

    /**
     * A null manager, as for a document without tracks, adds nothing.
     */
    private void addTrackNames(Set<String> trackNames, SequenceTrack.Manager manager) {
        if(manager != null) {
            trackNames.addAll(Lists.transform(manager.getTracks(), new Function<SequenceTrack, String>() {
                public String apply(SequenceTrack input) {
                    return input.getName();
                }
            }));
        }
    }

    protected Set<SequenceAnnotation> getAnnotations() {
        return annotations;
    }

    private String getSelectedField() {
        String fieldChoice = getFieldOption().getValue().getName();
        return fieldChoice;
    }

    /**
     * Offers at most the first 1000 suggestions for the selected field; for example, 1500
     * collected names give the first 1000 in collection order, and a field without a list gets
     * none. The listener runs once right away and again on each field change.
     */
    private void updateValueChoices() {
        SimpleListener updateListener = new SimpleListener() {
            @SuppressWarnings({"unchecked"})
            public void objectChanged() {
                String fieldChoice = getSelectedField();
                List<String> values = qualifierValues.get(fieldChoice);
                if(values == null) {
                    values = new ArrayList<String>();
                }
                String[] strings;
                if(values.size() > 1000) {
                    strings = values.subList(0, 1000).toArray(new String[0]);
                }
                else {
                    strings = values.toArray(new String[0]);
                }
                getValueOption().setSelectableValues(strings);
            }
        };
        getFieldOption().addChangeListener(updateListener);
        updateListener.objectChanged();
    }

    /**
     * Track-name rows test the track's name, or "[none]" when track is null. Any qualifier needs
     * one matching value and fails when there are no qualifiers; every qualifier needs all values
     * to match and passes when there are none. Any other field is treated as a qualifier key after
     * the prefix is stripped.
     */
    boolean matches(SequenceAnnotation annotation, SequenceTrack track) {
        String field = getSelectedField();

        if(field.equals(trackNameLabel)) {
            String value = track == null ? noneLabel : track.getName();
            return matchesValue(value);
        }
        if(field.equals(annotationNameLabel)) return matchesValue(annotation.getName());
        if(field.equals(annotationTypeLabel)) return matchesValue(annotation.getType());
        if(field.equals(anyQualifierLabel)) {
            for(SequenceAnnotationQualifier q : annotation.getQualifiers()) {
                if(matchesValue(q.getValue())) return true;
            }
            return false;
        }
        if(field.equals(everyQualifierLabel)) {
            for(SequenceAnnotationQualifier q : annotation.getQualifiers()) {
                if(!matchesValue(q.getValue())) return false;
            }
            return true;
        }
        if(field.startsWith(qualifierPrefix)) field = field.substring(qualifierPrefix.length());

        return matchesValue(annotation.getQualifierValue(field));
    }

    /**
     * Both sides are lowercased, so "GeneA" against the target "gene" passes contains and fails
     * is. A missing value becomes empty, and an empty target makes contains always true and does
     * not contain always false, since indexOf of the empty string is 0.
     */
    private boolean matchesValue(String value) {
        if(value == null) value = "";

        value = value.toLowerCase();

        String target = getOption(valueKey).getValue().toString().toLowerCase();

        OptionValue condition = getConditionOption().getValue();
        if(condition.equals(containsCondition)) {
            return value.indexOf(target) >= 0;
        }
        else if(condition.equals(doesNotContainCondition)) {
            return value.indexOf(target) < 0;
        }
        else if(condition.equals(isCondition)) {
            return value.equals(target);
        }
        else if(condition.equals(isNotCondition)) {
                return !value.equals(target);
        }

        // Reached only when the selected condition equals none of the four constants.
        throw new IllegalStateException("invalid condition="+condition);
    }

}
