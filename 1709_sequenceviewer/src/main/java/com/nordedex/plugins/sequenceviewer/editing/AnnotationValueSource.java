/*
 * Resolves placeholder values in annotation qualifiers and names. A value that begins with a
 * source's variable key (the shared prefix followed by the source key) is replaced by text looked
 * up from one of several places: a sequence property, a document field, another qualifier of the
 * same annotation, or the name or qualifier of another annotation of a given type at the same or
 * an overlapping location. copyAnnotation passes each qualifier through resolveQualifier, which
 * runs it through every applicable source in order, and then resolves the name the same way under
 * a pseudo qualifier. The wrap methods build placeholder strings, and describeCopiedValue turns
 * them back into readable text.
 */
package com.nordedex.plugins.sequenceviewer.editing;

import com.nordedex.geneious.publicapi.documents.AnnotatedPluginDocument;
import com.nordedex.geneious.publicapi.documents.DocumentField;
import com.nordedex.geneious.publicapi.documents.sequence.SequenceAnnotation;
import com.nordedex.geneious.publicapi.documents.sequence.SequenceAnnotationInterval;
import com.nordedex.geneious.publicapi.documents.sequence.SequenceAnnotationQualifier;
import com.nordedex.geneious.publicapi.utilities.Interval;
import com.nordedex.geneious.publicapi.utilities.StringUtilities;
import com.nordedex.plugins.sequenceviewer.SequenceViewerManager;
import com.nordedex.plugins.sequenceviewer.SequenceViewerNames;
import com.nordedex.plugins.sequenceviewer.annotations.AnnotationStyle;
import com.nordedex.plugins.sequenceviewer.annotations.SequenceAnnotationWrapper;
import com.common.util.StringComparators;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Objects;
import java.util.Set;
import java.util.stream.Collectors;

/**
 * A source an annotation value can be copied from.
 * <p>
 * A {@link SequenceAnnotationQualifier qualifier} in an annotation whose <i>value</i> starts with one of these
 * sources' variable keys indicates that the value should be resolved from that source.
 */
public abstract class AnnotationValueSource {
    /**
     * Pseudo qualifier name that stands for the annotation's name. As a target key it makes type
     * sources copy another annotation's name; as a source key annotationPropertySource reads this
     * annotation's name.
     */
    public static final String ANNOTATION_NAME_KEY = "Annotation name";

    /**
     * Lists that getCandidateValues picks from, stored as given. annotationPropertySource returns
     * ownPropertyNames, exact-location type sources return nameValues, and overlapping-location
     * type sources return qualifierNames.
     */
    public static class CandidateValues {
        private final List<String> ownPropertyNames;
        private final List<String> nameValues;
        private final List<String> qualifierNames;

        public CandidateValues(List<String> ownPropertyNames, List<String> nameValues, List<String> qualifierNames) {
            this.ownPropertyNames = ownPropertyNames;
            this.nameValues = nameValues;
            this.qualifierNames = qualifierNames;
        }
    }

    /**
     * The type-source factories create a new instance on every call, so equality compares the
     * class and all five descriptive fields rather than identity.
     */
    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;
        AnnotationValueSource that = (AnnotationValueSource) o;
        return Objects.equals(key, that.key) &&
                Objects.equals(variableKey, that.variableKey) &&
                Objects.equals(displayName, that.displayName) &&
                Objects.equals(description, that.description) &&
                Objects.equals(valuePrefix, that.valuePrefix);
    }

    @Override
    public int hashCode() {
        return Objects.hash(key, variableKey, displayName, description, valuePrefix);
    }

    /**
     * Order matters because resolveQualifier applies the sources in this order. With
     * onlyNameSources null, both the ForQualifier and ForName type sources are added; true adds
     * only ForName and false only ForQualifier. For example, (false, true, true) yields five
     * sources: sequence, alignment, annotation property, overlapping ForName and same ForName.
     */
    private static List<AnnotationValueSource> buildSources(boolean hasSequenceList, boolean hasAlignment, Boolean onlyNameSources) {
        List<AnnotationValueSource> sources = new ArrayList<AnnotationValueSource>();
        sources.add(sequencePropertySource);
        if(hasAlignment) {
            sources.add(DocumentFieldSource.ALIGNMENT_PROPERTY);
        }
        if(hasSequenceList) {
            sources.add(DocumentFieldSource.SEQUENCE_LIST_PROPERTY);
        }
        sources.add(annotationPropertySource);
        if(onlyNameSources == null || !onlyNameSources) {
            sources.add(AnnotationTypeSource.overlappingLocationSource(false));
            sources.add(AnnotationTypeSource.sameLocationSource(false));
        }
        if(onlyNameSources == null || onlyNameSources) {
            sources.add(AnnotationTypeSource.overlappingLocationSource(true));
            sources.add(AnnotationTypeSource.sameLocationSource(true));
        }
        return sources;
    }

    /**
     * Uses the manager-wide hasSequenceList(), while resolveQualifier asks per sequence index.
     */
    public static List<AnnotationValueSource> getSources(SequenceViewerManager viewerManager, boolean onlyNameSources) {
        return buildSources(viewerManager.hasSequenceList(), viewerManager.hasAlignment(), onlyNameSources);
    }

    /**
     * Copies {@code annotation}, with any variables resolved for the sequence at {@code sequenceIndex}
     */
    public static SequenceAnnotation copyAnnotation(SequenceViewerManager viewerManager, SequenceAnnotation annotation, int sequenceIndex) {
        // Qualifiers are resolved against the original annotation, so an annotation-property
        // placeholder reads the unresolved values of its siblings.
        List<SequenceAnnotationQualifier> qualifiers = new ArrayList<SequenceAnnotationQualifier>();
        for (SequenceAnnotationQualifier qualifier : annotation.getQualifiers()) {
            qualifiers.add(resolveQualifier(viewerManager, qualifier, annotation, sequenceIndex));
        }
        SequenceAnnotation copy = new SequenceAnnotation(annotation);
        copy.setQualifiers(qualifiers);
        // The name is resolved on the copy after its resolved qualifiers are set, so a name copied
        // from its own annotation sees resolved values.
        applyNameSource(viewerManager, copy, sequenceIndex);
        return copy;
    }

    public static void applyNameSource(SequenceViewerManager viewerManager, SequenceAnnotation annotation, int sequenceIndex) {
        String name = annotation.getName();
        // Wrapping the name in an ANNOTATION_NAME_KEY qualifier makes the target key the name, so
        // type sources copy other annotations' names rather than a qualifier.
        AnnotationValueSource source = findSourceForValue(name);
        if(source != null) {
            annotation.setName(resolveQualifier(viewerManager, new SequenceAnnotationQualifier(ANNOTATION_NAME_KEY, name), annotation, sequenceIndex).getValue());
        }
    }

    public static SequenceAnnotationQualifier resolveQualifier(SequenceViewerManager viewerManager, SequenceAnnotationQualifier qualifier, SequenceAnnotation annotation, int sequenceIndex) {
        // Each source receives the qualifier the previous one returned, but only the source whose
        // variable key prefixes the value changes it. resolveVariable blanks any result that
        // starts with VARIABLE_PREFIX, so a later source never resolves a copied placeholder.
        for (AnnotationValueSource customValueSource : buildSources(viewerManager.hasSequenceList(sequenceIndex), viewerManager.hasAlignment(), null)) {
            qualifier = customValueSource.resolveVariable(viewerManager, qualifier, annotation, sequenceIndex);
        }
        return qualifier;
    }

    /**
     * The source key is a name-field label, matched ignoring case; the first match wins. An
     * unknown label or a null value gives "".
     */
    private static final AnnotationValueSource sequencePropertySource = new AnnotationValueSource("sequenceProperty",
            "Sequence property",
            "property from the sequence which contains the annotation",
            "Property:") {

        @Override
        public String resolveValue(String key, SequenceViewerManager viewerManager, SequenceAnnotation source, int sequenceIndex, String targetKey) {
            for (SequenceViewerNames.NameField nameField : viewerManager.names.getNameFields()) {
                if(nameField.getLabel().equalsIgnoreCase(key)) {
                    Object value = viewerManager.names.getValue(sequenceIndex, nameField);
                    return value != null ? value.toString() : "";
                }
            }
            return "";
        }

        @Override
        public List<String> getCandidateValues(SequenceViewerManager viewerManager, CandidateValues candidateValues) {
            // The LinkedHashSet drops repeated labels before they are sorted for display.
            Set<String> names = new LinkedHashSet<String>();
            for (SequenceViewerNames.NameField nameField : viewerManager.names.getNameFields()) {
                names.add(nameField.getLabel());
            }
            List<String> namesList = new ArrayList<String>(names);
            namesList.sort(StringComparators.forLabels());
            return namesList;
        }
    };

    /**
     * Both instances resolve identically from the document that getDocument(sequenceIndex, false,
     * false) returns; they differ only in key and text.
     */
    private static class DocumentFieldSource extends AnnotationValueSource {
        public static final DocumentFieldSource ALIGNMENT_PROPERTY = new DocumentFieldSource("alignmentProperty", "Alignment property", "property from the alignment which contains the sequence containing annotation");
        public static final DocumentFieldSource SEQUENCE_LIST_PROPERTY = new DocumentFieldSource("sequenceListProperty", "Sequence list property", "property from the sequence list which contains the sequence containing the annotation");

        public DocumentFieldSource(String key, String displayName, String description) {
            super(key, displayName, description, "Property:");
        }

        @Override
        public String resolveValue(String key, SequenceViewerManager viewerManager, SequenceAnnotation source, int sequenceIndex, String targetKey) {
            AnnotatedPluginDocument doc = viewerManager.getDocument(sequenceIndex, false, false);
            // A matching field with a null value does not stop the scan, so a later field with the
            // same name (ignoring case) can still supply a value; otherwise the result is "".
            for (DocumentField documentField : doc.getExtendedDisplayableFields()) {
                if(documentField.getName().equalsIgnoreCase(key)) {
                    Object value = doc.getFieldValue(documentField);
                    if(value != null) {
                        return value.toString();
                    }
                }
            }
            return "";
        }

        @Override
        public List<String> getCandidateValues(SequenceViewerManager viewerManager, CandidateValues candidateValues) {
            Set<String> names = new LinkedHashSet<String>();
            // Candidates are the union of displayable field names across every document of the
            // manager, with duplicates dropped.
            for (AnnotatedPluginDocument annotatedPluginDocument : viewerManager.getDocuments()) {
                for (DocumentField field : annotatedPluginDocument.getExtendedDisplayableFields()) {
                    names.add(field.getName());
                }
            }
            List<String> namesList = new ArrayList<String>(names);
            namesList.sort(StringComparators.forLabels());
            return namesList;
        }
    }


    /**
     * Returns null for values that are not placeholders. For example,
     * wrapSequenceProperty("Organism") is described as "Copy from sequence property: Organism".
     */
    public static String describeCopiedValue(String value) {
        AnnotationValueSource source = findSourceForValue(value);
        if(source != null) {
            return source.describeValue(value);
        }
        return null;
    }

    /**
     * The full list of eight sources is scanned so every known key is recognised; the first source
     * whose variable key prefixes the value is returned.
     */
    public static AnnotationValueSource findSourceForValue(String value) {
        for (AnnotationValueSource source : buildSources(true, true, null)) {
            if(value.startsWith(source.variableKey)) {
                return source;
            }
        }
        return null;
    }

    /**
     * Returns null when the two interval lists share nothing, so callers can skip non-overlapping
     * annotations. Otherwise it returns the length covered by only one side. For example, a source
     * of length 10 and another of length 8 overlapping by 5 give (10-5)+(8-5)=8.
     */
    public static Integer nonOverlappingLength(List<SequenceAnnotationInterval> sourceIntervals, List<SequenceAnnotationInterval> intervals) {
        List<Interval> sourceBasicIntervals = sourceIntervals.stream().map(SequenceAnnotationInterval::asInterval).collect(Collectors.toList());
        List<Interval> basicIntervals = intervals.stream().map(SequenceAnnotationInterval::asInterval).collect(Collectors.toList());
        List<Interval> intersection = Interval.getIntersection(Arrays.asList(sourceBasicIntervals, basicIntervals));
        if(!intersection.isEmpty()) {
            int intersectionLength = totalLength(intersection);
            return totalLength(sourceBasicIntervals) - intersectionLength + (totalLength(basicIntervals) - intersectionLength);
        }
        return null;
    }

    private static int totalLength(List<Interval> intervals) {
        int sum = 0;
        for (Interval interval : intervals) {
            sum += interval.getLength();
        }
        return sum;
    }

    /**
     * The source key names an annotation type. Exact-location sources accept only annotations
     * whose interval list equals the target's. Overlapping sources fall back to the single
     * best-overlapping annotation when there is no exact match.
     */
    private static class AnnotationTypeSource extends AnnotationValueSource {
        private final boolean exactLocation;

        public AnnotationTypeSource(String key, String displayName, String description, boolean exactLocation) {
            super(key, displayName, description,"Annotation type:");
            this.exactLocation = exactLocation;
        }

        @Override
        public String resolveValue(String key, SequenceViewerManager viewerManager, SequenceAnnotation source, int sequenceIndex, String targetKey) {
            // Maps a UI label to the type name before the lookup.
            key = findQualifierName(viewerManager, key);
            List<SequenceAnnotationWrapper> annotations = viewerManager.annotations.findAnnotations(key, sequenceIndex, null, true);
            List<SequenceAnnotationWrapper> filtered = new ArrayList<SequenceAnnotationWrapper>();
            for (SequenceAnnotationWrapper annotation : annotations) {
                if(annotation.getIntervals().equals(source.getIntervals())) {
                    filtered.add(annotation);
                }
            }
            // Strict < keeps the first annotation on ties. For example, target 100..200 (length
            // 101) against A 90..200 (length 111, overlap 101) gives 10, and against B 150..300
            // (length 151, overlap 51) gives 150, so A is chosen.
            if(filtered.isEmpty() && !exactLocation) {
                int nonOverlappingLength = Integer.MAX_VALUE;
                SequenceAnnotationWrapper best = null;
                for (SequenceAnnotationWrapper annotation : annotations) {
                    Integer length = nonOverlappingLength(source.getIntervals(), annotation.getIntervals());
                    if(length != null && length < nonOverlappingLength) {
                        nonOverlappingLength = length;
                        best = annotation;
                    }
                }
                if(best != null) {
                    filtered.add(best);
                }
            }
            // Empty values are skipped and duplicates collapse. The value copied is the name when
            // the target is ANNOTATION_NAME_KEY, otherwise the qualifier with the target's name.
            Set<String> values = new LinkedHashSet<String>();
            for (SequenceAnnotationWrapper annotation : filtered) {
                String value = targetKey.equals(ANNOTATION_NAME_KEY) ? annotation.getAnnotationName() : getQualifierValue(annotation, targetKey);
                if(!value.isEmpty()) {
                    values.add(value);
                }
            }
            List<String> valuesList = new ArrayList<String>(values);
            // Values are sorted and joined with "; ". Only a multi-value join is trimmed to 10000
            // characters, and no match yields "".
            valuesList.sort(StringComparators.forValues());
            String value = StringUtilities.join("; ", valuesList);
            if(valuesList.size() > 1) {
                value = StringUtilities.trimToLength(value, 10000, true);
            }
            return value;
        }

        /**
         * An exact-case name match is preferred over a case-insensitive one; the result is "" if
         * neither exists.
         */
        private String getQualifierValue(SequenceAnnotationWrapper annotation, String targetKey) {
            for (SequenceAnnotationQualifier annotationQualifier : annotation.getQualifiers()) {
                if(annotationQualifier.getName().equals(targetKey)) {
                    return annotationQualifier.getValue();
                }
            }
            for (SequenceAnnotationQualifier annotationQualifier : annotation.getQualifiers()) {
                if(annotationQualifier.getName().equalsIgnoreCase(targetKey)) {
                    return annotationQualifier.getValue();
                }
            }
            return "";
        }

        /**
         * Maps a label shown in the UI to the annotation type name of the style with that label, ignoring case.
         *
         * @param viewerManager used to get the annotation styles
         * @param candidate name presented in the UI
         * @return the actual annotation type name, or {@code candidate} if no style has that label
         */
        private String findQualifierName(SequenceViewerManager viewerManager, String candidate) {
            for (AnnotationStyle style : viewerManager.annotations.getAnnotationStyles()) {
                if(style.getLabel().equalsIgnoreCase(candidate)) {
                    return style.name;
                }
            }
            return candidate;
        }

        @Override
        public List<String> getCandidateValues(SequenceViewerManager viewerManager, CandidateValues candidateValues) {
            // Chooses by location mode only, not by whether the source is for names or qualifiers.
            return exactLocation ? candidateValues.nameValues : candidateValues.qualifierNames;
        }

        /**
         * The ForName/ForQualifier suffix keeps the variable keys distinct, while both variants
         * share a display name.
         */
        private static AnnotationValueSource sameLocationSource(boolean forName) {
            return new AnnotationTypeSource("annotationInSameLocation" + (forName ? "ForName" : "ForQualifier"),
                    "Another annotation (in same location)",
                    (forName ? "name of " : "same property name from ") + "another annotation on the same sequence with exactly the same intervals and direction",
                    true);
        }

        private static AnnotationValueSource overlappingLocationSource(boolean forName) {
            return new AnnotationTypeSource("annotationInOverlappingLocation" + (forName ? "ForName" : "ForQualifier"),
                    "Another annotation (in intersecting location)",
                    (forName ? "name of " : "same property name from ") + " another annotation on the same sequence with intersecting intervals",
                    false);
        }
    }

    /**
     * Display names come from the factories, so the help text shows the same labels as the source
     * list.
     */
    public static String getHelpText(boolean isName) {
        String typesOfAnnotationName = isName ? "name" : "value of the same property";
        String annotationValues = isName ? "names" : "values";
        return "<html>" +
                "Allows you to copy annotation properties from other locations. " +
                "This functionality is most useful when you have multiple annotations selected " +
                "and wish to copy different values from different sources in a systematic way." +
                "<br><br>For example, select some annotations and click 'Edit Annotations' in the toolbar. " +
                "Or choose 'Edit all CDS annotations' from the CDS annotation type drop down list." +
                "<br><br><b>" + AnnotationTypeSource.overlappingLocationSource(isName).getDisplayName() + "</b>: " +
                "Copies the " + typesOfAnnotationName + " from the annotation of the specified type which has the best overlap with the target annotation. " +
                "If multiple annotations overlap, the one with the smallest non-overlapping region is chosen. " +
                "This option is useful when copying a property from gene to CDS annotations because the annotation intervals do not perfectly match due to introns." +
                "<br><br><b>" + AnnotationTypeSource.sameLocationSource(isName).getDisplayName() + "</b>: " +
                "Copies the " + typesOfAnnotationName + " from the annotation of the specified type which has exactly the same intervals and direction as the target annotation. " +
                "If multiple annotations match, the " + annotationValues + " from all matching annotations are concatenated. " +
                "This option is useful when copying properties between identical annotations which have been obtained from two different sources." +
                "<br><br>For both of the <i>Another annotation</i> options, " +
                "annotation types of the same type as any selected annotation may not be used as a source because annotations would then be copying properties from themselves." +
                "<br><br>Note: All changes made to annotations (including copying values) can be undone (via Undo in the Edit menu) prior to clicking the document's Save button.</html>";
    }

    /**
     * A key equal to ANNOTATION_NAME_KEY (ignoring case) reads the annotation's name; any other
     * key reads the qualifier of that name from the same annotation.
     */
    private static final AnnotationValueSource annotationPropertySource = new AnnotationValueSource("annotationProperty",
            "Same annotation property",
            "another property from the same annotation",
            "Property:") {

        @Override
        public String resolveValue(String key, SequenceViewerManager viewerManager, SequenceAnnotation source, int sequenceIndex, String targetKey) {
            if(key.equalsIgnoreCase(ANNOTATION_NAME_KEY)) {
                return source.getName();
            }
            return source.getQualifierValue(key);
        }

        @Override
        public List<String> getCandidateValues(SequenceViewerManager viewerManager, CandidateValues candidateValues) {
            return candidateValues.ownPropertyNames;
        }
    };

    /**
     * Shared by every variable key; a resolved value that starts with it is discarded in
     * resolveVariable.
     */
    private static final String VARIABLE_PREFIX = "##GENEIOUS_VARIABLE##";
    private final String key;
    /**
     * Always VARIABLE_PREFIX + key, as set in the constructor.
     */
    private final String variableKey;
    private final String displayName;
    private final String description;
    private final String valuePrefix;

    public AnnotationValueSource(String key, String displayName, String description, String valuePrefix) {
        this.key = key;
        this.variableKey = VARIABLE_PREFIX + key;
        this.displayName = displayName;
        this.description = description;
        this.valuePrefix = valuePrefix;
    }

    public String getPrefix() {
        return valuePrefix;
    }

    public String getKey() {
        return key;
    }

    public String getDisplayName() {
        return displayName;
    }

    public String getDescription() {
        return description;
    }

    /**
     * For example, sequencePropertySource.wrapVariable("Organism") gives
     * "##GENEIOUS_VARIABLE##sequencePropertyOrganism".
     */
    public String wrapVariable(String value) {
        return variableKey + value;
    }

    /**
     * Throws for a value that is not this source's placeholder; findSourceForValue checks the
     * prefix before describeValue calls this.
     */
    public String unwrapVariable(String value) {
        if(!value.startsWith(variableKey)) {
            throw new IllegalStateException("value=" + value);
        }
        return value.substring(variableKey.length());
    }

    public String describeValue(String value) {
        return "Copy from " + getDisplayName().toLowerCase() + ": " + unwrapVariable(value);
    }

    /**
     * The target key passed on is the qualifier's own name. Qualifiers that do not match are
     * returned as the same object.
     */
    private SequenceAnnotationQualifier resolveVariable(SequenceViewerManager viewerManager, SequenceAnnotationQualifier qualifier, SequenceAnnotation source, int sequenceIndex) {
        String nameKey = qualifier.getName();
        String value = qualifier.getValue();
        if(value.startsWith(variableKey)) {
            String resolvedValue = resolveValue(value.substring(variableKey.length()), viewerManager, source, sequenceIndex, qualifier.getName());
            if(resolvedValue.startsWith(VARIABLE_PREFIX)) {
                resolvedValue = "";
            }
            return new SequenceAnnotationQualifier(nameKey, resolvedValue);
        }
        return qualifier;
    }

    /**
     * @param sourceKey the key of the source e.g. which property from sequence, or which annotation type if type
     *                  sources.
     * @param viewerManager used to access document to get field and annotation values
     * @param source the annotation having properties copied
     * @param sourceIndex the index of the sequence {@code source} is on
     * @param targetKey the qualifier key being copied to.
     * @return the resolved document field or annotation property or any annotation on same sequence
     */
    public abstract String resolveValue(String sourceKey, SequenceViewerManager viewerManager, SequenceAnnotation source, int sourceIndex, String targetKey);


    /**
     * Returns the choices offered as source keys for this source.
     */
    public abstract List<String> getCandidateValues(SequenceViewerManager viewerManager, CandidateValues candidateValues);

    public static String wrapSequenceProperty(String value) {
        return sequencePropertySource.wrapVariable(value);
    }

    public static String wrapAnnotationProperty(String value) {
        return annotationPropertySource.wrapVariable(value);
    }

    /**
     * Uses the ForQualifier variant, so the copied value is a qualifier rather than a name.
     */
    public static String wrapSameLocationQualifier(String value) {
        return AnnotationTypeSource.sameLocationSource(false).wrapVariable(value);
    }

    public static String wrapOverlappingQualifier(String value) {
        return AnnotationTypeSource.overlappingLocationSource(false).wrapVariable(value);
    }

    public static String wrapAlignmentProperty(String value) {
        return DocumentFieldSource.SEQUENCE_LIST_PROPERTY.wrapVariable(value);
    }
}
