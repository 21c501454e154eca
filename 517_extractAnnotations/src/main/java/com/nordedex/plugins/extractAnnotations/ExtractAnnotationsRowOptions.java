/*
 * Defines one filter row of field, condition and value, and tests annotations against it. The main
 * constructor scans the given alignments and sequences for annotation types, names, qualifier
 * names and values, and track names. It turns them into the field choices and into per-field value
 * suggestions kept in qualifierValues. A listener on the field swaps the value suggestions
 * whenever the field changes, and the XML constructor and toXML carry the suggestions across save
 * and restore. matches picks the text the selected field points at, and matchesValue compares it
 * with the value under the chosen condition, ignoring case.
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
    final static OptionValue CONTAINS = new OptionValue("contains", "Contains");
    final static OptionValue DOES_NOT_CONTAIN = new OptionValue("does_not_contain", "Does not contain");
    final static OptionValue IS = new OptionValue("is", "Is");
    final static OptionValue IS_NOT = new OptionValue("is_not", "Is not");

    final static String FIELD_KEY = "field";

    final static String CONDITION_KEY = "condition";

    final static String VALUE_KEY = "value";

    final static String ANY_QUALIFIER_LABEL = "Any annotation qualifier";

    final static String EVERY_QUALIFIER_LABEL = "Every annotation qualifier";

    final static String ANNOTATION_NAME_LABEL = "Annotation name";

    final static String ANNOTATION_TYPE_LABEL = "Annotation type";

    final static String TRACK_NAME_LABEL = "Annotation track name";

    final static String NONE_LABEL = "[none]";

    final static String QUALIFIER_PREFIX = "Qualifier: ";
    /**
     * Maps each field label to its suggestion list; the value combo is refilled from it and toXML
     * saves it.
     */
    private final Map<String, List<String>> qualifierValues = new HashMap<String, List<String>>();

    /**
     * Annotations gathered from alignment tracks and consensus sequences, passed to the parent
     * options through getAnnotations.
     */
    private final Set<SequenceAnnotation> annotations = new LinkedHashSet<SequenceAnnotation>();


    /**
     * super restores the option values; the extraValues children written by toXML are read back
     * into qualifierValues, and the field listener is then attached so the suggestions follow the
     * restored field.
     */
    public ExtractAnnotationsRowOptions(Element e) throws XMLSerializationException {
        super(e);

        for (Element extraValuesElement : (List<Element>) e.getChildren("extraValues")) {
            String field = extraValuesElement.getAttributeValue("name");
            List<String> optionValues = new ArrayList<String>();
            for (Element valueElement : (List<Element>) extraValuesElement.getChildren("value")) {
                optionValues.add(valueElement.getText());
            }
            qualifierValues.put(field, optionValues);
        }

        updateValueChoices();
    }

    @Override
    public Element toXML() {
        // Each map entry becomes an extraValues element holding its values, in list order, as
        // value children.
        Element element = super.toXML();
        for (Map.Entry<String, List<String>> entry : qualifierValues.entrySet()) {
            Element extraValuesElement = new Element("extraValues");
            extraValuesElement.setAttribute("name", entry.getKey());
            for (String value : entry.getValue()) {
                extraValuesElement.addContent(new Element("value").setText(value));
            }
            element.addContent(extraValuesElement);
        }
        return element;
    }

    private ComboBoxOption<OptionValue> getFieldOption() {
        return (ComboBoxOption<OptionValue>) getOption(FIELD_KEY);
    }

    private ComboBoxOption<OptionValue> getConditionOption() {
        return (ComboBoxOption<OptionValue>) getOption(CONDITION_KEY);
    }

    Options.EditableComboBoxOption getValueOption() {
        return (Options.EditableComboBoxOption) getOption(VALUE_KEY);
    }


    public ExtractAnnotationsRowOptions(AnnotatedPluginDocument[] documents, List<? extends SequenceDocument> candidateSeqs) throws DocumentOperationException {
        super(ExtractAnnotationsRowOptions.class);

        Map<String, Set<String>> qualifierValues = new HashMap<String, Set<String>>();
        List<String> fields = new ArrayList<String>();
        fields.add(ANNOTATION_TYPE_LABEL);
        fields.add(ANNOTATION_NAME_LABEL);
        fields.add(ANY_QUALIFIER_LABEL);
        fields.add(EVERY_QUALIFIER_LABEL);
        Set<String> qualifiers = new LinkedHashSet<String>();
        Set<String> annotationTypeValues = new LinkedHashSet<String>();
        LinkedHashSet<String> annotationNameValues = new LinkedHashSet<String>();
        LinkedHashSet<String> qualifierValuesSet = new LinkedHashSet<String>();
        Set<String> trackNameValues = new LinkedHashSet<String>();
        // Counts every candidate sequence, with or without annotations, to cap the scan.
        int seqWithAnnotationCount = 0;

        for (AnnotatedPluginDocument apd : documents) {
            // Only alignments feed the annotations set, taking annotations from each track and
            // from the consensus.
            if(apd.getDocument() instanceof SequenceAlignmentDocument) {
                SequenceAlignmentDocument alignment = (SequenceAlignmentDocument)apd.getDocument();
                SequenceTrack.Manager manager = SequenceTrack.getTrackManager(alignment);
                collectTrackNames(trackNameValues, manager);
                if (manager != null) {
                    for (SequenceTrack sequenceTrack : manager.getTracks()) {
                        annotations.addAll(sequenceTrack.getSequenceAnnotations(ProgressListener.EMPTY));
                    }
                }
                annotations.addAll(alignment.getAnnotationsOnConsensus());

                for (SequenceAnnotation annotation : annotations) {
                    collectAnnotation(qualifierValues, qualifiers, annotationTypeValues, annotationNameValues, qualifierValuesSet, annotation);
                }
            }
        }

        for (SequenceDocument sequenceDocument : candidateSeqs) {
            // The check runs before the increment, so indices 0 to 10000 are processed and the
            // 10002nd sequence stops the loop.
            if(seqWithAnnotationCount++ > 10000) {
                break;
            }

            final SequenceTrack.Manager manager = SequenceTrack.getTrackManager(sequenceDocument);
            collectTrackNames(trackNameValues, manager);
            Iterable<? extends SequenceAnnotation> allAnnotationsOnSequence = SequenceUtilities.getSequenceAndTrackAnnotations(sequenceDocument);
            for (final SequenceAnnotation sequenceAnnotation : allAnnotationsOnSequence) {
                collectAnnotation(qualifierValues, qualifiers, annotationTypeValues, annotationNameValues, qualifierValuesSet, sequenceAnnotation);
            }
            // A sequence trimmed at either end adds "trimmed" to the type suggestions; this
            // affects only suggestions, as matching reads the annotation's own type.
            if(sequenceDocument instanceof ImmutableSequence && (((ImmutableSequence)sequenceDocument).getLeadingTrimLength() > 0|| ((ImmutableSequence)sequenceDocument).getTrailingTrimLength() > 0)) {
                annotationTypeValues.add("trimmed");
            }
        }

        // The track-name field is offered only when some track was found, and its suggestions
        // start with the [none] entry that stands for no track.
        if (!trackNameValues.isEmpty()) {
            fields.add(TRACK_NAME_LABEL);
            List<String> values = new ArrayList<String>();
            values.add(NONE_LABEL);
            values.addAll(trackNameValues);
            this.qualifierValues.put(TRACK_NAME_LABEL, values);
        }

        // Each qualifier name becomes a field, for example "Qualifier: gene".
        for (String qualifier : qualifiers) {
            fields.add(QUALIFIER_PREFIX+qualifier);
        }

        beginAlignHorizontally(null, false);

        // Each label serves as both name and label, so getSelectedField returns the label text
        // that matches compares with the constants.
        List<OptionValue> values = Lists.transform(fields, new Function<String, OptionValue>() {
            public OptionValue toOption(String input) {
                return new OptionValue(input, input);
            }

            public OptionValue apply(String o) {
                return toOption(o);
            }
        });
        // The first field, Annotation type, is the default.
        addComboBoxOption(FIELD_KEY, "", values, values.get(0));

        List<OptionValue> conditionValues = Arrays.asList(IS, IS_NOT, CONTAINS, DOES_NOT_CONTAIN);
        addComboBoxOption(CONDITION_KEY, "", conditionValues, conditionValues.get(0));

        this.qualifierValues.put(ANNOTATION_NAME_LABEL, new ArrayList<String>(annotationNameValues));
        this.qualifierValues.put(ANNOTATION_TYPE_LABEL, new ArrayList<String>(annotationTypeValues));
        this.qualifierValues.put(ANY_QUALIFIER_LABEL, new ArrayList<String>(qualifierValuesSet));
        // Any-qualifier and every-qualifier fields get separate copies of the same full qualifier
        // values.
        this.qualifierValues.put(EVERY_QUALIFIER_LABEL, new ArrayList<String>(qualifierValuesSet));
        // The value is free text, empty at first, and its suggestions are filled in by the field
        // listener.
        addEditableComboBoxOption(VALUE_KEY, "", "", new String[0]);

        for (String qualifier : qualifiers) {
            String key = QUALIFIER_PREFIX + qualifier;
            fields.add(key);
            // qualifierValues here is the local map, which shadows the field and is keyed by bare
            // qualifier name; its list is stored under the prefixed key.
            final ArrayList<String> valuesListforQualifier = new ArrayList<String>(qualifierValues.get(qualifier));
            this.qualifierValues.put(key, valuesListforQualifier);
        }
        endAlignHorizontally();

        // Attaches the field listener and fills the suggestions for the default field.
        updateValueChoices();
    }


    /**
     * Adds the annotation's type and name and each qualifier's name and value to the sets;
     * LinkedHashSet keeps first-seen order and drops duplicates.
     */
    private void collectAnnotation(Map<String, Set<String>> qualifierValues, Set<String> qualifiers, Set<String> annotationTypeValues, Set<String> annotationNameValues, Set<String> qualifierValuesSet, SequenceAnnotation sequenceAnnotation) {
        annotationTypeValues.add(sequenceAnnotation.getType());
        annotationNameValues.add(sequenceAnnotation.getName());
        for (SequenceAnnotationQualifier qualifier : sequenceAnnotation.getQualifiers()) {
            final String name = qualifier.getName();
            qualifiers.add(name);
            Set<String> values = qualifierValues.get(name);
            if (values == null) {
                values = new LinkedHashSet<String>();
                qualifierValues.put(name, values);
            }
            String value = qualifier.getValue();
            // Suggestions for a named qualifier keep at most the first 50 characters, while the
            // any/every set receives the full value.
            if(value.length() > 50) {
                value = value.substring(0, 50);
            }
            values.add(value);
            qualifierValuesSet.add(qualifier.getValue());
        }
    }

    /**
     * A null manager adds nothing; track names repeated across documents collapse in the set.
     */
    private void collectTrackNames(Set<String> trackNameValues, SequenceTrack.Manager manager) {
        if (manager != null) {
            List<String> trackNames = Lists.transform(manager.getTracks(), new Function<SequenceTrack, String>() {
                public String trackName(SequenceTrack sequenceTrack) {
                    return sequenceTrack.getName();
                }

                public String apply(SequenceTrack o) {
                    return trackName(o);
                }
            });
            trackNameValues.addAll(trackNames);
        }
    }

    protected Set<SequenceAnnotation> getAnnotations() {
        return annotations;
    }

    private String getSelectedField() {
        return getFieldOption().getValue().getName();
    }

    private void updateValueChoices() {
        SimpleListener listener = new SimpleListener() {
            public void objectChanged() {
                String field = getSelectedField();
                List<String> values = qualifierValues.get(field);
                // A field with no stored suggestions gets an empty list rather than failing.
                if(values == null) {
                    values = new ArrayList<String>();
                }
                String[] array;
                // At most the first 1000 suggestions are offered.
                if(values.size() > 1000) {
                    array = (values.subList(0, 1000)).toArray(new String[0]);

                }else {
                    array = values.toArray(new String[0]);
                }
                 getValueOption().setSelectableValues(array);
            }
        };
        getFieldOption().addChangeListener(listener);
        listener.objectChanged();
    }

    boolean matches(SequenceAnnotation annotation, SequenceTrack track) {
        String field = getSelectedField();
        if (field.equals(TRACK_NAME_LABEL)) {
            // Annotations tested with a null track, such as consensus annotations, compare as
            // "[none]".
            return matchesValue(track == null ? NONE_LABEL : track.getName());
        } else if (field.equals(ANNOTATION_NAME_LABEL)) {
            String name = annotation.getName();
            return matchesValue(name);
        } else if (field.equals(ANNOTATION_TYPE_LABEL)) {
            String type = annotation.getType();
            return matchesValue(type);
        } else if (field.equals(ANY_QUALIFIER_LABEL)) {
            // Any qualifier: true on the first matching qualifier, false for an annotation with
            // none.
            for (SequenceAnnotationQualifier q : annotation.getQualifiers()) {
                if(matchesValue(q.getValue())) {
                    return true;
                }
            }
            return false;
        } else if (field.equals(EVERY_QUALIFIER_LABEL)) {
            // Every qualifier: false on the first failing qualifier, true for an annotation with
            // none.
            for (SequenceAnnotationQualifier q : annotation.getQualifiers()) {
                if(!matchesValue(q.getValue())) {
                    return false;
                }
            }
            return true;
        }
        // A qualifier field is looked up by its bare name, so "Qualifier: gene" reads the "gene"
        // qualifier.
        if (field.startsWith(QUALIFIER_PREFIX)) {
            field = field.substring(QUALIFIER_PREFIX.length());
        }
        String value = annotation.getQualifierValue(field);
        return matchesValue(value);
    }

    /**
     * A null value is treated as empty, and both sides are lowercased, so Is with "ABC" matches
     * "abc". With an empty target, Contains is true for every value because indexOf of "" is 0.
     */
    private boolean matchesValue(String value) {
        if(value == null) {
            value = "";
        }
        value = value.toLowerCase();
        String target = getOption(VALUE_KEY).getValue().toString().toLowerCase();

        OptionValue condition = getConditionOption().getValue();
        if (condition.equals(CONTAINS)) {
            return value.indexOf(target) >= 0;
        } else if (condition.equals(DOES_NOT_CONTAIN)) {
            return value.indexOf(target) < 0;
        } else if (condition.equals(IS)) {
            return value.equals(target);
        } else if (condition.equals(IS_NOT)) {
            return !value.equals(target);
        }
        // Reached only when the condition is none of the four known values.
        throw new IllegalStateException("invalid condition="+condition);
    }
}
