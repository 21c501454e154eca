/*
 * Option value for one choice of vector cut, holding either one restriction-site annotation or an
 * ordered pair. Its name, label and description come from the annotations; the description lists
 * each cut position found through RestrictionInformation for every interval. Callers get the
 * underlying annotations back through getAnnotations.
 */
package com.nordedex.plugins.cloning.insertoperation.insertoptions.vectorcutsiteoptions;

import com.nordedex.geneious.common.restrictionAnalysis.CutPosition;
import com.nordedex.geneious.publicapi.documents.sequence.SequenceAnnotation;
import com.nordedex.geneious.publicapi.plugin.DocumentOperationException;
import com.nordedex.geneious.publicapi.plugin.Options;
import com.nordedex.geneious.publicapi.utilities.StringUtilities;
import com.nordedex.plugins.cloning.restrictionanalysis.RestrictionInformation;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

public class CutSiteOptionValue extends Options.OptionValue {

    private final List<SequenceAnnotation> cutSites;

    /**
     * Name and label are both the annotation name; the description can throw if a cut position
     * cannot be worked out.
     */
    CutSiteOptionValue(SequenceAnnotation cutSiteAnnotation) throws DocumentOperationException {
        super(cutSiteAnnotation.getName(), cutSiteAnnotation.getName(), describeCutSite(cutSiteAnnotation));
        this.cutSites = Collections.singletonList(cutSiteAnnotation);
    }

    /**
     * The pair's name joins the two names with "_" and its label with " and ", so sites A and B
     * give name "A_B" and label "A and B".
     */
    CutSiteOptionValue(SequenceAnnotation cutSiteAnnotation1, SequenceAnnotation cutSiteAnnotation2) throws DocumentOperationException {
        super(cutSiteAnnotation1.getName() + "_" + cutSiteAnnotation2.getName(), cutSiteAnnotation1.getName() + " and " + cutSiteAnnotation2.getName(), describeCutSitePair(cutSiteAnnotation1, cutSiteAnnotation2));
        this.cutSites = Arrays.asList(cutSiteAnnotation1, cutSiteAnnotation2);
    }

    private static String describeCutSite(SequenceAnnotation annotation) throws DocumentOperationException {
        return describeCutPositions(findCutPositions(annotation));
    }
    
    /**
     * Positions of the first site come before those of the second in the description.
     */
    private static String describeCutSitePair(SequenceAnnotation cutSiteAnnotation1, SequenceAnnotation cutSiteAnnotation2) throws DocumentOperationException {
        List<CutPosition> cutPositions = new ArrayList<CutPosition>();
        cutPositions.addAll(findCutPositions(cutSiteAnnotation1));
        cutPositions.addAll(findCutPositions(cutSiteAnnotation2));
        return describeCutPositions(cutPositions);
    }

    /**
     * One RestrictionInformation per interval, each of which may add several positions, so a
     * two-interval site lists the cuts from both hits.
     */
    private static List<CutPosition> findCutPositions(SequenceAnnotation annotation) throws DocumentOperationException {
        List<CutPosition> cutPositions = new ArrayList<CutPosition>();
        for (int i = 0; i < annotation.getIntervals().size(); i++) {
            cutPositions.addAll(new RestrictionInformation(annotation, i).getCutPositions());
        }
        return cutPositions;
    }

    private static String describeCutPositions(List<CutPosition> cutPositions) {
        return "Cut at " + StringUtilities.humanJoin(cutPositions);
    }

    /**
     * The list cannot be resized: one site gives a singleton list, a pair gives a fixed-size list
     * in constructor order.
     */
    public List<SequenceAnnotation> getAnnotations() {
        return cutSites;
    }
}
