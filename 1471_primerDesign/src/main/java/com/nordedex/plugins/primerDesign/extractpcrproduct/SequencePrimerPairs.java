/*
 * Collects the usable primer pairs on a nucleotide sequence and extracts the product for one of
 * them. Construction reads the primer_bind and primer_bind_reverse annotations and matches each
 * forward annotation to the first reverse annotation sharing its annotation group qualifier. It
 * keeps, in forward-annotation order, the pairs whose intervals form a valid product.
 * extractPcrProduct cuts out the chosen pair's product interval, removes primer annotations of
 * other groups and has the primer sequences written into the product, returning null if that step
 * fails. The list's indices are the ones the options dialog shows and returns.
 */
package com.nordedex.plugins.primerDesign.extractpcrproduct;

import com.nordedex.geneious.common.Maps;
import com.nordedex.geneious.common.NullIgnoringList;
import com.nordedex.geneious.plugins.ExtractionFromPrimerAnnotation;
import com.nordedex.geneious.publicapi.documents.AnnotatedPluginDocument;
import com.nordedex.geneious.publicapi.documents.sequence.NucleotideSequenceDocument;
import com.nordedex.geneious.publicapi.documents.sequence.SequenceAnnotation;
import com.nordedex.geneious.publicapi.documents.sequence.SequenceAnnotationInterval;
import com.nordedex.geneious.publicapi.documents.sequence.SequenceDocument;
import com.nordedex.geneious.publicapi.implementations.SequenceExtractionUtilities;
import com.nordedex.geneious.publicapi.implementations.sequence.DefaultNucleotideSequence;
import com.nordedex.geneious.publicapi.plugin.DocumentOperationException;
import com.nordedex.geneious.publicapi.utilities.SequenceUtilities;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

class SequencePrimerPairs {
    private final NucleotideSequenceDocument sequence;
    /**
     * Filled once by the constructor; positions in this list are the pair indices used throughout.
     */
    private final List<PrimerPair> primerPairs = new ArrayList<PrimerPair>();

    SequencePrimerPairs(AnnotatedPluginDocument sequence) throws DocumentOperationException {
        // The cast assumes the wrapped document is a nucleotide sequence, which the operation's
        // selection signature requires.
        this((NucleotideSequenceDocument) sequence.getDocument());
    }

    SequencePrimerPairs(NucleotideSequenceDocument sequence) {
        this.sequence = sequence;
        List<SequenceAnnotation> annotationsOfType =
                SequenceUtilities.getAnnotationsOfType(sequence, "primer_bind");
        List<SequenceAnnotation> reverseAnnotationsOfType =
                SequenceUtilities.getAnnotationsOfType(sequence, "primer_bind_reverse");
        primerPairs.addAll(buildPrimerPairs(annotationsOfType, reverseAnnotationsOfType));
    }

    String getPrimerPairDescription(int index) {
        return primerPairs.get(index).describe();
    }

    DefaultNucleotideSequence extractPcrProduct(int primerPairIndex) {
        // Index -1 selects the whole sequence instead of a pair's product.
        SequenceAnnotationInterval primerInterval = getPrimerInterval(primerPairIndex);

        DefaultNucleotideSequence pcrProduct = (DefaultNucleotideSequence)SequenceExtractionUtilities.
                extractIntervals(this.sequence, new SequenceAnnotationInterval [] { primerInterval });

        filterAnnotations(primerPairIndex, pcrProduct);

        // Takes the first remaining forward and reverse primer annotations on the product; when
        // several pairs exist, the filtering above leaves only those of the chosen pair's group.
        boolean replacedOk = new ExtractionFromPrimerAnnotation().replacePrimerSequencesInPcrProduct(
                pcrProduct,
                findAnnotationByGroup(pcrProduct, "primer_bind"),
                findAnnotationByGroup(pcrProduct, "primer_bind_reverse"),
                null
        );

        // If the primer sequences could not be replaced, there is no product.
        return replacedOk ? pcrProduct : null;
    }

    private static SequenceAnnotation findAnnotationByGroup(SequenceDocument sequence, String type) {
        List<SequenceAnnotation> annotations = SequenceUtilities.getAnnotationsOfType(sequence, type);
        return annotations.isEmpty() ? null : annotations.get(0);
    }

    private void filterAnnotations(int primerPairIndex, DefaultNucleotideSequence pcrProduct) {
        PrimerPair forrwardAndReverse = primerPairs.get(primerPairIndex);
        // With a single pair there are no other groups to remove.
        if (getPrimerPairCount() != 1) {
            List<SequenceAnnotation> annotations = pcrProduct.getSequenceAnnotations();
            Iterator<SequenceAnnotation> iterator = getPrimerAnnotations(pcrProduct).iterator();
            while (iterator.hasNext()) {
                SequenceAnnotation primerAnnotation = iterator.next();
                // Any primer annotation whose group differs from the chosen pair's, including one
                // with no group, is removed from the product's list, which is then written back.
                if (!forrwardAndReverse.getAnnotationGroup().equals(primerAnnotation.getQualifierValue("annotation group"))) {
                    annotations.remove(primerAnnotation);
                }
            }
            pcrProduct.setAnnotations(annotations);
        }
    }

    public static List<SequenceAnnotation> getPrimerAnnotations(DefaultNucleotideSequence pcrProduct) {
        return Maps.list(
                SequenceUtilities.getAnnotationsOfType(pcrProduct, "primer_bind"),
                SequenceUtilities.getAnnotationsOfType(pcrProduct, "primer_bind_reverse")
        );
    }

    int getPrimerPairCount() {
        return primerPairs.size();
    }

    boolean isPcrProduct() {
        // True only when exactly one pair exists and it spans the whole sequence from end to end.
        return this.primerPairs.size() == 1 && this.primerPairs.get(0).isValidPcrProduct();
    }

    private List<PrimerPair> buildPrimerPairs(List<SequenceAnnotation> primerAnnotations,
                                              List<SequenceAnnotation> primerReverseAnnotations
    ) {
        // createPrimerPair returns null for a forward annotation with no matching reverse primer
        // or no valid product, and each result goes into this NullIgnoringList.
        List<PrimerPair> result = new NullIgnoringList<PrimerPair>(new PrimerPair[0]);
        for (SequenceAnnotation primerAnnotation : primerAnnotations) {
            result.add(findPrimerPair(primerReverseAnnotations, primerAnnotation));
        }
        return result;
    }

    private PrimerPair findPrimerPair(List<SequenceAnnotation> annotations, SequenceAnnotation primerAnnotation) {
        String foundAnnotationGroup = getAnnotationGroup(primerAnnotation);
        // A forward annotation without a group never gets a partner; with duplicate groups the
        // first reverse annotation in list order is taken, so one reverse primer can serve several
        // forward ones.
        SequenceAnnotation reverseAnnotation = findAnnotationInGroup(foundAnnotationGroup, annotations);
        return createPrimerPair(getPrimerName(primerAnnotation), primerAnnotation, reverseAnnotation);
    }

    private static String getAnnotationGroup(SequenceAnnotation annotation) {
        return annotation.getQualifierValue("annotation group");
    }

    private PrimerPair createPrimerPair(String primerName,
                                        SequenceAnnotation primerAnnotation,
                                        SequenceAnnotation reverseAnnotation
    ) {
        return reverseAnnotation == null ? null
                : createValidPrimerPair(primerName, primerAnnotation, reverseAnnotation);
    }

    private PrimerPair createValidPrimerPair(String primerName,
                                             SequenceAnnotation primerAnnotation,
                                             SequenceAnnotation reverseAnnotation) {
        PrimerPair pair = new PrimerPair(primerName, primerAnnotation, reverseAnnotation, sequence);
        return pair.isValidProduct() ? pair : null;
    }

    private static String getPrimerName(SequenceAnnotation primerAnnotation) {
        String primerName = primerAnnotation.getName();
        int index = primerName.indexOf(" ");
        // Keeps the text before the first space, e.g. a name "F1 forward" gives F1.
        return index == -1 ? primerName : primerName.substring(0, index);
    }

    private static SequenceAnnotation findAnnotationInGroup(String annotationGroup,
                                                            List<SequenceAnnotation> annotations) {
        if (annotationGroup == null) {
            return null;
        }
        for (SequenceAnnotation annotation : annotations) {
            if (annotationGroup.equals(getAnnotationGroup(annotation))) {
                return annotation;
            }
        }
        return null;
    }

    private SequenceAnnotationInterval getPrimerInterval(int primerPairIndex) {
        if(primerPairIndex == -1) {
            // Spans the whole sequence, from 1 to its length.
            return new SequenceAnnotationInterval(1, sequence.getSequenceLength());
        }
        return primerPairs.get(primerPairIndex).getProductInterval();
    }
}
