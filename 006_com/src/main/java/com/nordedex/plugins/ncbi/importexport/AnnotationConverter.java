package com.nordedex.plugins.ncbi.importexport;

import com.nordedex.geneious.publicapi.documents.AnnotatedPluginDocument;
import com.nordedex.geneious.publicapi.documents.PluginDocument;
import com.nordedex.geneious.publicapi.documents.sequence.SequenceAlignmentDocument;
import com.nordedex.geneious.publicapi.documents.sequence.SequenceAnnotation;
import com.nordedex.geneious.publicapi.documents.sequence.SequenceAnnotationQualifier;
import com.nordedex.geneious.publicapi.documents.sequence.SequenceDocument;
import com.nordedex.geneious.publicapi.documents.sequence.SequenceListDocument;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;

/**
 * Converts between Geneious and standard features
 * <p/>
 * There are issues with Genbank features and qualifiers that can lead to information loss in round trips (ie
 * Geneious -> GenBank -> Geneious). This class is used to recognise when this will happen. It can also
 * construct/deconstruct annotation objects to map to standard ones supported by GenBank and then back again.
 */
public class AnnotationConverter {
    /**
     * Lower-cased GenBank feature keys read from feature.txt; lookups must lower-case the type
     * before testing membership.
     */
    private static final Set<String> featureKeys = new HashSet<String>();
    /**
     * Maps a lower-cased qualifier name to the lower-cased feature keys it may appear on, e.g. a
     * line "note gene" adds "gene" under "note".
     */
    private static final Map<String, Set<String>> qualifiersByFeature = new HashMap<String, Set<String>>();

    static {
        try {
            BufferedReader r = new BufferedReader(new InputStreamReader(GenBankXmlExporter.class.getResourceAsStream("feature.txt")));

            // Reading stops when ready() reports false, so each line is taken as one key and
            // lower-cased as it is read.
            while (r.ready()) {
                String s = r.readLine();
                featureKeys.add(s.toLowerCase());
            }
            r.close();

            r = new BufferedReader(new InputStreamReader(GenBankXmlExporter.class.getResourceAsStream("qualifier_feature.txt")));
            while (r.ready()) {
                // Blank lines and lines starting with "#" are skipped; every other line must hold
                // at least two space-separated words, or ss[1] throws.
                String s = r.readLine().trim();
                if (s.startsWith("#") || "".equals(s))
                    continue;
                String[] ss = s.toLowerCase().split(" +");
                Set<String> f = qualifiersByFeature.get(ss[0]);
                if (f == null) {
                    f = new HashSet<String>();
                    qualifiersByFeature.put(ss[0], f);
                }
                f.add(ss[1]);
            }
            r.close();
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    /**
     * Removes the first "Geneious type: " note, then adds a new one unless a note was found and
     * selectGeneiousTypeNote is false. With no existing note the new note is always added.
     */
    static void setGeneiousType(SequenceAnnotation annotation, String type, boolean selectGeneiousTypeNote) {
        for (SequenceAnnotationQualifier qualifier : annotation.getQualifiers()) {
            if (qualifier.getName().equals("note") && qualifier.getValue().startsWith("Geneious type: ")) {
                // The loop breaks or returns right after this removal, so the list is never
                // iterated again after it changes.
                annotation.getQualifiers().remove(qualifier);
                // An existing type note is only replaced when requested; otherwise it is just removed
                if (!selectGeneiousTypeNote) {
                    return;
                }
                break;
            }
        }
        annotation.addQualifier("note", "Geneious type: " + type);
    }

    /**
     * Builds a new annotation whose name and type are both the standard key, or "misc_feature" for
     * an unknown type. The original type is kept in a "Geneious type: " note, and only qualifiers
     * allowed for the new type survive.
     */
    static SequenceAnnotation mapToStandardFeature(SequenceAnnotation annotation) {
        boolean isStandardFeature = featureKeys.contains(annotation.getType().toLowerCase());
        String newType = isStandardFeature ? annotation.getType() : "misc_feature";
        SequenceAnnotation result = new SequenceAnnotation(newType, newType);

        if (!isStandardFeature) {
            setGeneiousType(result, annotation.getType(), false);
        }

        result.getIntervals().addAll(annotation.getIntervals());

        for (SequenceAnnotationQualifier q : annotation.getQualifiers()) {
            // "Foreign Intervals" is kept even though it is not a GenBank qualifier.
            if (isQualifierValidForFeature(newType, q) || isForeignIntervalQualifier(q)) {
                result.addQualifier(q);
            }
        }

        return result;
    }

    private static boolean isForeignIntervalQualifier(SequenceAnnotationQualifier q) {
        return q.getName().equals("Foreign Intervals");
    }

    /**
     * Both names are lower-cased because the tables loaded above are stored in lower case.
     */
    private static boolean isQualifierValidForFeature(String newType, SequenceAnnotationQualifier q) {
        Set<String> features = qualifiersByFeature.get(q.getName().toLowerCase());
        return features != null && features.contains(newType.toLowerCase());
    }

    /**
     * Returns the same instance when name equals type. Otherwise it returns a copy carrying a
     * "Geneious name: " note, so the caller's annotation is never changed.
     */
    static SequenceAnnotation addGeneiousNameNote(SequenceAnnotation a) {
        if (!a.getName().equals(a.getType())) {
            a = new SequenceAnnotation(a);
            a.addQualifier("note", "Geneious name: " + a.getName());
        }
        return a;
    }

    static List<SequenceAnnotation> filterOutRegions(List<SequenceAnnotation> annotations) {
        List<SequenceAnnotation> result = new ArrayList<SequenceAnnotation>();
        for (SequenceAnnotation annotation : annotations) {
            // Translated and extracted regions never reach the export map and never count in
            // round-trip checks.
            if ("translated region".equals(annotation.getType()) || "extracted region".equals(annotation.getType()))
                continue;

            result.add(annotation);
        }
        return result;
    }

    /**
     * @param annotation an annotation possibly retrieved from a GenBank XML document
     * @param restoreType Whether to restore the feature type to the value recovered from the "NCBI Feature Key"
     *                    qualifier.
     * @return a new instance of the annotation, with the NCBI Feature Key qualifier removed and type set to the
     *         value of the qualifier (if requested). If necessary, a Geneious type qualifier will be added.
     */
    public static SequenceAnnotation restoreNcbiFeatureKey(SequenceAnnotation annotation, boolean restoreType) {
        SequenceAnnotation newAnnotation = new SequenceAnnotation(annotation);
        // Iterates a copy because matching qualifiers are removed from the live list inside the
        // loop.
        for (SequenceAnnotationQualifier qualifier : new ArrayList<SequenceAnnotationQualifier>(newAnnotation.getQualifiers())) {
            if ("NCBI Feature Key".equals(qualifier.getName())) {
                newAnnotation.getQualifiers().remove(qualifier);
                // The old type goes into a type note before setType overwrites it; the note is
                // replaced rather than duplicated.
                if (restoreType && !newAnnotation.getType().equals(qualifier.getValue())) {
                    setGeneiousType(newAnnotation, newAnnotation.getType(), true);
                    newAnnotation.setType(qualifier.getValue());
                }
            } else if ("NCBI Join Type".equals(qualifier.getName())) {
                newAnnotation.getQualifiers().remove(qualifier);
            }
        }

        return newAnnotation;
    }

    /**
     * Gets the value of the "NCBI Join Type" qualifier, or null if there is no such qualifier.
     *
     * @param annotation an annotation that may have an "NCBI Join Type" qualifier.
     * @return "join", "bond" or "order" for the type of join this annotation represents, or null if there is no
     *         such qualifier.
     */
    public static String getJoinType(SequenceAnnotation annotation) {
        // Only the first "NCBI Join Type" qualifier counts; any value other than join, bond or
        // order, including null, becomes "order".
        for (SequenceAnnotationQualifier qualifier : new ArrayList<SequenceAnnotationQualifier>(annotation.getQualifiers())) {
            if ("NCBI Join Type".equals(qualifier.getName())) {
                String joinType = qualifier.getValue();
                if (!"join".equals(joinType) && !"order".equals(joinType) && !"bond".equals(joinType)) {
                    // Use "order" value if another value or no value is specified.
                    joinType = "order";
                }
                return joinType;
            }
        }
        return null;
    }

    private static SequenceAnnotation withNameAsType(SequenceAnnotation a) {
        SequenceAnnotation result = new SequenceAnnotation(a);
        result.setName(result.getType());
        return result;
    }

    /**
     * Types longer than 15 characters become "misc_feature" with the old type in a note; e.g. a
     * 16-character type is mapped, a 15-character one is kept.
     */
    static SequenceAnnotation limitTypeLength(SequenceAnnotation a) {
        if (a.getType().length() > 15) {
            SequenceAnnotation result = new SequenceAnnotation(a);
            result.setType("misc_feature");
            setGeneiousType(result, a.getType(), false);
            return result;
        }
        return a;
    }

    /**
     * @param annotations The list of annotations for which the map is to be constructed.
     * @param useStandardFeatures If <code>true</code> the annotations will be mapped to standard NCBI feature types
     *                            (Otherwise, the standard feature type will only be changed for types that are too
     *                            long.)
     * @param addNameNote If <code>true</code> a note will be added for annotations for which the Geneious
     *                    name is different to the feature type. In this case, the note value will start with
     *                    "Geneious name: " followed by the Geneious name.
     *                    (Otherwise only the feature type will be used as the name.)
     * @return The annotation --> join type map.
     */
    public static Map<SequenceAnnotation,String> buildAnnotationMap(
            List<SequenceAnnotation> annotations, boolean useStandardFeatures, boolean addNameNote) {
        // Use a comparator that will never treat annotations as being "equal" so that we don't lose any that compare
        // to 0 for treeMap.containsKey(sequenceAnnotation).
        Map<SequenceAnnotation, String> typeMap =
                new TreeMap<SequenceAnnotation, String>(new Comparator<SequenceAnnotation>() {
                    // Never returning 0 means no two keys are ever merged, but get and containsKey
                    // on this map never find a key; callers iterate or copy it instead.
                    public int compare(SequenceAnnotation o1, SequenceAnnotation o2) {
                        return 1;
                    }
                });
        annotations = AnnotationConverter.filterOutRegions(annotations);
        for (SequenceAnnotation a : annotations) {
            // The join type is read before restoreNcbiFeatureKey, because that call strips the
            // join-type qualifier.
            String joinType = AnnotationConverter.getJoinType(a);
            a = AnnotationConverter.restoreNcbiFeatureKey(a, useStandardFeatures);
            if (addNameNote) {
                a = AnnotationConverter.addGeneiousNameNote(a);
            }
            if (useStandardFeatures) {
                a = AnnotationConverter.mapToStandardFeature(a);
            } else {
                a = AnnotationConverter.limitTypeLength(a);
            }
            // The name is overwritten with the type, so names only show up through the name note.
            typeMap.put(withNameAsType(a), joinType);
        }
        return typeMap;
    }

    /**
     * @param annotations The list of annotations for which the round trip is to be tested.
     * @return <code>true</code> if the given annotations will round trip without losing information when imported and
     *         exported to GenBank.
     */
    public static boolean isRoundTripStable(List<SequenceAnnotation> annotations) {
        // Copying into HashMaps makes equals rely on SequenceAnnotation equality and hashing
        // rather than the always-1 comparator. The two maps differ only in whether standard
        // feature mapping was applied.
        Map<SequenceAnnotation, String> beforeXML = new HashMap<SequenceAnnotation, String>(AnnotationConverter.buildAnnotationMap(annotations, false, false));
        Map<SequenceAnnotation, String> afterXML = new HashMap<SequenceAnnotation, String>(AnnotationConverter.buildAnnotationMap(annotations, true, false));
        return beforeXML.equals(afterXML);
    }

    /**
     * @param documents The list of documents for which the complete round trip is to be tested.
     * @return <code>true</code> if the given documents will round trip without losing information if imported and
     *         exported to GenBank.
     */
    public static boolean canExportWithoutLoss(AnnotatedPluginDocument[] documents) {
        for (AnnotatedPluginDocument annotatedDocument : documents) {
            // A document that cannot be loaded, for example for lack of memory, surfaces as
            // IllegalArgumentException.
            final Class<? extends IllegalArgumentException> throwIfOutOfMemory = IllegalArgumentException.class;
            PluginDocument doc = annotatedDocument.getDocumentOrThrow(throwIfOutOfMemory);
            if (doc instanceof SequenceDocument) {
                List<SequenceAnnotation> annotations = ((SequenceDocument) doc).getSequenceAnnotations();
                if (!isRoundTripStable(annotations))
                    return false;
            } else if (doc instanceof SequenceAlignmentDocument) {
                SequenceAlignmentDocument alignment = (SequenceAlignmentDocument) doc;
                if (!allSequencesRoundTrip(alignment.getSequences())) {
                    return false;
                }
            } else if (doc instanceof SequenceListDocument) {
                SequenceListDocument seqList = (SequenceListDocument) doc;
                // Nucleotide and amino-acid sequences of a list are checked separately; any
                // unstable sequence fails the whole export.
                if (!allSequencesRoundTrip(seqList.getNucleotideSequences())) {
                    return false;
                }
                if (!allSequencesRoundTrip(seqList.getAminoAcidSequences())) {
                    return false;
                }
            }
        }
        return true;
    }

    private static boolean allSequencesRoundTrip(List<? extends SequenceDocument> sequences) {
        for (SequenceDocument sequence : sequences) {
            if (!isRoundTripStable(sequence.getSequenceAnnotations())) {
                return false;
            }
        }
        return true;
    }
}
