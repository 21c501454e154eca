package com.nordedex.plugins.cloning.gateway.bplr;

import com.nordedex.geneious.common.restrictionAnalysis.gateway.Site;
import com.nordedex.geneious.common.SequenceDocumentCopier;
import com.nordedex.geneious.publicapi.documents.sequence.EditableSequenceDocument;
import com.nordedex.geneious.publicapi.documents.sequence.NucleotideSequenceDocument;
import com.nordedex.geneious.publicapi.documents.sequence.SequenceAnnotation;
import com.nordedex.geneious.publicapi.documents.sequence.SequenceAnnotationInterval;
import com.nordedex.geneious.publicapi.implementations.SequenceExtractionUtilities;
import com.nordedex.geneious.publicapi.implementations.sequence.DefaultNucleotideSequence;
import com.nordedex.geneious.publicapi.plugin.DocumentOperationException;
import com.nordedex.geneious.publicapi.utilities.SequenceUtilities;
import com.nordedex.geneious.publicapi.utilities.StringUtilities;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import unnamed.AttBSiteSpec;
import unnamed.SiteVariant;

/**
 * Wraps one Gateway component document and the two att site annotations on it that bound the
 * product. firstSite may also be null when no usable pair was found.
 */
class SiteAnnotationPair {
    private NucleotideSequenceDocument document;
    private final boolean alreadyExtracted;
    private SequenceAnnotation firstSite;
    // note secondSite may be null
    private SequenceAnnotation secondSite;
    private final Collection<Site> sites;
    private Map<SequenceAnnotation, Site> annotatedSites;

    /**
     * Fewer than two matching sites throws, unless none were found and useAsProduct is false. More
     * than two leaves both sites null. Two sites are put in order, and the document may be
     * replaced by its reverse complement.
     */
    public SiteAnnotationPair(NucleotideSequenceDocument document, Collection<Site> sites, boolean useAsProduct, boolean alreadyExtracted) throws DocumentOperationException {
        this.sites = sites;
        Map<SequenceAnnotation, Site> foundSites = findSites(document, sites);
        this.document = document;
        this.alreadyExtracted = alreadyExtracted;
        if(foundSites.size() == 0 && !useAsProduct) {
            this.firstSite = null;
            this.secondSite = null;
            annotatedSites = foundSites;
            return;
        }
        // Hidden annotations are dropped only when exactly two visible sites remain, so that a
        // hidden copy does not make the set ambiguous.
        if(foundSites.size() > 2) {
            Map<SequenceAnnotation, Site> sitesWithoutHidden = withoutHiddenAnnotations(foundSites);
            if(sitesWithoutHidden.size() == 2) {
                foundSites = sitesWithoutHidden;
            }
        }
        this.annotatedSites = foundSites;


        if (foundSites.size() == 2) {
            List<SequenceAnnotation> annotations = new ArrayList<SequenceAnnotation>(foundSites.keySet());
            // Sorts on position. The comparator subtracts one annotation's maximum index from the
            // other's minimum, so the order is only loose when the sites overlap.
            Collections.sort(annotations, new Comparator<SequenceAnnotation>() {
                @Override
                public int compare(SequenceAnnotation a1, SequenceAnnotation a2) {
                    return a1.getIntervals().get(0).getMinimumIndex() - a2.getIntervals().get(0).getMaximumIndex();
                }
            });
            List<SequenceAnnotation> orderedSitesByType = orderByStrand(annotations);
            // if there was a sensible orientation for the sites, and the sites are ordered such that
            // the first site is downstream of the second...
            if(orderedSitesByType != null && getStartIndex(orderedSitesByType.get(0)) > getStartIndex(orderedSitesByType.get(1))) {
                // try the reverse complement
                document = (NucleotideSequenceDocument) SequenceExtractionUtilities.reverseComplement(document);
                SiteAnnotationPair reverse = new SiteAnnotationPair(document, sites, useAsProduct, alreadyExtracted);
                // A null firstSite from the reverse pass means it found no usable pair, so the
                // original order and document are kept.
                if(reverse.firstSite == null) {
                    // that didn't help. Sites do not (or cannot) match.
                    firstSite = annotations.get(0);
                    secondSite = annotations.get(1);
                } else {
                    // complement was useful
                    this.document = document;
                    firstSite = reverse.firstSite;
                    secondSite = reverse.secondSite;
                    annotatedSites = reverse.annotatedSites;
                }
            } else {
                firstSite = annotations.get(0);
                secondSite = annotations.get(1);
            }
        } else if(foundSites.size() >= 2) {
            secondSite = null;
            firstSite = null;
            // more than two sites were found, but we only expected two.
        } else {
            throwNotAnnotated();
        }
    }

    boolean isCircular() {
        return document.isCircular();
    }

    /**
     * Fills only the sites still null, matching on the variants of the other pair's sites. It
     * throws if a variant matches twice or either site stays unmatched, and it needs
     * other.firstSite and other.secondSite to be non-null.
     */
    void annotateFrom(SiteAnnotationPair other) throws DocumentOperationException {
        for(SequenceAnnotation anotation : annotatedSites.keySet()) {
            if(new SiteVariant(anotation.getType()).equals(new SiteVariant(other.firstSite.getType()))) {
                if(firstSite == null) {
                    firstSite = anotation;
                } else {
                    throwNotAnnotated();
                }
            } else if(new SiteVariant(anotation.getType()).equals(new SiteVariant(other.secondSite.getType()))) {
                if(secondSite == null) {
                    secondSite = anotation;
                } else {
                    throwNotAnnotated();
                }
            }
        }
        if(firstSite == null || secondSite == null) {
            throwNotAnnotated();
        }
    }

    void throwNotAnnotated() throws DocumentOperationException {
        throw new DocumentOperationException("Sites must be correctly annotated before this operation can proceed. " + document.getName() +
                " has " + annotatedSites.size() + " " + StringUtilities.join(" and ", sites) + " sites");
    }

    boolean hasMultipleSites() {
        return annotatedSites.size() > 2;
    }

    private static Map<SequenceAnnotation, Site> withoutHiddenAnnotations(Map<SequenceAnnotation, Site> foundSites) {
        Map<SequenceAnnotation, Site> result = new HashMap<SequenceAnnotation, Site>();
        for(Map.Entry<SequenceAnnotation, Site> entry : foundSites.entrySet()) {
            // Keeps an annotation unless its .hidden_geneious qualifier is the empty string.
            if(!"".equals(entry.getKey().getQualifierValue(".hidden_geneious"))) {
                result.put(entry.getKey(), entry.getValue());
            }
        }
        return result;
    }

    private static int getStartIndex(SequenceAnnotation annotation1) {
        return annotation1.getIntervals().get(0).getMinimumIndex();
    }

    /**
     * Returns the two annotations with the "1" site first and the "2" site second. It returns null
     * when the fourth characters of the types differ or the endings are not one of each.
     */
    private static List<SequenceAnnotation> orderByStrand(List<SequenceAnnotation> annotations) {
        SequenceAnnotation a1 = annotations.get(0);
        SequenceAnnotation a2 = annotations.get(1);
        // Assumes each type has at least four characters, which matchesSite guarantees for the
        // shown patterns.
        if(a1.getType().charAt(3) != a2.getType().charAt(3)) {
            return null;
        }
        if(a1.getType().endsWith("1") && a2.getType().endsWith("2")) {
            return annotations;
        } else if(a1.getType().endsWith("2") && a2.getType().endsWith("1")) {
            return Arrays.asList(a2, a1);
        }
        return null;
    }

    @Override
    public String toString() {
        return document.getName();
    }

    SequenceAnnotationInterval.Direction getDirection2(boolean returnFirstSite) {
        return (returnFirstSite ? firstSite : secondSite).getIntervals().get(0).getDirection();
    }

    AttBSiteSpec getSite(boolean firstSite) {
        return siteOf(firstSite ? this.firstSite : secondSite);
    }

    SiteVariant[] getSiteTypes() {
        return new SiteVariant[] {siteTypeOf(firstSite), siteTypeOf(secondSite)};
    }

    private static SiteVariant siteTypeOf(SequenceAnnotation annot) {
        return siteOf(annot).variant;
    }

    private static AttBSiteSpec siteOf(SequenceAnnotation annot) {
        return new AttBSiteSpec(annot.getType(), annot.getIntervals().get(0).getDirection() == SequenceAnnotationInterval.Direction.leftToRight);
    }

    boolean hasFirstSite() {
        return firstSite != null;
    }

    /**
     * Maps each annotation to the first target site whose name matches its type. Annotations that
     * match no target are ignored. An annotation with several intervals aborts the reaction,
     * because the rest of this class reads only interval 0.
     */
    private static Map<SequenceAnnotation, Site> findSites(NucleotideSequenceDocument amplicon, Collection<Site> targetSites) throws DocumentOperationException {
        Map<SequenceAnnotation, Site> siteAnnotations = new HashMap<SequenceAnnotation, Site>();
        List<SequenceAnnotation> allAnnotations = amplicon.getSequenceAnnotations();
        for(SequenceAnnotation annot : allAnnotations) {
            for(Site siteType : targetSites) {
                if(matchesSite(annot.getType(), siteType)) {
                    if(annot.getIntervals().size() > 1) {
                        throw new DocumentOperationException("Site " + annot.getName() + " on " +
                                amplicon.getName() + " has more than one interval. Reaction cannot proceed.");
                    }
                    siteAnnotations.put(annot, siteType);
                    break;
                }
            }
        }
        return siteAnnotations;
    }


    private static boolean matchesSite(String annotatedSiteCombo, Site site) {
        String siteName = site.toString().toLowerCase();
        // Matches the whole type, case-insensitive: the site name, one digit, then an optional
        // "r". With a site named attB, for example, "attB1" and "attb2r" match but "attB12" does
        // not.
        return annotatedSiteCombo.toLowerCase().matches("\\A" + siteName + "\\dr?\\z");
    }

    String getDocumentName() {
        return document.getName();
    }

    /**
     * A document that was already extracted is returned unchanged and never gets the wrapped site.
     */
    NucleotideSequenceDocument extractProduct(boolean forwards) throws DocumentOperationException {
        if(alreadyExtracted) {
            return document;
        }
        SequenceAnnotationInterval interval = getProductInterval(forwards);
        DefaultNucleotideSequence extracted = (DefaultNucleotideSequence) SequenceExtractionUtilities.extractIntervals(
                        removeSiteAnnotations(document),
                new SequenceAnnotationInterval[] {interval});
        addWrappedSite(extracted, interval);
        return extracted;
    }

    /**
     * The site annotations of this pair are kept so that they show up in the product. Every other
     * att-like annotation is removed.
     */
    private NucleotideSequenceDocument removeSiteAnnotations(NucleotideSequenceDocument document) {
        EditableSequenceDocument copy = (EditableSequenceDocument)SequenceDocumentCopier.copy(document);
        List<SequenceAnnotation> annotations = document.getSequenceAnnotations();
        for(SequenceAnnotation annotation : new ArrayList<SequenceAnnotation>(annotations)) {
            if(SiteVariant.SITE_PATTERN.matcher(annotation.getType()).find() && annotation != firstSite && annotation != secondSite) {
                annotations.remove(annotation);
            }
        }
        copy.setAnnotations(annotations);
        return (NucleotideSequenceDocument)copy;
    }

    private static int findSiteOffset(NucleotideSequenceDocument document, SequenceAnnotation annotation, boolean firstSite) throws DocumentOperationException {
        SequenceAnnotationInterval interval = annotation.getIntervals().get(0);
        // Converts to a zero-based index. The subsequence below uses the one-based interval as
        // zero-based start and exclusive end.
        int start = interval.getMinimumIndex() - 1;
        CharSequence annotatedCharSeq = document.getCharSequence().subSequence(interval.getMinimumIndex() - 1, interval.getMaximumIndex());

        AttBSiteSpec spec = new AttBSiteSpec(annotation.getType(), firstSite);
        String site = Site.SEQUENCES.byNumber.get(spec.variant.number);
        if(annotation.getIntervals().get(0).getDirection() == SequenceAnnotationInterval.Direction.rightToLeft) {
            site = SequenceUtilities.reverseComplement(site).toString();
        }
        // Searches the upper-cased annotated bases for the core sequence that belongs to the
        // variant number. On the reverse strand, the core is reverse-complemented first.
        int siteIndex = annotatedCharSeq.toString().toUpperCase().indexOf(site);
        if(siteIndex == -1) {
            throw new DocumentOperationException(annotation.getName() + " is not a valid " + spec + " site.");
        }
        start += siteIndex;
        return start;
    }

    /**
     * The two offsets are zero-based. When the end comes before the start, one sequence length is
     * added, giving a wrapping interval on a circular document. For example, with length 100,
     * start 90 and end 10, the end becomes 110 and the interval is 91..110.
     */
    private SequenceAnnotationInterval getProductInterval(boolean forwards) throws DocumentOperationException {
        int start = findSiteOffset(document, firstSite, true);
        int end = findSiteOffset(document, secondSite, false);
        if(isReversedOrientation() == forwards) {
            if(end > start) {
                start += document.getSequenceLength();
            }
            // Here the product runs from the second site to the first.
            return new SequenceAnnotationInterval(end + 1, start);
        } else {
            if(start > end) {
                end += document.getSequenceLength();
            }
            // put the second site on the end
            return new SequenceAnnotationInterval(start + 1, end);
        }
    }

    /**
     * Only in reversed orientation: if the second site runs past the document end, a copy shifted
     * back by one length is added to the extracted product.
     */
    private void addWrappedSite(DefaultNucleotideSequence extracted, SequenceAnnotationInterval interval) {
        if(!isReversedOrientation()) {
            return;
        }
        SequenceAnnotationInterval secondInterval = secondSite.getIntervals().get(0);
        if(secondInterval.getMaximumIndex() > document.getSequenceLength()) {
            SequenceAnnotation annotation = wrapAnnotation(interval, secondSite);
            if(annotation != null) {
                addAnnotation(extracted, annotation);
            }
        }

    }

    private boolean isReversedOrientation() {
        AttBSiteSpec firstSiteSpec = getSite(true);
        if(firstSiteSpec.site == Site.AttB) {
            return false;
        } else if(firstSiteSpec.site == Site.AttP) {
            return true;
        } else {
            // attL is reversed unless its variant is reversed. Any other site type is reversed
            // only when its variant is.
            return firstSiteSpec.site == Site.AttL != firstSiteSpec.variant.reversed;
        }
    }

    private static void addAnnotation(DefaultNucleotideSequence extracted, SequenceAnnotation annotation) {
        List<SequenceAnnotation> annotations = new ArrayList<SequenceAnnotation>(extracted.getSequenceAnnotations());
        annotations.add(annotation);
        extracted.setAnnotations(annotations);
    }

    private SequenceAnnotation wrapAnnotation(SequenceAnnotationInterval interval, SequenceAnnotation annotation) {
        SequenceAnnotation wrappedSite = new SequenceAnnotation(annotation, -document.getSequenceLength());
        SequenceAnnotationInterval siteInterval = wrappedSite.getIntervals().get(0);
        // Distance from the product start to the shifted site's end. If it is negative, the site
        // lies outside the product and nothing is added.
        int wrappedAnnotationStart = siteInterval.getMaximumIndex() - interval.getMinimumIndex();
        if(wrappedAnnotationStart >= 0) {
            siteInterval = new SequenceAnnotationInterval(wrappedAnnotationStart + 2 - siteInterval.getLength(), wrappedAnnotationStart + 1, SequenceAnnotationInterval.Direction.rightToLeft, true, false);
            wrappedSite = new SequenceAnnotation(annotation.getName(), annotation.getType(), new SequenceAnnotationInterval[] {siteInterval});
            return wrappedSite;
        }
        return null;
    }



}
