/*
 * Registers a plugin with the host, supplying its name and help text, a supported API version
 * range, and the four document operations it contributes.
 */
package com.nordedex.plugins.groupSequences;

import com.nordedex.geneious.plugins.NordedexGeneiousPlugin;
import com.nordedex.geneious.publicapi.plugin.DocumentOperation;

/**
 * Groups sequences together into a single document
 *         <p/>
 */
public class GroupSequencesPlugin extends NordedexGeneiousPlugin {

    public String getName() {
        return "Group Sequences";
    }

    public String getDescription() {
        return "Groups sequences together into a single document";
    }

    public String getHelp() {
        return "Groups sequences together into a single document";
    }
    @Override
    public DocumentOperation[] getDocumentOperations() {
        // Each call builds a new array with new operation instances, and the array order is the
        // order returned to the caller.
        return new DocumentOperation[] { new GroupSequencesDocumentOperation(), new SplitSequenceListDocumentOperation() ,
                new SetPairedReadsOperation(), new SeparateByBarCodeOperation()};
    }

    public String getVersion() {
        return "9.1.8";
    }

    public String getMinimumApiVersion() {
        return "4.918";
    }

    /**
     * The upper bound is a bare major number, while the lower bound above is a dotted string.
     */
    public int getMaximumApiVersion() {
        return 4;
    }
}
