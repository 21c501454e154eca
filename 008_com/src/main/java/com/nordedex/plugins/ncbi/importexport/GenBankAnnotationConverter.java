package com.nordedex.plugins.ncbi.importexport;

import com.nordedex.geneious.publicapi.documents.AnnotatedPluginDocument;
import com.nordedex.geneious.publicapi.documents.sequence.SequenceAnnotation;
import com.nordedex.geneious.publicapi.documents.sequence.SequenceAnnotationQualifier;
import com.nordedex.geneious.publicapi.documents.sequence.SequenceDocument;
import com.nordedex.geneious.publicapi.plugin.DocumentOperationException;
import com.nordedex.geneious.publicapi.utilities.SequenceUtilities;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import jebl.util.ProgressListener;

/**
 * This class contains some validation and methods related to converting annotations into a GenBank document.
 * - It determines if something is invalid according to the GenBank standard
 * - It saves the original annotation type as a qualifier when the type cannot be kept.
 *   E.g. You have a feature called "MyFeature".  It will be converted to a "misc_feature" when the sequence
 *   is exported to GenBank format, and the type name is saved as a qualifier with the name "note" and value
 *   "Geneious type: MyFeature".
 */
public class GenBankAnnotationConverter {
    private static final Set<String> featureTypes = new HashSet<String>();
    private static final Map<String, Set<String>> qualifierFeatures = new HashMap<String, Set<String>>();

    static {
        try {
            BufferedReader br = new BufferedReader(new InputStreamReader(
                    GenBankAnnotationConverter.class.getResourceAsStream("feature.txt")));
            // ready() stops the reading early if the stream reports no buffered data. If a
            // resource is missing, getResourceAsStream returns null and the reader constructor
            // throws NullPointerException, which the IOException catch does not handle.
            while (br.ready()) {
                // Feature types are stored in lower case to match the lower-case lookup in
                // normaliseFeatureType.
                featureTypes.add(br.readLine().toLowerCase());
            }
            br.close();
            br = new BufferedReader(new InputStreamReader(
                    GenBankAnnotationConverter.class.getResourceAsStream("qualifier_feature.txt")));
            while (br.ready()) {
                String line = br.readLine().trim();
                if(line.startsWith("#") || "".equals(line)) {
                    continue;
                }
                // Each line is split on runs of spaces into a qualifier and a feature. The map is
                // keyed by qualifier and holds the set of features that accept it. A line with
                // only one token throws ArrayIndexOutOfBoundsException.
                String[] split = line.toLowerCase().split(" +");
                Set<String> qualifiers = qualifierFeatures.get(split[0]);
                if(qualifiers == null) {
                    qualifiers = new HashSet<String>();
                    qualifierFeatures.put(split[0], qualifiers);
                }
                qualifiers.add(split[1]);
            }
            br.close();
        } catch(IOException e) {
            // An IOException is only printed. The sets may then be partly filled, and more types
            // will become misc_feature in strict mode.
            e.printStackTrace();
        }
    }

    static void replaceGeneiousTypeNote(SequenceAnnotation annotation, String type, boolean replaceExisting) {
        for(SequenceAnnotationQualifier q : annotation.getQualifiers()) {
            // Only the first existing "Geneious type: " note is examined. With replaceExisting
            // false, that note is removed and no new one is added, so the type already recorded is
            // not kept.
            if(q.getName().equals("note") && q.getValue().startsWith("Geneious type: ")) {
                annotation.removeQualifier(q);
                if(!replaceExisting) {
                    return;
                }
                break;
            }
        }

        annotation.addQualifier("note", "Geneious type: " + type);
    }

    /**
     * returns a new SequenceAnnotation with a type that ensures GenBank validity.  It does so by:
     * <li>Only including qualifiers that are valid for the feature type, plus "Foreign Intervals" qualifiers.
     * <li>Legal feature types are preserved
     * <li>Illegal feature types will be exported as features of type misc_feature with a note qualifier
     * containing the illegal type. (e.g. A user annotation of type foo will result in a note qualifier
     * with a value "Geneious type: foo")
     */
    static SequenceAnnotation normaliseFeatureType(SequenceAnnotation annotation) {
        String oldType = annotation.getType();
        // Polymorphism features are exported as variations.
        if("Polymorphism".equals(oldType))
            oldType = "variation";

        // if it is a real genbank type this is its normalised type.
        // if it is not a real genbank type then this is what will go into the TYPE column of the feature table.
        boolean isStandardType = featureTypes.contains(oldType.toLowerCase());
        String newType =  isStandardType ? oldType : "misc_feature";

        // The name is set to the type, and copyWithTypeAsName sets it to the type again later.
        SequenceAnnotation newAnnotation = new SequenceAnnotation(newType, newType);  //Leave name as the type
        if(!isStandardType) {
            replaceGeneiousTypeNote(newAnnotation, oldType, false);
        }
        newAnnotation.addIntervals(annotation.getIntervals());
        for (SequenceAnnotationQualifier q : annotation.getQualifiers()) {
            // Qualifiers are kept only if the lookup tables list them for the new type. A
            // misc_feature therefore keeps just the qualifiers allowed on misc_feature, plus
            // "Foreign Intervals".
            if(isQualifierForFeature(newType, q) || (isForeignIntervalQualifier(q))) {
                newAnnotation.addQualifier(q);
            }
        }

        return newAnnotation;
    }

    private static boolean isForeignIntervalQualifier(SequenceAnnotationQualifier q) {
        return q.getName().equals("Foreign Intervals");
    }

    private static boolean isQualifierForFeature(String feature, SequenceAnnotationQualifier q) {
        Set<String> qualifiersFeatures = qualifierFeatures.get(q.getName().toLowerCase());
        if(qualifiersFeatures == null) {
            return false;
        }
        return qualifiersFeatures.contains(feature.toLowerCase());
    }

    /**
     * Returns a list without translated region and extracted region annotations.
     * 
     * @param annotations The list to filter.
     * @return A new list with translated region and extracted region annotations filtered out.
     */
    static List<SequenceAnnotation> withoutTranslatedRegions(List<SequenceAnnotation> annotations) {
        List<SequenceAnnotation> newAnnotations = new ArrayList<SequenceAnnotation>();

        for (SequenceAnnotation annotation : annotations) {
            if (!"translated region".equals(annotation.getType()) &&
                !"extracted region".equals(annotation.getType()))
            {
                newAnnotations.add(annotation);
            }
        }

        return newAnnotations;
    }

    /**
     * Returns a copy of the annotation with the "NCBI Feature Key" and "NCBI Join Type" qualifiers removed.
     *
     * @param annotation Annotation to process
     * @param restoreFeatureKey whether the NCBI Feature Key should be restored as the type, true for strict mode false otherwise
     * @return new SequenceAnnotation without the NCBI Feature Key and NCBI Join Type qualifiers
     */
    public static SequenceAnnotation restoreFeatureKey(SequenceAnnotation annotation, boolean restoreFeatureKey) {
        SequenceAnnotation copy = new SequenceAnnotation(annotation);
        // The loop works on a snapshot of the qualifiers, because removing qualifiers from the
        // copy while iterating its own list could break the iteration.
        for (SequenceAnnotationQualifier q : new ArrayList<SequenceAnnotationQualifier>(copy.getQualifiers())) {
            if("NCBI Feature Key".equals(q.getName())) {
                copy.removeQualifier(q);
                if(restoreFeatureKey && !copy.getType().equals(q.getValue())) {
                    // Before the type is changed to the NCBI key, the current type is saved in a
                    // note, replacing any earlier note.
                    replaceGeneiousTypeNote(copy, copy.getType(), true);
                    copy.setType(q.getValue());
                }
            } else if("NCBI Join Type".equals(q.getName())) {
                copy.removeQualifier(q);
            }
        }

        return copy;
    }

    /**
     * Returns the join type specified in the "NCBI Join Type" qualifier of the annotation.
     *
     * @param annotation The annotation to get the join type of.
     * @return A string of "join"/"order"/"bond"; "order" for an unknown type, or null if no such qualifier is found.
     */
    public static String getJoinType(SequenceAnnotation annotation) {
        for (SequenceAnnotationQualifier q : new ArrayList<SequenceAnnotationQualifier>(annotation.getQualifiers())) {
            if ("NCBI Join Type".equals(q.getName())) {
                String joinType = q.getValue();
                // Only the first "NCBI Join Type" qualifier is used. Any value other than join,
                // order or bond becomes "order".
                return "join".equals(joinType) || "order".equals(joinType) || "bond".equals(joinType) ? joinType : "order";
            }
        }

        return null;
    }

    private static SequenceAnnotation copyWithTypeAsName(SequenceAnnotation sa) {
        SequenceAnnotation newSa = new SequenceAnnotation(sa);
        newSa.setName(newSa.getType());
        return newSa;
    }

    /**
     * Replaces long types (>15 characters) with misc_feature, saving the original type in a note qualifier.
     *
     * @param annotation Annotation
     * @return a misc_feature copy if this annotation had a long type, otherwise the annotation itself.
     */
    static SequenceAnnotation truncateLongType(SequenceAnnotation annotation) {
        // A type of 15 characters or fewer is returned unchanged as the same instance, not a copy.
        if(annotation.getType().length() > 15) {
            SequenceAnnotation newAnnotation = new SequenceAnnotation(annotation);
            newAnnotation.setType("misc_feature");
            replaceGeneiousTypeNote(newAnnotation, annotation.getType(), false);
            return newAnnotation;
        }
        return annotation;
    }

    /**
     * Returns a {@link Map} of annotations that will be written to the GenBank file, mapped to their join types.
     * The annotation names will be set to their type.
     *
     * Translated and extracted regions are dropped.
     */
    public static Map<SequenceAnnotation, String> buildFeatureMap(List<SequenceAnnotation> annotationsToExport, boolean strict) {
        Map<SequenceAnnotation, String> features = new LinkedHashMap<SequenceAnnotation, String>();
        for (SequenceAnnotation annotation : withoutTranslatedRegions(annotationsToExport)) {
            // The join type is read before restoreFeatureKey removes the "NCBI Join Type"
            // qualifier.
            String joinType = getJoinType(annotation);
            SequenceAnnotation geneiousFeature = restoreFeatureKey(annotation, strict);
            SequenceAnnotation genbankFeature;
            if(strict) {
                genbankFeature = normaliseFeatureType(geneiousFeature);
            } else {
                genbankFeature = truncateLongType(geneiousFeature);
            }
            genbankFeature = copyWithTypeAsName(genbankFeature);
            // The LinkedHashMap keeps the input order. If two converted annotations are equal,
            // they collapse into one entry and the later join type wins.
            features.put(genbankFeature, joinType);
        }

        return features;
    }

    /**
     * Tests if the given sequence annotations may be preserved in GenBank format, i.e. whether the non-strict and
     * strict conversions give the same features.
     * @param annotations set to test
     * @return true <i>iff</i> the non-strict and strict conversions are equal.
     */
    public static boolean isRoundTripStable(List<SequenceAnnotation> annotations) {
        LinkedHashMap<SequenceAnnotation, String> preRoundTrip = new LinkedHashMap<SequenceAnnotation, String>(buildFeatureMap(annotations, false));
        LinkedHashMap<SequenceAnnotation, String> postRoundTrip = new LinkedHashMap<SequenceAnnotation, String>(buildFeatureMap(annotations, true));
        // The comparison depends on SequenceAnnotation equality. Any difference in type, notes or
        // dropped qualifiers makes the set unstable.
        return preRoundTrip.equals(postRoundTrip);
    }

    /**
     * Tests if all the sequences in the given list have all their annotations in round trip stable sets
     * @param docs docs to test
     * @return true if all the sequences in the given list have all their annotations in round trip stable sets
     */
    public static boolean allSequencesConvertible(AnnotatedPluginDocument[] docs) {
        try {
            // Nucleotide and protein sequences are checked separately, and both groups must be
            // stable.
            return allAnnotationsStable(SequenceUtilities.getSequences(docs, SequenceDocument.Alphabet.NUCLEOTIDE, ProgressListener.EMPTY))
                    && allAnnotationsStable(SequenceUtilities.getSequences(docs, SequenceDocument.Alphabet.PROTEIN, ProgressListener.EMPTY));
        } catch (DocumentOperationException e) {
            // A failure to get the sequences surfaces as an unchecked IllegalArgumentException,
            // because the options constructor that calls this cannot throw a checked exception.
            throw new IllegalArgumentException(e);
        }
    }

    private static boolean allAnnotationsStable(List<? extends SequenceDocument> sequences) {
        for (SequenceDocument sequence : sequences) {
            if(!isRoundTripStable(sequence.getSequenceAnnotations())) {
                return false;
            }
        }
        return true;
    }
}
