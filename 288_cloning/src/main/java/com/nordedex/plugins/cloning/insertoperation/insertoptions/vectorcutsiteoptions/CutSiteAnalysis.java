/*
 * Finds restriction cut sites in a vector that yield a fragment whose ends fit a given insert, and
 * keeps the results for the options panel to read. A caller builds the analysis with the vector
 * context, enzymes, site settings, insert, a shared cancel flag and an owning dialog, then calls
 * search. That copies the vector as a circular sequence, finds and merges restriction sites, and
 * hands them to CutSiteFinder to keep only the compatible ones. Progress goes to a progress frame,
 * and cancellation can come from that frame or from the shared flag. The getters return the stored
 * lists, and clearResults empties them after a failed search.
 */
package com.nordedex.plugins.cloning.insertoperation.insertoptions.vectorcutsiteoptions;

import com.nordedex.geneious.common.restrictionAnalysis.EnzymeSet;
import com.nordedex.geneious.common.sequenceconcatenation.ConcatenationInput;
import com.nordedex.geneious.publicapi.components.ProgressFrame;
import com.nordedex.geneious.publicapi.documents.sequence.NucleotideSequenceDocument;
import com.nordedex.geneious.publicapi.documents.sequence.SequenceAnnotation;
import com.nordedex.geneious.publicapi.documents.sequence.SequenceAnnotationInterval;
import com.nordedex.geneious.publicapi.implementations.SequenceExtractionUtilities;
import com.nordedex.geneious.publicapi.implementations.sequence.DefaultNucleotideSequence;
import com.nordedex.geneious.publicapi.plugin.DocumentOperationException;
import com.nordedex.geneious.publicapi.plugin.TestGeneious;
import com.nordedex.geneious.publicapi.utilities.ProgressInputStream;
import com.nordedex.options.IntRange;
import com.nordedex.plugins.cloning.restrictionanalysis.RestrictionSiteAnnotationGenerator;
import com.nordedex.plugins.cloning.restrictionanalysis.options.RestrictionAnalysisOptions;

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

class CutSiteAnalysis {

    /**
     * Replaced as a whole by search or clearResults, never appended to; it starts empty, so
     * getCompatibleValues returns an empty list before any search.
     */
    private List<CutSiteOptionValue> compatibleValues = new ArrayList<CutSiteOptionValue>();
    /**
     * Stays null until search finishes or clearResults runs, so getCutSites returns null before
     * either.
     */
    private List<SequenceAnnotation> cutSites = null;
    private final ConcatenationInput sequenceContext;
    private final IntRange siteOptions;
    private final EnzymeSet enzymes;
    private final NucleotideSequenceDocument insertDocument;
    /**
     * Shared with whoever started the search; the search goes on only while it holds true (see
     * cancellableListener).
     */
    private final AtomicBoolean cancelFlag;
    private final JDialog parentDialog;

    /**
     * For tests only: every field is null, so only members that don't read them, such as
     * clearResults and the getters, work on this instance.
     */
    CutSiteAnalysis() {
        assert TestGeneious.isRunningTest();
        this.sequenceContext = null;
        this.siteOptions = null;
        this.enzymes = null;
        this.insertDocument = null;
        this.cancelFlag = null;
        this.parentDialog = null;
    }

    CutSiteAnalysis(ConcatenationInput sequenceContext, IntRange siteOptions, EnzymeSet enzymes, NucleotideSequenceDocument insertDocument, AtomicBoolean cancelFlag, JDialog parentDialog) {
        this.sequenceContext = sequenceContext;
        this.siteOptions = siteOptions;
        this.enzymes = enzymes;
        this.insertDocument = insertDocument;
        this.cancelFlag = cancelFlag;
        this.parentDialog = parentDialog;
    }


    void search(boolean build5PrimeFragment) throws DocumentOperationException, ProgressInputStream.ProgressInterruptedIOException {
        ConcatenationInput<NucleotideSequenceDocument> searchVector = makeCircularCopy(sequenceContext);

        // Spans position 1 to Integer.MAX_VALUE so the search is not narrowed to any part of the
        // vector.
        IntRange searchRegion = new IntRange(1, Integer.MAX_VALUE);
        RestrictionAnalysisOptions.MatchSettings matchSettings =
                new RestrictionAnalysisOptions.MatchSettings(RestrictionAnalysisOptions.TargetType.ONLY_IN, siteOptions);
        new RestrictionSiteAnnotationGenerator();

        // Cancellation from either the progress frame or a cleared flag later surfaces as
        // ProgressInterruptedIOException thrown from CutSiteFinder.
        ProgressListener progressListener = cancellableListener(createProgressListener(build5PrimeFragment), cancelFlag);
        // Two subtasks weighted 1 and 10: finding sites fills about 1/11 of the bar and the
        // compatibility check the other 10/11.
        CompositeProgressListener compositeProgressListener = new CompositeProgressListener(progressListener, 1.0, 10.0);

        compositeProgressListener.beginSubtask("Finding cut sites");
        List<SequenceAnnotation> cutSites5PrimeUnmerged = RestrictionSiteAnnotationGenerator.findRestrictionSites(
                (NucleotideSequenceDocument)searchVector.vector, enzymes, searchRegion, matchSettings, compositeProgressListener);
        // Merging turns one enzyme's separate hits into a single annotation with several
        // intervals, which is what CutSiteFinder groups by; for example, two hits become one
        // two-interval site.
        List<SequenceAnnotation> cutSites5Prime = mergeIntervals(cutSites5PrimeUnmerged);

        compositeProgressListener.beginSubtask("Found " + cutSites5Prime.size() + " cut sites. Eliminating those incompatible with insert fragment");
        // With false the insert is reverse-complemented, so its ends are checked in the opposite
        // orientation.
        NucleotideSequenceDocument searchSequence = getSearchSequence(build5PrimeFragment);
        List<CutSiteOptionValue> compatibleSites = CutSiteFinder.findCompatibleCutSites(searchVector, searchSequence, cutSites5Prime, compositeProgressListener);
        // Both lists are stored only after both steps succeed; if either step throws, the earlier
        // results stay in place.
        this.compatibleValues = compatibleSites;
        this.cutSites = cutSites5Prime;
        compositeProgressListener.setComplete();
    }

    public void clearResults() {
        // Empty lists rather than null, so a caller can test isEmpty after a failed search without
        // a null check.
        this.cutSites = Collections.emptyList();
        this.compatibleValues = Collections.emptyList();
    }

    /**
     * The status line depends on orientation: the reversed search reports that the first pass
     * found no cut sites.
     */
    ProgressListener createProgressListener(boolean build5PrimeFragment) {
        final String fivePrimeStatus = "";
        final String threePrimeStatus = "No cut sites found.  Checking with insert reversed.";
        String status = build5PrimeFragment ? fivePrimeStatus : threePrimeStatus;
        return new ProgressFrame("Finding compatible cut sites", status, parentDialog);
    }

    NucleotideSequenceDocument getSearchSequence(boolean build5PrimeFragment) {
        return build5PrimeFragment ? insertDocument : (NucleotideSequenceDocument) SequenceExtractionUtilities.reverseComplement(insertDocument);
    }

    List<SequenceAnnotation> getCutSites() {
        return cutSites;
    }

    List<CutSiteOptionValue> getCompatibleValues() {
        return compatibleValues;
    }

    /**
     * Builds a new sequence from the vector's residues and marks only that copy circular, so the
     * search treats the vector as circular while the caller's document keeps its own topology.
     */
    private static ConcatenationInput<NucleotideSequenceDocument> makeCircularCopy(ConcatenationInput input) {
        ConcatenationInput<NucleotideSequenceDocument> searchVector =
                input.withVector(new DefaultNucleotideSequence(
                        "name", "desc", input.vector.getSequenceString(), new Date()));
        ((DefaultNucleotideSequence)searchVector.vector).setCircular(true);
        return searchVector;
    }

    /**
     * Wraps a progress listener so that it also reports cancellation once the flag is cleared.
     */
    private static ProgressListener cancellableListener(final ProgressListener delegate,
                                                        final AtomicBoolean flag) {
        return new ProgressListener() {
            protected void _setProgress(double fractionComplete) {
                delegate.setProgress(fractionComplete);
            }

            protected void _setIndeterminateProgress() {
                delegate.setIndeterminateProgress();
            }

            protected void _setMessage(String messageString) {
                delegate.setMessage(messageString);
            }

            @Override
            public boolean isCanceled() {
                // True when the frame was cancelled or the flag was set to false; clearing the
                // flag from another thread stops the search at its next cancellation check.
                return delegate.isCanceled() || !flag.get();
            }
        };
    }

    /**
     * Combines annotations that are equal apart from their intervals into one annotation holding all their intervals.
     */
    private static List<SequenceAnnotation> mergeIntervals(List<SequenceAnnotation> annotations) {
        // Groups by the interval-free copy, so annotations whose copies are equal share one key
        // and one list of intervals, collected in input order.
        Map<SequenceAnnotation, List<SequenceAnnotationInterval>> intervals =
                new HashMap<SequenceAnnotation, List<SequenceAnnotationInterval>>();
        for (SequenceAnnotation annotation : annotations) {
            List<SequenceAnnotationInterval> intervalList = annotation.getIntervals();
            SequenceAnnotation copy = annotation.copyWithoutIntervals();
            List<SequenceAnnotationInterval> intervalsForCopy = intervals.get(copy);
            if(intervalsForCopy == null) {
                intervalsForCopy = new ArrayList<SequenceAnnotationInterval>();
                intervals.put(copy, intervalsForCopy);
            }

            intervalsForCopy.addAll(intervalList);
        }

        // Intervals are attached only after grouping ends, so every lookup above compares
        // interval-free copies.
        for (SequenceAnnotation annotation : intervals.keySet()) {
            annotation.addIntervals(intervals.get(annotation));
        }

        return new ArrayList<SequenceAnnotation>(intervals.keySet());
    }
}
