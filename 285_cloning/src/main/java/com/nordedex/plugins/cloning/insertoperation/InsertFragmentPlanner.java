/*
 * Decides which piece of a sequence becomes the insert and which pieces become vector fragments. A
 * circular sequence is taken whole as the insert. Any other sequence is cut at its cut sites. The
 * fragment at one chosen index becomes the insert, and the rest, in order, become vector
 * fragments. Cutting sorts the cut sites, flattens them into cut positions and hands those to the
 * restriction annotation digest. planInsert then strips overhang annotations from the digest's
 * fragments.
 */
package com.nordedex.plugins.cloning.insertoperation;

import com.nordedex.components.ProgressTask;
import com.nordedex.geneious.common.restrictionAnalysis.CutPosition;
import com.nordedex.geneious.common.restrictionAnalysis.EnzymeSetDocument;
import com.nordedex.geneious.common.sequenceconcatenation.DocumentWithUrn;
import com.nordedex.geneious.publicapi.documents.AnnotatedPluginDocument;
import com.nordedex.geneious.publicapi.documents.DocumentUtilities;
import com.nordedex.geneious.publicapi.documents.URN;
import com.nordedex.geneious.publicapi.documents.sequence.SequenceAnnotation;
import com.nordedex.geneious.publicapi.documents.sequence.SequenceAnnotationInterval;
import com.nordedex.geneious.publicapi.documents.sequence.SequenceDocument;
import com.nordedex.geneious.publicapi.implementations.sequence.DefaultNucleotideSequence;
import com.nordedex.geneious.publicapi.implementations.sequence.DefaultSequenceDocument;
import com.nordedex.geneious.publicapi.plugin.DocumentOperationException;
import com.nordedex.geneious.publicapi.plugin.TestGeneious;
import com.nordedex.plugins.cloning.RestrictionAnnotations;
import com.nordedex.plugins.cloning.restrictionanalysis.RestrictionInformation;
import com.nordedex.plugins.cloning.restrictionanalysis.digestion.DigestTask;
import com.nordedex.plugins.cloning.restrictionanalysis.options.DigestOptions;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.Map;

import jebl.util.ProgressListener;

/**
 * Splits a sequence into an insert fragment and vector fragments, digesting it first unless it is circular.
 */

public class InsertFragmentPlanner {

    /**
     * Holds the source URN and name, the single insert fragment and the other fragments as vector
     * pieces; removeOverhangs changes the annotations of the documents held here.
     */
    public static class InsertResult{
        public final URN urn;
        public final SequenceDocument insertFragment;
        public final List<SequenceDocument> vectorFragments;
        public final String name;

        public InsertResult(URN urn, String name, SequenceDocument insertFragment, List<SequenceDocument> vectorFragments) {
            this.urn = urn;
            this.insertFragment = insertFragment;
            this.vectorFragments = vectorFragments;
            this.name = name;
        }

        /**
         * The insert must be a DefaultNucleotideSequence and each vector fragment a
         * DefaultSequenceDocument, or a cast throws ClassCastException; a null insert reaches
         * getSequenceAnnotations and throws NullPointerException.
         */
        void removeOverhangs() {
            removeOverhangAnnotations((DefaultNucleotideSequence)insertFragment);
            for(SequenceDocument fragment : vectorFragments) {
                removeOverhangAnnotations(fragment);
            }
        }

        private static void removeOverhangAnnotations(SequenceDocument fragment) {
            // Drops every annotation TopologyChecker reports as an overhang from the fetched list,
            // then writes the shortened list back with setAnnotations so the document holds the
            // change.
            List<SequenceAnnotation> annotations = fragment.getSequenceAnnotations();
            annotations.removeAll(TopologyChecker.findOverhangAnnotations(fragment));
            ((DefaultSequenceDocument)fragment).setAnnotations(annotations);
        }

        InsertResultHandler createHandler() {
            return new InsertResultHandler(this);
        }
    }

    /**
     * A circular sequence comes back untouched as the insert, with an empty vector list and its
     * overhang annotations kept; a linear one is digested at its existing cut sites and loses its
     * overhang annotations on every fragment.
     */
    public static InsertResult planInsert( DocumentWithUrn<SequenceDocument> doc) throws DocumentOperationException {
        if(new TopologyChecker(doc.document).isCircular()) {
            return new InsertResult(doc.urn, doc.document.getName(), doc.document, Collections.emptyList());
        }
        InsertResult ret = planInsertFromDigest(doc);
        ret.removeOverhangs();
        return ret;
    }

    /**
     * The insert index starts at cuts.size()-1, so two cuts give index 1, the second fragment; if
     * the last cut in the caller's list lies past the sequence length, index 0 is used. cuts must
     * not be empty, or get(-1) throws IndexOutOfBoundsException.
     */
    public static InsertResult planInsertFromCuts(DocumentWithUrn<SequenceDocument> doc, List<RestrictionInformation> cuts) throws DocumentOperationException {
        int nVecsToTryLast = cuts.size()-1;
        if(cuts.get(cuts.size()-1).getCutSite().getPosition() > doc.document.getSequenceLength())
            nVecsToTryLast = 0;
        List<SequenceDocument> fragments = digestFragments(doc.document, cuts);
        return createInsertResult(doc.urn, doc.document.getName(), fragments, nVecsToTryLast);
    }


    /**
     * Takes the cut collection of the first map entry, since the options name this document as
     * their only target, and an empty map makes next() throw; fragment 0 is the insert when
     * TopologyChecker reports the vector first, else fragment 1.
     */
    private static InsertResult planInsertFromDigest(DocumentWithUrn<SequenceDocument> doc) throws DocumentOperationException {
        DigestOptions options = createDigestOptions(doc.document);
        Map<?, ? extends Collection<RestrictionInformation>> results = DigestTask.digest(options, doc.document);
        Collection<RestrictionInformation> cuts = results.values().iterator().next();
        List<SequenceDocument> fragments = digestFragments(doc.document, cuts);
        int nVecsToTryLast = new TopologyChecker(doc.document).vectorIsFirst() ? 0 : 1;
        return createInsertResult(doc.urn, doc.document.getName(), fragments, nVecsToTryLast);
    }

    /**
     * The fragment at index nVecsToTryLast becomes the insert and all others keep their order in
     * the vector list, so three fragments with index 1 give vector fragments 0 and 2; an index at
     * or past the fragment count leaves the insert null.
     */
    private static InsertResult createInsertResult(URN urn, String name, List<SequenceDocument> allFragments, int nVecsToTryLast) throws DocumentOperationException {
        SequenceDocument insertFragment = null;
        List<SequenceDocument> vectorFragments = new ArrayList<>();
        for(int i = 0; i <allFragments.size();i++) {
            SequenceDocument fragment = allFragments.get(i);
            if (i == nVecsToTryLast) {
                insertFragment = fragment;
            } else {
                vectorFragments.add(fragment);
            }
        }
        return new InsertResult(urn, name, insertFragment,  vectorFragments);
    }

    /**
     * The options target only this document and use an empty enzyme set, then are set to use
     * existing cut sites; the DigestOptions object is built inside a ProgressTask and returned by
     * execute.
     */
    private static DigestOptions createDigestOptions(SequenceDocument doc) throws DocumentOperationException {
        List<AnnotatedPluginDocument> cutSite = DocumentUtilities.createAnnotatedPluginDocuments(new EnzymeSetDocument(Collections.emptySet(), "empty enzyme set"));
        final List<AnnotatedPluginDocument> targets = DocumentUtilities.createAnnotatedPluginDocuments(doc);
        DigestOptions options = new ProgressTask<DigestOptions>() {
            @Override
            protected DigestOptions compute(ProgressListener progressListener) throws DocumentOperationException {
                return new DigestOptions(targets, cutSite, null);
            }
        }.execute();
        options.setUseExistingCutSites(true);
        return options;
    }


    // Only available while tests are running
    public static SequenceAnnotation createOverhangAnnotation(SequenceAnnotationInterval interval) {
        // The assert is checked only when Java assertions are enabled.
        assert(TestGeneious.isRunningTest());
        return new SequenceAnnotation("Overhang", "overhang", new SequenceAnnotationInterval[]{interval});
    }

    /**
     * Site order is kept, and each site's positions stay in their own order; an empty input gives
     * an empty list.
     */
    public static List<CutPosition> getCutPositions(List<RestrictionInformation> cutSites) {
        List<CutPosition> cutPositions = new ArrayList<CutPosition>();
        for(RestrictionInformation cutSite :  cutSites) {
            cutPositions.addAll(cutSite.getCutPositions());
        }
        return cutPositions;
    }

    public static List<SequenceDocument> digestFragments(SequenceDocument doc, Collection<RestrictionInformation> cutSites)  {
        return digestFragmentsAnnotated(doc, cutSites, null);
    }

    /**
     * Sorting a copy by natural order leaves the caller's collection unchanged; with no cut sites
     * the uncut document is the only fragment. The overhang map may be null and is passed straight
     * through.
     */
    public static List<SequenceDocument> digestFragmentsAnnotated(SequenceDocument doc, Collection<RestrictionInformation> cutSites, Map<String, SequenceAnnotationInterval> overhangDownstreamMap)  {
        List<RestrictionInformation> cutSitesList = new ArrayList<RestrictionInformation>(cutSites);
        if(cutSitesList.isEmpty()) {
            return Collections.singletonList(doc);
        }
        Collections.sort(cutSitesList);
        return digestFragmentsAtCutsAnnotated(doc, getCutPositions(cutSitesList), overhangDownstreamMap);
    }

    /**
     * Skips sorting: positions are used in the order given, with a null overhang map.
     */
    public static List<SequenceDocument> digestFragmentsAtCuts(SequenceDocument doc, List<CutPosition> cutPositionList)  {
        return digestFragmentsAtCutsAnnotated(doc, cutPositionList, null);
    }

    public static List<SequenceDocument> digestFragmentsAtCutsAnnotated(SequenceDocument doc, List<CutPosition> cutPositionList, Map<String, SequenceAnnotationInterval> overhangDownstreamMap)  {
        return RestrictionAnnotations.digestAnnotated(doc, cutPositionList, overhangDownstreamMap);
    }
}
