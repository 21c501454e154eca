package com.nordedex.plugins.cloning.gateway.bplr;

import com.nordedex.geneious.common.EditableDocuments;
import com.nordedex.geneious.common.restrictionAnalysis.gateway.GatewaySite;
import com.nordedex.geneious.common.restrictionAnalysis.gateway.Site;
import com.nordedex.geneious.common.restrictionAnalysis.gateway.SiteInfo;
import com.nordedex.geneious.common.sequenceconcatenation.SequenceConcatenator;
import com.nordedex.geneious.publicapi.documents.sequence.EditableSequenceDocument;
import com.nordedex.geneious.publicapi.documents.sequence.NucleotideSequenceDocument;
import com.nordedex.geneious.publicapi.documents.sequence.SequenceAnnotation;
import com.nordedex.geneious.publicapi.documents.sequence.SequenceAnnotationInterval;
import com.nordedex.geneious.publicapi.documents.sequence.SequenceAnnotationInterval.Direction;
import com.nordedex.geneious.publicapi.documents.sequence.SequenceCharSequence;
import com.nordedex.geneious.publicapi.documents.sequence.SequenceDocument;
import com.nordedex.geneious.publicapi.implementations.SequenceExtractionUtilities;
import com.nordedex.geneious.publicapi.implementations.sequence.DefaultNucleotideSequence;
import com.nordedex.geneious.publicapi.plugin.DocumentOperationException;
import com.nordedex.geneious.publicapi.utilities.CharSequenceUtilities;
import com.nordedex.geneious.publicapi.utilities.SequenceUtilities;
import com.nordedex.geneious.publicapi.utilities.StringUtilities;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import jebl.util.ProgressListener;

public class GatewayReaction {
    protected NucleotideSequenceDocument document;
    private final boolean fullSequence;
    protected SequenceAnnotation firstSite;
    protected SequenceAnnotation secondSite;
    private final Collection<Site> sites;
    protected Map<SequenceAnnotation, Site> siteMap;

    public GatewayReaction(NucleotideSequenceDocument document, Collection<Site> sites, boolean includeIncompleteReactions, boolean fullSequence) throws DocumentOperationException {
        this(document, sites, includeIncompleteReactions, fullSequence, true);
    }

    public GatewayReaction(NucleotideSequenceDocument document, Collection<Site> sites, boolean includeIncompleteReactions, boolean fullSequence, boolean allowToRejoinSplitSequenceBasedOnGatewaySites) throws DocumentOperationException {
        this.sites = sites;
        Map<SequenceAnnotation, Site> sitesOnBaseDocument = findSites(document, sites);
        this.document = document;
        this.fullSequence = fullSequence;
        // With no sites and incomplete reactions not allowed, the reaction is left without sites
        // instead of throwing.
        if (sitesOnBaseDocument.size() == 0 && !includeIncompleteReactions) {
            this.firstSite = null;
            this.secondSite = null;
            this.siteMap = sitesOnBaseDocument;
        } else {
            if (sitesOnBaseDocument.size() > 2) {
                // Prefer the visible sites when hiding the others leaves exactly one pair
                Map<SequenceAnnotation, Site> visibleSites = removeHidden(sitesOnBaseDocument);
                if (visibleSites.size() == 2) {
                    sitesOnBaseDocument = visibleSites;
                    siteMap = visibleSites;
                }
            }
            // This keeps the visible pair when removeHidden left exactly two sites. Otherwise all
            // sites found are kept.
            siteMap = sitesOnBaseDocument;
            if (sitesOnBaseDocument.size() == 2) {
                List<SequenceAnnotation> twoSites = new ArrayList<SequenceAnnotation>(sitesOnBaseDocument.keySet());
                // Order the two sites by their position on the sequence
                Collections.sort(twoSites, new Comparator() {
                    public int compareByPosition(SequenceAnnotation o1, SequenceAnnotation o2) {
                        // This compares site 1's start with site 2's end, not start with start.
                        return ((SequenceAnnotationInterval)o1.getIntervals().get(0)).getMinimumIndex() - ((SequenceAnnotationInterval)o2.getIntervals().get(0)).getMaximumIndex();
                    }

                    public int compare(Object o1, Object o2) {
                        return this.compareByPosition((SequenceAnnotation)o1, (SequenceAnnotation)o2);
                    }
                });
                // A matching 1/2 pair may need reverse complementing or an origin move. The
                // reaction is rebuilt on the new document, and that result is used only if it
                // finds a first site there.
                List<SequenceAnnotation> siteOrientation = matchOrientedPair(twoSites);
                if (siteOrientation != null) {
                    NucleotideSequenceDocument oriented = Extractor.orientAndSplit(this.document, siteOrientation);
                    if (oriented != this.document) {
                        GatewayReaction oriented1 = new GatewayReaction(oriented, sites, includeIncompleteReactions, fullSequence);
                        if (oriented1.firstSite != null) {
                            this.document = oriented;
                            this.firstSite = oriented1.firstSite;
                            this.secondSite = oriented1.secondSite;
                            this.siteMap = oriented1.siteMap;
                            return;
                        }
                    }
                }
                this.firstSite = twoSites.get(0);
                this.secondSite = twoSites.get(1);
            } else {
                // With fewer than two sites, this always throws when rejoining is allowed. With
                // more than two sites, both sites stay null and no error is raised.
                if(allowToRejoinSplitSequenceBasedOnGatewaySites && sitesOnBaseDocument.size() < 2) {
                    this.requireAnnotatedSites();
                }
                this.firstSite = null;
                this.secondSite = null;
            }

        }
    }

    public void requireAnnotatedSites() throws DocumentOperationException {
        throw new DocumentOperationException("Sites must be correctly annotated before this operation can proceed. " + this.document.getName() + " has " + this.siteMap.size() + " " + StringUtilities.join(" and ", this.sites) + " sites");
    }

    private static Map<SequenceAnnotation, Site> removeHidden(Map<SequenceAnnotation, Site> sitesOnBaseDocument) {
        Map<SequenceAnnotation, Site> visibleSites = new HashMap<SequenceAnnotation, Site>();
        for(Map.Entry<SequenceAnnotation, Site> possibleSite :sitesOnBaseDocument.entrySet()) {
            // A site counts as visible unless its ".hidden_geneious" qualifier equals the empty
            // string.
            if(!"".equals(possibleSite.getKey().getQualifierValue(".hidden_geneious"))) {
                visibleSites.put(possibleSite.getKey(), possibleSite.getValue());
            }
        }
        return visibleSites;
    }

    /**
     * Returns the pair ordered as site 1 then site 2 of the same kind, or null if they don't form such a pair.
     */
    private static List<SequenceAnnotation> matchOrientedPair(List<SequenceAnnotation> twoSites) {
        SequenceAnnotation a = twoSites.get(0);
        SequenceAnnotation b = twoSites.get(1);
        // Both types must share the character at index 3, so each type must have at least four
        // characters. The types then have to end in 1 and 2, in either order.
        if(a.getType().charAt(3) != b.getType().charAt(3)) {
            return null;
        }
        if(a.getType().endsWith("1") && b.getType().endsWith("2")) {
            return twoSites;
        } else if(a.getType().endsWith("2") && b.getType().endsWith("1")) {
            return Arrays.asList(b, a);
        }
        return null;
    }

    public String toString() {
        return this.document.getName();
    }

    public GatewaySite getSite(boolean first) {
        return toSite(first ? this.firstSite : this.secondSite);
    }

    public SiteInfo[] getSiteInfos() {
        return new SiteInfo[] {getSiteInfo(firstSite), getSiteInfo(secondSite)};
    }

    private static SiteInfo getSiteInfo(SequenceAnnotation site) {
        return toSite(site).siteInfo;
    }

    private static GatewaySite toSite(SequenceAnnotation site) {
        return new GatewaySite(site.getType(), ((SequenceAnnotationInterval) site.getIntervals().get(0)).getDirection() == Direction.leftToRight);
    }

    private static Map<SequenceAnnotation, Site> findSites(NucleotideSequenceDocument doc, Collection<Site> sites) throws DocumentOperationException {
        HashMap sitesMap = new HashMap();
        Iterator annotationIterator = doc.getSequenceAnnotations().iterator();

        while(annotationIterator.hasNext()) {
            SequenceAnnotation annotation = (SequenceAnnotation)annotationIterator.next();
            Iterator siteIterator = sites.iterator();

            while(siteIterator.hasNext()) {
                Site site = (Site)siteIterator.next();
                if(matchesSite(annotation.getType(), site)) {
                    // Only single-interval sites are accepted, because later code reads only
                    // interval 0.
                    if(annotation.getIntervals().size() > 1) {
                        throw new DocumentOperationException("Site " + annotation.getName() + " on " + doc.getName() + " has more than one interval. Reaction cannot proceed.");
                    }

                    // Each annotation is mapped to the first site in the collection that it
                    // matches.
                    sitesMap.put(annotation, site);
                    break;
                }
            }
        }

        return sitesMap;
    }

    private static boolean matchesSite(String type, Site site) {
        String siteName = site.toString().toLowerCase();
        // The type must be the site name, one digit and an optional "r", ignoring case, with
        // nothing before or after. The site name is inserted into the pattern as a regex, not as
        // literal text.
        return type.toLowerCase().matches("\\A" + siteName + "\\dr?\\z");
    }

    public String getName() {
        return this.document.getName();
    }

    public NucleotideSequenceDocument getDocument() {
        return this.document;
    }

    NucleotideSequenceDocument extractProduct(boolean secondIsOriginal) throws DocumentOperationException {
        // With fullSequence set, the whole document is returned and no product interval is
        // computed.
        if(this.fullSequence) {
            return this.document;
        }
        SequenceAnnotationInterval interval = this.computeProductInterval(secondIsOriginal);
        DefaultNucleotideSequence product = (DefaultNucleotideSequence)SequenceExtractionUtilities.extractIntervals(this.buildFilteredDocument(), new SequenceAnnotationInterval[]{interval});
        this.addWrappedAnnotation(product, interval);
        return product;
    }

    /**
     * Copy of the document without the site annotations that aren't part of this reaction.
     */
    private NucleotideSequenceDocument buildFilteredDocument() {
        EditableSequenceDocument filteredDocument = (EditableSequenceDocument)EditableDocuments.copyOf(this.document);
        List<SequenceAnnotation> allAnnotations = this.document.getSequenceAnnotations();
        ArrayList<SequenceAnnotation> annotations = new ArrayList<SequenceAnnotation>(allAnnotations);
        for(SequenceAnnotation a : annotations) {
            // Site annotations that are not part of this reaction are dropped from the product.
            // Annotations that do not match any site are kept.
            if (!this.siteMap.containsKey(a) && this.matchesAnySite(a)) {
                allAnnotations.remove(a);
            }
        }
        // The list returned by getSequenceAnnotations is edited and then set on the copy.
        filteredDocument.setAnnotations(allAnnotations);
        return (NucleotideSequenceDocument) filteredDocument;
    }

    boolean matchesAnySite(SequenceAnnotation a) {
        for (Site s : this.sites) {
            // This uses find(), so any part of the lower-cased type can match, unlike the
            // whole-type check in matchesSite.
            if (s.siteRegex.matcher(a.getType().toLowerCase()).find()) {
                return true;
            }
        }
        return false;
    }

    private static int findSiteOffset(NucleotideSequenceDocument document, SequenceAnnotation site, boolean left) throws DocumentOperationException {
        SequenceAnnotationInterval interval = (SequenceAnnotationInterval)site.getIntervals().get(0);
        int minimumIndex = interval.getMinimumIndex() - 1;
        CharSequence sequence = document.getCharSequence();
        // The sequence is doubled so that sites spanning the origin can be read in one piece
        SequenceCharSequence withDoubleSequence = SequenceCharSequence.valueOf(CharSequenceUtilities.repeatedCharSequence(sequence, 2)).subSequence(interval.getMinimumIndex() - 1, interval.getMaximumIndex());
        GatewaySite required = new GatewaySite(site.getType(), left);
        String siteSeqWestern = (String) Site.SiteSequences.sequences.get(required.siteInfo.key);
        if ( ((SequenceAnnotationInterval)site.getIntervals().get(0)).getDirection() == Direction.rightToLeft) {
            siteSeqWestern = SequenceUtilities.reverseComplement(siteSeqWestern).toString();
        }
        // Matching is done in upper case, so lower-case bases in the document still match. Only
        // the first occurrence inside the annotated region is used.
        int seqRegionIndex = withDoubleSequence.toString().toUpperCase().indexOf(siteSeqWestern);
        if(seqRegionIndex == -1) {
            throw new DocumentOperationException(site.getName() + " is not a valid " + required + " site.");
        }
        // This is a 0-based offset: the annotation's 1-based start minus 1, plus the position of
        // the site core within the region.
        return minimumIndex + seqRegionIndex;
    }

    private SequenceAnnotationInterval computeProductInterval(boolean secondIsOriginal) throws DocumentOperationException {
        int offset = findSiteOffset(this.document, this.firstSite, true);
        int offset1 = findSiteOffset(this.document, this.secondSite, false);
        // When the insert direction matches secondIsOriginal, the product runs from the second
        // site round to the first. Otherwise it runs from the first site to the second. In either
        // case, adding the sequence length to the end offset makes the interval wrap past the
        // origin. For example, with length 5000, offset1 4800 and offset 200, the interval becomes
        // 4801..5200.
        if(this.isForwardInsert() == secondIsOriginal) {
            if(offset1 > offset) {
                offset += this.document.getSequenceLength();
            }
            return new SequenceAnnotationInterval(offset1 + 1, offset);
        } else {
            if(offset > offset1) {
                offset1 += this.document.getSequenceLength();
            }
            return new SequenceAnnotationInterval(offset + 1, offset1);
        }
    }

    private void addWrappedAnnotation(DefaultNucleotideSequence product, SequenceAnnotationInterval interval) {
        // Only a forward insert whose second site runs past the sequence end needs this.
        // Extraction does not carry that site into the product, so it is shifted back one sequence
        // length and added again.
        if(this.isForwardInsert() && ((SequenceAnnotationInterval)this.secondSite.getIntervals().get(0)).getMaximumIndex() > this.document.getSequenceLength()) {
            SequenceAnnotation wrappedAnnotation = this.wrapAnnotation(interval, this.secondSite);
            if(wrappedAnnotation != null) {
                appendAnnotation(product, wrappedAnnotation);
            }
        }

    }

    private boolean isForwardInsert() {
        GatewaySite site = this.getSite(true);
        if(site.site == Site.AttB) {
            return false;
        } else if(site.site == Site.AttP) {
            return true;
        } else {
            // For attL and attR sites, the insert is forward when the site is attL with a backward
            // first site, or attR with a forward first site.
            return site.site == Site.AttL != site.siteInfo.forward;
        }
    }

    private static void appendAnnotation(DefaultNucleotideSequence product, SequenceAnnotation wrappedAnnotation) {
        List<SequenceAnnotation> annotations = new ArrayList<SequenceAnnotation>(product.getSequenceAnnotations());
        annotations.add(wrappedAnnotation);
        product.setAnnotations(annotations);
    }

    /**
     * Moves a site that runs past the end of the sequence back by one sequence length and maps it into the product,
     * or returns null if it doesn't reach into the product.
     */
    private SequenceAnnotation wrapAnnotation(SequenceAnnotationInterval interval, SequenceAnnotation secondSite) {
        SequenceAnnotation secondWrapped = new SequenceAnnotation(secondSite, -this.document.getSequenceLength());
        SequenceAnnotationInterval wrappedInterval = (SequenceAnnotationInterval)secondWrapped.getIntervals().get(0);
        // This is how far the shifted site's end reaches past the product start. A negative value
        // means the site lies wholly before the product.
        int maxInterval = wrappedInterval.getMaximumIndex() - interval.getMinimumIndex();
        if(maxInterval >= 0) {
            // The new interval ends at product position 1 + maxInterval and keeps the site's
            // length. The flags mark it as truncated at its start only.
            SequenceAnnotationInterval newInterval = new SequenceAnnotationInterval(2 + maxInterval - wrappedInterval.getLength(), 1 + maxInterval, Direction.rightToLeft, true, false);
            return new SequenceAnnotation(secondSite.getName(), secondSite.getType(), new SequenceAnnotationInterval[]{newInterval});
        } else {
            return null;
        }
    }

    public boolean hasFirstSite() {
        return this.firstSite != null;
    }

    public boolean isCircular() {
        return this.document.isCircular();
    }

    public boolean hasFourSites() {
        return this.siteMap.size() == 4;
    }

    private static class Extractor {
        /**
         * Reverse complements the document if the pair points the wrong way, then moves the origin between the two
         * sites when they are not in the expected order.
         */
        static NucleotideSequenceDocument orientAndSplit(NucleotideSequenceDocument document, List<SequenceAnnotation> siteOrientation) throws DocumentOperationException {
            SequenceAnnotation a = siteOrientation.get(0);
            Direction aFirstDirection = ((SequenceAnnotationInterval) a.getIntervals().get(0)).getDirection();
            SequenceAnnotation b = siteOrientation.get(1);
            Direction bDirection = ((SequenceAnnotationInterval) b.getIntervals().get(0)).getDirection();
            NucleotideSequenceDocument doc = document;
            if(bDirection == Direction.leftToRight && aFirstDirection == Direction.rightToLeft) {
                doc = (NucleotideSequenceDocument) SequenceExtractionUtilities.reverseComplement(document);
            }

            // Java's == is left-associative, so this tests (doc == document) == (a starts after
            // b): it rotates when the document was not reverse complemented and site 1 lies after
            // site 2, or when it was reverse complemented and site 1 lies before site 2. The
            // indexes are read from the annotations passed in, which refer to the unreversed
            // document.
            return doc == document == getMinimumIndex2(a) > getMinimumIndex2(b)? rotateOrigin(doc, siteOrientation, doc != document):doc;
        }

        private static int getMinimumIndex2(SequenceAnnotation site) {
            return ((SequenceAnnotationInterval)site.getIntervals().get(0)).getMinimumIndex();
        }

        /**
         * Splits the sequence midway between the two sites and joins the halves in swapped order.
         */
        public static NucleotideSequenceDocument rotateOrigin(NucleotideSequenceDocument document, List<SequenceAnnotation> sites, boolean reverse) throws DocumentOperationException {
            // Integer midpoint of site 1's start and site 2's end. For example, (100 + 900) / 2 =
            // 500 gives halves 1..500 and 501..length.
            int origin = (((SequenceAnnotationInterval) sites.get(0).getIntervals().get(0)).getMinimumIndex() + ((SequenceAnnotationInterval)sites.get(1).getIntervals().get(0)).getMaximumIndex()) / 2;
            if(reverse) {
                // After reverse complementing, position p in the original maps to length - p, so
                // the midpoint is mirrored to stay between the two sites. For example, with length
                // 1000 and a midpoint of 300, the split falls at 700.
                origin = document.getSequenceLength() - origin;
            }

            SequenceDocument first = SequenceExtractionUtilities.extract(document, new SequenceExtractionUtilities.ExtractionOptions(1, origin));
            SequenceDocument second = SequenceExtractionUtilities.extract(document, new SequenceExtractionUtilities.ExtractionOptions(origin + 1, document.getSequenceLength()));
            // Putting the second half first moves the origin to the split point, so site 1 comes
            // before site 2 in the joined sequence.
            return (NucleotideSequenceDocument) SequenceConcatenator.concatenate(new SequenceDocument[]{second, first}, true, 0, ProgressListener.EMPTY);
        }
    }
}
