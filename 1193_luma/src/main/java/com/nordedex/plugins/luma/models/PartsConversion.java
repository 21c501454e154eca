/*
 * Classifies sequence annotations into part categories and extracts their sequences.
 * getConversionOptions tries the entries of CONVERSIONS in list order and returns the first one
 * whose matcher accepts the annotation. Because of this, the specific rules placed earlier shadow
 * the generic type-only rules after them. Each entry supplies a part type, a function computing
 * the subtype (usually the kind qualifier value or the annotation type), a translate flag and a
 * second flag. The static helpers read, add and remove qualifiers on annotations.
 * extractPartsSequence cuts an annotation's intervals out of its document, translating them when
 * asked.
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
    /**
     * Part type reported by getType; several entries share protein_bind and differ only in matcher
     * and subtype.
     */
    private String type;
    /**
     * Evaluated on each getSubType call, so the subtype follows the annotation's qualifiers at
     * that moment.
     */
    private Function<SequenceAnnotation, String> subTypeFunction;
    /**
     * True only for the sig_peptide, CDS and tag entries.
     */
    private boolean translate;
    /**
     * True for the entries that test a kind qualifier, an att name or a kozak name, and false for
     * the entries that test only the annotation type.
     */
    private boolean matchesMapFromGeneiousColumn;
    private Function<SequenceAnnotation, Boolean> matcher;

    private static final String KIND_QUALIFIER = "kind";
    private static final String SUBTYPE_QUALIFIER = "subtype";
    /**
     * Annotation types for which extractPartsSequence passes true as the third translation
     * argument, unless the start is truncated.
     */
    private static final List<String> CODING_TYPES = Arrays.asList("CDS");
    /**
     * Order is significant because the first matching entry wins. A CDS or misc_feature with kind
     * signal/localization sequence becomes sig_peptide rather than CDS or misc_feature. A
     * misc_feature of kind tag, operator or recognition site never reaches the generic
     * misc_feature entry. A regulatory annotation whose name contains kozak becomes kozak instead
     * of regulatory.
     */
    private static List<PartsConversion> CONVERSIONS = List.of(
            new PartsConversion(
                    "sig_peptide",
                    (annotation) -> "sig_peptide",
                    true,
                    (annotation) -> {
                        // Accepts both misc_feature and CDS types, and the kind value must equal
                        // the text exactly, including case, since hasKind ignores case only in the
                        // qualifier name.
                        if (isType(annotation, "misc_feature") || isType(annotation, "CDS")) {
                            if (hasKind(annotation, "signal/localization sequence")) {
                                return true;
                            }
                        }
                        return false;
                    }, true),
            new PartsConversion(
                    "CDS",
                    (annotation) -> getKindOrType(annotation),
                    true,
                    (annotation) -> {
                        // Reached only by CDS annotations without the signal kind; the subtype is
                        // then the kind value or, without one, CDS.
                        return annotation.getType().equals("CDS");
                    }, false),
            new PartsConversion(
                    "tag",
                    (annotation) -> "tag",
                    true,
                    (annotation) -> {
                        if (isType(annotation, "misc_feature")) {
                            if (hasKind(annotation, "tag")) {
                                return true;
                            }
                        }
                        return false;
                    }, true),
            new PartsConversion(
                    "protein_bind",
                    (annotation) -> "operator",
                    false,
                    (annotation) -> {
                        // Operator and recognition-site misc_features share the protein_bind type
                        // and are told apart only by the fixed subtypes operator and cleavage.
                        if (isType(annotation, "misc_feature")) {
                            if (hasKind(annotation, "operator")) {
                                return true;
                            }
                        }
                        return false;
                    }, true
            ),
            new PartsConversion(
                    "protein_bind",
                    (annotation) -> "cleavage",
                    false,
                    (annotation) -> {
                        if (isType(annotation, "misc_feature")) {
                            if (hasKind(annotation, "recognition site")) {
                                return true;
                            }
                        }
                        return false;
                    }, true
            ),
            new PartsConversion(
                    "protein_bind",
                    (annotation) -> "gateway",
                    false,
                    (annotation) -> {
                        // Case-insensitive whole-type match: att, then one of B, P, L or R, an
                        // optional single digit and an optional r, so ATTL2 and attR match while
                        // attB12 and attB1x do not.
                        return annotation.getType().matches("(?i)^att[BPLR]\\d?r?$"); // attB1r or attP sites
                    }, true
            ),
            new PartsConversion(
                    "protein_bind",
                    (annotation) -> getKindOrType(annotation),
                    false,
                    (annotation) -> isType(annotation, "protein_bind"), false
            ),
            new PartsConversion(
                    "promoter",
                    (annotation) -> getKindOrType(annotation),
                    false,
                    (annotation) -> isType(annotation, "promoter"), false
            ),
            new PartsConversion(
                    "enhancer",
                    (annotation) -> getKindOrType(annotation),
                    false,
                    (annotation) -> isType(annotation, "enhancer"), false
            ),
            new PartsConversion(
                    "terminator",
                    (annotation) -> getKindOrType(annotation),
                    false,
                    (annotation) -> isType(annotation, "terminator"), false
            ),
            new PartsConversion(
                    "polyA_signal",
                    (annotation) -> getKindOrType(annotation),
                    false,
                    (annotation) -> isType(annotation, "polyA_signal"), false
            ),
            new PartsConversion(
                    "RBS",
                    (annotation) -> getKindOrType(annotation),
                    false,
                    (annotation) -> isType(annotation, "RBS"), false
            ),
            new PartsConversion(
                    "kozak",
                    (annotation) -> "kozak",
                    false,
                    (annotation) -> isType(annotation, "regulatory") && annotation.getName().toLowerCase().contains("kozak"), true
            ),
            new PartsConversion(
                    "regulatory",
                    (annotation) -> {
                        // The regulatory_class qualifier, found in any case, takes precedence over
                        // kind, and its value is returned as is once the name is present.
                        if(containsQualifier(annotation, "regulatory_class")) {
                            return getQualifierValue(annotation, "regulatory_class");
                        }
                        return getKindOrType(annotation);
                    },
                    false,
                    (annotation) -> {
                        return isType(annotation, "regulatory");
                    }, false
            ),
            new PartsConversion(
                    "rep_origin",
                    (annotation) -> getKindOrType(annotation),
                    false,
                    (annotation) -> {
                        return isType(annotation, "rep_origin");
                    }, false
            ),
            new PartsConversion(
                    "misc_feature",
                    (annotation) -> getKindOrType(annotation),
                    false,
                    (annotation) -> {
                        return isType(annotation, "misc_feature");
                    }, false
            ),
            new PartsConversion(
                    "repeat_region",
                    (annotation) -> getKindOrType(annotation),
                    false,
                    (annotation) -> {
                        return isType(annotation, "repeat_region");
                    }, false
            ),
            new PartsConversion(
                    "misc_RNA",
                    (annotation) -> getKindOrType(annotation),
                    false,
                    (annotation) -> {
                        return isType(annotation, "misc_RNA");
                    }, false
            ),
            new PartsConversion(
                    "5'UTR",
                    (annotation) -> getKindOrType(annotation),
                    false,
                    (annotation) -> {
                        return isType(annotation, "5'UTR");
                    }, false
            ),
            new PartsConversion(
                    "3'UTR",
                    (annotation) -> getKindOrType(annotation),
                    false,
                    (annotation) -> {
                        return isType(annotation, "3'UTR");
                    }, false
            )
    );

    private PartsConversion(String type, Function<SequenceAnnotation, String> subTypeFunction, boolean translate, Function<SequenceAnnotation, Boolean> matcher, boolean matchesMapFromGeneiousColumn) {
        this.type = type;
        this.subTypeFunction = subTypeFunction;
        this.translate = translate;
        this.matcher = matcher;
        this.matchesMapFromGeneiousColumn = matchesMapFromGeneiousColumn;
    }

    /**
     * Exact, case-sensitive comparison, so a type of cds does not count as CDS.
     */
    private static boolean isType(SequenceAnnotation annotation, String type) {
        return annotation.getType().equals(type);
    }

    /**
     * Matches the name kind in any case but the value exactly; with several kind qualifiers, any
     * one equal to the value is enough.
     */
    private static boolean hasKind(SequenceAnnotation annotation, String kind) {
        for(SequenceAnnotationQualifier qualifier: annotation.getQualifiers()) {
            if(qualifier.getName().equalsIgnoreCase(KIND_QUALIFIER)) {
                if(qualifier.getValue().equals(kind)) {
                    return true;
                }
            }
        }
        return false;
    }


    /**
     * Returns the first entry in CONVERSIONS whose matcher accepts the annotation, or null when
     * none does, for example for a type such as gene that no entry tests.
     */
    public static PartsConversion getConversionOptions(SequenceAnnotation annotation) {
        for(PartsConversion conversion: CONVERSIONS) {
            if(conversion.matcher.apply(annotation)) {
                return conversion;
            }
        }
        return null;
    }

    /**
     * Removes every `kind` qualifier (matched case-insensitively) from the annotation.
     * @param annotation the annotation to remove the qualifier from
     */
    public static void removeKindQualifier(SequenceAnnotation annotation) {
        // Names are collected first and removed after the loop over getQualifiers() ends, each by
        // its stored spelling, so a qualifier named KIND or Kind is removed as written.
        ArrayList<String> removals = new ArrayList<>();
        for(SequenceAnnotationQualifier qualifier: annotation.getQualifiers()) {
            if (qualifier.getName().equalsIgnoreCase(KIND_QUALIFIER)) {
                removals.add(qualifier.getName());
            }
        }
        for(String removal: removals) {
            annotation.removeQualifier(removal);
        }
    }

    public static void addSubtypeQualifier(SequenceAnnotation sa, String subType) {
        sa.setQualifier(SUBTYPE_QUALIFIER, subType);
    }

    public static SequenceAnnotation getAnnotationFromSequence(DefaultSequenceDocument sequenceDoc, String annotationName, String annotationType) throws DocumentOperationException {
        // Returns the first annotation whose type and name both match exactly; later duplicates
        // are ignored.
        for (SequenceAnnotation sa : sequenceDoc.getSequenceAnnotations()) {
            if(isType(sa, annotationType) && isAnnotationNameEquals(sa, annotationName)) {
                return sa;
            }
        }
        // Failure is reported as a checked DocumentOperationException naming the type, the name
        // and the document.
        throw new DocumentOperationException("Could not find annotation (" + annotationType + "," + annotationName + ") in document:" + sequenceDoc.getName());

    }

    public static boolean isAnnotationNameEquals(SequenceAnnotation annotation, String name) {
        return annotation.getName().equals(name);
    }

    public static String getQualifierValue(SequenceAnnotation annotation, String qualifierName) {
        // The first qualifier whose name matches in any case supplies the value; an absent
        // qualifier gives the empty string, which getKindOrType treats as missing.
        for(SequenceAnnotationQualifier qualifier: annotation.getQualifiers()) {
            if(qualifier.getName().equalsIgnoreCase(qualifierName)) {
               return qualifier.getValue();
            }
        }
        return "";
    }

    private static String getKindOrType(SequenceAnnotation annotation) {
        // Example: a promoter with kind CMV gives CMV; without a kind qualifier, or with an empty
        // one, it gives promoter.
        String kind = getQualifierValue(annotation, KIND_QUALIFIER);
        if(!kind.isEmpty()) {
            return kind;
        }
        return annotation.getType();
    }

    public static boolean containsQualifier(SequenceAnnotation annotation, String qualifierName) {
        for(SequenceAnnotationQualifier qualifier: annotation.getQualifiers()) {
            if(qualifier.getName().equalsIgnoreCase(qualifierName)) {
                return true;
            }
        }
        return false;
    }

    public static DefaultSequenceDocument extractPartsSequence(SequenceDocument sequenceDocument, SequenceAnnotation sa, boolean translate, GeneticCode geneticCode) throws DocumentOperationException {
        // The extraction covers all of the annotation's intervals and leaves out intersecting
        // annotations.
        SequenceExtractionUtilities.ExtractionOptions options = new SequenceExtractionUtilities.ExtractionOptions(sa.getIntervals());
        options.setIncludeIntersectingAnnotations(false);
        if(translate) {
            // The codon start is taken as 1-based with -1 meaning unset: a codon start of 3 gives
            // an offset of 2, and -1 gives 0. The third argument is true only for CDS annotations
            // whose first interval is not truncated at its start.
            options.setTranslation(geneticCode, (sa.getCodonStart() != -1 ? sa.getCodonStart() - 1 : 0), CODING_TYPES.contains(sa.getType()) && !hasTruncatedStart(sa), false);
        }
        return SequenceExtractionUtilities.extractIntervals(sequenceDocument, options);
    }

    public static boolean hasTruncatedStart(SequenceAnnotation sa) {
        // The first interval is the one with the lowest minimum index, whatever order getIntervals
        // returns; with no intervals the result is false.
        Optional<SequenceAnnotationInterval> first = sa.getIntervals().stream().min(Comparator.comparingInt(SequenceAnnotationInterval::getMinimumIndex));
        return first.isPresent() && first.get().isTruncatedAtStartIndex();
    }

    public String getType() {
        return type;
    }

    public String getSubType(SequenceAnnotation sa) {
        return subTypeFunction.apply(sa);
    }

    public boolean isTranslate() {
        return translate;
    }

    public boolean isMatchesMapFromGeneiousColumn() {
        return matchesMapFromGeneiousColumn;
    }
}
