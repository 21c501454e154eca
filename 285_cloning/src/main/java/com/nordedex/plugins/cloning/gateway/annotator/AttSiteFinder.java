/*
 * Finds exact occurrences of att site patterns in one sequence using a GeneiousBlast index.
 * findSites indexes the subject once, honouring circularity, then searches the pattern for every
 * SitePairing of the requested Site. It keeps only hits with no mismatches or gaps and wraps each
 * one in a SiteMatch. A SiteMatch keeps its pattern and hit, and it can produce a one-interval
 * annotation. It also exposes the site and pairing number that AttAnnotationGenerator uses to
 * widen intervals.
 */
package com.nordedex.plugins.cloning.gateway.annotator;

import com.nordedex.blast.BlastSeed;
import com.nordedex.blast.GeneiousBlast;
import com.nordedex.geneious.common.restrictionAnalysis.gateway.Site;
import com.nordedex.geneious.common.restrictionAnalysis.gateway.SitePairing;
import com.nordedex.geneious.common.restrictionAnalysis.gateway.SitePattern;
import com.nordedex.geneious.publicapi.documents.sequence.SequenceAnnotation;
import com.nordedex.geneious.publicapi.documents.sequence.SequenceAnnotationInterval;
import com.nordedex.geneious.publicapi.documents.sequence.SequenceDocument;
import com.nordedex.geneious.publicapi.plugin.DocumentOperationException;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import jebl.evolution.align.scores.NucleotideScores;
import jebl.util.ProgressListener;

/**
 * A class for finding att sites in sequences.
 *
 */
class AttSiteFinder {

    /**
     * Stores data about an att site. Use {@link SiteMatch#toAnnotation()}
     * to get a new sequence annotation.
     */
    static class SiteMatch {
        private final SitePattern pattern;
        private final GeneiousBlast.Hit hit;

        private SiteMatch(SitePattern pattern, GeneiousBlast.Hit hit) {
            this.pattern = pattern;
            this.hit = hit;
        }

        public int getPosition() {
            // This is the pairing number of the pattern, not a coordinate in the sequence.
            return pattern.pairing.number;
        }

        public Site getSite() {
            return pattern.site;
        }

        private SequenceAnnotationInterval createInterval() {
            // The hit start is shifted by one; for example, a start of 9 and a length of 21 give
            // the interval 10..30.
            return new SequenceAnnotationInterval(hit.subjectStart + 1, hit.subjectStart + hit.length, getDirection());
        }

        private SequenceAnnotationInterval.Direction getDirection() {
            // Hits found on the reverse complement are annotated as running right to left.
            return hit.reverseComplement ? SequenceAnnotationInterval.Direction.rightToLeft : SequenceAnnotationInterval.Direction.leftToRight;
        }

        /**
         * @return An annotation representing the att site.
         */
        SequenceAnnotation toAnnotation() {
            String name = pattern.toString();
            SequenceAnnotationInterval i = createInterval();
            return new SequenceAnnotation(name, name, new SequenceAnnotationInterval[] { i });
        }
    }

    /**
     * Finds all att sites on the sequence.
     * @param seq the sequence
     * @param site the type of site to search for
     * @return a list of att site matches
     */
    static List<SiteMatch> findSites(final SequenceDocument seq, final Site site) throws DocumentOperationException {
        GeneiousBlast.SearchOptions options = new GeneiousBlast.SearchOptions();
        options.setShortQuery(true);
        options.setWordSize(10);
        options.setMaxHits(10);

        // The seed length matches the word size set above.
        GeneiousBlast blast = new GeneiousBlast(BlastSeed.ofLength(10), new NucleotideScores(5f, -4f, 1f), 1);
        blast.setSubject(seq.getCharSequence(), seq.isCircular());

        // The index is built once and reused for every pattern search below.
        blast.buildIndex(ProgressListener.EMPTY);

        // With true, every known pairing is searched.
        List<SitePairing> pairings = listSiteTypes(true);
        List<SiteMatch> result = new ArrayList<>();

        for (int i=0; i<pairings.size(); i++) {

            SitePairing pairing = pairings.get(i);
            SitePattern pattern = new SitePattern(site, pairing);
            String s = pattern.getSequence();

            int maxEvalue = 0;

            List<GeneiousBlast.Hit> hits = blast.search(s, options);
            for (GeneiousBlast.Hit h : hits) {
                // Counts unmatched query positions as the query length plus gaps minus identities.
                // For a 25-base pattern, 25 identities and no gaps give 0 and the hit is kept; a
                // single mismatch, gap or shortened hit gives at least 1 and the hit is dropped.
                int mismatches = s.length() + h.getGapCount() - h.getIdentityCount();
                // With a threshold of 0, only full-length exact matches survive.
                if (mismatches <= maxEvalue) {
                    result.add(new SiteMatch(pattern, h));
                }
            }
        }

        return result;
    }

    private static List<SitePairing> listSiteTypes(boolean all) {
        // findSites always passes true; false yields just two fixed pairings, numbers 1 and 2.
        if (all) {
            return SitePairing.getAll();
        } else {
            return Arrays.asList(
                    new SitePairing(1, true),
                    new SitePairing(2, false)
            );
        }
    }
}
