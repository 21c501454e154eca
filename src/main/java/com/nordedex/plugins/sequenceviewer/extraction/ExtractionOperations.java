/*
 * Names the point-ligation document operations for extraction, reverse complement and translation,
 * and maps each ExtractType to its operation name. The paste-with-active-link operation is a
 * single static instance that is exposed directly and also included in getOperations.
 */
package com.nordedex.plugins.sequenceviewer.extraction;

import com.nordedex.geneious.publicapi.plugin.DocumentOperation;
import com.nordedex.plugins.pointligation.PointLigationOperation;

public class ExtractionOperations {
    private static final String extractionOperationName = "extraction";
    private static final String reverseComplementOperationName = "reverseComplement";
    private static final String translationOperationName = "translation";
    public static final String pasteAsActiveLinkName = "pasteAsActiveLink";

    /**
     * Shared instance; getOperations returns this same object, while the other three are built
     * fresh on each call.
     */
    public static final PointLigationOperation pasteAsActiveLinkOperation = new PointLigationOperation("Paste with Active Link", pasteAsActiveLinkName);

    public static DocumentOperation[] getOperations() {
        return new DocumentOperation[] {
                new PointLigationOperation("Extraction", extractionOperationName),
                new PointLigationOperation("Reverse Complement", reverseComplementOperationName),
                new PointLigationOperation("Translation", translationOperationName),
                pasteAsActiveLinkOperation
        };
    }

    /**
     * The names returned here are the ones passed to the operations in getOperations, so the two
     * must change together.
     */
    public static String getOperationName(ExtractType type) {
        switch (type) {
            case extract:
                return extractionOperationName;
            case reverseComplement:
                return reverseComplementOperationName;
            case translate:
                return translationOperationName;
        }
        // Reached only for an ExtractType constant with no case above; a null type fails at the
        // switch with NullPointerException instead.
        throw new IllegalArgumentException();
    }
}
