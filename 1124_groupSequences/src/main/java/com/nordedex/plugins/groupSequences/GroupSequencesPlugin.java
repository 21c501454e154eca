/*
 * Registers a plugin that supplies five sequence document operations and reports its name,
 * description, help text and supported API range.
 */
package com.nordedex.plugins.groupSequences;

import com.nordedex.geneious.plugins.NordedexGeneiousPlugin;
import com.nordedex.geneious.publicapi.plugin.DocumentOperation;

public class GroupSequencesPlugin extends NordedexGeneiousPlugin {

    @Override
    public String getName() {
        return "Group Sequences";
    }

    public String getDescription() {
        return "Groups sequences together into a single document";
    }

    public String getHelp() {
        // Help text repeats the description word for word.
        return "Groups sequences together into a single document";
    }

    @Override
    public DocumentOperation[] getDocumentOperations() {
        // Each call builds new operation instances, returned in this array order.
        return new DocumentOperation[] {
                new GroupSequencesDocumentOperation(),
                new SplitSequenceListDocumentOperation(),
                new SetPairedReadsOperation(),
                new SeparateByBarCodeOperation(),
                new SetDataTypeOperation()
        };
    }

    @Override
    public String getVersion() {
        return "2026.1.1";
    }

    @Override
    public String getMinimumApiVersion() {
        // The minimum API version is a string, while the maximum is a plain int.
        return "4.202611";
    }

    @Override
    public int getMaximumApiVersion() {
        return 4;
    }
}
