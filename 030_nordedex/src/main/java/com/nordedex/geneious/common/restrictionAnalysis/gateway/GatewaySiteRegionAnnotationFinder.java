/*
 * Decides whether a sequence annotation marks one numbered Gateway att site in a nucleotide
 * document. matchesAnnotation first requires the annotation's name or type to contain the site
 * name followed by the wanted digit. It then, when direction checking is on, requires the first
 * interval to run the way expected for that index. Last, it asks SiteFinder to locate the site
 * bases in the sequence string, which is read once at construction. Name checks that see a
 * different digit record it in multiSiteIndex, which Site reads after a failed search to report a
 * site numbered other than 1 or 2.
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
    private final AnnotatedPluginDocument document;
    private final String sequenceString;
    private final boolean exact;
    private final boolean checkDirection;
    private final int siteIndex;
    /**
     * Stays -1 until a name carries the site name followed by a digit other than siteIndex. It is
     * never reset, so it keeps the last such digit seen across every annotation this finder has
     * checked.
     */
    private int multiSiteIndex = -1;

    GatewaySiteRegionAnnotationFinder(Site site, int siteIndex, AnnotatedPluginDocument document, boolean exact, boolean checkDirection) throws DocumentOperationException {
        this.siteIndex = siteIndex;
        this.site = site;
        this.document = document;
        sequenceString = ((NucleotideSequenceDocument)document.getDocument()).getSequenceString();
        this.exact = exact;
        this.checkDirection = checkDirection;
    }

    public int multiSiteGatewaySiteIndex() {
        return multiSiteIndex;
    }

    @Override
    protected boolean matchesAnnotation(SequenceAnnotation annotation) {
        SequenceAnnotationInterval interval = firstInterval(annotation);

        // A null annotation passes this check and the direction check, so its result rests on
        // SiteFinder alone.
        if(!hasSiteMarker(annotation)) {
            return false;
        }
        if(checkDirection && isWrongDirection(interval)) {
            return false;
        }

        return SiteFinder.findSite(interval, site, siteIndex, sequenceString, exact) != null;
    }

    private boolean isWrongDirection(SequenceAnnotationInterval interval) {
        if(interval == null) {
            return false;
        }
        return interval.getDirection() != expectedDirection(siteIndex);
    }

    private SequenceAnnotationInterval firstInterval(SequenceAnnotation annotation) {
        // Only the first interval is used; a non-null annotation must have at least one interval,
        // or get(0) throws.
        return annotation == null ? null : annotation.getIntervals().get(0);
    }

    private boolean hasSiteMarker(SequenceAnnotation annotation) {
        return annotation == null || checkSiteNumber(annotation.getName()) || checkSiteNumber(annotation.getType());
    }

    /**
     * Index 1 expects leftToRight; every other index, including 2, expects rightToLeft.
     */
    public static SequenceAnnotationInterval.Direction expectedDirection(int siteIndex) {
        return siteIndex == 1 ?
                              SequenceAnnotationInterval.Direction.leftToRight :
                              SequenceAnnotationInterval.Direction.rightToLeft;
    }

    /**
     * Only the first occurrence of the site name and the single character after it are examined.
     * For AttB with siteIndex 1, "attB1" gives "attb1", nameEnd 4, character '1', so it returns
     * true; "attB3" instead sets multiSiteIndex to 3 and returns false.
     */
    boolean checkSiteNumber(final String name) {
        String siteName = site.toString().toLowerCase();
        final String lowerCaseName = name.toLowerCase();
        if(lowerCaseName.contains(siteName)) {
            final int nameLength = siteName.length();
            int nameEnd = lowerCaseName.indexOf(siteName) + nameLength;
            if(lowerCaseName.length() > nameEnd) {
                char c = lowerCaseName.charAt(nameEnd);
                if(Character.isDigit(c)) {
                    if((""+c).equals(""+siteIndex)) {
                        return true;
                    }
                    else {
                        multiSiteIndex = Integer.parseInt(""+c);
                    }
                }
            }
        }
        return false;
    }
}
