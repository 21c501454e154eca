/*
 * Filters restriction sites down to those whose cut fragment has ends compatible with an insert,
 * turning each match into an option value. Sites are grouped by interval count, so an enzyme
 * hitting twice is one two-interval site and an enzyme hitting once is a one-interval site.
 * Two-interval sites are tested alone, single sites alone, then every pair of single sites. Each
 * candidate is cut out by InsertFragmenter and its ends compared with the insert's through
 * FragmentEnds. A ProgressInterruptedIOException is thrown as soon as the listener reports
 * cancellation between candidates or between stages.
 */
package com.nordedex.plugins.cloning.insertoperation.insertoptions.vectorcutsiteoptions;

import com.nordedex.geneious.common.sequenceconcatenation.ConcatenationInput;
import com.nordedex.geneious.publicapi.documents.sequence.NucleotideSequenceDocument;
import com.nordedex.geneious.publicapi.documents.sequence.SequenceAnnotation;
import com.nordedex.geneious.publicapi.plugin.DocumentOperationException;
import com.nordedex.geneious.publicapi.utilities.ProgressInputStream;
import com.nordedex.plugins.cloning.insertoperation.InsertFragmenter;
import com.nordedex.plugins.cloning.insertoperation.insertoptions.AnnotationSorter;
import com.nordedex.plugins.cloning.insertoperation.insertoptions.FragmentEnds;
import com.nordedex.plugins.cloning.restrictionanalysis.RestrictionInformation;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import jebl.util.CompositeProgressListener;
import jebl.util.ProgressListener;

class CutSiteFinder {

    /**
     * Checks sites cutting twice, then sites cutting once, then every pair of sites cutting once,
     * keeping those whose cut fragment has ends compatible with the insert.
     */
    static List<CutSiteOptionValue> findCompatibleCutSites(ConcatenationInput<NucleotideSequenceDocument> sequenceContext,
                                                           NucleotideSequenceDocument insert,
                                                           List<SequenceAnnotation> cutSites5Prime,
                                                           ProgressListener progressListener)
            throws DocumentOperationException, ProgressInputStream.ProgressInterruptedIOException {

        // Keys 1 and 2 are always present, so the get calls below never return null, though their
        // lists can be empty.
        Map<Integer, List<SequenceAnnotation>> groupedSites = groupByIntervalCount(cutSites5Prime);
        List<CutSiteOptionValue> compatibleSites = new ArrayList<CutSiteOptionValue>();
        // Three stages weighted 1, 1 and 10, so the pair search fills about 10/12 of the bar.
        CompositeProgressListener compositeProgressListener = new CompositeProgressListener(progressListener, 1.0, 1.0, 10.0);
        compositeProgressListener.beginSubtask();
        // Two-interval sites, then single sites, then pairs: this order becomes the order of
        // choices shown, and VectorCutSiteOptions takes the first entry as the default.
        compatibleSites.addAll(findSingleCutSites(sequenceContext, insert, groupedSites.get(2), compositeProgressListener));
        // Cancellation is also checked between stages, so an empty stage still stops the run.
        if(compositeProgressListener.isCanceled()) throw new ProgressInputStream.ProgressInterruptedIOException();
        compositeProgressListener.beginSubtask();
        compatibleSites.addAll(findSingleCutSites(sequenceContext, insert, groupedSites.get(1), compositeProgressListener));
        if(compositeProgressListener.isCanceled()) throw new ProgressInputStream.ProgressInterruptedIOException();
        compositeProgressListener.beginSubtask();
        compatibleSites.addAll(findPairCutSites(sequenceContext, insert, groupedSites.get(1), compositeProgressListener));
        return compatibleSites;
    }
    private static List<CutSiteOptionValue> findPairCutSites(
            ConcatenationInput<NucleotideSequenceDocument> sequenceContext,
            NucleotideSequenceDocument insert, List<SequenceAnnotation> pairSites,
            ProgressListener progressListener
    ) throws DocumentOperationException, ProgressInputStream.ProgressInterruptedIOException {
        List<CutSiteOptionValue> compatibleValues = new ArrayList<CutSiteOptionValue>();
        // Sorts the shared single-site list in place; this runs after the single-site stage has
        // used it, and it ensures anno1 lies before anno2 in each pair.
        AnnotationSorter.sortByPosition(pairSites);
        // Tries every unordered pair once: with 4 single sites that is 3 + 2 + 1 + 0 = 6 tests.
        for(int i = 0; i < pairSites.size(); i++) {
            for(int j = i + 1; j < pairSites.size(); j++) {
                SequenceAnnotation anno1 = pairSites.get(i);
                SequenceAnnotation anno2 = pairSites.get(j);
                // Interval index 0 is the only one, since these sites all have exactly one
                // interval.
                if(producesSameSequence(sequenceContext, insert, Arrays.asList(new RestrictionInformation(anno1, 0), new RestrictionInformation(anno2, 0)))) {
                    compatibleValues.add(new CutSiteOptionValue(anno1, anno2));
                }
                if(progressListener.isCanceled()) {
                    throw new ProgressInputStream.ProgressInterruptedIOException();
                }
            }
            // Progress moves per outer row, so it advances unevenly: early rows hold more pairs
            // than later ones.
            progressListener.setProgress((double)i / pairSites.size());
        }
        return compatibleValues;
    }

    private static List<CutSiteOptionValue> findSingleCutSites(
            ConcatenationInput<NucleotideSequenceDocument> sequenceContext,
            NucleotideSequenceDocument insert, List<SequenceAnnotation> singleSites,
            ProgressListener progressListener
    ) throws DocumentOperationException, ProgressInputStream.ProgressInterruptedIOException {
        List<CutSiteOptionValue> compatibleValues = new ArrayList<CutSiteOptionValue>();
        for (SequenceAnnotation anno : singleSites) {
            List<RestrictionInformation> cuts = new ArrayList<RestrictionInformation>();
            // One cut per interval, so a two-interval site passes both cuts and a single site
            // passes one.
            for (int i = 0; i < anno.getIntervals().size(); i++) {
                cuts.add(new RestrictionInformation(anno, i));
            }
            if(producesSameSequence(sequenceContext, insert, cuts)) {
                compatibleValues.add(new CutSiteOptionValue(anno));
            }

            if(progressListener.isCanceled()) {
                throw new ProgressInputStream.ProgressInterruptedIOException();
            }
        }
        return compatibleValues;
    }

    private static boolean producesSameSequence(ConcatenationInput<NucleotideSequenceDocument> sequenceContext, NucleotideSequenceDocument insert, List<RestrictionInformation> cuts5Prime)
            throws DocumentOperationException {
        // Two conflicting cuts are rejected before any fragment is built; a single cut never
        // reaches this check.
        if(cuts5Prime.size() == 2 && cuts5Prime.get(0).conflictsWith(cuts5Prime.get(1))) {
            return false;
        }
        NucleotideSequenceDocument fragment =
                InsertFragmenter.buildFragmentsFromCuts(sequenceContext, cuts5Prime).fragment;
        // Compatibility depends only on how the fragment's ends compare with the insert's, as
        // judged by FragmentEnds.
        FragmentEnds desiredEnds = new FragmentEnds(insert);
        FragmentEnds fragmentEnds = new FragmentEnds(fragment);
        return FragmentEnds.isCompatibleWith(desiredEnds, fragmentEnds);
    }
    
    private static Map<Integer, List<SequenceAnnotation>> groupByIntervalCount(List<SequenceAnnotation> sites) {
        Map<Integer, List<SequenceAnnotation>> sitesByIntervals = new HashMap<Integer, List<SequenceAnnotation>>();
        sitesByIntervals.put(1, new ArrayList<SequenceAnnotation>());
        sitesByIntervals.put(2, new ArrayList<SequenceAnnotation>());
        for (SequenceAnnotation site : sites) {
            int numIntervals = site.getIntervals().size();
            // Sites with zero or three or more intervals are skipped, for example an enzyme
            // hitting three times.
            if (numIntervals != 1 && numIntervals != 2) {
                continue;
            }
            sitesByIntervals.get(numIntervals).add(site);
        }
        return sitesByIntervals;
    }

}
