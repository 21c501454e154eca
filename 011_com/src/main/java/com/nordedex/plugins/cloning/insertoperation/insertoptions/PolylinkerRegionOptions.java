/*
 * Region options for a vector that look for the polylinker. They pass in a finder that accepts
 * annotations whose type is "polylinker" in any letter case.
 */
package com.nordedex.plugins.cloning.insertoperation.insertoptions;

import com.nordedex.geneious.common.restrictionAnalysis.AnnotationFinder;
import com.nordedex.geneious.publicapi.documents.sequence.NucleotideSequenceDocument;
import com.nordedex.geneious.publicapi.documents.sequence.SequenceAnnotation;
import com.nordedex.geneious.publicapi.plugin.SequenceSelection;
import com.nordedex.plugins.cloning.regionoptions.RegionOptions;

/**
 * Region options for finding the polylinker.
 */
class PolylinkerRegionOptions extends RegionOptions {
    public PolylinkerRegionOptions(SequenceSelection selection, NucleotideSequenceDocument vector) {
        super(PolylinkerRegionOptions.class, selection, vector, new PolylinkerFinder(),
                "Polylinker (region to cut within):", true, false);
    }

    /**
     * An annotation finder that finds annotations of type polylinker.
     */
    static class PolylinkerFinder extends AnnotationFinder {
        @Override
        protected boolean a(SequenceAnnotation annotation) {
            // The type is lower-cased before the comparison, so "Polylinker" and "POLYLINKER" both
            // match.
            return "polylinker".equals(annotation.getType().toLowerCase());
        }
    }
}
