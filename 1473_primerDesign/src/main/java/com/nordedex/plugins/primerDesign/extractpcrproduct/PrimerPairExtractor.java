/*
 * Handles one nucleotide sequence. It collects its primer annotations (types primer_bind and
 * primer_bind_reverse) by direction, pairs forward and reverse primers that share an "annotation
 * group" qualifier, and cuts out the sequence spanned by a pair. All pairing happens once in the
 * constructor. pairs keeps only pairs whose PrimerPair reports no error, while forwardAnnotations
 * and reverseAnnotations keep every primer of that direction, so the dialog can offer any
 * combination. extractProduct handles a pair that wraps the origin of a circular sequence,
 * extracts the interval, removes every other pair's primer annotations, and passes the result to
 * PrimerProductBuilder to add the primers to the ends.
 */
package com.nordedex.plugins.primerDesign.extractpcrproduct;

import com.nordedex.geneious.common.CollectionConcatenator;
import com.nordedex.geneious.plugins.PrimerProductBuilder;
import com.nordedex.geneious.privateApi.NullIgnoringList;
import com.nordedex.geneious.publicapi.documents.sequence.EditableSequenceDocument;
import com.nordedex.geneious.publicapi.documents.sequence.NucleotideSequenceDocument;
import com.nordedex.geneious.publicapi.documents.sequence.SequenceAnnotation;
import com.nordedex.geneious.publicapi.documents.sequence.SequenceAnnotationInterval;
import com.nordedex.geneious.publicapi.implementations.SequenceExtractionUtilities;
import com.nordedex.geneious.publicapi.implementations.sequence.DefaultNucleotideSequence;
import com.nordedex.geneious.publicapi.implementations.sequence.SequenceTrack;
import com.nordedex.geneious.publicapi.plugin.DocumentOperationException;
import com.nordedex.geneious.publicapi.utilities.SequenceUtilities;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import jebl.util.ProgressListener;

class PrimerPairExtractor {
    private final NucleotideSequenceDocument document;
    /**
     * Positions in this list are the indices used by extractProduct(int) and counted by
     * getPrimerPairCount.
     */
    private final List<PrimerPair> pairs = new ArrayList<PrimerPair>();

    private List<SequenceAnnotation> forwardAnnotations;
    private List<SequenceAnnotation> reverseAnnotations;

    PrimerPairExtractor(NucleotideSequenceDocument document) {
        this.document = document;

        // On a linear sequence only primers lying wholly inside it are kept; on a circular one any
        // single-interval primer of the right direction is kept.
        this.forwardAnnotations = getOrientedPrimers(document, true);
        this.reverseAnnotations = getOrientedPrimers(document, false);

        List<PrimerPair> primerPairs = findPrimerPairs(forwardAnnotations, reverseAnnotations);
        pairs.addAll(primerPairs);
    }

    public List<SequenceAnnotation> getForwardAnnotations() {
        return forwardAnnotations;
    }

    public List<SequenceAnnotation> getReverseAnnotations() {
        return reverseAnnotations;
    }

    private DefaultNucleotideSequence extractProduct(PrimerPair pair) throws DocumentOperationException {
        SequenceAnnotationInterval interval = pair.getProductInterval();
        // An interval longer than the sequence is taken as a pair that wraps the origin. Only an
        // editable circular document can be handled, and that is done by moving one primer
        // annotation on the source document itself before the interval is recomputed.
        if (interval.getLength() > document.getSequenceLength()) {
            if (!(document instanceof EditableSequenceDocument) || !document.isCircular()) {
                throw new DocumentOperationException("Selected primers invalid.  The length of the interval between the chosen primer annotations is greater than the length of the sequence");
            }
            //pair spans origin of circular sequence
            shiftPrimerAnnotations(pair);

            interval = pair.getProductInterval();
        }
        SequenceExtractionUtilities.ExtractionOptions options = new SequenceExtractionUtilities.ExtractionOptions(new SequenceAnnotationInterval[]{interval});
        // Annotations crossing the interval ends are truncated and gaps are removed, so the
        // product coordinates start at the left primer.
        options.setTruncateAnnotationsIfNecessary(true);
        options.setRemoveGaps(true);
        DefaultNucleotideSequence extracted = (DefaultNucleotideSequence)SequenceExtractionUtilities.extractIntervals(document, options);
        // The copied annotations include primers from other pairs. They must be filtered first, or
        // getFirstPrimerAnnotation could pick the wrong forward or reverse primer.
        updateAnnotations(pair, extracted);
        SequenceAnnotation forward = getFirstPrimerAnnotation(extracted, true);
        SequenceAnnotation reverse = getFirstPrimerAnnotation(extracted, false);

        PrimerProductBuilder mixer = new PrimerProductBuilder();
        // A false result gives null, which both callers in ExtractPcrProductOperation treat as a
        // reason to abort the whole operation.
        if(!mixer.addPrimersToProduct(extracted, forward, reverse, null)) {
            return null;
        }
        PrimerProductBuilder.updatePrimerAnnotation(extracted, forward);
        PrimerProductBuilder.updatePrimerAnnotation(extracted, reverse);
        // Sets the residues again through SequenceUtilities.asDna while keeping the annotations
        // already set above.
        extracted.setSequenceAndAnnotations(SequenceUtilities.asDna(extracted.getCharSequence()), extracted.getSequenceAnnotations());
        return extracted;
    }

    /**
     * Writes the shifted primer into the document's own annotation list and into every annotation
     * track, so both agree before extraction.
     */
    private void shiftPrimerAnnotations(PrimerPair pair) {
        SequenceAnnotation shiftingPrimer = getShiftingPrimer(pair);
        int length = document.getSequenceLength();
        ((EditableSequenceDocument)document).setAnnotations(shiftAnnotation(shiftingPrimer, document.getSequenceAnnotations(), length));
        SequenceTrack.Manager manager = SequenceTrack.getTrackManager(document);
        if(manager != null) {
            //noinspection unchecked
            for(SequenceTrack track : (List<SequenceTrack>)(List)manager.getTracks()) {
                track.setAnnotations(shiftAnnotation(shiftingPrimer, track.getSequenceAnnotations(ProgressListener.EMPTY), length));
            }
        }
    }

    private List<SequenceAnnotation> shiftAnnotation(SequenceAnnotation shiftingPrimer, List<SequenceAnnotation> allAnnotations, int length) {
        // Works on a copy of the list: it removes the primer, replaces its only interval with one
        // moved by the sequence length, and appends it. A leftToRight primer moves by +length and
        // a rightToLeft one by −length, for example ±5000 on a 5000 bp circle. The primer
        // annotation object itself is changed in place.
        List<SequenceAnnotation> annotations = new ArrayList<SequenceAnnotation>(allAnnotations);
        assert shiftingPrimer.getIntervals().size() == 1;
        annotations.remove(shiftingPrimer);

        SequenceAnnotationInterval oldInterval = shiftingPrimer.getIntervals().get(0);
        shiftingPrimer.removeInterval(oldInterval);
        shiftingPrimer.addInterval(oldInterval.offsetBy(length * (oldInterval.getDirection() == SequenceAnnotationInterval.Direction.leftToRight ? 1 : -1)));
        annotations.add(shiftingPrimer);
        return annotations;
    }

    private SequenceAnnotation getShiftingPrimer(PrimerPair pair) {
        // The forward primer is moved when its interval starts below index 0; in every other case
        // the reverse primer is moved.
        return pair.forwardPrimer.getIntervals().get(0).getMinimumIndex() < 0 ? pair.forwardPrimer : pair.reversePrimer;
    }

    DefaultNucleotideSequence extractProduct(int pair) throws DocumentOperationException {
        return extractProduct(pairs.get(pair));
    }

    DefaultNucleotideSequence extractProduct(int forwardPrimerIndex, int reversePrimerIndex) throws DocumentOperationException {
        return extractProduct(createPrimerPair(forwardPrimerIndex, reversePrimerIndex));
    }

    PrimerPair createPrimerPair(int forwardPrimerIndex, int reversePrimerIndex) {
        // Indexes the full direction lists rather than pairs, so any combination becomes a
        // PrimerPair, including ones with an error. Callers must check getError or rely on
        // extraction to reject them.
        return new PrimerPair(forwardAnnotations.get(forwardPrimerIndex), reverseAnnotations.get(reversePrimerIndex), document);
    }

    private static SequenceAnnotation getFirstPrimerAnnotation(NucleotideSequenceDocument document, boolean forwards) {
        List<SequenceAnnotation> primers = getOrientedPrimers(document, forwards);
        // Searches the extracted product, where only the pair's own primers remain, and returns
        // null when a direction has none.
        return primers.isEmpty() ? null : primers.get(0);
    }

    private void updateAnnotations(PrimerPair pair, DefaultNucleotideSequence pcrProduct) {
        // Applies the same filter to the product's annotations and to each of its tracks.
        pcrProduct.setAnnotations(filterAnnotations(pair, pcrProduct, pcrProduct.getSequenceAnnotations()));

        SequenceTrack.Manager manager = pcrProduct.getTrackManager(true);
        if(manager != null) {
            //noinspection unchecked
            for(SequenceTrack track : (List<SequenceTrack>)(List)manager.getTracks()) {
                track.setAnnotations(filterAnnotations(pair, pcrProduct, track.getSequenceAnnotations(ProgressListener.EMPTY)));
            }
        }
    }

    private List<SequenceAnnotation> filterAnnotations(PrimerPair pair, DefaultNucleotideSequence pcrProduct, List<SequenceAnnotation> annotations) {
        // Only primer annotations are candidates for removal; all other annotation types pass
        // through. A primer stays when it matches either primer of the pair by content, not by
        // identity.
        List<SequenceAnnotation> filteredAnnotations = new ArrayList<SequenceAnnotation>(annotations);
        for(SequenceAnnotation a : getPrimerAnnotations(pcrProduct)) {
            if(!(isSameAnnotation(pair.reversePrimer, a) || isSameAnnotation(pair.forwardPrimer, a))) {
                filteredAnnotations.remove(a);
            }
        }
        return filteredAnnotations;
    }

    public static List<SequenceAnnotation> getPrimerAnnotations(NucleotideSequenceDocument sequence) {
        // The list holds forward-type annotations first, followed by reverse-type ones.
        return CollectionConcatenator.concatenate(SequenceUtilities.getAnnotationsOfType(sequence, "primer_bind", true),
                SequenceUtilities.getAnnotationsOfType(sequence, "primer_bind_reverse", true));
    }

    int getPrimerPairCount() {
        return pairs.size();
    }

    private List<PrimerPair> findPrimerPairs(Collection<SequenceAnnotation> forwardAnnotations, Collection<SequenceAnnotation> reverseAnnotations) {
        // Groups that occur more than once on one side are dropped from that side, so an ambiguous
        // group never forms a pair.
        Collection<SequenceAnnotation> forwards = uniqueByGroup(forwardAnnotations);
        Collection<SequenceAnnotation> reverses = uniqueByGroup(reverseAnnotations);

        List<PrimerPair> primerPairs = new NullIgnoringList<PrimerPair>(new PrimerPair[0]);

        for (SequenceAnnotation forward : forwards) {
            // Forward primers with an empty group are skipped. A null group is not skipped here,
            // but findAnnotationInGroup gives it no partner.
            if("".equals(getAnnotationGroup(forward))) continue;
            // A forward primer without a same-group reverse primer, or whose pair has an error,
            // produces null here.
            primerPairs.add(findPartnerPrimer(reverses, forward));
        }
        return primerPairs;
    }

    private PrimerPair findPartnerPrimer(Collection<SequenceAnnotation> partnerPrimerAnnotations, SequenceAnnotation primer) {
        return makePrimerPair(primer, findAnnotationInGroup(getAnnotationGroup(primer), partnerPrimerAnnotations));
    }

    private static String getAnnotationGroup(SequenceAnnotation a) {
        return a.getQualifierValue("annotation group");
    }

    private PrimerPair makePrimerPair(SequenceAnnotation forward, SequenceAnnotation reverse) {
        return reverse == null ? null : makeValidPrimerPair(forward, reverse);
    }

    private PrimerPair makeValidPrimerPair(SequenceAnnotation a, SequenceAnnotation reverse) {
        PrimerPair pair = new PrimerPair(a, reverse, document);
        // Only pairs for which PrimerPair reports no error are returned; all others become null.
        return pair.getError() == null ? pair : null;
    }

    // keeps one annotation per group, dropping every group that occurs more than once
    private Collection<SequenceAnnotation> uniqueByGroup(Collection<SequenceAnnotation> annotations) {
        // Example: groups A, B, A. The second A removes the first A and marks A as a duplicate, so
        // only B survives, and any later A is skipped.
        Map<String, SequenceAnnotation> annotationsByGroup = new LinkedHashMap<String, SequenceAnnotation>();
        Set<String> duplicateGroups = new HashSet<String>();
        for (SequenceAnnotation a : annotations) {
            String group = getAnnotationGroup(a);
            if(duplicateGroups.contains(group)) {
                continue;
            }
            if(annotationsByGroup.containsKey(group)) {
                annotationsByGroup.remove(group);
                duplicateGroups.add(group);
            } else {
                annotationsByGroup.put(group, a);
            }
        }
        return annotationsByGroup.values();
    }

    private static SequenceAnnotation findAnnotationInGroup(String group, Collection<SequenceAnnotation> filteredAnnotations) {
        // A null group matches nothing. Otherwise the first annotation in iteration order with an
        // equal group wins.
        if(group == null) {
            return null;
        }
        for(SequenceAnnotation a : filteredAnnotations) {
            if(group.equals(getAnnotationGroup(a))) {
                return a;
            }
        }
        return null;
    }

    private static List<SequenceAnnotation> getOrientedPrimers(NucleotideSequenceDocument sequence, boolean forwards) {
        List<SequenceAnnotation> orientedPrimers = new ArrayList<SequenceAnnotation>();
        for(SequenceAnnotation a : getPrimerAnnotations(sequence)) {
            // Because && binds tighter than ||, a primer is skipped if it has the wrong direction,
            // or if the sequence is linear and the primer falls outside it.
            if(!hasDirection(a, forwards) ||
                    !sequence.isCircular() && !isWithinSequence(sequence, a)) {
                continue;
            }
            orientedPrimers.add(a);
        }
        return orientedPrimers;
    }

    private static boolean isWithinSequence(NucleotideSequenceDocument sequence, SequenceAnnotation      a) {
        // Requires a single interval that lies within 1 and the sequence length, both ends
        // included.
        return a.getIntervals().size() == 1 &&
               a.getIntervals().get(0).getMinimumIndex() >= 1 &&
               a.getIntervals().get(0).getMaximumIndex() <= sequence.getSequenceLength();
    }

    private static boolean hasDirection(SequenceAnnotation a, boolean forwards) {
        List<SequenceAnnotationInterval> intervals = a.getIntervals();

        // Annotations with several intervals have no direction here, so they end up in neither
        // primer list.
        if(intervals.size() != 1)
            return false;
        SequenceAnnotationInterval.Direction direction = intervals.get(0).getDirection();
        return direction == SequenceAnnotationInterval.Direction.leftToRight && forwards ||
               direction == SequenceAnnotationInterval.Direction.rightToLeft && !forwards;
    }

    private static boolean isSameAnnotation(SequenceAnnotation primer, SequenceAnnotation a) {
        // Intervals are not compared, so a truncated copy in the product still matches the source
        // primer when its name, type and qualifiers are equal.
        return primer.getName().equals(a.getName()) &&
               primer.getType().equals(a.getType()) &&
               primer.getQualifiers().equals(a.getQualifiers());
    }
}
