/*
 * Checks whether a nucleotide sequence's restriction-site annotations allow an insert. The
 * constructor splits each annotation into one RestrictionSite per interval. Sites that reach
 * outside the sequence are kept apart from those that lie inside it, and the enzyme set is read
 * from the sequence as well. checkSites applies the count rules and then the overlap rule,
 * throwing a shared CantDoInsertException constant at the first rule that fails. checkSingleCut,
 * cutsAtOrigin and hasNoSites are separate queries for callers to combine.
 */
package com.nordedex.plugins.cloning.insertoperation;

import com.nordedex.geneious.common.restrictionAnalysis.CutPosition;
import com.nordedex.geneious.common.restrictionAnalysis.RestrictionEnzyme;
import com.nordedex.geneious.publicapi.documents.sequence.NucleotideSequenceDocument;
import com.nordedex.geneious.publicapi.documents.sequence.SequenceAnnotation;
import com.nordedex.geneious.publicapi.utilities.SequenceUtilities;
import com.nordedex.plugins.cloning.range.BaseRange;
import com.nordedex.plugins.cloning.restrictionanalysis.RestrictionSite;
import com.nordedex.plugins.cloning.restrictionanalysis.RestrictionSites;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;

public class InsertValidator {

    /**
     * Holds only the sites whose whole range lies within the sequence, and these are the sites the
     * count, overlap and origin checks use.
     */
    private final List<RestrictionSite> restrictionSites = new ArrayList<RestrictionSite>();
    private final List<RestrictionSite> offEndSites = new ArrayList<RestrictionSite>();
    /**
     * Set once from the enzyme annotations, and getEnzymes returns this same set object.
     */
    private final Set<RestrictionEnzyme> enzymes;

    public InsertValidator(NucleotideSequenceDocument doc) {
        for(SequenceAnnotation annotation : restrictionSiteAnnotations(doc)) {
            for(int i=0; i<annotation.getIntervals().size(); i++) {
                RestrictionSite rs =  new RestrictionSite(annotation, i);
                BaseRange range = rs.getSiteRange();
                // The bounds treat positions as starting at 1. For example, with a length of 100,
                // a range from 0 to 6 or from 95 to 101 is off the end, while a range from 1 to 6
                // or from 95 to 100 is kept.
                if(range.getStart() <= 0 || range.getEnd() > doc.getSequenceLength()) {
                    offEndSites.add(rs);
                } else {
                    restrictionSites.add(rs);
                }
            }
        }
        enzymes = RestrictionSites.getEnzymeAnnotations(doc).keySet();
    }

    public boolean hasNoSites() {
        return restrictionSites.isEmpty();
    }

    void checkSites() throws CantDoInsertException{
        checkSiteCounts();
        checkOverlaps();
    }

    void checkSingleCut() throws CantDoInsertException {
        for(RestrictionEnzyme e : enzymes) {
            // Rejects the sequence when any annotated enzyme reports more than one cut position,
            // whether or not its sites lie within the sequence.
            if(e.cutPositions().size() > 1) {
                throw CantDoInsertException.MORE_THEN_ONE_CUT_SITE;
            }
        }
    }

    private void checkSiteCounts() throws CantDoInsertException {
        // Any off-end site fails first. After that, zero or exactly two in-range sites pass, while
        // one site or three or more sites throw. With zero sites the check passes, so callers can
        // use hasNoSites for that case.
        if(offEndSites.size() != 0) throw CantDoInsertException.RESTRICTION_SITES_OFF_END;
        if(restrictionSites.size() > 2) throw CantDoInsertException.TOO_MANY_RESTRICTION_SITES;
        if(restrictionSites.size() == 1) throw CantDoInsertException.ONLY_ONE_RESTRICTION_SITE;
    }

    private void checkOverlaps() throws CantDoInsertException {
        if(hasOverlap(restrictionSites)) {
            throw CantDoInsertException.OVERLAPPING_RESTRICTION_SITES;
        }
    }

    /**
     * Tests each unordered pair once, in quadratic time, and returns at the first overlapping
     * pair. Empty and single-element lists give false.
     */
    public static boolean hasOverlap(List<RestrictionSite> enzymeSites) {
        for(int i=0; i<enzymeSites.size(); i++) {
            RestrictionSite site1 = enzymeSites.get(i);
            for(int j=i+1; j<enzymeSites.size(); j++) {
                RestrictionSite site2 = enzymeSites.get(j);
                if(site1.overlaps(site2)) {
                    return true;
                }
            }
        }
        return false;
    }

    boolean cutsAtOrigin() {
        for(RestrictionSite rs : restrictionSites) {
            for(CutPosition cut : rs.getCutPositions()) {
                // A cut counts as at the origin only when its forward and backward indices are
                // both 0.
                if(cut.backwardIndex == 0 && cut.forwardIndex == 0 ) return true;
            }
        }
        return false;
    }

    public static List<SequenceAnnotation> restrictionSiteAnnotations(NucleotideSequenceDocument doc) {
        return SequenceUtilities.getAnnotationsOfType(doc, "restriction site");
    }

    public Set<RestrictionEnzyme> getEnzymes() {
        return enzymes;
    }
}
