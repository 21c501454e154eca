/*
 * Cuts a nucleotide sequence at its annotated restriction sites into linear fragments, and picks
 * one fragment as the vector while the rest become inserts. digestAndSplit first checks for valid
 * sites with InsertValidator, then digests using only the existing site annotations, splits at the
 * resulting cut positions and strips restriction-site annotations from every piece. splitBySites
 * instead takes its sites from the caller. Both paths go through splitByRestrictionsWithMap, which
 * sorts the sites, flattens their cut positions and hands them to splitAtCutsWithMap, where each
 * fragment is extracted and given overhang annotations at its cut ends. buildResult then separates
 * the kept fragment from the others by index.
 */
package com.nordedex.plugins.cloning.insertoperation;

import com.nordedex.components.ProgressTask;
import com.nordedex.geneious.common.restrictionAnalysis.CutPosition;
import com.nordedex.geneious.common.restrictionAnalysis.EnzymeSetDocument;
import com.nordedex.geneious.common.sequenceconcatenation.UrnDocumentPair;
import com.nordedex.geneious.publicapi.documents.AnnotatedPluginDocument;
import com.nordedex.geneious.publicapi.documents.DocumentUtilities;
import com.nordedex.geneious.publicapi.documents.URN;
import com.nordedex.geneious.publicapi.documents.sequence.EditableSequenceDocument;
import com.nordedex.geneious.publicapi.documents.sequence.NucleotideSequenceDocument;
import com.nordedex.geneious.publicapi.documents.sequence.SequenceAnnotation;
import com.nordedex.geneious.publicapi.documents.sequence.SequenceAnnotationInterval;
import com.nordedex.geneious.publicapi.implementations.SequenceExtractionUtilities;
import com.nordedex.geneious.publicapi.implementations.sequence.DefaultNucleotideSequence;
import com.nordedex.geneious.publicapi.plugin.DocumentOperationException;
import com.nordedex.geneious.publicapi.plugin.TestGeneious;
import com.nordedex.geneious.publicapi.utilities.SequenceUtilities;
import com.nordedex.plugins.cloning.CloningPlugin;
import com.nordedex.plugins.cloning.restrictionanalysis.RestrictionInformation;
import com.nordedex.plugins.cloning.restrictionanalysis.digestion.CutSiteFinder;
import com.nordedex.plugins.cloning.restrictionanalysis.digestion.DigestOperation;
import com.nordedex.plugins.cloning.restrictionanalysis.options.DigestOptions;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

import jebl.util.ProgressListener;

public class InsertFragments {
    private static DigestOperation digestOperation = CloningPlugin.defaultDigestOperation;

    /**
     * Replaces the class-wide digest operation; the field is static, so the change applies to
     * every caller in the process.
     */
    public static void setDigestOperation(DigestOperation digestOp) {
        digestOperation = digestOp;
    }

    /**
     * Outcome of a split: the fragment kept as the vector, the remaining fragments in their
     * original order, and the source URN and name.
     */
    public static class FragmentResult {
        public final URN urn;
        public final NucleotideSequenceDocument vector;
        public final List<NucleotideSequenceDocument> fragments;
        public final String name;

        public FragmentResult(URN urn, String name, NucleotideSequenceDocument vector, List<NucleotideSequenceDocument> fragments) {
            this.urn = urn;
            this.vector = vector;
            this.fragments = fragments;
            this.name = name;
        }

        /**
         * Casts every document to DefaultNucleotideSequence, so a result holding any other
         * sequence type fails with ClassCastException; vector must also be non-null.
         */
        void removeEnzymeAnnotations() {
            stripAnnotations((DefaultNucleotideSequence)vector);
            for (NucleotideSequenceDocument annotatedPluginDocument : fragments) {
                stripAnnotations((DefaultNucleotideSequence)annotatedPluginDocument);
            }
        }

        /**
         * Removes every annotation that findRestrictionSites reports for the document, then writes
         * the remaining list back with setAnnotations.
         */
        private static void stripAnnotations(DefaultNucleotideSequence document) {
            List<SequenceAnnotation> annotations = document.getSequenceAnnotations();
            List<SequenceAnnotation> restrictionSites = com.nordedex.plugins.cloning.insertoperation.InsertValidator.findRestrictionSites(document);
            annotations.removeAll(restrictionSites);
            document.setAnnotations(annotations);
        }

        FragmentConcatOptions toConcatOptions() {
            return new FragmentConcatOptions(this);
        }
    }

    /**
     * When no restriction site lies fully inside the sequence, the whole sequence is returned as
     * the vector with no fragments and its annotations untouched. Otherwise the digest result has
     * restriction-site annotations removed from the vector and every fragment.
     */
    public static FragmentResult digestAndSplit(UrnDocumentPair<NucleotideSequenceDocument> sequence) throws DocumentOperationException {
        final InsertValidator insertValidator = new InsertValidator(sequence.document);
        if (insertValidator.hasNoValidSites()){
            return new FragmentResult(sequence.urn, sequence.document.getName(), sequence.document, Collections.<NucleotideSequenceDocument>emptyList());
        }
        FragmentResult result = digestFragments(sequence);
        result.removeEnzymeAnnotations();
        return result;
    }
    /**
     * Expects a non-empty site list, because the last element is read directly. If that site runs
     * past the sequence end, the first fragment is kept as the vector; otherwise the fragment at
     * index sites.size()-1 is kept, so three in-range sites keep fragment 2. "Last" means last in
     * the caller's order, since splitByRestrictions sorts only its own copy.
     */
    public static FragmentResult splitBySites(UrnDocumentPair<NucleotideSequenceDocument> sequence, List<RestrictionInformation> sites) throws DocumentOperationException {
        int vectorIndex;
        if (sites.get(sites.size() - 1).getInterval().getEnd() > sequence.document.getSequenceLength()){
            vectorIndex = 0;
        }
        else{
            vectorIndex = sites.size() - 1;
        }
        List<NucleotideSequenceDocument> fragments = splitByRestrictions(sequence.document, sites);
        return buildResult(sequence.urn, sequence.document.getName(), fragments, vectorIndex);
    }

    /**
     * Runs the cut-site search over the sequence and splits at the sites found. Fragment 0 is kept
     * as the vector when some valid site has a cut at (0,0); otherwise fragment 1 is kept.
     */
    @SuppressWarnings("unchecked")
    private static FragmentResult digestFragments(UrnDocumentPair<NucleotideSequenceDocument> sequence) throws DocumentOperationException {
        DigestOptions options = createDigestOptions(sequence.document);

        Map<?, ?> digestResult =  CutSiteFinder.findCutSitesForOptions(options, sequence.document);
        // Only the first map value is used. The unchecked cast assumes it holds
        // RestrictionInformation, and an empty map makes next() throw NoSuchElementException.
        Collection<RestrictionInformation> sites = (Collection<RestrictionInformation>) digestResult.values().iterator().next();


        int vectorIndex;
        List<NucleotideSequenceDocument> fragments = splitByRestrictions(sequence.document, sites);
        com.nordedex.plugins.cloning.insertoperation.InsertValidator insertValidator = new InsertValidator(sequence.document);
        if (insertValidator.hasCutAtStart()){
            vectorIndex = 0;
        }
        else{
            vectorIndex = 1;
        }

        return buildResult(sequence.urn, sequence.document.getName(), fragments, vectorIndex);
    }

    /**
     * Splits the fragment list around keepIndex: that entry becomes the vector and all others go
     * to parts in order. With fragments [A, B, C] and keepIndex 1, vector is B and parts is [A,
     * C]; an index outside the list leaves vector null.
     */
    private static FragmentResult buildResult(URN urn, String baseName, List<NucleotideSequenceDocument> fragments, int keepIndex) throws DocumentOperationException {

        NucleotideSequenceDocument vector = null;
        List<NucleotideSequenceDocument> parts = new ArrayList<NucleotideSequenceDocument>();
        for (int i = 0; i < fragments.size(); i++) {
            NucleotideSequenceDocument document = fragments.get(i);
            if (i == keepIndex) {
                vector = document;
            } else {
                parts.add(document);
            }
        }
        FragmentResult result = new FragmentResult(urn, baseName, vector, parts);
        return result;
    }

    /**
     * Builds digest options for the single sequence with an empty enzyme set and turns on
     * setUseExistingSites, so the sites already annotated on the sequence drive the digest.
     */
    private static DigestOptions createDigestOptions(NucleotideSequenceDocument sequence) throws DocumentOperationException {
        final List<AnnotatedPluginDocument> enzymeDocuments = DocumentUtilities.createAnnotatedPluginDocuments(new EnzymeSetDocument(Collections.emptySet(),
                        "empty enzyme set"));

        final List<AnnotatedPluginDocument> documents =  DocumentUtilities.createAnnotatedPluginDocuments(sequence);
        DigestOptions digestOptions = new ProgressTask<DigestOptions>(){
            @Override
            protected DigestOptions compute(ProgressListener progressListener) throws DocumentOperationException {
                return new DigestOptions(documents, enzymeDocuments, null);
            }
        }.run();
        digestOptions.setUseExistingSites(true);
        return digestOptions;
    }

    /**
     * @return null if the cut is blunt
     */
    private static SequenceAnnotation createCutAnnotation(CutPosition cut, int start, boolean isForward) {
        if (cut.firstCut != cut.secondCut){
            // Positions are made relative to the fragment start, and one end is bumped by one so
            // the overhang covers the bases after the lower cut up to the higher cut. For firstCut
            // 10, secondCut 14 and start 8: begin 2, end 6, begin becomes 3, giving 3..6
            // left-to-right. With the cuts swapped the same 3..6 results, marked right-to-left.
            int begin = cut.firstCut - start;
            int end = cut.secondCut - start;

            SequenceAnnotationInterval.Direction direction;
            if (cut.firstCut > cut.secondCut){
                direction = SequenceAnnotationInterval.Direction.rightToLeft;
                end ++;
            }
            else{
                direction = SequenceAnnotationInterval.Direction.leftToRight;
                begin ++;
            }
            // The right-to-left case computes begin and end in descending order, so they are
            // swapped to keep begin no greater than end.
            if (begin > end){
                int tmp = begin;
                begin = end;
                end = tmp;
            }

            SequenceAnnotationInterval interval = new SequenceAnnotationInterval(begin, end, direction);
            // Right-end overhangs are built with isForward false and turned around with
            // getReverse.
            if (!isForward){
                interval =  interval.getReverse();
            }

            return overhangAnnotationNamed(interval, cut.getName());
        }
        return null;
    }

    /**
     * Creates an overhang annotation
     * @param interval The interval of the overhang
     * @return The annotation
     */
    public static SequenceAnnotation overhangAnnotation(SequenceAnnotationInterval interval){
        // The assertion limits this overload to test runs when assertions are enabled; with
        // assertions off it runs anywhere.
        assert TestGeneious.isRunningTest();
        return overhangAnnotationNamed(interval, null);
    }

    /**
     * Creates an overhang annotation
     * @param interval The interval of the overhang
     * @param name The name of the overhang annotation. Can be null
     * @return The annotation
     */
    public static SequenceAnnotation overhangAnnotationNamed(SequenceAnnotationInterval interval, String name){
        // A null name gives "Overhang"; otherwise a name such as "BamHI" gives "BamHI overhang".
        // The annotation type is always "overhang".
        return new SequenceAnnotation(name == null ?
                        "Overhang" :
                        name + " overhang",
                "overhang",
                new SequenceAnnotationInterval[]{interval});
    }
    
    /**
     * Trims each restriction-site annotation to intervals within 1..length and drops annotations
     * left with no interval, so sites cut off by a fragment boundary don't stay on the fragment.
     */
    private static void removeOutOfRangeSites(int length, List<SequenceAnnotation> anns) {
        for (SequenceAnnotation a : SequenceUtilities.getAnnotationsOfType(anns, "restriction site")) {
            trimAnnotation(length, a);
            if (a.getIntervals().isEmpty()) {
                anns.remove(a);
            }
        }
    }

    private static void trimAnnotation(int length, SequenceAnnotation a) {
        // Iterates over a copy because intervals are removed from the annotation during the loop.
        for(SequenceAnnotationInterval interval : new ArrayList<SequenceAnnotationInterval>(a.getIntervals())) {
            if(interval.getMinimumIndex() < 1 || interval.getMaximumIndex() > length) {
                a.removeInterval(interval);
            }
        }
    }

    /**
     * Flattens cut positions in the order of the given sites, with each site contributing all of
     * its own positions.
     */
    public static List<CutPosition> collectCutPositions(List<RestrictionInformation> sites) {
        List<CutPosition> cutPositions = new ArrayList<CutPosition>();
        for (RestrictionInformation selectedSite : sites) {
            cutPositions.addAll(selectedSite.getCutPositions());
        }
        return cutPositions;
    }

    public static List<NucleotideSequenceDocument> splitByRestrictions(NucleotideSequenceDocument aSequence, Collection<RestrictionInformation> sites) {
        return splitByRestrictionsWithMap(aSequence, sites, null);
    }
    /**
     * Sorts a copy of the sites by their natural order, leaving the caller's collection unchanged.
     * With no sites, the input sequence itself is returned as the only element. When
     * nameToIntervalMap is given, it receives each fragment's name and position on the source.
     */
    @SuppressWarnings("unchecked")
    public static List<NucleotideSequenceDocument> splitByRestrictionsWithMap(NucleotideSequenceDocument aSequence, Collection<RestrictionInformation> sites, Map<String, SequenceAnnotationInterval> nameToIntervalMap) {
        List<RestrictionInformation> siteList = new ArrayList<RestrictionInformation>(sites);
        if (siteList.isEmpty()) {
            return Collections.singletonList(aSequence);
        }

        Collections.sort(siteList);

        return splitAtCutsWithMap(aSequence, collectCutPositions(siteList), nameToIntervalMap);
    }

    public static List<NucleotideSequenceDocument> splitAtCuts(NucleotideSequenceDocument sequence, List<CutPosition> cutPositions) {
        return splitAtCutsWithMap(sequence, cutPositions, null);
    }

    /**
     * Produces fragments left to right between consecutive cuts, each extracted as a linear
     * sequence with overhang annotations at its cut ends. An empty cut list returns the input as
     * the only element.
     */
    public static List<NucleotideSequenceDocument> splitAtCutsWithMap(NucleotideSequenceDocument sequence, List<CutPosition> cutPositions, Map<String, SequenceAnnotationInterval> nameToIntervalMap) {
        List<CutPosition> cuts = new ArrayList<CutPosition>(cutPositions);
        if (cuts.isEmpty()) {
            return Collections.singletonList(sequence);
        }
        List<CutPosition> sortedCuts = new ArrayList<CutPosition>(cuts);
        List<NucleotideSequenceDocument> documents = new LinkedList<NucleotideSequenceDocument>();

        // Orders cuts by firstCut, then by secondCut.
        Comparator<CutPosition> comparator = new Comparator<CutPosition>() {
            public int compareCuts(CutPosition o1, CutPosition o2) {
                int diff = o1.firstCut - o2.firstCut;
                if (diff == 0) {
                    diff = o1.secondCut - o2.secondCut;
                }
                return diff;
            }

            @Override
            public int compare(CutPosition o1, CutPosition o2) {
                return compareCuts(o1, o2);
            }
        };

        Collections.sort(sortedCuts, comparator);

        // Both the circular wrap cut and the linear end sentinel are built from this length.
        int length = sequence.getSequenceString().length();

        boolean circular = sequence.isCircular();

        CutPosition currentPosition;
        CutPosition previousPosition;
        if (circular){
            // a circular sequence wraps around from the last cut to the first one
            previousPosition = sortedCuts.get(0);
            currentPosition = new CutPosition(previousPosition, length);
            sortedCuts.add(currentPosition);
            Collections.sort(sortedCuts, comparator);
        }
        else {
            // Sentinel cuts at (length,length) and (0,0) make the first linear fragment start at
            // the sequence start and the last one end at its end.
            currentPosition = new CutPosition(length, length);
            sortedCuts.add(currentPosition);
            previousPosition = new CutPosition(0, 0);
        }
        int count = 0;

        SequenceExtractionUtilities.ExtractionOptions options = null;

        for (CutPosition cutPosition : sortedCuts) {
            if (!circular){
                cutPosition = new CutPosition(cutPosition, 0, length);
            }

            assert cutPosition.firstCut >= previousPosition.firstCut;
            // For example, two identical cuts at (20,24) give a fragment for the first and nothing
            // for the second, because firstCut matches and secondCut doesn't move beyond it.
            boolean cut3Overlaps = cutPosition.firstCut == previousPosition.firstCut;
            boolean cut4Overlaps = cutPosition.secondCut <= previousPosition.secondCut;
            // a cut that doesn't move past the previous one produces no fragment
            if (!(cut3Overlaps && cut4Overlaps)) {
                // count grows only for emitted fragments, so fragment numbers run 1, 2, 3 without
                // gaps.
                count++;

                // The fragment runs from the lower cut of the previous position to the higher cut
                // of this one, so both single-stranded overhangs stay on it. With previous (0,0)
                // and current (10,14) the interval is 1..14; with previous (10,14) and next
                // (30,34) it is 11..34.
                int cutPosition1 = Math.min(previousPosition.firstCut, previousPosition.secondCut);
                int cutPosition2 = Math.max(cutPosition.firstCut, cutPosition.secondCut);
                // A reversed source keeps its " (reversed)" suffix after the fragment number, so
                // "X (reversed)" becomes "X - Fragment 1 (reversed)".
                String isReversed = SequenceExtractionUtilities.isReversedSequence(sequence) ? " (reversed)" : "";
                String baseName = sequence.getName().replace(isReversed, "");
                String name = baseName + " - Fragment " + count + isReversed;

                // Turns the 0-based cut offsets into a 1-based inclusive interval from
                // cutPosition1 + 1 to cutPosition2.
                SequenceAnnotationInterval interval1 = new SequenceAnnotationInterval(cutPosition1 + 1, cutPosition2 + 1 - 1, SequenceAnnotationInterval.Direction.leftToRight);

                // The extraction options are created once and reused; later fragments only replace
                // the interval.
                if(options == null) {
                    options = new SequenceExtractionUtilities.ExtractionOptions(new SequenceAnnotationInterval[]{interval1});
                } else {
                    options.setIntervals(Collections.singletonList(interval1));
                }

                // Fragments are always extracted as linear sequences, even from a circular source,
                // and carry the computed fragment name.
                options.setOverrideName(name).setMustGenerateLinearSequence(true);
                EditableSequenceDocument originalSequence = (EditableSequenceDocument)SequenceExtractionUtilities.extract(sequence, options);
                if(nameToIntervalMap != null) {
                    // Map from the name of the fragment to the position of the fragment on the original sequence
                    if(!isReversed.isEmpty()) {
                        // Positions on the reversed sequence are mapped back onto the original orientation
                        int sequenceLength = sequence.getSequenceLength();

                        // With sequence length 100, interval 11..34 is stored as 90..67.
                        nameToIntervalMap.put(name, new SequenceAnnotationInterval(sequenceLength - interval1.getFrom() + 1, sequenceLength - interval1.getTo() + 1));
                    } else {
                        nameToIntervalMap.put(name, interval1);
                    }
                }

                // Copies the extracted annotations so the overhangs can be appended before
                // setAnnotations.
                List<SequenceAnnotation> annotations = new ArrayList<SequenceAnnotation>(originalSequence.getSequenceAnnotations());

                // The left overhang comes from the previous cut and the right one from the current
                // cut, both offset by cutPosition1; blunt cuts give null and are skipped. For
                // previous (10,14) and current (30,34) the fragment gets 1..4 on the left and
                // 21..24 on the right.
                SequenceAnnotation left = createCutAnnotation(previousPosition, cutPosition1, true);
                if (left != null){
                    annotations.add(left);
                }

                SequenceAnnotation right = createCutAnnotation(cutPosition, cutPosition1, false);
                if (right != null){
                    annotations.add(right);
                }
                // Runs after the overhangs are added but touches only restriction-site
                // annotations, dropping site intervals outside the fragment's own length.
                removeOutOfRangeSites(originalSequence.getSequenceLength(), annotations);
                originalSequence.setAnnotations(annotations);

                documents.add((NucleotideSequenceDocument)originalSequence);
            }
            // previousPosition advances even when no fragment was emitted, so the next comparison
            // is against the latest cut.
            previousPosition = cutPosition;
        }

        return documents;
    }
}
