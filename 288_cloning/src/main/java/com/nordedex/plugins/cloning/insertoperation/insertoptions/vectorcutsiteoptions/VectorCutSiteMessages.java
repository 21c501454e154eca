/*
 * Builds the text that explains why a chosen enzyme set gives no usable vector cut site, working
 * from the matching annotations of a CutSiteAnalysis. getCutSiteMessage picks a case from whether
 * the set is null, how many annotations match and how many enzymes there are, then hands off to
 * helpers. The helpers count each annotation's intervals as cuts and test overlap by passing one
 * RestrictionInformation per interval to InsertValidator.hasOverlap. The double-cut case also
 * calls findCutSites on the analysis before deciding whether to suggest reversing the insert.
 */
package com.nordedex.plugins.cloning.insertoperation.insertoptions.vectorcutsiteoptions;

import com.nordedex.geneious.common.restrictionAnalysis.EnzymeSet;
import com.nordedex.geneious.common.restrictionAnalysis.RestrictionEnzyme;
import com.nordedex.geneious.publicapi.documents.sequence.SequenceAnnotation;
import com.nordedex.geneious.publicapi.plugin.DocumentOperationException;
import com.nordedex.geneious.publicapi.utilities.ProgressInputStream;
import com.nordedex.plugins.cloning.insertoperation.InsertValidator;
import com.nordedex.plugins.cloning.restrictionanalysis.RestrictionInformation;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;

/**
 * Helper methods for displaying messages for the Vector Cut Site Options.
 */
class VectorCutSiteMessages {

    /**
     * Cases are tested in a fixed order: null set, no matches, a single enzyme, one match among
     * several enzymes, and then two or more matches. For example, with enzymes X and Y and a match
     * only for X, the result is "No compatible cut sites found for Y.".
     */
    static String getCutSiteMessage(EnzymeSet enzymes, CutSiteAnalysis cutSiteAnalysis) throws DocumentOperationException
    {
        if(enzymes == null)
        {
            return "No compatible cut sites found within given polylinker region.";
        }

        List<SequenceAnnotation> matchingAnnotations = cutSiteAnalysis.getMatchingAnnotations();

        if(matchingAnnotations.isEmpty())
        {
            return "No compatible cut sites found for " + enzymeNames(enzymes) + ".";
        }

        if(enzymes.size() == 1)
        {
            // Only the first matching annotation is described for a single enzyme, with the enzyme
            // label taken from a().
            String name = ((RestrictionEnzyme) enzymes.iterator().next()).a();
            return describeSingleEnzymeCuts(matchingAnnotations.get(0), name);
        }

        if(matchingAnnotations.size() == 1)
        {
            return describeUnmatchedEnzyme(enzymes, matchingAnnotations);
        }

        // Two or more matching annotations
        return describeDoubleCutProblem(cutSiteAnalysis, enzymes);
    }

    /**
     * Repeated cuts are reported before overlap, and overlap before direction, so each message
     * names the first of these checks that applies.
     */
    private static String describeDoubleCutProblem(CutSiteAnalysis cutSiteAnalysis, EnzymeSet enzymes) throws DocumentOperationException {
        List<SequenceAnnotation> matchingAnnotations = cutSiteAnalysis.getMatchingAnnotations();
        String multiCuts = describeMultiCuts(matchingAnnotations);
        if(!multiCuts.equals(""))
        {
            // HTML lets the label render the br tag as a line break between the rule and the
            // details.
            return "<html>Each enzyme may cut only once within the polylinker region.<br>" + multiCuts + ".</html>";
        }

        if(hasOverlappingCuts(matchingAnnotations))
        {
            return "Cuts for " + enzymeNames(enzymes) + " are overlapping.";
        }

        // The hint returned below is either empty or begins with two spaces, so it reads as a
        // separate sentence after the period.
        return "Cuts for " + enzymeNames(enzymes) + " are not both in the correct direction." + describeReversalHint(cutSiteAnalysis);
    }

    private static String describeReversalHint(CutSiteAnalysis cutSiteAnalysis) {
        try {
            // findCutSites(false) is called so that getReverseVectorCutSites is read after the
            // analysis has run again. Either exception is dropped, and the hint then comes from
            // whatever that list holds.
            cutSiteAnalysis.findCutSites(false);
        } catch (DocumentOperationException e) {
        } catch (ProgressInputStream.ProgressInterruptedIOException e) {
        }
        return reversalHint(cutSiteAnalysis.getReverseVectorCutSites());
    }

    private static String reversalHint(List<CutSiteOptionValue> reverseVectorCutSites) {
        return reverseVectorCutSites.isEmpty() ? "" : "  Try reversing the insert.";
    }

    /**
     * Only the first two annotations are read, so the caller must pass at least two. The result is
     * empty when neither has more than one interval. Otherwise the non-empty parts are joined, for
     * example "X cuts 3 times and Y cuts 2 times".
     */
    private static String describeMultiCuts(List<SequenceAnnotation> matchingAnnotations) {
        String firstMultiCut = describeRepeatedCuts(matchingAnnotations.get(0));
        String secondMultiCut = describeRepeatedCuts(matchingAnnotations.get(1));

        String result = firstMultiCut;
        if (!"".equals(firstMultiCut) && !"".equals(secondMultiCut)) {
            result += " and ";
        }
        return result + secondMultiCut;
    }

    private static String describeRepeatedCuts(SequenceAnnotation annotation) {
        int cuts = annotation.getIntervals().size();
        if(cuts > 1) {
            return annotation.getName() + " cuts " + cuts + " times";
        }
        return "";
    }

    /**
     * The first two values from the iterator are compared with the name of the only matching
     * annotation. If that name equals neither value, the first enzyme is reported as missing.
     */
    private static String describeUnmatchedEnzyme(EnzymeSet enzymes, List<SequenceAnnotation> matchingAnnotations) {
        String missingEnzymeName;
        Iterator<RestrictionEnzyme> enzymeIterator = enzymes.iterator();
        String firstName = enzymeIterator.next().a();
        String secondName = enzymeIterator.next().a();

        if(matchingAnnotations.get(0).getName().equals(firstName)) {
            missingEnzymeName = secondName;
        }else {
            missingEnzymeName = firstName;
        }

        return "No compatible cut sites found for " + missingEnzymeName + ".";
    }

    /**
     * More than two intervals reports the count, and exactly two checks overlap first and then
     * direction. Zero or one interval falls through to the wrong-direction message.
     */
    private static String describeSingleEnzymeCuts(SequenceAnnotation annotation, String name) throws DocumentOperationException {
        int cuts = annotation.getIntervals().size();
        if(cuts > 2) {
            return name + " cuts within given polylinker region " + cuts + " times.";
        }
        if(cuts == 2){
            if(hasOverlappingCuts(Collections.singletonList(annotation))) {
                return "Cuts for " + name + " are overlapping.";
            }
            return "Cuts for " + name + " are not both in the correct directions.";
        }
        return name + " cuts the vector in the wrong direction.";
    }

    private static boolean hasOverlappingCuts(List<SequenceAnnotation> matchingAnnotations) throws DocumentOperationException {
        List<RestrictionInformation> cutSites = new ArrayList<RestrictionInformation>();
        // All intervals of all annotations are flattened into one list, so overlap is checked both
        // within an annotation and across annotations.
        for (SequenceAnnotation matchingAnnotation : matchingAnnotations) {
            for (int i = 0; i < matchingAnnotation.getIntervals().size(); i++) {
                cutSites.add(new RestrictionInformation(matchingAnnotation, i));
            }
        }

        return InsertValidator.hasOverlap(cutSites);
    }

    private static String enzymeNames(EnzymeSet enzymes) {
        Iterator<RestrictionEnzyme> iterator = enzymes.iterator();
        // This needs at least one enzyme and joins no more than two a() values; any further
        // enzymes are left out of the text.
        return iterator.next().a() + (iterator.hasNext() ? " and " + iterator.next().a() : "");
    }

    private static List<RestrictionEnzyme> findEnzymesByName(EnzymeSet enzymeSet, List<SequenceAnnotation> matchingAnnotations) {
        List<RestrictionEnzyme> matchingEnzymes = new ArrayList<RestrictionEnzyme>();
        for (SequenceAnnotation annotation : matchingAnnotations) {
            String name = annotation.getName();
            String[] split = name.split(",");
            for (String restrictionEnzymeName : split) {
                for (Iterator<RestrictionEnzyme> enzymeIterator = enzymeSet.iterator(); enzymeIterator.hasNext(); ) {
                    RestrictionEnzyme enzyme = enzymeIterator.next();
                    if (enzyme.a().equals(restrictionEnzymeName.trim())) {
                        matchingEnzymes.add(enzyme);
                    }
                }
            }
        }
        return matchingEnzymes;
    }
}
