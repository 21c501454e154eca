/*
 * Splits a nucleotide sequence at restriction sites into one vector fragment and a list of other
 * fragments, bundled with the source URN and name as a FragmentSet. buildFragments keeps the whole
 * sequence when no site lies inside it. Otherwise it cuts at the sites DigestOperation2 reports
 * for digest options built from the sequence's own annotations. It then picks the vector fragment
 * by whether a cut falls at position zero and strips restriction annotations from the pieces.
 * buildFragmentsFromCuts cuts at a caller-chosen list of sites instead. All cutting goes through
 * CloningUtilities.cutAtPositions.
 */
package com.nordedex.plugins.cloning.insertoperation;

import com.nordedex.components.BackgroundTask;
import com.nordedex.geneious.common.restrictionAnalysis.CutPosition;
import com.nordedex.geneious.common.restrictionAnalysis.EnzymeSetDocument;
import com.nordedex.geneious.common.restrictionAnalysis.RestrictionEnzyme;
import com.nordedex.geneious.common.sequenceconcatenation.ConcatenationInput;
import com.nordedex.geneious.publicapi.documents.AnnotatedPluginDocument;
import com.nordedex.geneious.publicapi.documents.DocumentUtilities;
import com.nordedex.geneious.publicapi.documents.URN;
import com.nordedex.geneious.publicapi.documents.sequence.NucleotideSequenceDocument;
import com.nordedex.geneious.publicapi.documents.sequence.SequenceAnnotation;
import com.nordedex.geneious.publicapi.documents.sequence.SequenceAnnotationInterval;
import com.nordedex.geneious.publicapi.implementations.sequence.DefaultNucleotideSequence;
import com.nordedex.geneious.publicapi.plugin.DocumentOperationException;
import com.nordedex.geneious.publicapi.plugin.TestGeneious;
import com.nordedex.plugins.cloning.CloningUtilities;
import com.nordedex.plugins.cloning.restrictionanalysis.RestrictionInformation;
import com.nordedex.plugins.cloning.restrictionanalysis.digestion.DigestOperation2;
import com.nordedex.plugins.cloning.restrictionanalysis.options.DigestOptions;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.Map;

import jebl.util.ProgressListener;

/**
 * Thin layer around DigestOperation to prepare the fragments for the InsertOperation's purposes.
 */
public class InsertFragmenter {

    /**
     * The fields are final, but the documents they refer to are edited in place by
     * removeAnnotationsFromAll.
     */
    public static class FragmentSet {
        public final URN urn;
        public final NucleotideSequenceDocument vectorDocument;
        /**
         * Holds the fragments other than the vector. The list is empty when the source had no
         * sites inside it.
         */
        public final List<NucleotideSequenceDocument> insertDocuments;
        public final String name;

        public FragmentSet(URN urn, String name, NucleotideSequenceDocument vectorDocument,
                           List<NucleotideSequenceDocument> insertDocuments) {
            this.urn = urn;
            this.vectorDocument = vectorDocument;
            this.insertDocuments = insertDocuments;
            this.name = name;
        }

        /**
         * Casts each document to DefaultNucleotideSequence, so this works only on sets whose
         * fragments are of that class.
         */
        void removeAnnotationsFromAll() {
            removeAnnotations((DefaultNucleotideSequence) vectorDocument);
            for(NucleotideSequenceDocument d : insertDocuments)
                removeAnnotations((DefaultNucleotideSequence) d);
        }

        private static void removeAnnotations(DefaultNucleotideSequence document) {
            List<SequenceAnnotation> anns = document.getSequenceAnnotations();
            // Removes the annotations that findRestrictionAnnotations reports for this same
            // document and leaves annotations of other types.
            anns.removeAll(RestrictionSiteChecker.findRestrictionAnnotations(document));
            document.setAnnotations(anns);
        }

        InsertFragment createResult() {
            return new InsertFragment(this);
        }
    }

    public static FragmentSet buildFragments(ConcatenationInput<NucleotideSequenceDocument> input) throws DocumentOperationException {
        // Only sites whose recognition region lies wholly inside the sequence count here. A
        // sequence whose sites all run off an end is therefore also returned whole.
        boolean hasNoAc = new RestrictionSiteChecker(input.document).hasNoSites();
        if(hasNoAc) {
            // No cutting is done: the whole sequence becomes the vector document and keeps its
            // annotations.
            return new FragmentSet(input.urn, input.document.getName(), input.document, Collections.<NucleotideSequenceDocument>emptyList());
        } else {
            FragmentSet fragmentSet = digestFragments(input);
            // Restriction annotations are removed only on this digested path.
            fragmentSet.removeAnnotationsFromAll();
            return fragmentSet;
        }
    }

    public static FragmentSet buildFragmentsFromCuts(ConcatenationInput<NucleotideSequenceDocument> input,
                                              List<RestrictionInformation> selectedCuts) throws DocumentOperationException {
        // selectedCuts must not be empty, or get throws IndexOutOfBoundsException. With n selected
        // sites the index starts at n-1, for example 1 for two sites.
        int vectorIndex = selectedCuts.size() - 1;
        // Takes the last site in the caller's order; cutDocument sorts its own copy. If that
        // site's cut range ends at or before the sequence length, index n-1 is kept; otherwise the
        // index becomes 0.
        boolean reverseDir = ((selectedCuts.get(selectedCuts.size() - 1)).getCutRange().getEnd() <= input.document.getSequenceLength()) ;
        if(!reverseDir) {
            // The last site extends past the end of the sequence, so the first fragment is the vector
            vectorIndex = 0;
        }
        List<NucleotideSequenceDocument> fragments = cutDocument(input.document, selectedCuts);
        return splitFragments(input.urn, input.document.getName(), fragments, vectorIndex);
    }

    private static FragmentSet digestFragments(ConcatenationInput<NucleotideSequenceDocument> input) throws DocumentOperationException {
        // Only the first value of the returned map is used. An empty map would make next() throw
        // NoSuchElementException.
        Collection<RestrictionInformation> cuts = DigestOperation2.findSitesByOptions(digestOptionsFor(input.document), input.document).values().iterator().next();
        final List<NucleotideSequenceDocument> fragments = cutDocument(input.document, cuts);

        // A cut at 0 on both strands means the sequence starts at a site, so fragment 0 is the
        // vector; otherwise fragment 1 is.
        int vectorIndex = new RestrictionSiteChecker(input.document).hasTerminalCut() ? 0 : 1;
        return splitFragments(input.urn, input.document.getName(), fragments, vectorIndex);
    }

    /**
     * If vectorIndex lies outside the list, vdoc stays null and every fragment goes to inserts.
     */
    private static FragmentSet splitFragments(URN urn, String name, List<NucleotideSequenceDocument> fragments, int vectorIndex) throws DocumentOperationException {
        NucleotideSequenceDocument vdoc = null;
        List<NucleotideSequenceDocument> inserts = new ArrayList<NucleotideSequenceDocument>();
        for (int i = 0; i < fragments.size(); i++) {
            NucleotideSequenceDocument fragment = fragments.get(i);
            if(i == vectorIndex) {
                vdoc = fragment;
            } else {
                inserts.add(fragment);
            }
        }
        return new FragmentSet(urn, name, vdoc, inserts);
    }

    /**
     * Builds digest options with an empty enzyme set for the single source document. The options
     * are constructed inside a BackgroundTask, and setAnnotatedSource(true) is then applied on the
     * calling thread.
     */
    private static DigestOptions digestOptionsFor(final NucleotideSequenceDocument source) throws DocumentOperationException {
        final List<AnnotatedPluginDocument>
                emptyEnzymeSet = DocumentUtilities.createAnnotatedPluginDocuments(new EnzymeSetDocument(Collections.<RestrictionEnzyme>emptySet(), "empty enzyme set")),
                documents = DocumentUtilities.createAnnotatedPluginDocuments(source);

        DigestOptions opts = new BackgroundTask<DigestOptions>() {
            @Override
            protected DigestOptions compute(ProgressListener progressListener) throws DocumentOperationException {
                return new DigestOptions(documents, emptyEnzymeSet, null);
            }
        }.get(); // Get options on background thread
        opts.setAnnotatedSource(true);
        return opts;
    }

    /**
     * The assert is checked only when JVM assertions are enabled. The result has name "Overhang",
     * type "overhang" and the single interval given.
     */
    public static SequenceAnnotation createOverhang(SequenceAnnotationInterval i) {
        assert TestGeneious.isRunningTest();
        SequenceAnnotation an = new SequenceAnnotation("Overhang", "overhang", new SequenceAnnotationInterval[] { i });
        return an;
    }

    /**
     * Flattens the cut positions of each site in list order, so the order of infos fixes the order
     * of the positions.
     */
    public static List<CutPosition> cutPositionsOf(List<RestrictionInformation> infos) {
        List<CutPosition> positions = new ArrayList<CutPosition>();
        for(RestrictionInformation i : infos)
            positions.addAll(i.getCutPositions());
        return positions;
    }

    public static List<NucleotideSequenceDocument> cutDocument(NucleotideSequenceDocument source, Collection<RestrictionInformation> cuts) {
        return cutDocumentWithAnnotations(source, cuts, null);
    }

    public static List<NucleotideSequenceDocument> cutDocumentWithAnnotations( NucleotideSequenceDocument source,
                                                                               Collection<RestrictionInformation> cuts,
                                                                               Map<String, SequenceAnnotationInterval> annotationsToSurvive
    ) {
        // Sorting a copy leaves the caller's collection untouched. With no cuts, the source itself
        // is returned as the only fragment.
        List<RestrictionInformation> sorted = new ArrayList<RestrictionInformation>(cuts);
        if (sorted.isEmpty()) {
            return Collections.<NucleotideSequenceDocument>singletonList(source);
        }
        // Uses the natural ordering of RestrictionInformation, so positions reach cutAtPositions
        // in that order.
        Collections.sort(sorted);
        List<CutPosition> cutPositions = cutPositionsOf(sorted);
        return cutDocumentAtPositionsWithAnnotations(source, cutPositions, annotationsToSurvive);
    }

    public static List<NucleotideSequenceDocument> cutDocumentAtPositions(NucleotideSequenceDocument source, List<CutPosition> cutPositions) {
        return cutDocumentAtPositionsWithAnnotations(source, cutPositions, null);
    }

    /**
     * annotationsToSurvive may be null; both cutDocument and cutDocumentAtPositions pass null.
     */
    public static List<NucleotideSequenceDocument> cutDocumentAtPositionsWithAnnotations(NucleotideSequenceDocument source, List<CutPosition> cutPositions, Map<String, SequenceAnnotationInterval> annotationsToSurvive) {
        return CloningUtilities.cutAtPositions(source, cutPositions, annotationsToSurvive);
    }
}
