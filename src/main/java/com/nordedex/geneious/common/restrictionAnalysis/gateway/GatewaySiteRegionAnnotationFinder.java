/*
 * Decides whether a sequence annotation marks a given Gateway site for a given gateway number.
 * Each annotation passed in must have the site's text followed by the gateway number's digit in
 * its name or type. When requireExpectedDirection is set, its first interval must also run in the
 * direction that number expects. SiteFinder must then find exactly one site match under that
 * interval. When a name carries a different digit instead, that digit is remembered and returned
 * by multiSiteGatewaySiteIndex.
 */
package com.nordedex.geneious.common.restrictionAnalysis.gateway;

import com.nordedex.geneious.common.restrictionAnalysis.AnnotationFinder;
import com.nordedex.geneious.publicapi.documents.AnnotatedPluginDocument;
import com.nordedex.geneious.publicapi.documents.sequence.NucleotideSequenceDocument;
import com.nordedex.geneious.publicapi.documents.sequence.SequenceAnnotation;
import com.nordedex.geneious.publicapi.documents.sequence.SequenceAnnotationInterval;
import com.nordedex.geneious.publicapi.plugin.DocumentOperationException;

public class GatewaySiteRegionAnnotationFinder extends AnnotationFinder {

    private final Site site;
    private final AnnotatedPluginDocument annotatedDocument;
    /**
     * Read once from the document, so every annotation checked afterwards searches the same cached
     * bases.
     */
    private final String sequenceString;
    private final boolean allowPartialMatch;
    private final boolean requireExpectedDirection;
    private final int gatewayNumber;
    /**
     * Stays -1 until matchesSiteName sees the site text followed by a digit other than
     * gatewayNumber; it is never reset, so it keeps the last such digit across calls.
     */
    private int multiSiteIndex = -1;

    GatewaySiteRegionAnnotationFinder(Site site, int gatewayNumber, AnnotatedPluginDocument annotatedDocument, boolean allowPartialMatch, boolean requireExpectedDirection) throws DocumentOperationException {
        this.gatewayNumber = gatewayNumber;
        this.site = site;
        this.annotatedDocument = annotatedDocument;
        NucleotideSequenceDocument document = (NucleotideSequenceDocument)annotatedDocument.getDocument();
        this.sequenceString = document.getSequenceString();
        this.allowPartialMatch = allowPartialMatch;
        this.requireExpectedDirection = requireExpectedDirection;
    }

    public int multiSiteGatewaySiteIndex() {
        return multiSiteIndex;
    }

    /**
     * @param annotation The annotation to find a match in
     * @return true if exactly one match to the gateway site sequence is present (taking gateway number
     *         into account)
     */
    @Override
    protected boolean matchesAnnotation(SequenceAnnotation annotation) {
        SequenceAnnotationInterval interval = getFirstInterval(annotation);
        // A null annotation passes the name test and has a null interval, so it also skips the
        // direction check and SiteFinder searches the whole sequence.
        if(matchesNameOrType(annotation)) {
            if(!requireExpectedDirection || !isWrongDirection(interval)) {
                // findSite returns null unless the site's regex matches exactly once, so an
                // annotation covering two site matches is rejected too.
                return SiteFinder.findSite(interval, site, gatewayNumber, sequenceString, allowPartialMatch) != null;
            }
        }
        return false;
    }

    private boolean isWrongDirection(SequenceAnnotationInterval interval) {
        return interval != null && interval.getDirection() != expectedDirection(gatewayNumber);
    }

    private SequenceAnnotationInterval getFirstInterval(SequenceAnnotation annotation) {
        // Only the first interval is examined, even for annotations that have several.
        return annotation == null ? null : annotation.getIntervals().get(0);
    }

    private boolean matchesNameOrType(SequenceAnnotation annotation) {
        return annotation == null || (matchesSiteName(annotation.getName()) || matchesSiteName(annotation.getType()));
    }

    /**
     * Gateway number 1 expects left-to-right; every other number, including 2, expects
     * right-to-left.
     */
    public static SequenceAnnotationInterval.Direction expectedDirection(int number) {
        return (number == 1 ? SequenceAnnotationInterval.Direction.leftToRight : SequenceAnnotationInterval.Direction.rightToLeft);
    }

    /**
     * Only the first occurrence of the site text is inspected, case-insensitively, along with the
     * single character after it. With gatewayNumber 1, the site text followed by '1' matches. The
     * site text followed by '2' returns false and sets multiSiteIndex to 2. A name ending with the
     * site text, or with a letter after it, returns false and leaves multiSiteIndex alone.
     */
    boolean matchesSiteName(String name) {
        final String siteLowercase = site.toString().toLowerCase();
        final String nameLowerCase = name.toLowerCase();
        if (nameLowerCase.contains(siteLowercase)) {
            int indexOfSitePlusOne = nameLowerCase.indexOf(siteLowercase) + siteLowercase.length();
            if (nameLowerCase.length() > indexOfSitePlusOne) {
                char charAfterSite = nameLowerCase.charAt(indexOfSitePlusOne);
                if (Character.isDigit(charAfterSite)) {
                    if(("" + charAfterSite).equals("" + gatewayNumber)) {
                        return true;
                    } else {
                        multiSiteIndex = Integer.parseInt("" + charAfterSite);
                    }
                }
            }
        }
        return false;

    }

}
