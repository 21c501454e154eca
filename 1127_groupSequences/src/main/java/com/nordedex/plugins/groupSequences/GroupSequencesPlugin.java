/*
 * Declares a plugin that supplies five document operations to the host, with its name,
 * description, help text, version and API range. The values are fixed, so only the operation list
 * changes what the plugin offers.
 */
package com.nordedex.plugins.groupSequences;

import com.nordedex.geneious.plugins.NordedexGeneiousPlugin;
import com.nordedex.geneious.publicapi.plugin.DocumentOperation;

public class GroupSequencesPlugin extends NordedexGeneiousPlugin {

    @Override
    public String getName() {
        return "Group Sequences";
    }

    @Override
    public String getDescription() {
        return "Groups sequences together into a single document";
    }

    @Override
    public String getHelp() {
        return "Groups sequences together into a single document";
    }

    @Override
    public DocumentOperation[] getDocumentOperations() {
        // Each call builds a new array of new operation instances, and their order here is the
        // order the host receives.
        return new DocumentOperation[]{
                new GroupSequencesDocumentOperation(),
                new SplitSequenceListDocumentOperation(),
                new SetPairedReadsOperation(),
                new SeparateByBarCodeOperation(),
                new SetDataTypeOperation()
        };
    }

    @Override
    public String getVersion() {
        return "2027.0.1";
    }

    @Override
    public String getMinimumApiVersion() {
        return "4.202701";
    }

    @Override
    public int getMaximumApiVersion() {
        // The upper bound is a bare major number, while the minimum above is a string.
        return 4;
    }
}
