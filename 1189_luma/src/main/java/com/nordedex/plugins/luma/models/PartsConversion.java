/*
 * Classifies sequence annotations into part types and extracts their sequences. A fixed, ordered
 * list of rules pairs a matcher on the annotation with a part type, a function giving the subtype,
 * whether the part is translated to protein, and whether the match remaps another annotation type.
 * getConversionOptions returns the first rule whose matcher accepts the annotation, so list order
 * decides overlaps. Callers then use the chosen rule's type, subtype and translate flag, with
 * extractPartsSequence cutting the annotation's intervals from the document and translating them
 * when asked; the static helpers read, add or strip the kind and subtype qualifiers.
 */
package com.nordedex.plugins.luma.models;

import com.nordedex.geneious.publicapi.documents.sequence.SequenceAnnotation;
import com.nordedex.geneious.publicapi.documents.sequence.SequenceAnnotationInterval;
import com.nordedex.geneious.publicapi.documents.sequence.SequenceAnnotationQualifier;
import com.nordedex.geneious.publicapi.documents.sequence.SequenceDocument;
import com.nordedex.geneious.publicapi.implementations.SequenceExtractionUtilities;
import com.nordedex.geneious.publicapi.implementations.sequence.DefaultSequenceDocument;
import com.nordedex.geneious.publicapi.plugin.DocumentOperationException;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.List;
import java.util.Optional;
import java.util.function.Function;

import jebl.evolution.sequences.GeneticCode;

public class PartsConversion {

    private String type;
    /**
     * Computes the subtype from the matched annotation; called by getSubType.
     */
    private Function<SequenceAnnotation, String> subTypeFunction;

    /**
     * Whether the extracted part should be translated; only the sig_peptide, CDS and tag rules set
     * it.
     */
    private boolean translate;

    /**
     * True for rules that match an annotation whose own type differs from the rule's type, such as
     * misc_feature with a tag kind, Gateway att sites or regulatory kozak features.
     */
    private boolean matchesMapFromGeneiousColumn;

    /**
     * Decides whether this rule applies to an annotation; tested in list order by
     * getConversionOptions.
     */
    private Function<SequenceAnnotation, Boolean> matcher;

    private final static String QUALIFIER_NAME_OF_KIND = "kind";
    private final static String QUALIFIER_NAME_OF_SUBTYPE = "subtype";

    /**
     * Types whose translation may begin with an alternative start codon; read by
     * extractPartsSequence.
     */
    private static final List<String> ANNOTATION_TYPES_WITH_POSSIBLE_START_CODON = Arrays.asList("CDS");

    private PartsConversion(String type, Function<SequenceAnnotation, String> subTypeFunction, boolean translate,
                            Function<SequenceAnnotation, Boolean> matcher, boolean matchesMapFromGeneiousColumn) {
        this.type = type;
        this.subTypeFunction = subTypeFunction;
        this.translate = translate;
        this.matcher = matcher;
        this.matchesMapFromGeneiousColumn = matchesMapFromGeneiousColumn;

    }

    private static boolean isAnnotationTypeEquals(SequenceAnnotation annotation, String type) {
        return annotation.getType().equals(type);
    }

    /**
     * The qualifier name is compared ignoring case, the value exactly; e.g. kind=Tag would not
     * match "tag".
     */
    private static boolean containsAKindOfQualifier(SequenceAnnotation annotation, String KindQualifierValue) {
        List<SequenceAnnotationQualifier> qualifiers = annotation.getQualifiers();
        for (SequenceAnnotationQualifier qualifier : qualifiers) {
            if (qualifier.getName().equalsIgnoreCase(QUALIFIER_NAME_OF_KIND) && qualifier.getValue().equals(KindQualifierValue)) {
                return true;
            }
        }
        return false;
    }

    /**
     * First matching rule wins; returns null when no rule accepts the annotation, e.g. an
     * annotation of type gene.
     */
    public static PartsConversion getConversionOptions(SequenceAnnotation annotation) {
        for (PartsConversion option : conversionOptions) {
            if (option.matcher.apply(annotation)) {
                return option;
            }
        }
        return null;
    }

    /**
     * Removes every qualifier named kind in any letter case.
     */
    public static void removeKindQualifier(SequenceAnnotation annotation) {
        ArrayList<String> qualifierNamesToRemove = new ArrayList<>();
        for (SequenceAnnotationQualifier qualifier : annotation.getQualifiers()) {
            if (qualifier.getName().equalsIgnoreCase(QUALIFIER_NAME_OF_KIND)) {
                qualifierNamesToRemove.add(qualifier.getName());
            }
        }
        // Names are gathered first and removed afterwards, so the qualifier list is not changed
        // while it is being iterated.
        for (String qualifierNameToRemove : qualifierNamesToRemove) {
            annotation.removeQualifier(qualifierNameToRemove);
        }

    }

    public static void addSubtypeQualifier(SequenceAnnotation sequenceAnnotation, String subtype) {
        sequenceAnnotation.setQualifier(QUALIFIER_NAME_OF_SUBTYPE, subtype);
    }

    /**
     * Returns the first annotation whose type and name both match exactly; throws
     * DocumentOperationException naming the document when none does.
     */
    public static SequenceAnnotation getAnnotationFromSequence(DefaultSequenceDocument sequenceDocument, String annotationName, String annotationType) throws DocumentOperationException {
        List<SequenceAnnotation> annotations = sequenceDocument.getSequenceAnnotations();
        for (SequenceAnnotation annotation : annotations) {
            if (isAnnotationTypeEquals(annotation, annotationType) && isAnnotationNameEquals(annotation, annotationName)) {
                return annotation;
            }
        }
        throw new DocumentOperationException("Could not find annotation (" + annotationType + "," + annotationName + ") in document:" + sequenceDocument.getName());
    }

    public static boolean isAnnotationNameEquals(SequenceAnnotation annotation, String name) {
        return annotation.getName().equals(name);
    }

    /**
     * Returns the value of the first qualifier whose name matches ignoring case, or an empty
     * string when the annotation has none by that name.
     */
    public static String getQualifierValue(SequenceAnnotation annotation, String qualifierName) {
        List<SequenceAnnotationQualifier> qualifiers = annotation.getQualifiers();
        for (SequenceAnnotationQualifier qualifier : qualifiers) {
            if (qualifier.getName().equalsIgnoreCase(qualifierName)) {
                return qualifier.getValue();
            }
        }
        return "";
    }

    /**
     * Falls back to the annotation type when the kind qualifier is absent or empty: a promoter
     * with kind=constitutive gives constitutive, one without gives promoter.
     */
    private static String getSubTypeFromKindQualifier(SequenceAnnotation annotation) {
        String kindQualifierValue = getQualifierValue(annotation, QUALIFIER_NAME_OF_KIND);
        if (!kindQualifierValue.isEmpty()) {
            return kindQualifierValue;
        } else {
            return annotation.getType();
        }
    }

    public static boolean containsQualifier(SequenceAnnotation annotation, String qualifierName) {
        List<SequenceAnnotationQualifier> qualifiers = annotation.getQualifiers();
        for (SequenceAnnotationQualifier qualifier : qualifiers) {
            if (qualifier.getName().equalsIgnoreCase(qualifierName)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Extracts the annotation's intervals from the document as a new sequence and translates it
     * with the given genetic code when translate is true.
     */
    public static DefaultSequenceDocument extractPartsSequence(SequenceDocument sequenceDocument, SequenceAnnotation annotation, boolean translate, GeneticCode code) throws DocumentOperationException {
        SequenceExtractionUtilities.ExtractionOptions extractOptions = new SequenceExtractionUtilities.ExtractionOptions(annotation.getIntervals());
        // Other annotations that overlap the extracted intervals are left out of the result.
        extractOptions.setIncludeIntersectingAnnotations(false);

        if (translate) {
            // codon_start is 1-based and -1 means unset: codon start 3 gives frame 2, unset gives
            // frame 0.
            int translationFrame = annotation.getCodonStart() != -1 ? annotation.getCodonStart() - 1 : 0;
            boolean possibleAlternativeStartCodon = ANNOTATION_TYPES_WITH_POSSIBLE_START_CODON.contains(annotation.getType());
            // Alternative start codons are considered only for CDS annotations whose first
            // interval is not truncated at its start.
            boolean considerStartCodons = possibleAlternativeStartCodon && !hasTruncatedStart(annotation);
            extractOptions.setTranslation(code, translationFrame, considerStartCodons, false);
        }
        return SequenceExtractionUtilities.extractIntervals(sequenceDocument, extractOptions);
    }

    /**
     * Looks at the interval with the lowest minimum index; false when the annotation has no
     * intervals.
     */
    public static boolean hasTruncatedStart(SequenceAnnotation annotation) {
        Optional<SequenceAnnotationInterval> maybeMin = annotation.getIntervals().stream().min(Comparator.comparingInt(SequenceAnnotationInterval::getMinimumIndex));
        return maybeMin.isPresent() && maybeMin.get().isTruncatedAtStartIndex();
    }

    public String getType() {
        return type;
    }

    public String getSubType(SequenceAnnotation annotation) {
        return subTypeFunction.apply(annotation);
    }

    public boolean isTranslate() {
        return translate;
    }

    public boolean isMatchesMapFromGeneiousColumn() {
        return matchesMapFromGeneiousColumn;
    }

    /**
     * Rules are tested top to bottom, so the remapping rules must stay before the generic ones: a
     * misc_feature with kind=tag matches the tag rule and never reaches the misc_feature rule, and
     * a regulatory feature whose name contains kozak in any case becomes a kozak part before the
     * general regulatory rule. The gateway rule accepts types like attB1, attP or attL2r, in any
     * case, but not attB12.
     */
    private static List<PartsConversion> conversionOptions = List.of(
            new PartsConversion("sig_peptide", PartsConversion::getSubTypeFromKindQualifier, true,
                    annotation -> annotation.getType().equals("sig_peptide"), false),
            new PartsConversion("sig_peptide", annotation -> "sig_peptide", true, annotation -> {
                // A misc_feature or CDS whose kind is exactly signal/localization sequence becomes
                // a sig_peptide part with subtype sig_peptide; for a CDS this rule beats the CDS
                // rule below.
                if (isAnnotationTypeEquals(annotation, "misc_feature") || isAnnotationTypeEquals(annotation, "CDS")) {
                    if (containsAKindOfQualifier(annotation, "signal/localization sequence")) {
                        return true;
                    }
                }
                return false;
            }, true),
            new PartsConversion("CDS", PartsConversion::getSubTypeFromKindQualifier, true, annotation -> annotation.getType().equals("CDS"), false),
            new PartsConversion("tag", PartsConversion::getSubTypeFromKindQualifier, true, annotation -> annotation.getType().equals("tag"), false),
            new PartsConversion("tag", annotation -> "tag", true, annotation -> {

                // Only misc_feature annotations qualify; a CDS with kind=tag still matches the CDS
                // rule first.
                if (isAnnotationTypeEquals(annotation, "misc_feature")) {
                    if (containsAKindOfQualifier(annotation, "tag")) {
                        return true;
                    }
                }
                return false;
            }, true),
            new PartsConversion("protein_bind", PartsConversion::getSubTypeFromKindQualifier, false, annotation -> annotation.getType().equals("protein_bind"), false),
            new PartsConversion("protein_bind", annotation -> "operator", false, annotation -> {
                // A misc_feature with kind=operator maps to protein_bind with subtype operator.
                if (isAnnotationTypeEquals(annotation, "misc_feature") && containsAKindOfQualifier(annotation, "operator")) {
                    return true;
                }
                return false;
            }, true),
            new PartsConversion("protein_bind", annotation -> "cleavage", false, annotation -> {
                // A misc_feature with kind=recognition site maps to protein_bind with subtype
                // cleavage.
                if (isAnnotationTypeEquals(annotation, "misc_feature") && containsAKindOfQualifier(annotation, "recognition site")) {
                    return true;
                }
                return false;
            }, true),
            new PartsConversion("protein_bind", annotation -> "gateway", false, annotation -> annotation.getType().matches("(?i)^att[BPLR]\\d?r?$"), true),
            new PartsConversion("promoter", PartsConversion::getSubTypeFromKindQualifier, false, annotation -> isAnnotationTypeEquals(annotation, "promoter"), false),
            new PartsConversion("enhancer", PartsConversion::getSubTypeFromKindQualifier, false, annotation -> isAnnotationTypeEquals(annotation, "enhancer"), false),
            new PartsConversion("terminator", PartsConversion::getSubTypeFromKindQualifier, false, annotation -> isAnnotationTypeEquals(annotation, "terminator"), false),
            new PartsConversion("polyA_signal", PartsConversion::getSubTypeFromKindQualifier, false, annotation -> isAnnotationTypeEquals(annotation, "polyA_signal"), false),
            new PartsConversion("RBS", PartsConversion::getSubTypeFromKindQualifier, false, annotation -> isAnnotationTypeEquals(annotation, "RBS"), false),
            new PartsConversion("kozak", PartsConversion::getSubTypeFromKindQualifier, false, annotation -> isAnnotationTypeEquals(annotation, "kozak"), false),
            new PartsConversion("kozak", annotation -> "kozak", false, annotation -> isAnnotationTypeEquals(annotation, "regulatory") && annotation.getName().toLowerCase().contains("kozak"), true),
            new PartsConversion("regulatory", annotation -> {
                // Subtype comes from regulatory_class whenever that qualifier exists, even if its
                // value is empty; otherwise from kind, then the type.
                if (containsQualifier(annotation, "regulatory_class")) {
                    return getQualifierValue(annotation, "regulatory_class");
                } else {
                    return getSubTypeFromKindQualifier(annotation);
                }
            }, false, annotation -> isAnnotationTypeEquals(annotation, "regulatory"), false),
            new PartsConversion("rep_origin", PartsConversion::getSubTypeFromKindQualifier, false, annotation -> isAnnotationTypeEquals(annotation, "rep_origin"), false),
            new PartsConversion("misc_feature", PartsConversion::getSubTypeFromKindQualifier, false, annotation -> isAnnotationTypeEquals(annotation, "misc_feature"), false),
            new PartsConversion("repeat_region", PartsConversion::getSubTypeFromKindQualifier, false, annotation -> isAnnotationTypeEquals(annotation, "repeat_region"), false),
            new PartsConversion("misc_RNA", PartsConversion::getSubTypeFromKindQualifier, false, annotation -> isAnnotationTypeEquals(annotation, "misc_RNA"), false),
            new PartsConversion("5'UTR", PartsConversion::getSubTypeFromKindQualifier, false, annotation -> isAnnotationTypeEquals(annotation, "5'UTR"), false),
            new PartsConversion("3'UTR", PartsConversion::getSubTypeFromKindQualifier, false, annotation -> isAnnotationTypeEquals(annotation, "3'UTR"), false)
    );
}
