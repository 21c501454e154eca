/*
 * Sorts the restriction-site annotations on an insert into two groups: sites that lie inside the
 * sequence, and sites whose recognition region reaches past either end. It also records the
 * enzymes mapped from the sequence. The constructor does all the gathering. The validate methods
 * then reject insert layouts the operation cannot handle by throwing the matching shared
 * CantDoInsertException. hasNoSites and hasTerminalCut let InsertFragmenter choose between using
 * the whole sequence and digesting it, and where to find the vector.
 */
package com.nordedex.plugins.cloning.insertoperation;

import com.nordedex.geneious.common.restrictionAnalysis.CutPosition;
import com.nordedex.geneious.common.restrictionAnalysis.RestrictionEnzyme;
import com.nordedex.geneious.publicapi.documents.sequence.NucleotideSequenceDocument;
import com.nordedex.geneious.publicapi.documents.sequence.SequenceAnnotation;
import com.nordedex.geneious.publicapi.plugin.DocumentOperationException;
import com.nordedex.geneious.publicapi.utilities.SequenceUtilities;
import com.nordedex.options.IntRange;
import com.nordedex.plugins.cloning.insertoperation.insertoptions.AnnotationSorter;
import com.nordedex.plugins.cloning.restrictionanalysis.EnzymeAnnotationMapper;
import com.nordedex.plugins.cloning.restrictionanalysis.RestrictionInformation;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

/**
 * Checks the Restriction sites on an Insert
 */
public class RestrictionSiteChecker {
    private final List<RestrictionInformation> sites = new ArrayList<RestrictionInformation>();
    private final List<SequenceAnnotation> siteAnnotations = new ArrayList<SequenceAnnotation>();
    private final List<RestrictionInformation> offEndSites = new ArrayList<RestrictionInformation>();
    private final Set<RestrictionEnzyme> enzymes;

    /**
     * Each interval of an annotation becomes its own RestrictionInformation. A site counts as
     * inside when its recognition range starts above 0 and ends at or before the sequence length.
     * On a 100-base sequence, 95..100 is inside and 98..103 is off the end. An annotation is added
     * once per inside interval, so it can repeat in siteAnnotations.
     */
    public RestrictionSiteChecker(NucleotideSequenceDocument insert) throws DocumentOperationException {
        for (SequenceAnnotation annotation : findRestrictionAnnotations(insert)) {
            for (int i = 0; i < annotation.getIntervals().size(); i++) {
                RestrictionInformation r = new RestrictionInformation(annotation, i);
                IntRange recogLimit = r.getRecognitionRange();
                if (recogLimit.getStart() > 0 && recogLimit.getEnd() <= insert.getSequenceLength()) {
                    siteAnnotations.add(annotation);
                    sites.add(r);
                } else {
                    offEndSites.add(r);
                }
            }
        }
        // Enzymes are taken from the keys returned by EnzymeAnnotationMapper, separately from the
        // inside/off-end split above.
        enzymes = EnzymeAnnotationMapper.getEnzymeSites(insert).keySet();
    }

    public boolean hasNoSites() {
        return sites.isEmpty();
    }

    /**
     * Checks that no site spans an end of the sequence, that there are exactly zero or two sites, and that no sites
     * overlap.  Doesn't check the number of cut positions per enzyme.
     * @throws CantDoInsertException if any of such checks fail
     */
    void validate() throws CantDoInsertException {
        checkSiteCounts();
        checkOverlap();
    }

    /**
     * Rejects the insert if any enzyme has more than one cut position; enzymes with zero or one
     * cut position pass.
     */
    void checkCutSites() throws CantDoInsertException {
        for (RestrictionEnzyme e : enzymes) {
            if (e.getCutPositions().size() > 1) {
                throw CantDoInsertException.MORE_THEN_ONE_CUT_SITE;
            }
        }
    }

    /**
     * The checks run in this order, so an off-end site is reported even when the count is also
     * wrong. Zero or two inside sites pass; exactly one fails, and three or more fail.
     */
    private void checkSiteCounts() throws CantDoInsertException {
         if(offEndSites.size() != 0) {
            throw CantDoInsertException.RESTRICTION_SITES_OFF_END;
        } else if (sites.size() > 2) {
            throw CantDoInsertException.TOO_MANY_RESTRICTION_SITES;
        } else if (sites.size() == 1) {
            throw CantDoInsertException.ONLY_ONE_RESTRICTION_SITE;
        }
    }

    private void checkOverlap() throws CantDoInsertException {
        if (hasOverlap(sites)) {
            throw CantDoInsertException.OVERLAPPING_RESTRICTION_SITES;
        }
    }

    /** Returns true if any two of the given sites overlap. */
    public static boolean hasOverlap(List<RestrictionInformation> sites) {
        for (int i = 0; i < sites.size(); i++) {
            RestrictionInformation r1 = sites.get(i);
            for (int z = i + 1; z < sites.size(); z++) {
                if (r1.overlaps(sites.get(z))) {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * Returns true when any cut of an inside site sits at 0 on both strands. InsertFragmenter then
     * treats fragment 0 as the vector.
     */
    boolean hasTerminalCut() {
        for (RestrictionInformation ri : sites) {
            for (CutPosition cut : ri.getCutPositions()) {
                if (cut.bottomStrand == 0 && cut.topStrand == 0) {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * Returns the "restriction site" annotations after sorting the list in place by position.
     */
    public static List<SequenceAnnotation> findRestrictionAnnotations(NucleotideSequenceDocument insert) {
        List<SequenceAnnotation> annotations = SequenceUtilities.getAnnotationsOfType(insert, "restriction site", false);
        AnnotationSorter.sortByPosition(annotations);
        return annotations;
    }

    public Set<RestrictionEnzyme> getEnzymes() {
        return enzymes;
    }

    public List<SequenceAnnotation> getSiteAnnotations() {
        return siteAnnotations;
    }

    /**
     * The count and overlap checks run before the per-enzyme cut check, so their failures take
     * precedence.
     */
    public void validateAll() throws CantDoInsertException {
        validate();
        checkCutSites();
    }
}
