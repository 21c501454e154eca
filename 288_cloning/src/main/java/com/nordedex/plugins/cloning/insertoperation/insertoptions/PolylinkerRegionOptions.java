/*
 * Offers a region choice on a vector by giving RegionOptions a label and a filter. The filter's b
 * method accepts an annotation only when its type, ignoring case, is "polylinker".
 */
package com.nordedex.plugins.cloning.insertoperation.insertoptions;

import com.nordedex.geneious.publicapi.documents.sequence.NucleotideSequenceDocument;
import com.nordedex.geneious.publicapi.documents.sequence.SequenceAnnotation;
import com.nordedex.geneious.publicapi.plugin.SequenceSelection;
import com.nordedex.plugins.cloning.regionoptions.RegionOptions;

/**
* Choose from the polylinker annotation on a vector.
*/
class PolylinkerRegionOptions extends RegionOptions {
    public PolylinkerRegionOptions(SequenceSelection sequenceSelection, NucleotideSequenceDocument document) {
        super(PolylinkerRegionOptions.class, sequenceSelection, document, new PolylinkerFilter(), "Polylinker (region to cut within):", true, false);
    }

    static class PolylinkerFilter extends com.nordedex.geneious.common.restrictionAnalysis.a {
        public boolean b(SequenceAnnotation annotation) {
            // The type is lowercased before comparing, so "Polylinker" and "POLYLINKER" both
            // match.
            return "polylinker".equals(annotation.getType().toLowerCase());
        }
    }
}
