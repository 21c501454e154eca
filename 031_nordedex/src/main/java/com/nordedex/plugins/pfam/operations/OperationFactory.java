/*
 * Builds the Pfam document operations as one array, passing the same GeneiousActionOptions to each
 * of the eight operations.
 */
package com.nordedex.plugins.pfam.operations;

import com.nordedex.geneious.publicapi.plugin.DocumentOperation;
import com.nordedex.geneious.publicapi.plugin.GeneiousActionOptions;

/**
 * Creates a set of DocumentOperations.
 */
public class OperationFactory {
    public static DocumentOperation[] createOperations(GeneiousActionOptions actionOptions) {
        // A new array of fresh operation instances is built on every call, and callers receive the
        // operations in the order listed here.
        return new DocumentOperation[] {
            new GetFullSequencesOperation(actionOptions),
            new GetSeedAlignmentOperation(actionOptions),
            new GetFullAlignmentOperation(actionOptions),
            new GetClanOperation(actionOptions),
            new GetDomainsInClanOperation(actionOptions),
            new GetDomainsInSequenceOperation(actionOptions),
            new CreatePfamSequenceOperation(actionOptions),
            new FindSimilarPfamSequencesOperation(actionOptions)
        };
    }
}
