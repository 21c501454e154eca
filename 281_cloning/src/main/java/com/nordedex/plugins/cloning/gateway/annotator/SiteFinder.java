/*
 * Finds att site matches in one sequence with a BLAST index built over that sequence, which takes
 * into account whether it is circular. For each site variant, a query is built for the requested
 * site, and only hits that reach the end of the query are kept. SiteMatch pairs the variant with
 * its hit and converts it into a single-interval annotation, and the generator later widens that
 * interval.
 */
package com.nordedex.plugins.cloning.gateway.annotator;

import com.nordedex.blast.BlastConfig;
import com.nordedex.blast.GeneiousBlast;
import com.nordedex.geneious.common.restrictionAnalysis.gateway.AttSite;
import com.nordedex.geneious.common.restrictionAnalysis.gateway.Site;
import com.nordedex.geneious.common.restrictionAnalysis.gateway.SiteVariant;
import com.nordedex.geneious.publicapi.documents.sequence.SequenceAnnotation;
import com.nordedex.geneious.publicapi.documents.sequence.SequenceAnnotationInterval;
import com.nordedex.geneious.publicapi.documents.sequence.SequenceDocument;
import com.nordedex.geneious.publicapi.plugin.DocumentOperationException;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import jebl.evolution.align.scores.NucleotideScores;
import jebl.util.ProgressListener;

class SiteFinder {

    static List<SiteMatch> findSites(SequenceDocument sequence, Site site) throws DocumentOperationException {
        GeneiousBlast.SearchOptions blastOptions = new GeneiousBlast.SearchOptions();
        blastOptions.setFindAllHits(true);
        // Each variant query reports up to 10 hits.
        blastOptions.setMaxHits(10);
        blastOptions.setMaxTargetSequences(10);
        GeneiousBlast blast = new GeneiousBlast(BlastConfig.create(10), new NucleotideScores(5.0F, -4.0F, 1.0F), 1);
        blast.setSubject(sequence.getCharSequence(), sequence.isCircular());
        // The index is built once, before any query, and is reused for every variant below.
        blast.buildIndex(ProgressListener.EMPTY);

        // The argument is always true here, so every known variant is queried.
        List<SiteVariant> attSites = loadAttVariants(true);

        List<SiteMatch> siteMatches = new ArrayList<SiteMatch>();
        for(int i=0; i<attSites.size(); i++) {
            SiteVariant gatewaySite = attSites.get(i);
            AttSite attVariant = new AttSite(site, gatewaySite);
            String queryString = attVariant.getQuerySequence();

            int maxOverhang = 0;
            for(GeneiousBlast.Hit result : blast.search(queryString, blastOptions)) {
                // only accept hits that cover the query up to its end
                int overhang = result.getQueryStart() + queryString.length() - result.getQueryEnd();
                if(overhang <= maxOverhang) {
                    siteMatches.add(new SiteMatch(attVariant, result));
                }
            }
        }
        return siteMatches;
    }

    /**
     * Holds the AttSite variant together with its BLAST hit; the generator reads the offset and
     * site from it.
     */
    static class SiteMatch {

        private final AttSite attSite;
        private final GeneiousBlast.Hit blastHit;

        private SiteMatch(AttSite attSite, GeneiousBlast.Hit blastHit) {
            this.attSite = attSite;
            this.blastHit = blastHit;
        }

        public int getOffset() {
            return attSite.variant.offset;
        }

        public Site getSite() {
            return attSite.site;
        }

        private SequenceAnnotationInterval createInterval() {
            // Example: subjectStart 99 and subjectLength 21 give the interval 100..120, one above
            // the raw start.
            return new SequenceAnnotationInterval(blastHit.subjectStart + 1, blastHit.subjectStart + blastHit.subjectLength, getDirection());
        }

        private SequenceAnnotationInterval.Direction getDirection() {
            // A reverse-strand hit becomes a right-to-left interval, which later decides the shift
            // direction and the R renaming.
            return blastHit.reverse ? SequenceAnnotationInterval.Direction.rightToLeft : SequenceAnnotationInterval.Direction.leftToRight;
        }

        SequenceAnnotation toAnnotation() {
            // The name and type both come from attSite.toString; isDisplayR later parses this type
            // back into a Site.
            String name = attSite.toString();
            SequenceAnnotationInterval interval = createInterval();
            return new SequenceAnnotation(name, name, new SequenceAnnotationInterval[]{interval});
        }
    }


    /**
     * The false branch returns two fixed variants, but findSites only ever passes true.
     */
    private static List<SiteVariant> loadAttVariants(boolean areAttBVariantsAllowed) {
        if (areAttBVariantsAllowed) {
            return SiteVariant.getAll();
        }
        return Arrays.asList(new SiteVariant(1, true), new SiteVariant(2, false));
    }
}
