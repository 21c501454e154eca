/*
 * Decides how a sequence annotation is classified as a part, and extracts and prepares that part's
 * sequence. The static CONVERSIONS list is checked in order by getConversionOptions, and the first
 * entry whose matcher accepts the annotation supplies the part type, a function that derives its
 * subtype, and whether its sequence should be translated. The qualifier helpers read, add or
 * remove qualifiers on the annotation itself. extractPartsSequence cuts out the annotation's
 * intervals from the document, translating them into protein when asked.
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

/**
 * One entry holds a fixed part type, a subtype function, a translate flag, a matcher and a
 * column-mapping flag; entries are built only inside this class.
 */
public class PartsConversion {
    private String type;
    /**
     * Applied to the matched annotation at lookup time, so the subtype can differ between
     * annotations that share the same entry.
     */
    private Function<SequenceAnnotation, String> subTypeFunction;
    /**
     * Read by callers through isTranslate; this class does not use it itself.
     */
    private boolean translate;
    /**
     * True on the entries whose matcher looks past the plain annotation type (kind qualifier, name
     * or a regex) and whose subtype is a fixed string.
     */
    private boolean matchesMapFromGeneiousColumn;
    /**
     * Returns true when this entry applies to the annotation; only the first matching entry in
     * CONVERSIONS is used.
     */
    private Function<SequenceAnnotation, Boolean> matcher;

    private static final String KIND_QUALIFIER = "kind";
    private static final String SUBTYPE_QUALIFIER = "subtype";

    /**
     * Only annotation types in this list can have completeCodonsOnly switched on during
     * translation.
     */
    private static final List<String> codingTypes = Arrays.asList("CDS");

    /**
     * Order matters because lookup stops at the first match: the specific misc_feature entries
     * (tag, operator, recognition site) come before the catch-all misc_feature, and sig_peptide
     * comes before CDS, so a CDS whose kind is "signal/localization sequence" becomes sig_peptide.
     */
    private static List<PartsConversion> CONVERSIONS = List.of(

            // sig_peptide
            new PartsConversion("sig_peptide", (s -> "sig_peptide"), true, (element -> {
                // Only misc_feature or CDS annotations can be a signal peptide, and only if they
                // also carry the matching kind value.
                if(!hasAnnotationType(element, "misc_feature") && !hasAnnotationType(element, "CDS")) return false;
                if(hasKindQualifier(element, "signal/localization sequence")) return true;
                return false;
            }), true),

            // CDS
            new PartsConversion("CDS", PartsConversion::getKindOrType, true, (element -> hasAnnotationType(element, "CDS")), false),

            // tag
            new PartsConversion("tag", (s -> "tag"), true, (element -> {
                if(hasAnnotationType(element, "misc_feature") && hasKindQualifier(element, "tag")) return true;
                return false;
            }), true),

            // protein_bind
            new PartsConversion("protein_bind", (s -> "operator"), false, (element -> {
                if(hasAnnotationType(element, "misc_feature") && hasKindQualifier(element, "operator")) return true;
                return false;
            }), true),

            // protein_bind
            new PartsConversion("protein_bind", (s -> "cleavage"), false, (element -> {
                if(hasAnnotationType(element, "misc_feature") && hasKindQualifier(element, "recognition site")) return true;
                return false;
            }), true),

            // protein_bind
            new PartsConversion("protein_bind", (s -> "gateway"), false, (element -> element.getType().matches("(?i)^att[BPLR]\\d?r?$")), true),

            // protein_bind kind
            new PartsConversion("protein_bind", PartsConversion::getKindOrType, false, (element -> hasAnnotationType(element, "protein_bind")), false),

            // promoter kind
            new PartsConversion("promoter", PartsConversion::getKindOrType, false, (element -> hasAnnotationType(element, "promoter")), false),

            // enhancer kind
            new PartsConversion("enhancer", PartsConversion::getKindOrType, false, (element -> hasAnnotationType(element, "enhancer")), false),

            // terminator kind
            new PartsConversion("terminator", PartsConversion::getKindOrType, false, (element -> hasAnnotationType(element, "terminator")), false),

            // polyA_signal kind
            new PartsConversion("polyA_signal", PartsConversion::getKindOrType, false, (element -> hasAnnotationType(element, "polyA_signal")), false),

            // RBS kind
            new PartsConversion("RBS", PartsConversion::getKindOrType, false, (element -> hasAnnotationType(element, "RBS")), false),

            // Kozak
            new PartsConversion("kozak", (s -> "kozak"), false, (element ->
                    hasAnnotationType(element, "regulatory") && element.getName().toLowerCase().contains("kozak")),true
            ),

            // regulatory
            new PartsConversion("regulatory", (s -> {
                // A regulatory_class qualifier takes priority; otherwise the kind value, and
                // failing that the type "regulatory".
                if(containsQualifier(s, "regulatory_class")) return getQualifierValue(s, "regulatory_class");
                return getKindOrType(s);
            }), false, (element -> hasAnnotationType(element, "regulatory")), false),

            // rep_origin
            new PartsConversion("rep_origin", (PartsConversion::getKindOrType), false, (element -> hasAnnotationType(element, "rep_origin")), false),

            // misc_feature
            new PartsConversion("misc_feature", (PartsConversion::getKindOrType), false, (element -> hasAnnotationType(element, "misc_feature")), false),

            // repeat_region
            new PartsConversion("repeat_region", (PartsConversion::getKindOrType), false, (element -> hasAnnotationType(element, "repeat_region")), false),

            // misc_RNA
            new PartsConversion("misc_RNA", (PartsConversion::getKindOrType), false, (element -> hasAnnotationType(element, "misc_RNA")), false),

            // 5'UTR
            new PartsConversion("5'UTR", (PartsConversion::getKindOrType), false, (element -> hasAnnotationType(element, "5'UTR")), false),

            // 3'UTR
            new PartsConversion("3'UTR", (PartsConversion::getKindOrType), false, (element -> hasAnnotationType(element, "3'UTR")), false)

    );

    private PartsConversion(String type, Function<SequenceAnnotation, String> subTypeFunction, boolean translate, Function<SequenceAnnotation, Boolean> matcher, boolean matchesMapFromGeneiousColumn) {
        this.type = type;
        this.subTypeFunction = subTypeFunction;
        this.translate = translate;
        this.matcher = matcher;
        this.matchesMapFromGeneiousColumn = matchesMapFromGeneiousColumn;
    }

    /**
     * Exact, case-sensitive comparison of the annotation type.
     */
    private static boolean hasAnnotationType(SequenceAnnotation element, String name) {
        return element.getType().equals(name);
    }

    /**
     * The qualifier name is matched ignoring case, but its value must equal the given string
     * exactly, including case.
     */
    private static boolean hasKindQualifier(SequenceAnnotation element, String name) {
        for (SequenceAnnotationQualifier qualifier : element.getQualifiers()) {
            if (qualifier.getName().equalsIgnoreCase(KIND_QUALIFIER)) {
                if (qualifier.getValue().equals(name))
                    return true;
            }
        }
        return false;
    }

    /**
     * Returns null when no entry matches, for example for an annotation of type "gene".
     */
    public static PartsConversion getConversionOptions(SequenceAnnotation element) {

        for(PartsConversion conversion: CONVERSIONS) {
            if(conversion.matcher.apply(element)) {
                return conversion;
            }
        }
        return null;
    }

    /**
     * Qualifier names are gathered first and removed afterwards, so the qualifier collection is
     * not changed while it is being looped over.
     */
    public static void removeKindQualifier(SequenceAnnotation element) {

        ArrayList<String> toRemove = new ArrayList<>();

        for (SequenceAnnotationQualifier qualifier : element.getQualifiers()) {
            if (qualifier.getName().equalsIgnoreCase(KIND_QUALIFIER)) {
                toRemove.add(qualifier.getName());
            }
        }

        for (String q : toRemove) element.removeQualifier(q);

    }


    /**
     * Sets the qualifier named "subtype" to the given value.
     */
    public static void addSubtypeQualifier(SequenceAnnotation seqAnn, String qual) {
        seqAnn.setQualifier(SUBTYPE_QUALIFIER, qual);
    }

    /**
     * Returns the first annotation whose type and name both match exactly; if none does, a
     * DocumentOperationException naming the document is thrown instead of returning null.
     */
    public static SequenceAnnotation getAnnotationFromSequence(DefaultSequenceDocument seqDoc, String annName, String annType) throws DocumentOperationException {
        for (SequenceAnnotation sequenceAnnotation : seqDoc.getSequenceAnnotations()) {
            if (hasAnnotationType(sequenceAnnotation, annType) && isAnnotationNameEquals(sequenceAnnotation, annName)) {
                return sequenceAnnotation;
            }
        }
        throw new DocumentOperationException("Could not find annotation (" + annType + "," + annName + ") in document:" + seqDoc.getName());
    }

    public static boolean isAnnotationNameEquals(SequenceAnnotation sequenceAnnotation, String annName) {
        return sequenceAnnotation.getName().equals(annName);
    }

    /**
     * The name comparison ignores case and the first match wins; an empty string is returned when
     * the qualifier is absent.
     */
    public static String getQualifierValue(SequenceAnnotation seqAnn, String qual) {
        String value = "";
        for (SequenceAnnotationQualifier q : seqAnn.getQualifiers()) {
            if (q.getName().equalsIgnoreCase(qual)) {
                return q.getValue();
            }
        }
        return value;
    }

    /**
     * For example, a promoter with kind "CMV" yields "CMV", while one without a kind, or with an
     * empty kind, yields "promoter".
     */
    private static String getKindOrType(SequenceAnnotation sequenceAnnotation) {
        String kindOption = getQualifierValue(sequenceAnnotation, "kind");
        if(!kindOption.isEmpty()) return kindOption;
        return sequenceAnnotation.getType();
    }

    public static boolean containsQualifier(SequenceAnnotation seqAnn, String qual) {
        for (SequenceAnnotationQualifier q : seqAnn.getQualifiers()) {
            if (q.getName().equalsIgnoreCase(qual)) {
                return true;
            }
        }
        return false;
    }

    /**
     * The extraction covers every interval of the annotation; the result is a new document built
     * from those intervals.
     */
    public static DefaultSequenceDocument extractPartsSequence(SequenceDocument doc,
                                                               SequenceAnnotation sequenceAnn,
                                                               boolean translate)
            throws DocumentOperationException {

        SequenceExtractionUtilities.ExtractionOptions options =
                new SequenceExtractionUtilities.ExtractionOptions(sequenceAnn.getIntervals());

        // Leaves out other annotations that only overlap the extracted region.
        options.setIncludeIntersectingAnnotations(false);

        if (translate) {
            // The annotation's codon start is 1-based and -1 means unset; for example 2 becomes
            // offset 1, and -1 becomes 0.
            int codonStart = sequenceAnn.getCodonStart() != -1 ?
                    sequenceAnn.getCodonStart() - 1 : 0;
            // Only CDS annotations whose first interval is not truncated are restricted to
            // complete codons; any other translated part keeps partial codons.
            boolean completeCodonsOnly = codingTypes.contains(sequenceAnn.getType()) &&
                    !hasTruncatedStart(sequenceAnn);
            options.setTranslation(GeneticCode.UNIVERSAL, codonStart, completeCodonsOnly, false);
        }

        return SequenceExtractionUtilities.extractIntervals(doc, options);
    }

    /**
     * Uses the interval with the smallest minimum index as the start; with no intervals the result
     * is false.
     */
    public static boolean hasTruncatedStart(SequenceAnnotation sequenceAnnotation){
        Optional<SequenceAnnotationInterval> interval = sequenceAnnotation.getIntervals()
                .stream().min(Comparator.comparingInt(SequenceAnnotationInterval::getMinimumIndex));
        return interval.isPresent() && interval.get().isTruncatedAtStartIndex();
    }

    public String getType() {
        return type;
    }

    /**
     * Runs this entry's subtype function on the given annotation, which need not be the one that
     * was matched.
     */
    public String getSubType(SequenceAnnotation annotation) {
        return subTypeFunction.apply(annotation);
    }

    public boolean isTranslate() {
        return translate;
    }

    public boolean isMatchesMapFromGeneiousColumn() {
        return matchesMapFromGeneiousColumn;
    }



}
