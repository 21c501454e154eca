/*
 * Finds the occurrences of one Site type in a sequence. findSites sets up a GeneiousBlast search
 * over the sequence, passing along its circular flag. It then queries the site sequence of each
 * site source and keeps the hits within a mismatch limit. buildSiteMap re-checks each kept hit
 * against the sequence text through SiteMatch.findInterval. It keys the hit's annotation by the
 * confirmed interval and drops hits that fail the check.
 */
package com.nordedex.plugins.cloning.gateway.annotator;

import com.nordedex.blast.E;
import com.nordedex.blast.GeneiousBlast;
import com.nordedex.geneious.common.restrictionAnalysis.gateway.Site;
import com.nordedex.geneious.common.restrictionAnalysis.gateway.a;
import com.nordedex.geneious.common.restrictionAnalysis.gateway.b;
import com.nordedex.geneious.publicapi.documents.sequence.SequenceAnnotation;
import com.nordedex.geneious.publicapi.documents.sequence.SequenceAnnotationInterval;
import com.nordedex.geneious.publicapi.documents.sequence.SequenceDocument;
import com.nordedex.geneious.publicapi.plugin.DocumentOperationException;
import com.nordedex.geneious.publicapi.utilities.SequenceUtilities;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import jebl.evolution.align.scores.NucleotideScores;
import jebl.evolution.sequences.SequenceType;
import jebl.util.ProgressListener;

class SiteFinder {
    static Map<SequenceAnnotationInterval, SequenceAnnotation> findSites(SequenceDocument sequence, Site site, boolean allowMismatches) throws DocumentOperationException {
        GeneiousBlast.b siteGroupSearchSettings = new GeneiousBlast.b();
        siteGroupSearchSettings.i(true);
        int mismatchPenaltyScore = 10;
        siteGroupSearchSettings.e(mismatchPenaltyScore);
        int maxSpaceCount = 10;
        siteGroupSearchSettings.h(maxSpaceCount);
        int penaltyOfGap = 10;
        GeneiousBlast blast = new GeneiousBlast(E.a(penaltyOfGap), new NucleotideScores(5, -4), 1);
        blast.a(sequence.getCharSequence(), sequence.isCircular());

        blast.a(ProgressListener.EMPTY);
        List<a> gatewaySiteSources = getSiteSources(allowMismatches);
        List<SiteMatch> hits = new ArrayList<SiteMatch>();
        for (int i=0; i < gatewaySiteSources.size(); i++) {
            a gatewaySiteSource = gatewaySiteSources.get(i);
            b gatewaySite = new b(site, gatewaySiteSource);

            String siteSequence = gatewaySite.b();
            // Integer division, then a floor of 1: a 25-base site allows 250/100 = 2 mismatches,
            // while a 9-base site gives 0, which is raised to 1.
            int maximumMismatches = Math.max((siteSequence.length() * 10) / 100, 1); // 10% mismatch rate being permitted (at least 1)

            List<GeneiousBlast.c> hits2 = blast.b(siteSequence, siteGroupSearchSettings);
            for (GeneiousBlast.c hit : hits2) {
                // The count is hit.c() plus the site length minus hit.f(). For a 25-base site with
                // hit.c() 1 and hit.f() 24 it is 1 + 1 = 2, which passes a limit of 2.
                int mismatchCount = hit.c() + (siteSequence.length() - hit.f());
                if (mismatchCount <= maximumMismatches) {
                    SiteMatch siteMatch = new SiteMatch(gatewaySite, hit);
                    hits.add(siteMatch);
                }
            }
        }
        return buildSiteMap(sequence, hits);
    }

    private static Map<SequenceAnnotationInterval, SequenceAnnotation> buildSiteMap(SequenceDocument sequence, List<SiteMatch> hits) {
        Map<SequenceAnnotationInterval, SequenceAnnotation> siteMap = new HashMap<SequenceAnnotationInterval, SequenceAnnotation>();
        // When two hits confirm the same interval, the later one's annotation replaces the
        // earlier, so each interval maps to exactly one annotation.
        for (SiteMatch hit : hits) {
            SequenceAnnotationInterval interval = hit.findInterval(sequence);
            if (interval != null)
                siteMap.put(interval, hit.toAnnotation());
        }
        return siteMap;
    }

    private static class SiteMatch {
        private final b site;
        private final GeneiousBlast.c hit;

        private SiteMatch(b site, GeneiousBlast.c hit) {
            this.site = site;
            this.hit = hit;
        }

        private SequenceAnnotationInterval findInterval(SequenceDocument sequence) {
            // hit.j selects both the site's interval and whether the expected text is
            // reverse-complemented before it is turned into a pattern.
            CharSequence hitSequence = site.a.getExtendedNucleus(site.b.a);
            SequenceAnnotationInterval siteInterval = site.a(hit.j);
            if (hit.j)
                hitSequence = SequenceUtilities.reverseComplement(hitSequence);
            // Offsets the site's own interval by hit.g: for hit.g 99 and a site interval starting
            // at 5 that is 15 long, the result runs from 104 to 118.
            int start = hit.g + siteInterval.getMinimumIndex();
            SequenceAnnotationInterval interval = new SequenceAnnotationInterval(start, start + siteInterval.getLength() - 1, getDirection());
            CharSequence referenceSequence = sequence.getCharSequence();

            // an interval past the end of the sequence is only allowed on circular sequences
            if (interval.getMaximumIndex() >= referenceSequence.length()) {
                if (!sequence.isCircular()) {
                    return null;
                } else {
                    referenceSequence = "" + referenceSequence + referenceSequence; // doubled so a site wrapping past the origin can be matched
                }
            }

            Pattern siteRegex = Pattern.compile(SequenceUtilities.getForwardRegexForSequence(hitSequence, SequenceType.NUCLEOTIDE, true));
            // Upper-casing lets lower-case residues in the sequence match the pattern, and
            // matches() requires the whole substring to fit rather than just part of it.
            Matcher matcher = siteRegex.matcher(referenceSequence.toString().
                    toUpperCase().substring(interval.getMinimumIndex(), interval.getMaximumIndex())); // match the site with the actual sequence

            if (matcher.matches())
                return interval;
            return null;
        }

        private SequenceAnnotationInterval.Direction getDirection() {
            // A set hit.j makes the site run right to left in both findInterval and toAnnotation.
            return hit.j ? SequenceAnnotationInterval.Direction.rightToLeft : SequenceAnnotationInterval.Direction.leftToRight;
        }

        private SequenceAnnotation toAnnotation() {
            String type = site.toString();
            // Built from the hit itself, not from the interval findInterval confirmed: hit.g 99
            // and hit.h 25 give 100 to 124, so the map key and the annotation's interval can
            // differ.
            SequenceAnnotationInterval interval = new SequenceAnnotationInterval(hit.g + 1, hit.g + hit.h, getDirection());
            return new SequenceAnnotation(type, type, new SequenceAnnotationInterval[] {interval});
        }
    }

    private static List<a> getSiteSources(boolean allowMismatches) {
        // With mismatches allowed, the list comes from a.a(); otherwise two fixed sources are
        // used.
        if (allowMismatches) {
            return a.a();
        } else {
            return Arrays.asList(
                new a(1, true),
                new a(2, false)
            );
        }
    }

}
