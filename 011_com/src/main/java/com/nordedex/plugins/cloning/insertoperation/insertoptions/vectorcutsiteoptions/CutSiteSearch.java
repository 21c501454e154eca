/*
 * Runs the whole search for vector cut sites that suit an insert and keeps the results for later
 * reads. search copies the vector as a circular sequence and finds the enzymes' restriction sites,
 * passing as gaps the parts of the vector not covered by the chosen ranges. It then merges hits
 * that differ only in their intervals and hands them to CompatibleCutSiteFinder. Progress goes to
 * a ProgressFrame, and cancelling that frame or clearing the shared flag stops the search.
 * getCutSites returns null until sites have been found, and getCompatibleOptions returns an empty
 * list until the compatibility step finishes.
 */
package com.nordedex.plugins.cloning.insertoperation.insertoptions.vectorcutsiteoptions;

import com.nordedex.geneious.common.restrictionAnalysis.EnzymeSet;
import com.nordedex.geneious.plugins.ProgressInputStream;
import com.nordedex.geneious.publicapi.components.ProgressFrame;
import com.nordedex.geneious.publicapi.documents.sequence.NucleotideSequenceDocument;
import com.nordedex.geneious.publicapi.documents.sequence.SequenceAnnotation;
import com.nordedex.geneious.publicapi.documents.sequence.SequenceAnnotationInterval;
import com.nordedex.geneious.publicapi.implementations.SequenceExtractionUtilities;
import com.nordedex.geneious.publicapi.implementations.sequence.DefaultNucleotideSequence;
import com.nordedex.geneious.publicapi.plugin.DocumentOperationException;
import com.nordedex.geneious.publicapi.plugin.TestGeneious;
import com.nordedex.plugins.cloning.range.BaseRange;
import com.nordedex.plugins.cloning.restrictionanalysis.RestrictionSiteAnnotationGenerator;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicBoolean;

import javax.swing.JDialog;

import jebl.util.CompositeProgressListener;
import jebl.util.ProgressListener;

class CutSiteSearch {

    private List<CutSiteOptionValue> compatibleOptions = new ArrayList<CutSiteOptionValue>();
    private List<SequenceAnnotation> cutSites = null;
    private final NucleotideSequenceDocument document;
    private final List<BaseRange> ranges;
    private final EnzymeSet enzymes;
    private final NucleotideSequenceDocument insertDocument;
    private final AtomicBoolean cancelFlag;
    private final JDialog dialog;

    /**
     * Test-only constructor: with assertions enabled it fails outside a test run, and it leaves
     * every input null, so search must not be called on an instance built this way.
     */
    CutSiteSearch() {
        assert TestGeneious.isRunningTest();
        this.document = null;
        this.ranges = null;
        this.enzymes = null;
        this.insertDocument = null;
        this.cancelFlag = null;
        this.dialog = null;
    }

    CutSiteSearch(NucleotideSequenceDocument document, List<BaseRange> ranges, EnzymeSet enzymes, NucleotideSequenceDocument insertDocument, AtomicBoolean cancelFlag, JDialog dialog) {
        this.document = document;
        this.ranges = ranges;
        this.enzymes = enzymes;
        this.insertDocument = insertDocument;
        this.cancelFlag = cancelFlag;
        this.dialog = dialog;
    }

    /**
     * With normalInsert false, the insert's reverse complement is checked instead, and the
     * progress window says so.
     */
    void search(boolean normalInsert) throws DocumentOperationException, ProgressInputStream.ProgressInterruptedIOException {
        NucleotideSequenceDocument vector = copyAsCircular(document);
        BaseRange wholeVector = new BaseRange(1, Integer.MAX_VALUE);
        List<BaseRange> gaps = findGaps(ranges, document.getSequenceLength());
        RestrictionSiteAnnotationGenerator find = new RestrictionSiteAnnotationGenerator();
        ProgressListener progress = createProgressListener(normalInsert);
        // Wrapped so that either cancelling the frame or clearing the flag makes isCanceled true.
        progress = combineProgress(progress, cancelFlag);

        CompositeProgressListener listener = new CompositeProgressListener(progress, new double[] {1, 10});
        listener.beginSubtask("Finding cut sites");
        List<SequenceAnnotation> annotationsFound = find.findRestrictionSites(vector, enzymes, wholeVector, gaps, listener);
        // Hits equal apart from their intervals become one annotation, so a site found twice ends
        // up with two intervals and is tried as a two-cut option.
        cutSites = mergeAnnotations(annotationsFound);
        listener.beginSubtask("Found " + cutSites.size() + " cut sites. Eliminating those incompatible with insert fragment");

        // If cancellation throws here, cutSites is already set but compatibleOptions keeps its
        // earlier value.
        compatibleOptions = CompatibleCutSiteFinder.findCompatible(vector, getInsertDocument(normalInsert), cutSites, listener);
        listener.setComplete();
    }

    ProgressListener createProgressListener(boolean normalInsert) {
        String message = normalInsert ? "" : "No cut sites found.  Checking with insert reversed.";
        return new ProgressFrame("Finding compatible cut sites", message, 1500, true, dialog);
    }

    NucleotideSequenceDocument getInsertDocument(boolean normalInsert) {
        return normalInsert ? insertDocument : (NucleotideSequenceDocument)SequenceExtractionUtilities.reverseComplement(insertDocument);
    }

    List<SequenceAnnotation> getCutSites() {
        return cutSites;
    }

    List<CutSiteOptionValue> getCompatibleOptions() {
        return compatibleOptions;
    }

    private static NucleotideSequenceDocument copyAsCircular(NucleotideSequenceDocument vector) {
        // Only the residues are copied, so the search sees none of the document's existing
        // annotations, and the copy is circular whatever the original's topology.
        DefaultNucleotideSequence copy = new DefaultNucleotideSequence("name", "desc", vector.getSequenceString(), new Date());
        copy.setCircular(true);
        return copy;
    }

    /**
     * Returns the parts of 1..sequenceLength not covered by the regions; for length 100 with
     * [10..20] and [30..40], the gaps are [1..9], [21..29] and [41..100]. With no regions, the
     * whole sequence is one gap.
     */
    private static List<BaseRange> findGaps(List<BaseRange> includedRegions, int sequenceLength) {
        List<BaseRange> gaps = new ArrayList<BaseRange>();
        List<BaseRange> sorted = new ArrayList<BaseRange>(includedRegions);
        Collections.sort(sorted);
        // Starting from end 0 lets a first region that begins after base 1 produce a leading gap,
        // while one starting at base 1 produces none.
        BaseRange previous = new BaseRange(0, 0);
        for (BaseRange next : sorted) {
            if (next.getStart() > previous.getEnd() + 1) {
                gaps.add(new BaseRange(previous.getEnd() + 1, next.getStart() - 1));
            }
            previous = next;
        }
        // Adds the tail after the last region, unless that region already reaches the sequence
        // end.
        if (previous.getEnd() < sequenceLength) {
            gaps.add(new BaseRange(previous.getEnd() + 1, sequenceLength));
        }
        return gaps;
    }

    private static ProgressListener combineProgress(final ProgressListener progress, final AtomicBoolean flag) {
        return new ProgressListener() {
            @Override
            protected void _setProgress(double fractionComplete) {
                progress.setProgress(fractionComplete);
            }

            @Override
            protected void _setIndeterminateProgress() {
                progress.setIndeterminateProgress();
            }

            @Override
            protected void _setMessage(String message) {
                progress.setMessage(message);
            }

            @Override
            public boolean isCanceled() {
                // A false flag counts as cancelled, so the flag must stay true for the search to
                // keep running.
                return (progress.isCanceled() || !flag.get());
            }
        };
    }

    /**
     * Groups the hits by a copy of each annotation with its intervals removed, gathering all
     * intervals under that key.
     */
    private static List<SequenceAnnotation> mergeAnnotations(List<SequenceAnnotation> annotationsFound) {
        Map<SequenceAnnotation, List<SequenceAnnotationInterval>> map = new HashMap<SequenceAnnotation, List<SequenceAnnotationInterval>>();
        for (SequenceAnnotation annotation : annotationsFound) {
            List<SequenceAnnotationInterval> intervals = annotation.getIntervals();
            SequenceAnnotation key = new SequenceAnnotation(annotation);
            // Clearing the copy's intervals makes hits that differ only in position map to the
            // same key.
            key.getIntervals().clear();
            List<SequenceAnnotationInterval> allIntervals = map.get(key);
            if (allIntervals == null) {
                allIntervals = new ArrayList<SequenceAnnotationInterval>();
                map.put(key, allIntervals);
            }
            allIntervals.addAll(intervals);
        }
        for (SequenceAnnotation key : map.keySet()) {
            List<SequenceAnnotationInterval> intervals = map.get(key);
            // The gathered intervals are put back on the key, which becomes the returned
            // annotation; the output order follows HashMap iteration, not position.
            key.getIntervals().addAll(intervals);
        }
        return new ArrayList<SequenceAnnotation>(map.keySet());
    }
}
