/*
 * Supplies the host with fixed display text, version limits and five document operations through
 * overridden getters that share no state.
 */
package com.nordedex.plugins.groupSequences;

import com.nordedex.geneious.plugins.NordedexGeneiousPlugin;
import com.nordedex.geneious.publicapi.plugin.DocumentOperation;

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

    public DocumentOperation[] getDocumentOperations() {

        // Each call builds a new array of fresh operation instances, so callers never share
        // operation objects.
        return new DocumentOperation[] {new GroupSequencesDocumentOperation(),new SplitSequenceListDocumentOperation(),new SetPairedReadsOperation(),new SeparateByBarCodeOperation(),new SetDataTypeOperation()};
    }

    public String getVersion() {
        return "2020.0.5";
    }

    @Override
    public String getMinimumApiVersion() {
        return "4.202005";
    }

    @Override
    public int getMaximumApiVersion() {
        // The upper limit is only the major number 4, while the minimum is a dotted string.
        return 4;
    }
}
