/*
 * Builds the message that tells the user why no usable pair of cut sites was found in a polylinker
 * region. getMessage sorts the failure by the enzyme set and the annotations the analysis returns:
 * no sites, a single enzyme, one of two enzymes with no site, or two enzymes whose cuts repeat,
 * overlap or face the wrong way. In the wrong-direction case it calls the analysis's search again
 * with false and reads its compatible values to decide whether to suggest reversing the insert.
 */
package com.nordedex.plugins.cloning.insertoperation.insertoptions.vectorcutsiteoptions;

import com.nordedex.geneious.common.restrictionAnalysis.EnzymeSet;
import com.nordedex.geneious.common.restrictionAnalysis.RestrictionEnzyme;
import com.nordedex.geneious.publicapi.documents.sequence.SequenceAnnotation;
import com.nordedex.geneious.publicapi.plugin.DocumentOperationException;
import com.nordedex.geneious.publicapi.utilities.ProgressInputStream;
import com.nordedex.plugins.cloning.insertoperation.RestrictionSiteChecker;
import com.nordedex.plugins.cloning.restrictionanalysis.RestrictionInformation;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;

class CutSiteMessages {

    /**
     * The checks run in this order so each branch can rely on the ones before it. A null set gets
     * the generic text, and an empty list gets a "not found" message. After those two checks, the
     * overlap branch always has at least two annotations, which getMultiCutMessage needs because
     * it reads indexes 0 and 1.
     */
    static String getMessage(EnzymeSet fullEnzymeSet, CutSiteAnalysis analysis)
            throws DocumentOperationException
    {
        if (fullEnzymeSet == null) {
            return "No compatible cut sites found within given polylinker region.";
        }

        List<SequenceAnnotation> cutSites = analysis.getCutSites();
        if (cutSites.isEmpty()) {
            return "No compatible cut sites found for " + getEnzymeNames(fullEnzymeSet) + ".";
        }

        // With one enzyme, only the first annotation is read, and its interval count chooses the
        // wording.
        if (fullEnzymeSet.size() == 1) {
            String enzymeName = fullEnzymeSet.iterator().next().f();
            return getSingleEnzymeMessage(cutSites.get(0), enzymeName);
        }
        // This branch is reached only with more than one enzyme. A single annotation then means
        // the other enzyme produced no site.
        if (cutSites.size() == 1) {
            return getMissingEnzymeMessage(fullEnzymeSet, cutSites);
        }

        return getOverlapMessage(analysis, fullEnzymeSet);
    }

    /**
     * Repeated cuts are reported before overlap, and overlap before direction. For example, if the
     * first annotation has 3 intervals and the second has 1, the result is the HTML text ending in
     * "<name> cuts 3 times.".
     */
    private static String getOverlapMessage(CutSiteAnalysis analysis, EnzymeSet fullEnzymeSet)
            throws DocumentOperationException
    {
        List<SequenceAnnotation> cutSites = analysis.getCutSites();
        String multiCutMessage = getMultiCutMessage(cutSites);
        if (!multiCutMessage.equals("")) {
            return "<html>Each enzyme may cut only once within the polylinker region.<br>" +
                    multiCutMessage + ".</html>";
        }

        if (hasOverlappingCuts(cutSites)) {
            return "Cuts for " + getEnzymeNames(fullEnzymeSet) + " are overlapping.";
        }

        return "Cuts for " + getEnzymeNames(fullEnzymeSet) + " are not both in the correct direction." +
                getDirectionMessage(analysis);
    }

    /**
     * A failed or interrupted search is ignored. The hint then depends on whatever compatible
     * values the analysis holds afterwards.
     */
    private static String getDirectionMessage(CutSiteAnalysis analysis) {
        try {
            analysis.search(false);
        } catch (DocumentOperationException | ProgressInputStream.ProgressInterruptedIOException e) {
            //can't find compatible cut sites
        }
        return getReversalHint(analysis.getCompatibleValues());
    }

    private static String getReversalHint(List<CutSiteOptionValue> compatibleValues) {
        return compatibleValues.isEmpty() ? "" : "  Try reversing the insert.";
    }

    /**
     * Joins the repeat-cut notes for the first two annotations. " and " is added only when both
     * notes are non-empty. An empty result means neither annotation has more than one interval.
     */
    private static String getMultiCutMessage(List<SequenceAnnotation> cutsites) {
        String firstCut = getCutCountMessage(cutsites.get(0));
        String secondCut = getCutCountMessage(cutsites.get(1));

        String message = firstCut;

        if(!"".equals(firstCut) && !"".equals(secondCut)) {
            message += " and ";
        }
        message += secondCut;

        return message;
    }

    private static String getCutCountMessage(SequenceAnnotation cutSite) {
        int numberOfCuts = cutSite.getIntervals().size();
        if (numberOfCuts > 1) {
            return cutSite.getName() + " cuts " + numberOfCuts + " times";
        }

        return "";
    }

    /**
     * Only the first two enzymes of the set are compared. Whichever of them does not match the
     * single annotation's name is the one reported as missing.
     */
    private static String getMissingEnzymeMessage(EnzymeSet fullEnzymeSet, List<SequenceAnnotation> cutSites) {
        Iterator<RestrictionEnzyme> iterator = fullEnzymeSet.iterator();
        String firstName = iterator.next().f();
        String secondName = iterator.next().f();

        String missingEnzymeName = cutSites.get(0).getName().equals(firstName) ? secondName : firstName;
        return "No compatible cut sites found for " + missingEnzymeName + ".";
    }

    /**
     * The interval count picks the text. More than 2 gives a count message, and exactly 2 is
     * checked for overlap and otherwise reported as wrong direction. 0 or 1 is reported as cutting
     * the vector the wrong way.
     */
    private static String getSingleEnzymeMessage(SequenceAnnotation cutsite, String enzymeName)
            throws DocumentOperationException
    {
        int numberOfCuts = cutsite.getIntervals().size();
        if (numberOfCuts > 2) {
            return enzymeName + " cuts within given polylinker region " + numberOfCuts + " times.";
        } else if (numberOfCuts == 2) {
            if (hasOverlappingCuts(Collections.singletonList(cutsite))) {
                return "Cuts for " + enzymeName + " are overlapping.";
            }
            return "Cuts for " + enzymeName + " are not both in the correct directions.";
        } else {
            return enzymeName + " cuts the vector in the wrong direction.";
        }
    }

    /**
     * Each interval of each annotation becomes its own RestrictionInformation, keyed by its index.
     * This lets RestrictionSiteChecker compare every cut against every other cut, including cuts
     * of the same enzyme.
     */
    private static boolean hasOverlappingCuts(List<SequenceAnnotation> cutSites) throws DocumentOperationException {
        List<RestrictionInformation> allCuts = new ArrayList<RestrictionInformation>();
        for (SequenceAnnotation cutSite : cutSites) {
            for (int i = 0; i < cutSite.getIntervals().size(); i++) {
                allCuts.add(new RestrictionInformation(cutSite, i));
            }
        }
        return RestrictionSiteChecker.hasOverlap(allCuts);
    }

    /**
     * Returns only the first one or two enzyme names, joined by " and ". Any names after the
     * second are left out.
     */
    private static String getEnzymeNames(EnzymeSet fullEnzymeSet) {
        Iterator<RestrictionEnzyme> iterator = fullEnzymeSet.iterator();
        String first = iterator.next().f();

        return first + (iterator.hasNext() ? " and " + iterator.next().f() : "");
    }


    /**
     * Annotation names are split on commas and each part is trimmed before matching. An enzyme is
     * added once for every annotation name that matches it, so the result can hold duplicates.
     */
    private static List<RestrictionEnzyme> findEnzymesByName(EnzymeSet fullEnzymeSet, List<SequenceAnnotation> cutSites) {
        List<RestrictionEnzyme> found = new ArrayList<RestrictionEnzyme>();
        for (SequenceAnnotation annotation : cutSites) {
            String[] enzymeNames = annotation.getName().split(",");
            for (String name : enzymeNames) {
                for (RestrictionEnzyme e : fullEnzymeSet) {
                    if (e.f().equals(name.trim())) {
                        found.add(e);
                    }
                }
            }
        }
        return found;
    }

}
