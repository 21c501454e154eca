/*
 * Region options over a vector sequence, whose annotation choices are limited to polylinker
 * annotations and labelled as the region to cut within.
 */
package com.nordedex.plugins.cloning.insertoperation.insertoptions;

import com.nordedex.geneious.publicapi.documents.sequence.SequenceAnnotation;
import com.nordedex.geneious.publicapi.documents.sequence.SequenceDocument;
import com.nordedex.geneious.publicapi.plugin.SequenceSelection;
import com.nordedex.plugins.cloning.regionoptions.RegionOptions;

class PolylinkerRegionOptions extends RegionOptions {
    public PolylinkerRegionOptions(
            SequenceSelection sequenceSelection, SequenceDocument document) {
        super(
                PolylinkerRegionOptions.class,
                sequenceSelection,
                document,
                new PolylinkerAnnotationFilter(),
                "Polylinker (region to cut within):",
                true,
                false);
    }

    static class PolylinkerAnnotationFilter extends com.nordedex.geneious.common.restrictionAnalysis.a {
        /**
         * Accepts an annotation only when its type, lower-cased, equals "polylinker", so
         * "Polylinker" and "POLYLINKER" both pass.
         */
        public boolean b(SequenceAnnotation annotation) {
            return "polylinker".equals(annotation.getType().toLowerCase());
        }
    }
}
