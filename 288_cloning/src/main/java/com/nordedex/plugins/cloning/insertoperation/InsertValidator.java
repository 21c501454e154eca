/*
 * Checks the restriction-site annotations on a sequence before an insert operation. The
 * constructor sorts every site interval into those lying fully inside 1..length and those running
 * off an end, and records the enzymes found on the sequence. validate then applies the count,
 * overlap and cut-pattern rules, throwing a CantDoInsertException for the first rule broken.
 * InsertFragments also uses hasNoValidSites and hasCutAtStart to decide how to digest.
 */
package com.nordedex.plugins.cloning.insertoperation;

import com.nordedex.geneious.common.restrictionAnalysis.CutPosition;
import com.nordedex.geneious.common.restrictionAnalysis.RestrictionEnzyme;
import com.nordedex.geneious.publicapi.documents.sequence.NucleotideSequenceDocument;
import com.nordedex.geneious.publicapi.documents.sequence.SequenceAnnotation;
import com.nordedex.geneious.publicapi.plugin.DocumentOperationException;
import com.nordedex.geneious.publicapi.utilities.SequenceUtilities;
import com.nordedex.options.IndexRange;
import com.nordedex.plugins.cloning.insertoperation.insertoptions.AnnotationSorter;
import com.nordedex.plugins.cloning.restrictionanalysis.EnzymeAnnotations;
import com.nordedex.plugins.cloning.restrictionanalysis.RestrictionInformation;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;

public class InsertValidator {
    private final List<RestrictionInformation> validSites = new ArrayList<RestrictionInformation>();
    private final List<SequenceAnnotation> annotations = new ArrayList<SequenceAnnotation>();
    private final List<RestrictionInformation> offEndSites = new ArrayList<RestrictionInformation>();
    private final Set<RestrictionEnzyme> enzymes;

    /**
     * Each interval of each annotation becomes its own RestrictionInformation, so an annotation
     * with two intervals counts as two sites. An annotation is added to annotations once for every
     * interval of it that is in range.
     */
    public InsertValidator(NucleotideSequenceDocument sequence) throws DocumentOperationException {
        List<SequenceAnnotation> annotations = findRestrictionSites(sequence);
        for (SequenceAnnotation annotation : annotations) {
            for (int i = 0; i < annotation.getIntervals().size(); i++) {
                RestrictionInformation information = new RestrictionInformation(annotation, i);
                IndexRange interval = information.getSpan();
                // A span starting at 0 or below, or ending past the sequence length, counts as off
                // the end.
                if (interval.getStart() <= 0 || interval.getEnd() > sequence.getSequenceLength()){
                    offEndSites.add(information);
                }
                else{
                    this.annotations.add(annotation);
                    validSites.add(information);
                }
            }
        }
        enzymes = EnzymeAnnotations.findEnzymes(sequence).keySet();
    }

    public boolean hasNoValidSites() {
        return validSites.isEmpty();
    }

    /**
     * The count rules run before the overlap rule, so a count error is the one reported when both
     * apply.
     */
    void checkSites() throws CantDoInsertException {
        checkSiteCount();
        checkOverlap();
    }

    /**
     * Rejects the sequence if any enzyme found on it has more than one cut pattern.
     */
    void checkEnzymeCutSites() throws CantDoInsertException {
        for (RestrictionEnzyme enzyme : enzymes) {
            List<?> cutPatterns = enzyme.getCutPatterns();
            if (cutPatterns.size() > 1){
                throw CantDoInsertException.MORE_THEN_ONE_CUT_SITE;
            }
        }
    }

    /**
     * Any off-end site fails first. After that only zero or two valid sites pass: three sites
     * throw TOO_MANY_RESTRICTION_SITES and one throws ONLY_ONE_RESTRICTION_SITE.
     */
    private void checkSiteCount() throws CantDoInsertException {
        if (offEndSites.size() != 0) {
            throw CantDoInsertException.RESTRICTION_SITES_OFF_END;
        }
        if (validSites.size() > 2) {
            throw CantDoInsertException.TOO_MANY_RESTRICTION_SITES;
        }
        if (validSites.size() == 1) {
            throw CantDoInsertException.ONLY_ONE_RESTRICTION_SITE;
        }
    }

    private void checkOverlap() throws CantDoInsertException {
        if (hasOverlap(validSites)) {
            throw CantDoInsertException.OVERLAPPING_RESTRICTION_SITES;
        }
    }

    /**
     * Compares each unordered pair once and stops at the first overlap; lists with fewer than two
     * sites never overlap.
     */
    public static boolean hasOverlap(List<RestrictionInformation> validSites) {
        for (int i = 0; i < validSites.size(); i++) {
            RestrictionInformation left = validSites.get(i);
            for (int j = i + 1; j < validSites.size(); j++) {
                if (left.overlaps(validSites.get(j))){
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * True when some valid site has a cut position with both cuts at 0.
     */
    boolean hasCutAtStart() {
        for (RestrictionInformation site : validSites) {
            for (CutPosition cutPosition : site.getCutPositions()) {
                if (cutPosition.secondCut == 0 && cutPosition.firstCut == 0){
                    return true;
                }
            }
        }
        return false;
    }



    /**
     * Returns the sequence's restriction-site annotations in the order produced by
     * AnnotationSorter.
     */
    public static List<SequenceAnnotation> findRestrictionSites(NucleotideSequenceDocument sequence) {
        List<SequenceAnnotation> annotations = SequenceUtilities.getAnnotationsOfType(sequence, "restriction site", false);
        AnnotationSorter.sort(annotations);
        return annotations;
    }


    public Set<RestrictionEnzyme> getEnzymes() {
        return enzymes;
    }

    /**
     * Returns the internal list itself, so changes by the caller affect this validator.
     */
    public List<SequenceAnnotation> getValidAnnotations() {
        return annotations;
    }

    /**
     * Site checks run before enzyme checks, so their errors take precedence.
     */
    public void validate() throws CantDoInsertException {
        checkSites();
        checkEnzymeCutSites();
    }
}
