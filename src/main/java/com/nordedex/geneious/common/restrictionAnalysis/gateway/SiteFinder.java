/*
 * Locates a single Gateway site in a nucleotide sequence, either under an annotation's interval or
 * across the whole sequence when no interval is given. findSite runs the site's regex over the
 * chosen bases and rejects the result unless there is exactly one match. It then searches for the
 * gateway number's constant bases from the interval start, or the match start, to give a six-base
 * nucleus interval. Intervals are 1-based and inclusive, and an interval that runs past the
 * sequence end is handled by appending the sequence's start.
 */
package com.nordedex.geneious.common.restrictionAnalysis.gateway;

import com.nordedex.geneious.publicapi.documents.sequence.SequenceAnnotationInterval;
import com.nordedex.geneious.publicapi.utilities.SequenceUtilities;

import java.util.regex.Matcher;

public class SiteFinder {

    public static class SitePosition {
        public final SequenceAnnotationInterval siteInterval, nucleusInterval;

        public SitePosition(SequenceAnnotationInterval nucleusInterval, SequenceAnnotationInterval siteInterval) {
            this.nucleusInterval = nucleusInterval;
            this.siteInterval = siteInterval;
        }
    }

    public static SitePosition findSite(SequenceAnnotationInterval interval, Site site, int gatewayNumber, String sequence, boolean allowPartialMatch) {
        String intervalSequence = getIntervalSequence(interval, sequence);

        final Matcher matcher = site.getRegex(gatewayNumber, interval == null, allowPartialMatch).matcher(intervalSequence);

        if (!matcher.find()) {
            return null;
        }

        int start = matcher.start();
        int end = matcher.end();
        // find(start + 1) restarts the search one base after the first match, so even an
        // overlapping second match causes rejection.
        if (matcher.find(start + 1)) { // Reject the site if there is a second match
            return null;
        }

        // Without an interval, the match start is already a whole-sequence offset; with one, the
        // constant bases are searched from the interval's 0-based start, not from where the regex
        // matched.
        int offsetFromNucleusStart = interval == null ? start : interval.getMinimumIndex() - 1;
        String nucleusSequence = extendSequence(interval, sequence);

        SequenceAnnotationInterval nucleusInterval = findConstantBaseInterval(nucleusSequence, gatewayNumber, offsetFromNucleusStart);
        return new SitePosition(nucleusInterval, defaultInterval(interval, start, end));
    }

    private static String getIntervalSequence(SequenceAnnotationInterval interval, String sequence) {
        String intervalSequence = sequence;
        if(interval != null) {
            intervalSequence = extendSequence(interval, intervalSequence);
            // Converts the 1-based inclusive interval to a substring: with a 10-base sequence and
            // interval 8..12, the sequence is extended to 12 bases and substring(7, 12) gives
            // bases 8, 9, 10, 1, 2.
            intervalSequence = intervalSequence.substring(interval.getMinimumIndex() - 1, interval.getMaximumIndex());
        }
        return intervalSequence;
    }

    private static String extendSequence(SequenceAnnotationInterval interval, String sequence) {
        String extendedSequence = sequence;
        // In this case the interval circularly overlaps the end of the document's sequence. For ease of searching we just
        // extend the sequence with its start (yes this is a bit of a hack...)
        if(interval != null && interval.getMaximumIndex() > extendedSequence.length()) {
            extendedSequence = extendedSequence + extendedSequence.substring(0, interval.getMaximumIndex() - extendedSequence.length());
        }
        return extendedSequence;
    }

    private static SequenceAnnotationInterval defaultInterval(SequenceAnnotationInterval interval, int start, int end) {
        // Turns the matcher's 0-based start and exclusive end into a 1-based inclusive interval,
        // so start 4 and end 29 give 5..29; a supplied interval is returned unchanged.
        return interval == null ? new SequenceAnnotationInterval(start + 1, end) : interval;
    }

    private static SequenceAnnotationInterval findConstantBaseInterval(String sequence, int baseIndex, int offsetFromNucleusStart) {
        String constantBases = Site.ConstantBases.nucleii.get(baseIndex);
        // For gateway number 2 the lookup uses the reverse complement, so it matches the constant
        // bases on the opposite strand.
        if (baseIndex == 2) {
            constantBases = SequenceUtilities.reverseComplement(constantBases).toString();
        }
        // The sequence is upper-cased before searching; the 0-based hit becomes the 1-based
        // interval start+1..start+6, six bases long.
        int startOfConstant = sequence.toUpperCase().indexOf(constantBases, offsetFromNucleusStart);
        return new SequenceAnnotationInterval(startOfConstant + 1, startOfConstant + 6);
    }
}
