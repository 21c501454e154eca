package com.nordedex.plugins.cloning.restrictionanalysis;

import com.nordedex.geneious.common.restrictionAnalysis.CutPosition;
import com.nordedex.geneious.common.restrictionAnalysis.EnzymeSet;
import com.nordedex.geneious.publicapi.documents.sequence.NucleotideSequenceDocument;
import com.nordedex.geneious.publicapi.documents.sequence.SequenceAnnotation;
import com.nordedex.plugins.cloning.CloningUtilities;
import com.nordedex.plugins.cloning.insertoperation.RestrictionSiteChecker;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.logging.Logger;

/**
 * A class with assorted utility methods dealing with cut sites.
 *
*/
public final class CutSiteUtilities {
    private static final Logger logger = Logger.getLogger(CutSiteUtilities.class.getName());

    /**
     * Utility classes should not be instantiated
     */
    private CutSiteUtilities() {
        
    }

    /**
     * Generates an enzyme set document in a new thread
     * @param enzymeSet
     *            the enzyme set to use
     */
    public static void generateEnzymeSetDocumentAsync(final EnzymeSet enzymeSet, final boolean openAfter) {
        // Runs on a separate thread so the caller does not wait for the document to be generated.
        new Thread("generateNewEnzymeSetDocumentInNewThread") {
            @Override
            public void run() {
                CloningUtilities.generateEnzymeSetDocument(enzymeSet, openAfter, null);
            }
        }.start();
    }

    /**
     * Gets an ordered list of cut positions in the sequence.
     * @param sequenceDocument The sequence document to get the cut positions for.
     * @return A list of cut positions.
     */
    public static List<CutPosition> getCutPositions(NucleotideSequenceDocument sequenceDocument) {
        List<CutPosition> cutPositions = new LinkedList<CutPosition>();
        List<SequenceAnnotation> restrictionSiteAnnotations = RestrictionSiteChecker.findRestrictionAnnotations(sequenceDocument);

        for (SequenceAnnotation annotation : restrictionSiteAnnotations) {
            // Cut positions from all restriction site annotations are combined before sorting, so
            // the order is over the whole sequence.
            cutPositions.addAll(CloningUtilities.getCutPositions(annotation));
        }

        return CloningUtilities.sortCutPositions(cutPositions);
    }

    /**
     * Maps each cut position to every annotation cutting there; annotations sharing a position end
     * up in one list.
     */
    public static Map<CutPosition, List<SequenceAnnotation>> getCutPositionAnnotations(NucleotideSequenceDocument sequenceDocument){
        Map<CutPosition, List<SequenceAnnotation>> cutPositionMap = new HashMap<CutPosition, List<SequenceAnnotation>>();
        List<SequenceAnnotation> restrictionSiteAnnotations = RestrictionSiteChecker.findRestrictionAnnotations(sequenceDocument);

        for (SequenceAnnotation annotation : restrictionSiteAnnotations) {
            List<CutPosition> cutPositions = CloningUtilities.getCutPositions(annotation);

            for (CutPosition cutPosition : cutPositions) {
                if(! cutPositionMap.containsKey(cutPosition))
                    cutPositionMap.put(cutPosition, new ArrayList<SequenceAnnotation>());

                cutPositionMap.get(cutPosition).add(annotation);
            }

        }
        return cutPositionMap;
    }
}
