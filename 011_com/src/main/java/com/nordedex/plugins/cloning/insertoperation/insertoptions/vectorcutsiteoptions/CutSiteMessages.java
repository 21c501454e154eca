/*
 * Builds the warning text shown when no compatible cut site options were found, picking the most
 * specific reason it can. describeCompatibility branches on whether an enzyme set was given,
 * whether the finder returned any cut site annotations, and whether one or more enzymes were
 * chosen. The multi-enzyme path checks in turn for an enzyme cutting more than once, then
 * overlapping cuts, and finally wrong direction. For the last case it reruns the finder with false
 * and adds a hint to reverse the insert if that run yields option values.
 */
package com.nordedex.plugins.cloning.insertoperation.insertoptions.vectorcutsiteoptions;

import com.nordedex.geneious.common.restrictionAnalysis.EnzymeSet;
import com.nordedex.geneious.common.restrictionAnalysis.RestrictionEnzyme;
import com.nordedex.geneious.publicapi.documents.sequence.SequenceAnnotation;
import com.nordedex.geneious.publicapi.plugin.DocumentOperationException;
import com.nordedex.geneious.publicapi.utilities.ProgressInputStream;
import com.nordedex.plugins.cloning.insertoperation.CutOverlapChecker;
import com.nordedex.plugins.cloning.restrictionanalysis.EnzymeCut;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;

/**
 * Warning messages to describe why no suitable cut enzymes could be found.
 */
class CutSiteMessages {

    /**
     * A null enzyme set gives the generic polylinker message; VectorCutSiteOptions passes null
     * when its enzyme label is turned off. With one enzyme, only the first annotation is
     * described.
     */
    static String describeCompatibility(EnzymeSet enzymeSet,
                                        CutSiteFinder2 finder)
            throws DocumentOperationException {
        if (enzymeSet == null) {
            return "No compatible cut sites found within given polylinker region.";
        }
        final List<SequenceAnnotation> annotations = finder.getCutSites();
        if (annotations.isEmpty()) {
            return "No compatible cut sites found for " + enzymeNames(enzymeSet) + ".";
        }
        if (enzymeSet.size() == 1) {
            String enzymeName = enzymeSet.iterator().next().getName();
            return describeSingleEnzymeCuts(annotations.get(0), enzymeName);
        } else {
            // Two enzymes, but the second one is not working
            if (annotations.size() == 1) {
                return describeUnmatchedEnzyme(enzymeSet, annotations);
            }
            // Reached only with two or more annotations, which describeBothCuts needs because it
            // reads indexes 0 and 1.
            return describeOverlapOrDirection(finder, enzymeSet);
        }
    }

    private static String describeOverlapOrDirection(CutSiteFinder2 finder,
                                                     EnzymeSet enzymeSet)
            throws DocumentOperationException {
        List<SequenceAnnotation> annotations = finder.getCutSites();

        // An empty string means neither of the first two annotations cuts more than once.
        String singleEnzymeMessage = describeBothCuts(annotations);
        if (!singleEnzymeMessage.equals("")) {
            return "<html>Each enzyme may cut only once within the polylinker region.<br>" +
                    singleEnzymeMessage + ".</html>";
        }

        // Both enzymes are cutting, and each cuts only once within the polylinker region.
        if (hasOverlappingCuts(annotations)) {
            return "Cuts for " + enzymeNames(enzymeSet) + " are overlapping.";
        }
        return "Cuts for " + enzymeNames(enzymeSet) + " are not both in the correct direction." +
                appendReversalHint(finder);
    }

    /**
     * Calls findCutSites(false) on the same finder, so afterwards the finder holds the results of
     * this run, not the earlier one. Both exceptions are ignored, so a failed or cancelled run
     * still goes on to read whatever values the finder now has.
     */
    private static String appendReversalHint(CutSiteFinder2 finder) {
        try {
            finder.findCutSites(false);
        } catch (DocumentOperationException ignore) {
        } catch (ProgressInputStream.ProgressInterruptedIOException e) {
        }
        final List<CutSiteOptionValue> reverseValues = finder.getCutSiteValues();
        return getReversalAdvice(reverseValues);
    }

    private static String getReversalAdvice(List<CutSiteOptionValue> reverseValues) {
        String reversalMessage;
        if (reverseValues.isEmpty()) {
            // There's nothing more to say
            reversalMessage = "";
        } else {
            // The two leading spaces separate the hint from the sentence it is appended to.
            reversalMessage = "  Try reversing the insert.";
        }
        return reversalMessage;
    }

    /**
     * Example: if the first enzyme cuts 3 times and the second twice, the result is "EcoRI cuts 3
     * times and BamHI cuts 2 times". If only one of them cuts more than once, no "and" is added.
     */
    private static String describeBothCuts(List<SequenceAnnotation> annotations) {
        // Get message describing each enzyme cutting too often
        final String firstMessage = describeMultipleCuts(annotations.get(0));
        final String secondMessage = describeMultipleCuts(annotations.get(1));

        // Join individual enzyme messages together in a sensible way

        String message = firstMessage;
        if (!"".equals(firstMessage) && !"".equals(secondMessage)) {
            message += " and ";
        }
        message += secondMessage;
        return message;
    }

    /**
     * Returns empty for one or zero intervals, which is how describeBothCuts tells that an enzyme
     * cuts only once.
     */
    private static String describeMultipleCuts(SequenceAnnotation annotation) {
        final int numOverlaps = annotation.getIntervals().size();
        if (numOverlaps > 1) {
            return annotation.getName() + " cuts " + numOverlaps + " times";
        }
        return "";
    }

    /**
     * Reads the first two enzymes of the set and names whichever one does not match the single
     * annotation. Example: for the set EcoRI, BamHI with one annotation named BamHI, the message
     * names EcoRI.
     */
    private static String describeUnmatchedEnzyme(EnzymeSet enzymeSet,
                                                  List<SequenceAnnotation> annotations) {
        final Iterator<RestrictionEnzyme> iterator = enzymeSet.iterator();
        final String name1 = iterator.next().getName();
        final String name2 = iterator.next().getName();
        final String missingEnzyme = annotations.get(0).getName().equals(name1) ? name2 : name1;
        return "No compatible cut sites found for " + missingEnzyme + ".";
    }

    /**
     * Cases by interval count: more than 2 reports the count, exactly 2 tells overlap apart from
     * direction, and 1 or 0 falls through to the wrong-direction message.
     */
    private static String describeSingleEnzymeCuts(SequenceAnnotation annotation,
                                                   String enzymeName)
            throws DocumentOperationException {
        final int numOverlaps = annotation.getIntervals().size();
        if (numOverlaps > 2) {
            return enzymeName + " cuts within given polylinker region " + numOverlaps + " times.";
        } else if (numOverlaps == 2) {
            // The enzyme cuts in two places.  Either they overlap or one of them is in a bad direction.
            if (hasOverlappingCuts(Collections.singletonList(annotation))) {
                // The cuts overlap
                return "Cuts for " + enzymeName + " are overlapping.";
            }
            return "Cuts for " + enzymeName + " are not both in the correct directions.";
        }
        return enzymeName + " cuts the vector in the wrong direction.";
    }

    /**
     * Turns every interval of every annotation into an EnzymeCut and leaves the overlap test to
     * CutOverlapChecker.
     */
    private static boolean hasOverlappingCuts(List<SequenceAnnotation> annotations)
            throws DocumentOperationException {
        List<EnzymeCut> cutPositions = new ArrayList<EnzymeCut>();
        for (SequenceAnnotation annotation : annotations) {
            for (int i = 0; i < annotation.getIntervals().size(); i++) {
                cutPositions.add(new EnzymeCut(annotation, i));
            }
        }
        return CutOverlapChecker.hasOverlap(cutPositions);
    }

    /**
     * Names only the first one or two enzymes, joined by "and"; any beyond two are left out. It
     * calls next() straight away, so the set must not be empty.
     */
    private static String enzymeNames(EnzymeSet enzymeSet) {
        final Iterator<RestrictionEnzyme> nameIterator = enzymeSet.iterator();
        return nameIterator.next().getName() +
                (nameIterator.hasNext() ? " and " + nameIterator.next().getName() : "");
    }
}
