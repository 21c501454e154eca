/*
 * Finds the restriction sites in the whole insert that aren't already annotated on it. It runs a
 * restriction analysis with the enzymes chosen by FirstRunInsertOptions.findEnzymes. Then, for
 * each site already annotated on the insert, it strips matching intervals from every generated
 * annotation with the same recognition pattern, dropping any generated annotation left with no
 * intervals. What remains feeds the extra-cut warning in InsertFragmentOptions.
 */
package com.nordedex.plugins.cloning.insertoperation.insertoptions.insertfragmentoptions;

import com.nordedex.geneious.common.restrictionAnalysis.EnzymeSet;
import com.nordedex.geneious.publicapi.documents.sequence.SequenceAnnotation;
import com.nordedex.geneious.publicapi.documents.sequence.SequenceAnnotationInterval;
import com.nordedex.geneious.publicapi.documents.sequence.SequenceDocument;
import com.nordedex.geneious.publicapi.plugin.DocumentOperationException;
import com.nordedex.options.e;
import com.nordedex.plugins.cloning.insertoperation.RestrictionSiteAnnotations;
import com.nordedex.plugins.cloning.insertoperation.insertoptions.FirstRunInsertOptions;
import com.nordedex.plugins.cloning.restrictionanalysis.RestrictionSiteAnnotationGenerator;
import com.nordedex.plugins.cloning.restrictionanalysis.options.RestrictionAnalysisOptions;

import java.util.ArrayList;
import java.util.List;

import jebl.util.ProgressListener;

class SiteAnnotationMerger {

    static List<SequenceAnnotation> mergeSiteAnnotations(SequenceDocument wholeInsert) throws DocumentOperationException {
        List<SequenceAnnotation> restrictionSiteAnnotations = findRestrictionSites(wholeInsert);
        // The generated annotations are both mutated and returned; the annotated sites only supply
        // the intervals to remove.
        return mergeInto(RestrictionSiteAnnotations.getAnnotatedSites(wholeInsert), restrictionSiteAnnotations);
    }

    private static List<SequenceAnnotation> mergeInto(List<SequenceAnnotation> source, List<SequenceAnnotation> target) {
        for (SequenceAnnotation annotation : source) {
            mergeAnnotation(target, annotation); //removes the source intervals from target annotations that have the same recognition pattern
        }
        return target;
    }

    private static void mergeAnnotation(List<SequenceAnnotation> targetAnnotations, SequenceAnnotation sequenceAnnotation) {
        // Iterates over a copy so that removing from targetAnnotations inside the loop doesn't
        // break the iteration.
        List<SequenceAnnotation> annotationIterator = new ArrayList<SequenceAnnotation>(targetAnnotations);
        for (SequenceAnnotation sequenceAnnotation1 : annotationIterator) {
            if(haveSameRecognitionPattern(sequenceAnnotation, sequenceAnnotation1)) {
                moveIntervals(sequenceAnnotation1, sequenceAnnotation);
                // A generated annotation whose every site is already annotated is dropped
                // entirely, so an enzyme with no extra cuts produces no warning.
                if(sequenceAnnotation1.getIntervals().isEmpty()) {
                    targetAnnotations.remove(sequenceAnnotation1);
                }
            }
        }
    }

    // removes each interval of sourceAnnotation from targetAnnotation, also ignoring direction
    private static void moveIntervals(SequenceAnnotation targetAnnotation, SequenceAnnotation sourceAnnotation) {
        for (SequenceAnnotationInterval interval : sourceAnnotation.getIntervals()) {
            // Whether removal worked is judged by the interval count. If the count is unchanged,
            // one retry is made with the same bounds and Direction.none.
            int originalIntervalCount = targetAnnotation.getIntervals().size();
            targetAnnotation.removeInterval(interval);
            if(targetAnnotation.getIntervals().size() == originalIntervalCount) {
                targetAnnotation.removeInterval(new SequenceAnnotationInterval(interval.getMinimumIndex(), interval.getMaximumIndex(), SequenceAnnotationInterval.Direction.none));
            }
        }
    }

    private static boolean haveSameRecognitionPattern(SequenceAnnotation sequenceAnnotation, SequenceAnnotation sequenceAnnotation1) {
        // Patterns must match as exact strings. The qualifier is read from the annotated site, and
        // its value is dereferenced.
        return sequenceAnnotation.getQualifierValue("Recognition pattern").equals(sequenceAnnotation1.getQualifierValue("Recognition pattern"));
    }


    private static List<SequenceAnnotation> findRestrictionSites(SequenceDocument wholeInsert) throws DocumentOperationException {
        EnzymeSet expressIIEnzymes = new EnzymeSet("", FirstRunInsertOptions.findEnzymes(wholeInsert));
        e cutoffValue = new e(1, Integer.MAX_VALUE);
        new RestrictionSiteAnnotationGenerator();
        try {
            // Cancellation is rethrown unchecked, so callers see only a plain
            // DocumentOperationException from the analysis.
            return RestrictionSiteAnnotationGenerator.generateAnnotations(
                    wholeInsert,
                    expressIIEnzymes,
                    cutoffValue,
                    new RestrictionAnalysisOptions.Settings(),
                    ProgressListener.EMPTY
            );
        } catch (DocumentOperationException.Canceled canceled) {
            //can't get cancelled as we don't show progress
            throw new RuntimeException(canceled);
        }
    }


}
