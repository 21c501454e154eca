package com.nordedex.plugins.cloning.insertoperation;

import com.nordedex.geneious.common.restrictionAnalysis.CutSite;
import com.nordedex.geneious.common.restrictionAnalysis.EnzymeSetDocument;
import com.nordedex.geneious.common.sequenceconcatenation.ConcatenationPart;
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
import com.nordedex.plugins.cloning.restrictionanalysis.RestrictionFragment;
import com.nordedex.plugins.cloning.restrictionanalysis.digestion.DigestOperation;
import com.nordedex.plugins.cloning.restrictionanalysis.digestion.RestrictionDigester;
import com.nordedex.plugins.cloning.restrictionanalysis.options.DigestOptions;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.LinkedList;
import java.util.List;

/**
 * Splits sequences into fragments at their cut sites for an insert operation.
 *
 */
public class FragmentInserter {

    /**
     * Shared by every call; setDigestOperation replaces it for all later inserts, not just the
     * caller's.
     */
    private static DigestOperation digestOperation = CloningPlugin.digestOperation;

    public static void setDigestOperation(DigestOperation digestOperation) {
        FragmentInserter.digestOperation = digestOperation;
    }

    /**
     * Holds one operand after cutting: the backbone document kept for joining plus the other
     * fragments, which are returned as leftovers.
     */
    public static class InsertionResult {
        public final URN urn;
        public final NucleotideSequenceDocument document;
        public final List<NucleotideSequenceDocument> fragments;

        public InsertionResult(URN urn, NucleotideSequenceDocument document, List<NucleotideSequenceDocument> fragments) {
            this.urn = urn;
            this.document = document;
            this.fragments = fragments;
        }

        /**
         * Casts each document to DefaultNucleotideSequence, so every fragment must be of that
         * class or this throws ClassCastException.
         */
        void stripOverhangs() {
            stripOverhangAnnotations((DefaultNucleotideSequence) document);
            for (NucleotideSequenceDocument fragment : fragments) {
                stripOverhangAnnotations((DefaultNucleotideSequence) fragment);
            }
        }

        /**
         * Removes only the annotations that InsertionSites reports as overhangs; all other
         * annotations are written back unchanged.
         */
        private static void stripOverhangAnnotations(DefaultNucleotideSequence sequence) {
            List<SequenceAnnotation> annotations = sequence.getSequenceAnnotations();
            annotations.removeAll(InsertionSites.getOverhangAnnotations(sequence));
            sequence.setAnnotations(annotations);
        }
    }

    /**
     * A sequence needing no digestion is returned whole with no leftovers, and its overhang
     * annotations are not stripped.
     */
    public static InsertionResult insertIntoSequence(ConcatenationPart<NucleotideSequenceDocument> operand)
            throws DocumentOperationException {
        if (new InsertionSites(operand.sequence).needsNoDigestion()) {
            return new InsertionResult(operand.urn, operand.sequence, Collections.<NucleotideSequenceDocument>emptyList());
        }
        InsertionResult result = insertAtDigestedSites(operand);
        result.stripOverhangs();
        return result;
    }

    /**
     * Picks the last fragment as backbone, unless the last cut ends past the sequence length,
     * which means it wraps a circular origin; then the first fragment is used.
     */
    public static InsertionResult insertAtSites(ConcatenationPart<NucleotideSequenceDocument> recipient, List<RestrictionFragment> cuts)
            throws DocumentOperationException {
        int selected = cuts.size() - 1;
        // Assumes cuts is non-empty; an empty list throws here before fragmentDocument can handle
        // it.
        if (cuts.get(cuts.size() - 1).getRange().getEnd() > recipient.sequence.getSequenceLength())
            selected = 0;
        List<NucleotideSequenceDocument> fragments = fragmentDocument(recipient.sequence, cuts);
        return partitionDocuments(recipient.urn, fragments, selected);
    }

    /**
     * The digest result map's values are not typed, so the first value is cast to a collection of
     * fragments.
     */
    @SuppressWarnings("unchecked")
    private static InsertionResult insertAtDigestedSites(ConcatenationPart<NucleotideSequenceDocument> operand)
            throws DocumentOperationException {
        // Takes only the first map entry, which works because the digest options below hold
        // exactly one sequence.
        Collection<RestrictionFragment> cuts = (Collection<RestrictionFragment>) RestrictionDigester.digest(
                createDigestOptions(operand.sequence), operand.sequence).values().iterator().next();
        List<NucleotideSequenceDocument> fragments = fragmentDocument(operand.sequence, cuts);
        // InsertionSites decides whether the part before or after the cut is the backbone; any
        // other fragments become leftovers.
        int backboneIndex = new InsertionSites(operand.sequence).keepsFirstFragment() ? 0 : 1;
        return partitionDocuments(operand.urn, fragments, backboneIndex);
    }

    /**
     * If backboneIndex is not a valid index (for example 1 when there is a single fragment),
     * backbone stays null and every fragment goes into pieces.
     */
    private static InsertionResult partitionDocuments(URN urn, List<NucleotideSequenceDocument> fragments, int backboneIndex)
            throws DocumentOperationException {
        NucleotideSequenceDocument backbone = null;
        List<NucleotideSequenceDocument> pieces = new ArrayList<NucleotideSequenceDocument>();

        for (int i = 0; i < fragments.size(); i++) {
            NucleotideSequenceDocument fragment = fragments.get(i);
            if (i == backboneIndex)
                backbone = fragment;
            else
                pieces.add(fragment);
        }
        return new InsertionResult(urn, backbone, pieces);
    }

    /**
     * The enzyme set is empty on purpose, so the digest cuts only at sites already annotated on
     * the recipient, via setUseExistingSites.
     */
    private static DigestOptions createDigestOptions(NucleotideSequenceDocument recipient) throws DocumentOperationException {
        EnzymeSetDocument cutterList = new EnzymeSetDocument(Collections.emptySet(), "empty enzyme set");
        List<AnnotatedPluginDocument> annotated = DocumentUtilities.createAnnotatedPluginDocuments(cutterList);
        DigestOptions digestOptions = new DigestOptions(Collections.singletonList(recipient),
                annotated, null);
        digestOptions.setUseExistingSites(true);
        return digestOptions;
    }

    /**
     * Builds the sticky-end annotation for a cut, in coordinates relative to the fragment start
     * origin. A blunt cut (top == bottom) has no overhang and returns null.
     */
    private static SequenceAnnotation createCutAnnotation(CutSite site, int origin, boolean isLeft) {
        if (site.top == site.bottom)
            return null;
        // Example: top 10, bottom 14, origin 8 gives 2..6; top < bottom raises min to 3, a 3..6
        // overhang of 4 bases, read left to right.
        int minDbn = site.top - origin;
        int maxDbn = site.bottom - origin;
        SequenceAnnotationInterval.Direction direction;
        if (site.top > site.bottom) {
            maxDbn++;
            direction = SequenceAnnotationInterval.Direction.rightToLeft;
        } else {
            minDbn++;
            direction = SequenceAnnotationInterval.Direction.leftToRight;
        }
        // Only needed when origin-relative values come out reversed; min must not exceed max for
        // the interval.
        if (minDbn > maxDbn) {
            int temp = minDbn;
            minDbn = maxDbn;
            maxDbn = temp;
        }

        SequenceAnnotationInterval interval = new SequenceAnnotationInterval(minDbn, maxDbn, direction);
        // The right-hand end of a fragment gets the reversed interval, so it points the other way
        // from the same cut seen on the left.
        if (!isLeft)
            interval = interval.reverse();
        return createNamedOverhang(interval, site.getEnzymeName());
    }

    /**
     * Meant for tests only; the assert fires only when assertions are enabled.
     */
    public static SequenceAnnotation createOverhangAnnotation(SequenceAnnotationInterval interval) {
        assert TestGeneious.isRunningTest();
        return createNamedOverhang(interval, null);
    }

    public static SequenceAnnotation createNamedOverhang(SequenceAnnotationInterval interval, String name) {
        // A null name gives the plain label "Overhang"; otherwise the enzyme name is prefixed.
        return new SequenceAnnotation(name == null ? "Overhang" : name + " overhang", "overhang", interval);
    }

    /**
     * Only "restriction site" annotations are trimmed; a site left with no interval inside the
     * fragment is dropped entirely.
     */
    private static void trimAnnotations(int ligatedSequenceSize, List<SequenceAnnotation> outputFeatures) {
        List<SequenceAnnotation> restrictionSites = SequenceUtilities.getAnnotationsOfType(outputFeatures, "restriction site");
        for (SequenceAnnotation restrictionSite : restrictionSites) {
            trimAnnotationIntervals(ligatedSequenceSize, restrictionSite);
            if (restrictionSite.getIntervals().isEmpty())
                outputFeatures.remove(restrictionSite);
        }
    }

    private static void trimAnnotationIntervals(int sequenceLen, SequenceAnnotation restrictionSite) {
        // Iterates over a copy because removeInterval changes the annotation's own interval list.
        for (SequenceAnnotationInterval interval : new ArrayList<SequenceAnnotationInterval>(
                restrictionSite.getIntervals())) {
            // Fragment positions run from 1 to sequenceLen; any interval reaching outside them is
            // removed.
            if (interval.getMinimumIndex() < 1 || interval.getMaximumIndex() > sequenceLen)
                restrictionSite.removeInterval(interval);
        }
    }

    public static List<CutSite> collectCuts(List<RestrictionFragment> fragments) {
        List<CutSite> cuts = new ArrayList<CutSite>();
        for (RestrictionFragment fragment : fragments) {
            cuts.addAll(fragment.getCutSites());
        }
        return cuts;
    }

    /**
     * The fragments are sorted so the cut sites are collected in order; with no fragments the
     * document is returned unsplit.
     */
    public static List<NucleotideSequenceDocument> fragmentDocument(NucleotideSequenceDocument doc,
                                                                    Collection<RestrictionFragment> fragments) {
        List<RestrictionFragment> indices = new ArrayList<RestrictionFragment>(fragments);
        if (indices.isEmpty()) {
            return Collections.singletonList(doc);
        }
        Collections.sort(indices);
        List<CutSite> sites = collectCuts(indices);
        return fragmentDocumentAt(doc, sites);
    }

    /**
     * Changes the caller's sites list: it sorts it and appends a closing site. Each element
     * returned covers the span between two cuts in a row, including the overhang bases on both
     * ends.
     */
    public static List<NucleotideSequenceDocument> fragmentDocumentAt(NucleotideSequenceDocument doc,
                                                                      List<CutSite> sites) {
        if (sites.isEmpty()) {
            return Collections.singletonList(doc);
        }
        List<NucleotideSequenceDocument> fragments = new LinkedList<NucleotideSequenceDocument>();

        // Orders by top-strand position, then bottom; subtraction is fine because positions are
        // small non-negative ints.
        Comparator<CutSite> cutComparator = new Comparator<CutSite>() {
            public int compareSites(CutSite site1, CutSite site2) {
                int comparison = site1.top - site2.top;
                if (comparison == 0) {
                    comparison = site1.bottom - site2.bottom;
                }
                return comparison;
            }

            @Override
            public int compare(CutSite o1, CutSite o2) {
                return compareSites(o1, o2);
            }
        };

        Collections.sort(sites, cutComparator);

        int seqLen = doc.getSequenceString().length();

        boolean circular = doc.isCircular();
        CutSite prevSite;
        // On a circular sequence the first cut is repeated one sequence length later, so the last
        // fragment wraps through the origin back to it.
        if (circular) {
            prevSite = sites.get(0);
            sites.add(new CutSite(prevSite, seqLen));
            Collections.sort(sites, cutComparator);
        } else {
            // On a linear sequence, blunt sentinels at 0 and seqLen make the first and last
            // fragments reach the ends.
            sites.add(new CutSite(seqLen, seqLen));
            prevSite = new CutSite(0, 0);
        }

        int fragmentID = 0;
        for (CutSite absoluteSite : sites) {
            CutSite thisSite;
            if (circular)
                thisSite = absoluteSite;
            else
                thisSite = new CutSite(absoluteSite, 0, seqLen);

            assert thisSite.top >= prevSite.top;

            // A repeated cut with the same top and a bottom no further right adds nothing, so it
            // is skipped without making an empty fragment.
            boolean sameCut = (thisSite.top == prevSite.top);
            boolean leftCut = (thisSite.bottom <= prevSite.bottom);
            if (sameCut && leftCut) {
                prevSite = thisSite;
                continue;
            }

            fragmentID++;

            // The span runs from the lower strand of the left cut to the higher strand of the
            // right cut, so both overhangs lie inside the fragment.
            int left = Math.min(prevSite.top, prevSite.bottom);
            int right = Math.max(thisSite.top, thisSite.bottom);

            // left is 0-based, so 1 + left turns it into the 1-based inclusive start that the
            // interval expects.
            EditableSequenceDocument fragment = SequenceExtractionUtilities.extractIntervals(doc,
                    doc.getName() + " - Fragment " + fragmentID, null, 0, false,
                    Collections.singletonList(new SequenceAnnotationInterval(1 + left, right, SequenceAnnotationInterval.Direction.leftToRight)),
                    false, true);

            List<SequenceAnnotation> restrictionSites = new ArrayList<SequenceAnnotation>(fragment.getSequenceAnnotations());

            SequenceAnnotation prevSiteAnn = createCutAnnotation(prevSite, left, true);
            if (prevSiteAnn != null)
                restrictionSites.add(prevSiteAnn);

            SequenceAnnotation thisSiteAnn = createCutAnnotation(thisSite, left, false);
            if (thisSiteAnn != null)
                restrictionSites.add(thisSiteAnn);

            // Runs after the overhangs are added, but only restriction sites are trimmed to the
            // fragment length.
            trimAnnotations(fragment.getSequenceLength(), restrictionSites);
            fragment.setAnnotations(restrictionSites);
            fragments.add((NucleotideSequenceDocument) fragment);

            prevSite = thisSite;
        }
        return fragments;
    }
}
