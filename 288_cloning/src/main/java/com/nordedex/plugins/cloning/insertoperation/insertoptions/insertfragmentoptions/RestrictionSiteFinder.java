/*
 * Finds restriction sites on a document that its existing restriction annotations do not already
 * account for. It runs a fresh restriction analysis with the document's cutting enzymes. Then, for
 * each existing annotation, it removes the matching intervals from fresh results that share its
 * recognition pattern, dropping any result left with no intervals. What remains feeds the enzyme
 * warning about additional cut positions.
 */
package com.nordedex.plugins.cloning.insertoperation.insertoptions.insertfragmentoptions;

import com.nordedex.geneious.common.restrictionAnalysis.EnzymeSet;
import com.nordedex.geneious.publicapi.documents.sequence.NucleotideSequenceDocument;
import com.nordedex.geneious.publicapi.documents.sequence.SequenceAnnotation;
import com.nordedex.geneious.publicapi.documents.sequence.SequenceAnnotationInterval;
import com.nordedex.geneious.publicapi.plugin.DocumentOperationException;
import com.nordedex.options.IntRange;
import com.nordedex.plugins.cloning.insertoperation.RestrictionSiteChecker;
import com.nordedex.plugins.cloning.insertoperation.insertoptions.FirstRunInsertOptions;
import com.nordedex.plugins.cloning.restrictionanalysis.RestrictionSiteAnnotationGenerator;
import com.nordedex.plugins.cloning.restrictionanalysis.options.RestrictionAnalysisOptions;

import java.util.ArrayList;
import java.util.List;

import jebl.util.ProgressListener;

class RestrictionSiteFinder {

    static List<SequenceAnnotation> findSites(NucleotideSequenceDocument document) throws DocumentOperationException {
        List<SequenceAnnotation> fragments = findAnnotations(document);
        List<SequenceAnnotation> cuttingEnzymes = RestrictionSiteChecker.findRestrictionAnnotations(document);
        // The existing annotations are subtracted from the freshly found sites; the returned list
        // is the fresh list, modified in place.
        return mergeAnnotations(cuttingEnzymes, fragments);
    }

    private static List<SequenceAnnotation> mergeAnnotations(List<SequenceAnnotation> fragmentAnnotations, List<SequenceAnnotation> fragmentEnds) {
        for (SequenceAnnotation restrictionAnnotation : fragmentAnnotations) {
            mergeAnnotation(fragmentEnds, restrictionAnnotation);
        }
        return fragmentEnds;
    }

    private static void mergeAnnotation(List<SequenceAnnotation> fragmentEnds, SequenceAnnotation restrictionAnnotation) {
        // Iterates over a copy because removing from fragmentEnds while looping over it directly
        // would throw ConcurrentModificationException.
        for (SequenceAnnotation fragmentEnd : new ArrayList<SequenceAnnotation>(fragmentEnds)) {
            if (hasSamePattern(restrictionAnnotation, fragmentEnd)) {
                moveIntervals(fragmentEnd, restrictionAnnotation);
                if (fragmentEnd.getIntervals().isEmpty()) {
                    fragmentEnds.remove(fragmentEnd);
                }
            }
        }
    }

    private static void moveIntervals(SequenceAnnotation fragmentEnd, SequenceAnnotation restrictionAnnotation) {
        for (SequenceAnnotationInterval interval : restrictionAnnotation.getIntervals()) {
            int before = fragmentEnd.getIntervals().size();
            fragmentEnd.removeInterval(interval);
            // If the exact interval, direction included, was not present, retry with direction
            // none so a match on positions alone is still removed.
            if (fragmentEnd.getIntervals().size() == before) {
                fragmentEnd.removeInterval(new SequenceAnnotationInterval(interval.getMinimumIndex(), interval.getMaximumIndex(), SequenceAnnotationInterval.Direction.none));
            }
        }
    }

    private static boolean hasSamePattern(SequenceAnnotation restrictionAnnotation, SequenceAnnotation fragmentEnd) {
        // Matches on recognition pattern text rather than enzyme name, so existing and fresh
        // annotations pair up whenever their patterns are equal.
        return restrictionAnnotation.getQualifierValue("Recognition pattern").equals(fragmentEnd.getQualifierValue("Recognition pattern"));
    }

    private static List<SequenceAnnotation> findAnnotations(NucleotideSequenceDocument insertDocument) throws DocumentOperationException {
        EnzymeSet enzymeSet = new EnzymeSet("", FirstRunInsertOptions.findCuttingEnzymes(insertDocument));
        // A minimum of one cut and no practical maximum means every enzyme that cuts at least once
        // is reported.
        IntRange maxCuts = new IntRange(1, Integer.MAX_VALUE);
        new RestrictionSiteAnnotationGenerator();
        try {
            return RestrictionSiteAnnotationGenerator.findRestrictionSites(insertDocument, enzymeSet, maxCuts, new RestrictionAnalysisOptions.MatchSettings(), ProgressListener.EMPTY);
        } catch (DocumentOperationException.Canceled canceled) {
            throw new RuntimeException(canceled);
        }
    }
}
