package com.nordedex.plugins.cloning.insertoperation;

import com.nordedex.geneious.common.restrictionAnalysis.CutPosition;
import com.nordedex.geneious.common.restrictionAnalysis.RestrictionEnzyme;
import com.nordedex.geneious.publicapi.documents.sequence.NucleotideSequenceDocument;
import com.nordedex.geneious.publicapi.documents.sequence.SequenceAnnotation;
import com.nordedex.geneious.publicapi.plugin.DocumentOperationException;
import com.nordedex.geneious.publicapi.utilities.SequenceUtilities;
import com.nordedex.options.b;
import com.nordedex.plugins.cloning.restrictionanalysis.RestrictionSite;
import com.nordedex.plugins.cloning.restrictionanalysis.RestrictionSites;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;

/**
 * A component of the Insert into Vector operation. Handles checking out the restriction sites
 * to determine whether the insert can be inserted.
 */
public class RestrictionSiteCheck {
	
	private final List<RestrictionSite> inRangeSites = new ArrayList<RestrictionSite>();
    private final List<RestrictionSite> offEndSites = new ArrayList<RestrictionSite>();

    private final Set<RestrictionEnzyme> enzymes;

	/**
	 * Sorts each annotated site interval into inside the sequence or running off an end; an
	 * interval starting at 0 or below, or ending past the length, counts as off the end.
	 */
	public RestrictionSiteCheck(NucleotideSequenceDocument sequence) throws DocumentOperationException {
        for (SequenceAnnotation annotation : getRestrictionSiteAnnotations(sequence)) {
            for(int i = 0; i < annotation.getIntervals().size(); i++) {
                RestrictionSite site = new RestrictionSite(annotation,i);
                b interval = site.getInterval();
                // Positions are 1-based, so a start of 0 or below lies before the first base.
                if (interval.a() <= 0 || interval.b() > sequence.getSequenceLength()) {
                    offEndSites.add(site);
                } else {
                    inRangeSites.add(site);
                }
            }
		}

        // Enzymes are collected from enzyme annotations, separately from the site intervals above.
        enzymes =  RestrictionSites.getEnzymeAnnotations(sequence).keySet();
    }
	
	/**
	 * Returns true if no restriction sites lying within the sequence could be found
	 *
	 * @return true if no restriction sites lying within the sequence could be found
	 */
	public boolean hasNoRestrictionSites() {
		return inRangeSites.isEmpty();
	}

    /**
     * @throws CantDoInsertException
     *  if any problem was found with the restriction sites for the target vector
     */
    void validateSites() throws CantDoInsertException {
        checkSiteCounts();
        checkOverlaps();
    }

    void checkSingleCutEnzymes() throws CantDoInsertException {
        for (RestrictionEnzyme enzyme : enzymes) {
            // Any enzyme with more than one cut position fails the whole check.
            if (enzyme.cutPositions().size() > 1) {
                throw CantDoInsertException.MORE_THEN_ONE_CUT_SITE;
            }
        }
    }

    /**
     * Zero or two in-range sites pass; off-end sites, one site or more than two are rejected, in
     * that order.
     */
    private void checkSiteCounts() throws CantDoInsertException {
        if(offEndSites.size() != 0) {
            throw CantDoInsertException.RESTRICTION_SITES_OFF_END;
        }
        if (inRangeSites.size() > 2) {
            throw CantDoInsertException.TOO_MANY_RESTRICTION_SITES;
        } else if (inRangeSites.size() == 1) {
            throw CantDoInsertException.ONLY_ONE_RESTRICTION_SITE;
        }
    }

    private void checkOverlaps() throws CantDoInsertException {
        if(hasOverlap(inRangeSites)) {
            throw CantDoInsertException.OVERLAPPING_RESTRICTION_SITES;
        }
    }

	/**
	 * Compares every pair once; true on the first overlapping pair.
	 */
	public static boolean hasOverlap(List<RestrictionSite> allSites) {
        for (int i = 0; i < allSites.size(); i++) {
            RestrictionSite siteI = allSites.get(i);
            for(int j = i + 1; j < allSites.size(); j++) {
                if (siteI.overlaps(allSites.get(j))) {
                    return true;
                }
            }
        }
        return false;
    }

    /**
	 * Returns true if any of the restriction sites within the sequence cuts at the origin of the sequence
	 *
	 * @return true if any of the restriction sites within the sequence cuts at the origin of the sequence
	 */
	boolean hasOriginCut() {
        for(RestrictionSite site : inRangeSites) {
            for(CutPosition position : site.getCutPositions()) {
                // A cut counts as at the origin only when both strand indices are 0.
                if(position.backwardIndex == 0 && position.forwardIndex == 0) {
                    return true;
                }
            }
        }
        return false;
	}

    /**
     * Returns the restriction site annotations of a sequence.
     *
     * @param sequence the sequence whose restriction site annotations are to be found.
     * @return the restriction site annotations on the sequence.
     */
    public static List<SequenceAnnotation> getRestrictionSiteAnnotations(NucleotideSequenceDocument sequence) {
        return SequenceUtilities.getAnnotationsOfType(sequence, "restriction site");
    }

    public Set<RestrictionEnzyme> getEnzymes() {
        return enzymes;
    }
}
