/*
 * Finds which restriction enzyme cut sites on a vector leave ends compatible with an insert, and
 * turns each one into a selectable option. findCutSiteOptions groups the cut annotations by how
 * many intervals they have. It then runs three passes in order: annotations with two cuts,
 * annotations with one cut, and every position-sorted pair of one-cut annotations. Each candidate
 * goes through isCompatibleCut, which splits the vector at the cuts with FragmentSplitter and
 * compares the SequenceEnds of the resulting fragment and of the insert. One progress listener is
 * shared out across the passes, and a cancel is raised as ProgressInterruptedIOException.
 */
package com.nordedex.plugins.cloning.insertoperation.insertoptions.vectorcutsiteoptions;

import com.nordedex.geneious.publicapi.documents.sequence.NucleotideSequenceDocument;
import com.nordedex.geneious.publicapi.documents.sequence.SequenceAnnotation;
import com.nordedex.geneious.publicapi.documents.sequence.SequenceAnnotationInterval;
import com.nordedex.geneious.publicapi.plugin.DocumentOperationException;
import com.nordedex.geneious.publicapi.utilities.ProgressInputStream;
import com.nordedex.plugins.cloning.insertoperation.FragmentSplitter;
import com.nordedex.plugins.cloning.insertoperation.insertoptions.SequenceEnds;
import com.nordedex.plugins.cloning.restrictionanalysis.EnzymeCut;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import jebl.util.CompositeProgressListener;
import jebl.util.ProgressListener;

class CutSiteFinder {
    /**
     * Results come back in pass order: two-cut options, then one-cut options, then pairs. If any
     * two-cut annotation is compatible, the first entry comes from one. Annotations with zero or
     * more than two intervals never appear.
     */
    static List<CutSiteOptionValue> findCutSiteOptions(NucleotideSequenceDocument vectorDocument,
                                                       NucleotideSequenceDocument insertDocument,
                                                       List<SequenceAnnotation> cutSites,
                                                       ProgressListener progressListener)
            throws DocumentOperationException, ProgressInputStream.ProgressInterruptedIOException {
        Map<Integer, List<SequenceAnnotation>> annotationsGroupedByNumberOfCuts = groupByCutCount(cutSites);

        List<CutSiteOptionValue> valuesForCutSiteSelector = new ArrayList<CutSiteOptionValue>();
        // The weights 1, 1 and 10 give the pair pass ten twelfths of the progress range, because
        // it tests every pair rather than each annotation once.
        CompositeProgressListener compositeProgressListener = new CompositeProgressListener(progressListener,
                new double[]{1, 1, 10});
        // Each beginSubtask moves the composite listener to its next weighted share, so the three
        // calls line up with the three weights in order.
        compositeProgressListener.beginSubtask();
        valuesForCutSiteSelector.addAll(findSingleCutSites(vectorDocument,
                insertDocument,
                annotationsGroupedByNumberOfCuts.get(2),
                compositeProgressListener));
        // This also catches a cancel when the previous pass had an empty list, since that pass
        // then never ran its own check.
        if (compositeProgressListener.isCanceled()) {
            throw new ProgressInputStream.ProgressInterruptedIOException();
        }
        compositeProgressListener.beginSubtask();
        // The pair pass below reuses this same one-cut list and sorts it in place. The map holds
        // fresh lists, so the caller's cutSites order is untouched.
        valuesForCutSiteSelector.addAll(findSingleCutSites(vectorDocument,
                insertDocument,
                annotationsGroupedByNumberOfCuts.get(1),
                compositeProgressListener));
        if (compositeProgressListener.isCanceled()) {
            throw new ProgressInputStream.ProgressInterruptedIOException();
        }
        compositeProgressListener.beginSubtask();
        valuesForCutSiteSelector.addAll(findPairCutSites(vectorDocument,
                insertDocument,
                annotationsGroupedByNumberOfCuts.get(1),
                compositeProgressListener));
        return valuesForCutSiteSelector;
    }

    /**
     * Tests every unordered pair of one-cut annotations once, as (earlier, later) after sorting.
     * With 4 annotations that is 6 isCompatibleCut calls, and each one splits the vector.
     */
    private static List<CutSiteOptionValue> findPairCutSites(NucleotideSequenceDocument vectorDocument,
                                                             NucleotideSequenceDocument insertDocument,
                                                             List<SequenceAnnotation> singleCutAnnotations,
                                                             ProgressListener progressListener)
            throws DocumentOperationException, ProgressInputStream.ProgressInterruptedIOException {
        List<CutSiteOptionValue> cutSiteValues = new ArrayList<CutSiteOptionValue>();
        // Sorting first means enzyme1 is always the annotation whose first interval starts
        // earlier. That fixes the order of the names in each pair option.
        sortByPosition(singleCutAnnotations);
        for (int i = 0; i < singleCutAnnotations.size(); i++) {
            for (int j = i + 1; j < singleCutAnnotations.size(); j++) { //<-O(n^2)
                SequenceAnnotation enzyme1CutSite = singleCutAnnotations.get(i);
                SequenceAnnotation enzyme2CutSite = singleCutAnnotations.get(j);
                // Each EnzymeCut uses interval 0, the only interval of a one-cut annotation.
                if (isCompatibleCut(vectorDocument, insertDocument,
                        Arrays.asList(
                                new EnzymeCut(enzyme1CutSite, 0),
                                new EnzymeCut(enzyme2CutSite, 0)
                        ))) {
                    cutSiteValues.add(new CutSiteOptionValue(enzyme1CutSite, enzyme2CutSite));
                }
                if (progressListener.isCanceled()) {
                    throw new ProgressInputStream.ProgressInterruptedIOException();
                }
            }
            // Progress is reported per row, not per pair. With 4 annotations it steps 0, 0.25,
            // 0.5, 0.75, and later rows hold fewer pairs, so the steps are uneven in time.
            progressListener.setProgress((double) i / singleCutAnnotations.size());
        }
        return cutSiteValues;
    }

    /**
     * Orders by the first interval's minimum index, then by its maximum index on a tie. Only
     * interval 0 is looked at.
     */
    private static void sortByPosition(List<SequenceAnnotation> annotations) {
        Collections.sort(annotations, new Comparator<SequenceAnnotation>() {
            public int compare(SequenceAnnotation annotation1, SequenceAnnotation annotation2) {
                final SequenceAnnotationInterval interval1 = annotation1.getIntervals().get(0);
                final SequenceAnnotationInterval interval2 = annotation2.getIntervals().get(0);
                int diff = interval1.getMinimumIndex() - interval2.getMinimumIndex();
                if (diff == 0) {
                    diff = interval1.getMaximumIndex() - interval2.getMaximumIndex();
                }
                return diff;
            }
        });
    }

    /**
     * Makes one option for each annotation whose cuts, all intervals applied together, give
     * compatible ends. For a two-cut annotation both cuts are applied at once, so the same enzyme
     * cuts the vector twice.
     */
    private static List<CutSiteOptionValue> findSingleCutSites(NucleotideSequenceDocument vectorDocument,
                                                               NucleotideSequenceDocument insertDocument,
                                                               List<SequenceAnnotation> cutSites,
                                                               ProgressListener progressListener)
            throws DocumentOperationException, ProgressInputStream.ProgressInterruptedIOException {
        List<CutSiteOptionValue> cutSiteValues = new ArrayList<CutSiteOptionValue>();
        for (SequenceAnnotation annotation : cutSites) {
            List<EnzymeCut> singleCutPositions = new ArrayList<EnzymeCut>();
            for (int i = 0; i < annotation.getIntervals().size(); i++) {
                singleCutPositions.add(new EnzymeCut(annotation, i));
            }
            if (isCompatibleCut(vectorDocument, insertDocument, singleCutPositions)) {
                cutSiteValues.add(new CutSiteOptionValue(annotation));
            }
            if (progressListener.isCanceled()) {
                throw new ProgressInputStream.ProgressInterruptedIOException();
            }
        }
        return cutSiteValues;
    }

    /**
     * Two overlapping cuts are rejected before any splitting. Otherwise the vector is split at the
     * given cuts, and the fragment the splitter returns in its vector field is compared with the
     * insert. SequenceEnds.areCompatible alone decides the result.
     */
    private static boolean isCompatibleCut(NucleotideSequenceDocument vectorDocument,
                                           NucleotideSequenceDocument insertDocument,
                                           List<EnzymeCut> cutPositions)
            throws DocumentOperationException {
        // Only a two-cut list can overlap; a single cut skips this test.
        if (cutPositions.size() == 2) {
            if (cutPositions.get(0).overlaps(cutPositions.get(1))) {
                return false;
            }
        }
        final NucleotideSequenceDocument selectedInsert = FragmentSplitter.splitAlongFragments(vectorDocument, cutPositions).vector;
        return SequenceEnds.areCompatible(new SequenceEnds(insertDocument), new SequenceEnds(selectedInsert));
    }

    @SuppressWarnings({"unchecked"})
    private static Map<Integer, List<SequenceAnnotation>> groupByCutCount(List<SequenceAnnotation> annotationsFromEnzymes) {
        Map<Integer, List<SequenceAnnotation>> sortMap= new HashMap<Integer, List<SequenceAnnotation>>();
        sortMap.put(1, new ArrayList<SequenceAnnotation>());
        sortMap.put(2, new ArrayList<SequenceAnnotation>());
        for(SequenceAnnotation annotation : annotationsFromEnzymes) {
            int cuts = annotation.getIntervals().size();
            if(cuts == 1 || cuts == 2) {
                sortMap.get(cuts).add(annotation);
            }
        }
        return sortMap;
    }

}
