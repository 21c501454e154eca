/*
 * Finds primer binding annotations on a nucleotide sequence and turns suitable forward/reverse
 * pairs into extracted PCR product sequences. The constructor splits primer_bind and
 * primer_bind_reverse annotations by strand direction. It then pairs a forward annotation with the
 * reverse annotation carrying the same "annotation group" qualifier, and keeps only pairs whose
 * PrimerPair reports no validation error. Products are not stored: each get call extracts the
 * pair's interval anew. For a circular, editable sequence whose interval is longer than the
 * sequence, it first moves one primer annotation by a full sequence length. The extracted copy is
 * then stripped of other primer annotations and checked by PrimerBindingSites before the primers
 * are applied.
 */
package com.nordedex.plugins.primerDesign.extractpcrproduct;

import com.nordedex.geneious.common.ListUtilities;
import com.nordedex.geneious.plugins.PrimerBindingSites;
import com.nordedex.geneious.privateApi.NullIgnoringList;
import com.nordedex.geneious.publicapi.documents.sequence.EditableSequenceDocument;
import com.nordedex.geneious.publicapi.documents.sequence.NucleotideSequenceDocument;
import com.nordedex.geneious.publicapi.documents.sequence.SequenceAnnotation;
import com.nordedex.geneious.publicapi.documents.sequence.SequenceAnnotationInterval;
import com.nordedex.geneious.publicapi.implementations.SequenceExtractionUtilities;
import com.nordedex.geneious.publicapi.implementations.sequence.DefaultNucleotideSequence;
import com.nordedex.geneious.publicapi.plugin.DocumentOperationException;
import com.nordedex.geneious.publicapi.utilities.SequenceUtilities;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

class PcrProductExtractor {

    private final NucleotideSequenceDocument sequenceDocument;
    /**
     * Grouped, validated pairs, filled once in the constructor. getProductAt indexes into this
     * list.
     */
    private final List<PrimerPair> products = new ArrayList<PrimerPair>();
    /**
     * The position of an annotation in this list, and in reverseAnnotations, is the index that
     * createPrimerPair and getProductForPair expect.
     */
    private List<SequenceAnnotation> forwardAnnotations;
    private List<SequenceAnnotation> reverseAnnotations;

    /**
     * The directional lists must be built first, because pairAnnotations works from them.
     */
    PcrProductExtractor(NucleotideSequenceDocument sequence) {
        this.sequenceDocument = sequence;
        forwardAnnotations = collectDirectionalAnnotations(sequence, true);
        reverseAnnotations = collectDirectionalAnnotations(sequence, false);

        List<PrimerPair> result = pairAnnotations(forwardAnnotations,  reverseAnnotations);
        products.addAll(result);
    }

    public List<SequenceAnnotation> getForwardAnnotations(){
        return forwardAnnotations;
    }

    public List<SequenceAnnotation> getReverseAnnotations(){
        return reverseAnnotations;
    }

    /**
     * Extracts the subsequence designated by the given primer pair.
     * @return the PCR product, or null if the primers do not form one
     */
    private DefaultNucleotideSequence extractProduct(PrimerPair primerPair) throws DocumentOperationException {

        // The interval spanning both primers of the pair, as computed by PrimerPair.
        SequenceAnnotationInterval interval = primerPair.getProductInterval();

        // handle the circular origin
        if(interval.getLength() > sequenceDocument.getSequenceLength()){
            // Rotation rewrites the source document's annotations, so it needs an editable,
            // circular document. Any other case is rejected with an exception.
            if((sequenceDocument instanceof EditableSequenceDocument) && sequenceDocument.isCircular()){
                //primer sites look like "left of the origin" and "right of the (sequenceDocument.length + 1)th base"
                rotateCircularOrigin(primerPair);
                // The interval is read again because rotateCircularOrigin changed one primer
                // annotation in place.
                interval = primerPair.getProductInterval();
            }else{
                throw new DocumentOperationException("Selected primers invalid.  The length of the interval between the chosen primer annotations is greater than the length of the sequence");
            }
        }

        SequenceExtractionUtilities.ExtractionOptions options = new SequenceExtractionUtilities.ExtractionOptions(new SequenceAnnotationInterval[]{interval});
        // Gaps are removed, so the product holds only the residues within the interval.
        options.setRemoveGaps(true);
        DefaultNucleotideSequence product = (DefaultNucleotideSequence) SequenceExtractionUtilities.extractIntervals(this.sequenceDocument, options);
        // Other primer annotations copied into the product are removed first. This ensures the
        // first forward and reverse annotations found next belong to this pair.
        removeNonMatchingAnnotations(primerPair, product);

        // Either lookup returns null if the product has no primer annotation in that direction.
        SequenceAnnotation leftMostAnnotation = findPrimerAnnotation(product, true);
        SequenceAnnotation rightMostAnnotation = findPrimerAnnotation(product, false);
        // A product is returned only if PrimerBindingSites accepts it. Both primers are then
        // applied to it. An invalid product gives null rather than an exception.
        if(new PrimerBindingSites().isValidProduct(product, leftMostAnnotation, rightMostAnnotation, null)) {
            PrimerBindingSites.applyPrimer(product, leftMostAnnotation);
            PrimerBindingSites.applyPrimer(product, rightMostAnnotation);
            return product;
        }

        return null;
    }


    /**
     * Moves the primer that lies before the origin by one full sequence length and writes the
     * updated annotation list back to the source document. The forward primer is chosen if its
     * interval starts below index 0; otherwise the reverse primer is moved.
     */
    private void rotateCircularOrigin(PrimerPair primerPair) {
        List<SequenceAnnotation> newAnnotations = new ArrayList<SequenceAnnotation>(sequenceDocument.getSequenceAnnotations());

        SequenceAnnotation secondAnnotation;
        if(primerPair.forwardPrimer.getIntervals().get(0).getMinimumIndex() < 0){
            secondAnnotation = primerPair.forwardPrimer;
        }else{
            secondAnnotation = primerPair.reversePrimer;
        }
        // The primer annotation being moved must have a single interval, because only interval 0
        // is replaced.
        assert secondAnnotation.getIntervals().size() == 1;

        // The annotation is taken out of the list, its interval is swapped, and it is re-added.
        // setAnnotations then receives the modified object.
        newAnnotations.remove(secondAnnotation);
        SequenceAnnotationInterval oldInterval = secondAnnotation.getIntervals().get(0);
        secondAnnotation.removeInterval(oldInterval);
        // The shift follows the interval's direction. For a 1000 bp sequence, a leftToRight
        // interval is offset by +1000 and a rightToLeft interval by -1000.
        int offset = sequenceDocument.getSequenceLength() * (oldInterval.getDirection() == SequenceAnnotationInterval.Direction.leftToRight ? 1 : -1);
        secondAnnotation.addInterval(oldInterval.offsetBy(offset));
        newAnnotations.add(secondAnnotation);
        ((EditableSequenceDocument)sequenceDocument).setAnnotations(newAnnotations);
    }

    /**
     * The index ranges over 0 to getProductCount() - 1. Each call extracts again and may return
     * null.
     */
    DefaultNucleotideSequence getProductAt(int index) throws DocumentOperationException {
        return extractProduct(products.get(index));
    }

    DefaultNucleotideSequence getProductForPair(int indexInForwardAnnotations, int indexInReverseAnnotations) throws DocumentOperationException {
        return extractProduct(createPrimerPair(indexInForwardAnnotations, indexInReverseAnnotations));
    }

    /**
     * Pairs annotations by list position with no group matching, and, unlike createValidPair, does
     * not check getValidationError.
     */
    PrimerPair createPrimerPair(int indexInForwardAnnotations, int indexInReverseAnnotations){
        return new PrimerPair(forwardAnnotations.get(indexInForwardAnnotations), reverseAnnotations.get(indexInReverseAnnotations), sequenceDocument);
    }

    /**
     * Takes the first annotation of that direction in the extracted sequence, or null if there is
     * none.
     */
    private static SequenceAnnotation findPrimerAnnotation(NucleotideSequenceDocument extractedSequence, boolean forward) {
        List<SequenceAnnotation> annotations = collectDirectionalAnnotations(extractedSequence, forward);
        return annotations.isEmpty() ? null : annotations.get(0);
    }
    /**
     * Only primer_bind and primer_bind_reverse annotations are candidates for removal. Annotations
     * of other types are left on the product.
     */
    private void removeNonMatchingAnnotations(PrimerPair primerPair, DefaultNucleotideSequence extractedSequence) {
        List<SequenceAnnotation> annotations = extractedSequence.getSequenceAnnotations();
        for(SequenceAnnotation annotation : getPrimerBindAnnotations(extractedSequence)) {
            // Matching is by value (see isSameAnnotation), so the product's annotations are
            // compared with the source pair's by content.
            if(!isSameAnnotation(primerPair.reversePrimer, annotation) && !isSameAnnotation(primerPair.forwardPrimer, annotation)) {
                annotations.remove(annotation);
            }
        }
        extractedSequence.setAnnotations(annotations);
    }

    /**
     * Returns primer_bind annotations followed by primer_bind_reverse annotations, without any
     * direction check.
     */
    public static List<SequenceAnnotation> getPrimerBindAnnotations(NucleotideSequenceDocument sequence) {
        return ListUtilities.concatenate(new Collection[]{
                SequenceUtilities.getAnnotationsOfType(sequence, "primer_bind"),
                SequenceUtilities.getAnnotationsOfType(sequence, "primer_bind_reverse"),
        });
    }

    /**
     * Returns the count of suitable primer pairs found
     */
    int getProductCount() {
        return products.size();
    }

    /**
     * Creates a list containing only valid primer pairs.
     */
    private List<PrimerPair> pairAnnotations(Collection<SequenceAnnotation> forwardPrimers, Collection<SequenceAnnotation> reversePrimers) {
        Collection<SequenceAnnotation> leftUnique = uniqueByGroup(forwardPrimers);
        Collection<SequenceAnnotation> rightUnique = uniqueByGroup(reversePrimers);

        // findPartnerAnnotation returns null when there is no partner or the pair is invalid.
        // Those results are added to a NullIgnoringList.
        List<PrimerPair> pairs = new NullIgnoringList<PrimerPair>(new PrimerPair[0]);
        for (SequenceAnnotation primer : leftUnique) {
            // A forward primer whose group is the empty string is not paired. A null group passes
            // this test, but findByGroup then returns null for it.
            if (!"".equals(getAnnotationGroup(primer))) {
                pairs.add(findPartnerAnnotation(rightUnique, primer));
            }
        }
        return pairs;
    }

    private PrimerPair findPartnerAnnotation(Collection<SequenceAnnotation> rightUnique, SequenceAnnotation primerAnnotation) {
        return makePair(primerAnnotation, findByGroup(getAnnotationGroup(primerAnnotation), rightUnique));
    }

    private static String getAnnotationGroup(SequenceAnnotation primerAnnotation) {
        return primerAnnotation.getQualifierValue("annotation group");
    }

    private PrimerPair makePair(SequenceAnnotation left, SequenceAnnotation right) {
        // A forward primer with no reverse partner in its group yields null instead of a pair.
        return right == null ? null : createValidPair(left, right);
    }

    /**
     * Creates a primer pair and checks it is valid
     * @return the valid primer pair or null if the given params do not define a valid primer pair
     */
    private PrimerPair createValidPair(SequenceAnnotation left, SequenceAnnotation right) {
        PrimerPair primerPair = new PrimerPair(left, right, sequenceDocument);
        return primerPair.getValidationError() == null ? primerPair : null;
    }

    private Collection<SequenceAnnotation> uniqueByGroup(
            Collection<SequenceAnnotation> forwardPrimers) {
        Map<String, SequenceAnnotation> map = new LinkedHashMap<String, SequenceAnnotation>();
        Set<String> duplicates = new HashSet<String>();
        for (SequenceAnnotation next : forwardPrimers) {
            String annotationGroup = getAnnotationGroup(next);
            if (!duplicates.contains(annotationGroup)) {
                if (map.containsKey(annotationGroup)) {
                    map.remove(annotationGroup);
                    duplicates.add(annotationGroup);
                } else {
                    map.put(annotationGroup, next);
                }
            }
        }
        return map.values();
    }

    /**
     * A null group has no partner. Otherwise this returns the first annotation whose group equals
     * it, and after uniqueByGroup there is at most one such annotation.
     */
    private static SequenceAnnotation findByGroup(String group, Collection<SequenceAnnotation> annotations){
        if(group == null){
            return null;
        }
        for (SequenceAnnotation annotation : annotations) {
            if (group.equals(getAnnotationGroup(annotation))) {
                return annotation;
            }
        }
        return null;
    }

    /**
     * Collects primer_bind and primer_bind_reverse annotations of the given direction within the sequence document
     */
    private static List<SequenceAnnotation> collectDirectionalAnnotations(NucleotideSequenceDocument sequence, boolean isForward) {
        List<SequenceAnnotation> annotations = new ArrayList<SequenceAnnotation>();
        for(SequenceAnnotation annotation : getPrimerBindAnnotations(sequence)) {
            if(hasDirection(annotation, isForward) && (sequence.isCircular() || isWithinSequence(sequence, annotation))) {
                annotations.add(annotation);
            }
        }
        return annotations;
    }

    /**
     * Indices are 1-based. For a 500 bp sequence, an interval 1..500 passes, but 0..20 or 480..501
     * fails.
     */
    private static boolean isWithinSequence(NucleotideSequenceDocument sequence, SequenceAnnotation annotation){
        return annotation.getIntervals().size() == 1
                && annotation.getIntervals().get(0).getMinimumIndex() >= 1
                && annotation.getIntervals().get(0).getMaximumIndex() <= sequence.getSequenceLength();
    }

    /**
     *
     * @param annotation the annotation to test
     * @param isForward if true will test whether the annotation direction is leftToRight and false will test if it is
     * rightToLeft. Any other negative senario (i.e it has mulitple intervals or no interval or the direction does not
     * match the one selected) will return false.
     * @return true if the annotation has only one interval and that interval has the same direction as isForwards
     */
    private static boolean hasDirection(SequenceAnnotation annotation, boolean isForward) {
        List<SequenceAnnotationInterval> intervals = annotation.getIntervals();
        // Annotations with no interval or with several intervals count as neither forward nor
        // reverse.
        if(intervals.size() != 1) {
            return false;
        }

        SequenceAnnotationInterval.Direction direction = intervals.get(0).getDirection();
        return direction == SequenceAnnotationInterval.Direction.leftToRight && isForward ||
            direction == SequenceAnnotationInterval.Direction.rightToLeft && !isForward;
    }

    /**
     * Compares by name, type and qualifiers, not by object identity.
     */
    private static boolean isSameAnnotation(SequenceAnnotation annotation, SequenceAnnotation annotation2) {
        return annotation.getName().equals(annotation2.getName()) &&
                annotation.getType().equals(annotation2.getType()) &&
                annotation.getQualifiers().equals(annotation2.getQualifiers());
    }
}
