package com.nordedex.plugins.cloning.restrictionanalysis;

import com.nordedex.geneious.common.restrictionAnalysis.EnzymeSet;
import com.nordedex.geneious.common.restrictionAnalysis.RestrictionEnzyme;
import com.nordedex.geneious.common.restrictionAnalysis.RestrictionPattern;
import com.nordedex.geneious.publicapi.documents.sequence.SequenceAnnotation;
import com.nordedex.geneious.publicapi.documents.sequence.SequenceAnnotationInterval;
import com.nordedex.geneious.publicapi.documents.sequence.SequenceDocument;
import com.nordedex.geneious.publicapi.plugin.DocumentOperationException;

import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Finds the recognition sites of restriction enzymes in a nucleotide sequence.
 */
public final class RestrictionSiteFinder {

    private RestrictionSiteFinder() {
    }

    /**
     * Gives one restriction site annotation per enzyme of the set, named after the enzyme, with one interval
     * (1-based) per recognition site: left to right where the forward pattern matches, right to left where only
     * the reverse complement does. An enzyme that does not cut gives an annotation without intervals.
     *
     * @throws DocumentOperationException if an enzyme's recognition pattern cannot be searched for
     */
    public static List<SequenceAnnotation> findSites(SequenceDocument sequence, EnzymeSet enzymes) throws DocumentOperationException {
        String residues = sequence.getSequenceString().toUpperCase();
        List<SequenceAnnotation> result = new ArrayList<SequenceAnnotation>();
        for (RestrictionEnzyme enzyme : enzymes) {
            RestrictionPattern pattern = enzyme.restrictionPattern();
            SequenceAnnotation annotation = new SequenceAnnotation(enzyme.getName(), SequenceAnnotation.TYPE_RESTRICTION_SITE);
            try {
                addMatches(annotation, Pattern.compile(pattern.forwardRegex(), Pattern.CASE_INSENSITIVE), residues,
                        SequenceAnnotationInterval.Direction.leftToRight);
                if (!pattern.isPalindromic()) {
                    addMatches(annotation, Pattern.compile(pattern.backwardRegex(), Pattern.CASE_INSENSITIVE), residues,
                            SequenceAnnotationInterval.Direction.rightToLeft);
                }
            } catch (RuntimeException e) {
                throw new DocumentOperationException("Couldn't search for the sites of " + enzyme.getName() + ": " + e.getMessage(), e);
            }
            result.add(annotation);
        }
        return result;
    }

    private static void addMatches(SequenceAnnotation annotation, Pattern regex, String residues, SequenceAnnotationInterval.Direction direction) {
        Matcher matcher = regex.matcher(residues);
        int from = 0;
        // Sites may overlap, so each search restarts one past the previous match start.
        while (from < residues.length() && matcher.find(from)) {
            annotation.addInterval(matcher.start() + 1, matcher.end(), direction);
            from = matcher.start() + 1;
        }
    }
}
