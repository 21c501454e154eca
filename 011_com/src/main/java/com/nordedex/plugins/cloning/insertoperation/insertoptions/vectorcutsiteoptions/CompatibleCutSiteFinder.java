/*
 * Works out which restriction cut sites in a vector let a given insert be ligated in. It does this
 * by digesting the vector at candidate sites and comparing the vector fragment's end overhangs
 * with the insert's. findCompatible first splits the candidates by how many intervals each has,
 * then tests three kinds of option in order: a two-interval annotation cut at both of its
 * intervals, a one-interval annotation cut alone, and every pair of one-interval annotations.
 * Every test goes through isCompatible, and cancellation is checked within each stage and between
 * them.
 */
package com.nordedex.plugins.cloning.insertoperation.insertoptions.vectorcutsiteoptions;

import com.nordedex.geneious.plugins.ProgressInputStream;
import com.nordedex.geneious.publicapi.documents.sequence.NucleotideSequenceDocument;
import com.nordedex.geneious.publicapi.documents.sequence.SequenceAnnotation;
import com.nordedex.geneious.publicapi.documents.sequence.SequenceAnnotationInterval;
import com.nordedex.geneious.publicapi.plugin.DocumentOperationException;
import com.nordedex.plugins.cloning.insertoperation.InsertDigester;
import com.nordedex.plugins.cloning.insertoperation.insertoptions.OverhangPair;
import com.nordedex.plugins.cloning.restrictionanalysis.RestrictionSite;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import jebl.util.CompositeProgressListener;
import jebl.util.ProgressListener;

class CompatibleCutSiteFinder {

    /**
     * Given a list of {@link com.nordedex.geneious.publicapi.documents.sequence.SequenceAnnotation}s representing cut sites found
     * in the polylinker region, checks which of those cut sites, when used, produce a vector with compatible ends with the insert.
     */
    static List<CutSiteOptionValue> findCompatible(NucleotideSequenceDocument vector, NucleotideSequenceDocument insert, List<SequenceAnnotation> allCutSites, ProgressListener listener) throws DocumentOperationException, ProgressInputStream.ProgressInterruptedIOException {
        // Keys 1 and 2 are always present in this map, so the get calls below never return null,
        // even when no annotation has that interval count.
        Map<Integer, List<SequenceAnnotation>> annotations = groupBySiteCount(allCutSites);
        List<CutSiteOptionValue> options = new ArrayList<CutSiteOptionValue>();
        // The pair stage gets weight 10 against 1 for each single stage; it digests n*(n-1)/2
        // pairs for n one-interval sites, for example 45 for 10.
        CompositeProgressListener composite = new CompositeProgressListener(listener, new double[] {1, 1, 10});

        composite.beginSubtask();
        // Two-interval annotations come first, each tried as one option that cuts at both of its
        // intervals.
        options.addAll(findSingles(vector, insert, annotations.get(2), composite));
        if (composite.isCanceled()) {
            throw new ProgressInputStream.ProgressInterruptedIOException();
        }

        composite.beginSubtask();
        options.addAll(findSingles(vector, insert, annotations.get(1), composite));
        if (composite.isCanceled()) {
            throw new ProgressInputStream.ProgressInterruptedIOException();
        }

        composite.beginSubtask();
        // No cancel check follows because findPairs checks after every pair and throws itself.
        options.addAll(findPairs(vector, insert, annotations.get(1), composite));

        return options;
    }

    /**
     * Tries each unordered pair of one-interval annotations as the two vector cuts, using interval
     * 0 of each. Sorting the list in place first means annotation1 of each option never lies after
     * annotation2.
     */
    private static List<CutSiteOptionValue> findPairs(NucleotideSequenceDocument vector, NucleotideSequenceDocument insert, List<SequenceAnnotation> afterInsert, ProgressListener listener) throws DocumentOperationException, ProgressInputStream.ProgressInterruptedIOException {
        List<CutSiteOptionValue> options = new ArrayList<CutSiteOptionValue>();
        sortByPosition(afterInsert);
        for (int i = 0; i < afterInsert.size(); i++) {
            for (int j = i + 1; j < afterInsert.size(); j++) {
                SequenceAnnotation annotation1 = afterInsert.get(i);
                SequenceAnnotation annotation2 = afterInsert.get(j);
                List<RestrictionSite> sites = Arrays.asList(new RestrictionSite(annotation1, 0), new RestrictionSite(annotation2, 0));
                if (isCompatible(vector, insert, sites)) {
                    options.add(new CutSiteOptionValue(annotation1, annotation2));
                }
                if (listener.isCanceled()) {
                    throw new ProgressInputStream.ProgressInterruptedIOException();
                }
            }
            // Progress moves once per outer index, so 4 sites report 0, 0.25, 0.5 and 0.75 and
            // never reach 1 here.
            listener.setProgress((double)i/afterInsert.size());
        }
        return options;

    }

    /**
     * Orders by the first interval's minimum index, breaking ties by its maximum index; for
     * example [5..10] sorts before [5..12] because 10 - 12 is negative.
     */
    private static void sortByPosition(List<SequenceAnnotation> afterInsert) {
        Collections.sort(afterInsert, new Comparator<SequenceAnnotation>() {
            public int compare(SequenceAnnotation o1, SequenceAnnotation o2) {
                SequenceAnnotationInterval interval1 = o1.getIntervals().get(0);
                SequenceAnnotationInterval interval2 = o2.getIntervals().get(0);
                int compare = interval1.getMinimumIndex() - interval2.getMinimumIndex();
                if (compare == 0) {
                    compare = interval1.getMaximumIndex() - interval2.getMaximumIndex();
                }
                return compare;
            }
        });
    }

    /**
     * Treats each annotation as a single option cutting at all of its intervals, with one
     * RestrictionSite per interval index.
     */
    private static List<CutSiteOptionValue> findSingles(NucleotideSequenceDocument vector, NucleotideSequenceDocument insert, List<SequenceAnnotation> annotations, ProgressListener listener) throws DocumentOperationException, ProgressInputStream.ProgressInterruptedIOException {
        List<CutSiteOptionValue> options = new ArrayList<CutSiteOptionValue>();
        for (SequenceAnnotation singleCut : annotations) {
            List<RestrictionSite> sites = new ArrayList<RestrictionSite>();
            for (int i = 0; i < singleCut.getIntervals().size(); i++) {
                sites.add(new RestrictionSite(singleCut, i));
            }
            if (isCompatible(vector, insert, sites)) {
                options.add(new CutSiteOptionValue(singleCut));
            }
            if (listener.isCanceled()) {
                throw new ProgressInputStream.ProgressInterruptedIOException();
            }
        }
        return options;
    }

    private static boolean isCompatible(NucleotideSequenceDocument vector, NucleotideSequenceDocument insert, List<RestrictionSite> sites) throws DocumentOperationException {
        // A two-site list whose sites overlap is rejected before any digest is attempted.
        if (sites.size() == 2 && sites.get(0).overlaps(sites.get(1))) {
            return false;
        }
        // Only the vector part of the digest is kept; its overhangs are compared with the insert's
        // own ends, read from the insert as given.
        NucleotideSequenceDocument vectorFragment = InsertDigester.digestWithSites(vector, sites).vector;
        OverhangPair insertOverhang = new OverhangPair(insert);
        OverhangPair vectorOverhang = new OverhangPair(vectorFragment);
        return OverhangPair.isCompatible(insertOverhang, vectorOverhang);
    }

    private static Map<Integer, List<SequenceAnnotation>> groupBySiteCount(List<SequenceAnnotation> annotations) {
        Map<Integer, List<SequenceAnnotation>> map = new HashMap<Integer, List<SequenceAnnotation>>();
        map.put(1, new ArrayList<SequenceAnnotation>());
        map.put(2, new ArrayList<SequenceAnnotation>());
        for (SequenceAnnotation annotation : annotations) {
            // Annotations with no interval or more than two are dropped and never become options.
            int groupIndex = annotation.getIntervals().size();
            if (groupIndex == 1 || groupIndex == 2) {
                map.get(groupIndex).add(annotation);
            }
        }
        return map;
    }

}
