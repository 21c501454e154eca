/*
 * Represents a selectable choice of one enzyme or a pair of enzymes, and holds the cut site
 * annotations that choice stands for. Both constructors build the option name, label and a "Cut at
 * ..." description from the annotations, collecting the cut positions of every interval through
 * EnzymeCut. getAnnotations hands the annotations back once the option is chosen.
 */
package com.nordedex.plugins.cloning.insertoperation.insertoptions.vectorcutsiteoptions;

import com.nordedex.geneious.common.restrictionAnalysis.CutPosition;
import com.nordedex.geneious.publicapi.documents.sequence.SequenceAnnotation;
import com.nordedex.geneious.publicapi.plugin.DocumentOperationException;
import com.nordedex.geneious.publicapi.plugin.Options;
import com.nordedex.geneious.publicapi.utilities.StringUtilities;
import com.nordedex.plugins.cloning.restrictionanalysis.EnzymeCut;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

class CutSiteOptionValue extends Options.OptionValue {
    /**
     * Fixed size, either a singleton list or an Arrays.asList of two, so nothing can be added to
     * it.
     */
    private final List<SequenceAnnotation> annotations;

    CutSiteOptionValue(SequenceAnnotation annotation) throws DocumentOperationException {
        super(annotation.getName(), annotation.getName(), getDescription(annotation));
        this.annotations = Collections.singletonList(annotation);
    }

    /**
     * Example: EcoRI and BamHI give the name EcoRI_BamHI and the label "EcoRI and BamHI". The
     * description lists the first enzyme's cut positions, then the second's.
     */
    CutSiteOptionValue(SequenceAnnotation annotation, SequenceAnnotation annotation2) throws DocumentOperationException {
        super(annotation.getName() + "_" + annotation2.getName(), annotation.getName() + " and " + annotation2.getName(),
                getDescription(annotation, annotation2));
        this.annotations = Arrays.asList(annotation, annotation2);
    }

    private static String getDescription(SequenceAnnotation annotation) throws DocumentOperationException {
        return getDescription(getCutPositionsForAnnotation(annotation));
    }

    private static String getDescription(SequenceAnnotation annotation, SequenceAnnotation annotation2) throws DocumentOperationException {
        List<CutPosition> cutPositions = new ArrayList<CutPosition>();
        cutPositions.addAll(getCutPositionsForAnnotation(annotation));
        cutPositions.addAll(getCutPositionsForAnnotation(annotation2));
        return getDescription(cutPositions);
    }

    /**
     * Builds one EnzymeCut per interval. Each can add more than one position, and all positions
     * are kept in interval order.
     */
    private static List<CutPosition> getCutPositionsForAnnotation(SequenceAnnotation annotation)
            throws DocumentOperationException {
        List<CutPosition> cutPositions = new ArrayList<CutPosition>();
        for (int i = 0; i < annotation.getIntervals().size(); i++) {
            cutPositions.addAll(new EnzymeCut(annotation, i).getCutPositions());
        }
        return cutPositions;
    }

    private static String getDescription(List<CutPosition> cutPositions) {
        return "Cut at " + StringUtilities.humanJoin(cutPositions);
    }

    List<SequenceAnnotation> getAnnotations() {
        return annotations;
    }
}
