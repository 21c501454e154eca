/*
 * Finds the restriction sites that the enzymes cutting a sequence would produce but that are not
 * already annotated on it. It first generates fresh site annotations for the enzymes from
 * InsertOptions.getEnzymesCuttingInsert. Then, for each existing restriction-site annotation, it
 * removes matching intervals from every generated annotation with the same recognition pattern.
 * Generated annotations left with no intervals are dropped. The generated list, mutated in place,
 * is what gets returned.
 */
package com.nordedex.plugins.cloning.insertoperation.insertoptions.insertfragmentoptions;

import com.nordedex.geneious.common.restrictionAnalysis.EnzymeSet;
import com.nordedex.geneious.publicapi.documents.sequence.NucleotideSequenceDocument;
import com.nordedex.geneious.publicapi.documents.sequence.SequenceAnnotation;
import com.nordedex.geneious.publicapi.documents.sequence.SequenceAnnotationInterval;
import com.nordedex.geneious.publicapi.documents.sequence.SequenceAnnotationInterval.Direction;
import com.nordedex.geneious.publicapi.plugin.DocumentOperationException;
import com.nordedex.options.IntegerRange;
import com.nordedex.plugins.cloning.insertoperation.RestrictionSiteCheck;
import com.nordedex.plugins.cloning.insertoperation.insertoptions.InsertOptions;
import com.nordedex.plugins.cloning.restrictionanalysis.RestrictionSiteAnnotationGenerator;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import jebl.util.ProgressListener;

class UnannotatedCutSiteFinder {
    static List<SequenceAnnotation> findUnannotatedCutSites(NucleotideSequenceDocument sequence) throws DocumentOperationException {
        List<SequenceAnnotation> enzymeSites = findEnzymeCutSites(sequence);
        List<SequenceAnnotation> annotatedSites = RestrictionSiteCheck.getRestrictionSiteAnnotations(sequence);

        return mergeAnnotationLists(annotatedSites, enzymeSites);
    }

    private static List<SequenceAnnotation> mergeAnnotationLists(List<SequenceAnnotation> annotatedSites, List<SequenceAnnotation> enzymeSites) {
        for(SequenceAnnotation annotation : annotatedSites) {
            mergeAnnotation(enzymeSites, annotation);
        }
        return enzymeSites;
    }

    private static void mergeAnnotation(List<SequenceAnnotation> enzymeSites, SequenceAnnotation annotation) {
        // Loops over a copy because generated annotations are removed from enzymeSites inside the
        // loop.
        for(SequenceAnnotation enzymeSite : new ArrayList<SequenceAnnotation>(enzymeSites)) {
            // One existing annotation can strip intervals from several generated annotations if
            // they share a recognition pattern.
            if(hasSameRecognitionPattern(annotation, enzymeSite)) {
                moveIntervals(enzymeSite, annotation);
                if(enzymeSite.getIntervals().isEmpty()) {
                    enzymeSites.remove(enzymeSite);
                }
            }
        }
    }

    private static void moveIntervals(SequenceAnnotation annotationToMergeInto, SequenceAnnotation annotationToMergeFrom) {
        for(SequenceAnnotationInterval interval : annotationToMergeFrom.getIntervals()) {
            final int oldIntervals = annotationToMergeInto.getIntervals().size();
            // Removes an identical interval if one is present; the interval count is compared
            // before and after to detect whether it matched.
            annotationToMergeInto.removeInterval(interval);
            if(annotationToMergeInto.getIntervals().size() == oldIntervals) {
                // If the exact interval was not found, the same bounds are tried again with
                // Direction.none. This way a generated interval that differs only by having no
                // direction is still removed.
                annotationToMergeInto.removeInterval(new SequenceAnnotationInterval(interval.getMinimumIndex(), interval.getMaximumIndex(), Direction.none));
            }
        }
    }

    private static boolean hasSameRecognitionPattern(SequenceAnnotation annotation, SequenceAnnotation enzymeSite) {
        // Matching is by the "Recognition pattern" qualifier text, not by enzyme name; equals is
        // called on the existing annotation's value.
        return annotation.getQualifierValue("Recognition pattern").equals(enzymeSite.getQualifierValue("Recognition pattern"));
    }

    private static List<SequenceAnnotation> findEnzymeCutSites(NucleotideSequenceDocument sequence) throws DocumentOperationException {
        EnzymeSet enzymesToSearch = new EnzymeSet("", InsertOptions.getEnzymesCuttingInsert(sequence));
        // Passed as the range of cut sites to report, bounded below by 1 and above only by
        // Integer.MAX_VALUE.
        IntegerRange cutSitesToReport = new IntegerRange(1, Integer.MAX_VALUE);
        // An empty list is given as the existing annotations; the comparison with the sequence's
        // own sites happens afterwards in mergeAnnotationLists.
        List<SequenceAnnotation> existingAnnotations = Collections.emptyList();

        RestrictionSiteAnnotationGenerator annotationGenerator = new RestrictionSiteAnnotationGenerator();
        try {
            return annotationGenerator.findSiteAnnotations(sequence, enzymesToSearch, cutSitesToReport, existingAnnotations, ProgressListener.EMPTY);
        } catch (DocumentOperationException.Canceled canceled) {
            // A cancellation is rethrown wrapped in a RuntimeException instead of as the checked
            // DocumentOperationException subtype.
            throw new RuntimeException(canceled);
        }
    }
}
