/*
 * Cuts a nucleotide sequence into linear fragments at restriction cut positions and packages one
 * fragment as the main document, with the other fragments kept alongside it. splitDocument either
 * keeps the sequence whole or digests it at its annotated sites, picks the main fragment and
 * strips cut annotations. splitDocumentByCutSites does the same with sites the caller supplies.
 * fragmentDocument flattens the sites into cut positions, and fragmentAtCutSites extracts the span
 * between each pair of consecutive cuts, adds overhang annotations for staggered cuts and trims
 * restriction-site annotations that no longer fit.
 */
package com.nordedex.plugins.cloning.insertoperation;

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
import com.nordedex.plugins.cloning.restrictionanalysis.RestrictionSite;
import com.nordedex.plugins.cloning.restrictionanalysis.digestion.DigestOperation;
import com.nordedex.plugins.cloning.restrictionanalysis.digestion.DigestionTask;
import com.nordedex.plugins.cloning.restrictionanalysis.options.DigestOptions;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.LinkedList;
import java.util.List;

public class DocumentSplitter {
    private static DigestOperation digestOperation = CloningPlugin.digestOperation;

    public static void setDigestOperation(DigestOperation digestOperation) {
        DocumentSplitter.digestOperation = digestOperation;
    }

    /**
     * Result of a split: the source URN and name, the fragment chosen as main, and the remaining
     * fragments in fragment order.
     */
    public static class DocumentSplit {
        public final URN urn;
        public final NucleotideSequenceDocument mainDocument;
        public final List<NucleotideSequenceDocument> otherDocuments;
        public final String name;

        public DocumentSplit(URN urn, String name, NucleotideSequenceDocument mainDocument, List<NucleotideSequenceDocument> otherDocuments) {
            this.urn = urn;
            this.mainDocument = mainDocument;
            this.otherDocuments = otherDocuments;
            this.name = name;
        }

        /**
         * Removes the cut annotations reported by EnzymeSetFinder from the main document and from
         * every other fragment; each one must be a DefaultNucleotideSequence, or the cast throws
         * ClassCastException.
         */
        void stripCutAnnotations() {
            for (NucleotideSequenceDocument document : Collections.singletonList(mainDocument)) {
                removeCutAnnotations((DefaultNucleotideSequence) document);
            }
            for (NucleotideSequenceDocument document : otherDocuments) {
                removeCutAnnotations((DefaultNucleotideSequence) document);
            }
        }

        private static void removeCutAnnotations(DefaultNucleotideSequence document) {
            List<SequenceAnnotation> annotations = (document.getSequenceAnnotations());
            annotations.removeAll(EnzymeSetFinder.getCutAnnotations(document));
            document.setAnnotations(annotations);
        }

        DocumentSplitHandle createHandle() {
            return new DocumentSplitHandle(this);
        }
    }

    /**
     * When EnzymeSetFinder reports that the whole sequence is used, the document itself is
     * returned as main with no other fragments and its annotations are left untouched. Otherwise
     * it is digested, and cut annotations are stripped only after the fragments exist.
     */
    public static DocumentSplit splitDocument(UrnDocumentPair<NucleotideSequenceDocument> urnAndDocument) throws DocumentOperationException {
        EnzymeSetFinder finder = new EnzymeSetFinder((NucleotideSequenceDocument) urnAndDocument.document);
        if(finder.isWholeSequence()) {
            return new DocumentSplit(urnAndDocument.urn, ((NucleotideSequenceDocument)urnAndDocument.document).getName(),
                    (NucleotideSequenceDocument) urnAndDocument.document, Collections.<NucleotideSequenceDocument>emptyList());
        }
        else {
            DocumentSplit split = splitByDigest(urnAndDocument);
            split.stripCutAnnotations();
            return split;
        }
    }

    public static DocumentSplit splitDocumentByCutSites(UrnDocumentPair<NucleotideSequenceDocument> urnAndDocument, List<RestrictionSite> cutSites) throws DocumentOperationException {

        //the main fragment is the last one, or the first one if the last cut site runs past the end of the sequence
        int maxIndex = cutSites.size() - 1;
        // cutSites must be non-empty, or this read throws IndexOutOfBoundsException. The last site
        // in list order is tested, not the last after the sorting done in fragmentDocument, and an
        // interval ending past the sequence length makes index 0 the main one.
        if(cutSites.get(cutSites.size() -1).toInterval().getEnd() > ((NucleotideSequenceDocument) urnAndDocument.document).getSequenceLength()) {
            maxIndex = 0;
        }

        List<NucleotideSequenceDocument> fragments = fragmentDocument(((NucleotideSequenceDocument) urnAndDocument.document), cutSites);
        return createSplit(urnAndDocument.urn, ((NucleotideSequenceDocument) urnAndDocument.document).getName(), fragments, maxIndex);
    }

    private static DocumentSplit splitByDigest(UrnDocumentPair<NucleotideSequenceDocument> urnAndDocument) throws DocumentOperationException {
        // findCutSites returns a map, and its first value is taken as the sites for this single
        // document; an empty map would make next() throw NoSuchElementException.
        Collection<RestrictionSite> restrictionSites = DigestionTask.findCutSites(createDigestOptions((NucleotideSequenceDocument) urnAndDocument.document), (NucleotideSequenceDocument) urnAndDocument.document).values().iterator().next();
        List<NucleotideSequenceDocument> fragments = fragmentDocument(((NucleotideSequenceDocument) urnAndDocument.document), restrictionSites);
        // A fresh EnzymeSetFinder decides which fragment is main: index 0 when the main fragment
        // comes first, otherwise index 1.
        int mainDocumentIndex = new EnzymeSetFinder((NucleotideSequenceDocument) urnAndDocument.document).isMainFragmentFirst() ? 0 : 1;

        return createSplit(urnAndDocument.urn, ((NucleotideSequenceDocument) urnAndDocument.document).getName(), fragments, mainDocumentIndex);
    }

    /**
     * An index outside the fragment list leaves mainDocument null and puts every fragment into
     * otherDocuments.
     */
    private static DocumentSplit createSplit(URN urn, String name, List<NucleotideSequenceDocument> fragments, int mainDocumentIndex) throws DocumentOperationException {
        NucleotideSequenceDocument mainDocument = null;
        List<NucleotideSequenceDocument> otherDocuments = new ArrayList<NucleotideSequenceDocument>();
        for (int i = 0; i < fragments.size(); i++) {
            NucleotideSequenceDocument document = fragments.get(i);
            if(i == mainDocumentIndex) {
                mainDocument = document;
            }
            else {
                otherDocuments.add(document);
            }
        }
        return new DocumentSplit(urn, name, mainDocument, otherDocuments);
    }

    private static DigestOptions createDigestOptions(NucleotideSequenceDocument document) throws DocumentOperationException {
        // No enzymes are supplied; setUseAnnotatedSites below makes the digest work from sites
        // already annotated on the document.
        List<AnnotatedPluginDocument> noEnzymesNeeded = DocumentUtilities.createAnnotatedPluginDocuments(new EnzymeSetDocument(Collections.emptySet(), "empty enzyme set"));
        DigestOptions digestOptions = new DigestOptions(Collections.singletonList(document), noEnzymesNeeded, null);
        digestOptions.setUseAnnotatedSites(true);
        return digestOptions;
    }

    /**
     * Returns null for a blunt cut; otherwise returns an overhang spanning the bases between the
     * two strand cuts, relative to startOffset. Example: cut (10, 14) with offset 10 gives min 0
     * and max 4, min is raised to 1, giving 1..4 leftToRight on the fragment's left end. The same
     * cut with offset 0 on the previous fragment's right end gives 11..14, which is then reversed.
     */
    private static SequenceAnnotation cutOverhangAnnotation(CutPosition cutPosition, int startOffset, boolean isLeft) {
        if(cutPosition.topCut != cutPosition.bottomCut) {
            int min = cutPosition.topCut - startOffset;
            int max = cutPosition.bottomCut - startOffset;
            SequenceAnnotationInterval.Direction direction;
            // The bound taken from the lower cut is raised by one, so the interval covers the
            // bases after the lower cut up to the higher cut. The direction records which strand
            // was cut further right.
            if(cutPosition.topCut > cutPosition.bottomCut) {
                max++;
                direction = SequenceAnnotationInterval.Direction.rightToLeft;
            }
            else {
                min++;
                direction = SequenceAnnotationInterval.Direction.leftToRight;
            }
            // When topCut is the larger cut, min exceeds max here. Example: cut (14, 10) at offset
            // 0 gives 14 and 11, which are swapped to 11..14.
            if(min > max) {
                int temp = min;
                min = max;
                max = temp;
            }
            SequenceAnnotationInterval overhangInterval = new SequenceAnnotationInterval(min, max, direction);
            if(!isLeft) {
                overhangInterval = overhangInterval.reverse();
            }
            return namedOverhangAnnotation(overhangInterval, cutPosition.getName());
        }
        else {
            return null;
        }
    }

    public static SequenceAnnotation overhangAnnotation(SequenceAnnotationInterval overhangInterval) {
        // Test-only entry point: with assertions enabled it fails outside a test run.
        assert TestGeneious.isRunningTest();
        return namedOverhangAnnotation(overhangInterval, null);
    }

    public static SequenceAnnotation namedOverhangAnnotation(SequenceAnnotationInterval overhangInterval, String overhangName) {
        // A null name gives "Overhang", otherwise "<name> overhang"; the annotation type is
        // "overhang" in both cases.
        return new SequenceAnnotation(overhangName == null ? "Overhang" : overhangName + " overhang", "overhang", new SequenceAnnotationInterval[]{overhangInterval});
    }

    /**
     * Restriction sites that cross a fragment boundary lose their outside intervals, and an
     * annotation left with no intervals is removed from the list.
     */
    private static void trimRestrictionSites(int lengthOfDocument, List<SequenceAnnotation> annotations) {
        List<SequenceAnnotation> restrictionSites = SequenceUtilities.getAnnotationsOfType(annotations, "restriction site");
        for (SequenceAnnotation restrictionSiteAnnotation : restrictionSites) {
            trimAnnotation(lengthOfDocument, restrictionSiteAnnotation);
            if(restrictionSiteAnnotation.getIntervals().isEmpty()) {
                annotations.remove(restrictionSiteAnnotation);
            }
        }
    }

    private static void trimAnnotation(int lengthOfDocument, SequenceAnnotation restrictionSiteAnnotation) {
        // Iterates over a copy because removeInterval changes the annotation's intervals during
        // the loop. An interval is kept only when both ends lie within 1..lengthOfDocument.
        for (SequenceAnnotationInterval interval : new ArrayList<SequenceAnnotationInterval>(restrictionSiteAnnotation.getIntervals())) {
            if(interval.getMinimumIndex() >= 1 && interval.getMaximumIndex() <= lengthOfDocument) {
                continue;
            }
            restrictionSiteAnnotation.removeInterval(interval);
        }
    }

    /**
     * Flattens each site's match intervals into one list of cut positions, keeping site order.
     */
    public static List<CutPosition> collectCutSites(List<RestrictionSite> restrictionSites) {
        List<CutPosition> cutSites = new ArrayList<CutPosition>();
        for (RestrictionSite site : restrictionSites) {
            cutSites.addAll(site.getMatchIntervals());
        }
        return cutSites;
    }

    /**
     * @param document        document to fragment
     * @param restrictionSites The cut sites to split the document on.
     */
    public static List<NucleotideSequenceDocument> fragmentDocument(NucleotideSequenceDocument document, Collection<RestrictionSite> restrictionSites) {
        // Sorts a copy, so the caller's collection is not reordered; with no sites, the unchanged
        // document is the only fragment.
        List<RestrictionSite> cutSites = new ArrayList<RestrictionSite>(restrictionSites);
        if(cutSites.isEmpty()) {
            return Collections.<NucleotideSequenceDocument>singletonList(document);
        }
        Collections.sort(cutSites);

        List<CutPosition> cuts = collectCutSites(cutSites);
        return fragmentAtCutSites(document, cuts);
    }

    public static List<NucleotideSequenceDocument> fragmentAtCutSites(NucleotideSequenceDocument document, List<CutPosition> cutSites) {
        // Copied because end cuts are appended to this list below.
        cutSites = new ArrayList<CutPosition>(cutSites);
        if(cutSites.isEmpty()) {
            return Collections.<NucleotideSequenceDocument>singletonList(document);
        }

        cutSites = new ArrayList<CutPosition>(cutSites);
        //noinspection CollectionDeclaredAsConcreteClass
        LinkedList<NucleotideSequenceDocument> fragments = new LinkedList<NucleotideSequenceDocument>();

        // Orders cuts by top-strand position, then by bottom-strand position; the assertion in the
        // loop relies on this order.
        Comparator<Object> cutSiteComparator = new Comparator<Object>() {
            public int compare(Object o1, Object o2) {
                return compareCutSites((CutPosition) o1, (CutPosition) o2);
            }

            public int compareCutSites(CutPosition cutSite1, CutPosition cutSite2) {
                int diff = cutSite1.topCut - cutSite2.topCut;
                if (diff == 0) {
                    diff = cutSite1.bottomCut - cutSite2.bottomCut;
                }
                return diff;
            }
        };

        Collections.sort(cutSites, cutSiteComparator);

        int length = document.getSequenceString().length();
        CutPosition previousCutSite;
        boolean circular = document.isCircular();
        // A circular sequence starts at its first cut and gets an extra cut built from that cut
        // and the length, so the last fragment runs from the final cut across the origin back to
        // the first cut; n cuts give at most n fragments. A linear sequence starts at (0, 0) and
        // ends at (length, length), giving at most n + 1 fragments.
        if (circular) {
            previousCutSite = cutSites.get(0);
            cutSites.add(new CutPosition(previousCutSite, length));
            Collections.sort(cutSites, cutSiteComparator);
        } else {
            cutSites.add(new CutPosition(length, length));
            previousCutSite = new CutPosition(0, 0);
        }

        int fragmentNumber = 0;
        for (CutPosition cutSite : cutSites) {
            if (!circular) {
                cutSite = new CutPosition(cutSite, 0, length);
            }
            assert cutSite.topCut >= previousCutSite.topCut;

            // A cut with the same top position as the previous one and a bottom position not
            // beyond it, such as (5, 9) after (5, 9), makes no fragment, but it still becomes
            // previousCutSite.
            boolean newCutSiteIsAtTheStartOfTheLastOne = cutSite.topCut == previousCutSite.topCut;
            boolean newCutSiteIsAfterTheLastOne = cutSite.bottomCut <= previousCutSite.bottomCut;
            if (newCutSiteIsAtTheStartOfTheLastOne && newCutSiteIsAfterTheLastOne) {
                //handle dodgy topology of restriction site.
            } else {
                fragmentNumber++;
                // Each fragment runs from the lower strand cut of the previous site to the higher
                // strand cut of the current site, so both neighbours keep a staggered overhang.
                // Example: linear length 100 with one cut (10, 14) gives 1..14 and then 11..100,
                // and the two fragments share bases 11..14.
                int start = Math.min(previousCutSite.topCut, previousCutSite.bottomCut);
                int end = Math.max(cutSite.topCut, cutSite.bottomCut);

                // fragmentNumber counts only the fragments actually made, so skipped cuts leave no
                // gap in the numbering.
                String name = document.getName() + " - Fragment " + fragmentNumber;

                // Cut positions count boundaries from 0, so start + 1..end is the one-based
                // inclusive range of bases between them.
                SequenceAnnotationInterval fragmentInterval = new SequenceAnnotationInterval(start + 1, end + 1 - 1, SequenceAnnotationInterval.Direction.leftToRight);
                SequenceExtractionUtilities.ExtractionOptions options = new SequenceExtractionUtilities.ExtractionOptions(new SequenceAnnotationInterval[]{fragmentInterval});
                // A linear result is required, including the fragment that wraps the origin of a
                // circular input.
                options.setOverrideName(name).setMustGenerateLinearSequence(true);
                EditableSequenceDocument fragment = (EditableSequenceDocument) SequenceExtractionUtilities.extract(document, options);
                // The annotations go into a new list so that overhangs can be added and
                // restriction sites trimmed before setAnnotations replaces the fragment's
                // annotations.
                List<SequenceAnnotation> annotations = new ArrayList<SequenceAnnotation>(fragment.getSequenceAnnotations());
                SequenceAnnotation leftOverhang = cutOverhangAnnotation(previousCutSite, start, true);
                if (leftOverhang != null) {
                    annotations.add(leftOverhang);
                }
                SequenceAnnotation rightOverhang = cutOverhangAnnotation(cutSite, start, false);
                if (rightOverhang != null) {
                    annotations.add(rightOverhang);
                }
                trimRestrictionSites(fragment.getSequenceLength(), annotations);
                fragment.setAnnotations(annotations);
                fragments.add(((NucleotideSequenceDocument) fragment));
            }

            previousCutSite = cutSite;
        }

        return fragments;
    }
}
