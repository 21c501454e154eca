/*
 * Describes a plugin to the host, giving its name, description, help text and the API version
 * range it accepts, and supplies the five document operations it adds.
 */
package com.nordedex.plugins.groupSequences;

import com.nordedex.geneious.plugins.NordedexGeneiousPlugin;
import com.nordedex.geneious.publicapi.plugin.DocumentOperation;

public class GroupSequencesPlugin extends NordedexGeneiousPlugin{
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
        // Each call builds a new array with new operation instances, in this listed order.
        return new DocumentOperation[] {new GroupSequencesDocumentOperation(),
                new SplitSequenceListDocumentOperation(),
                new SetPairedReadsOperation(),
                new SeparateByBarCodeOperation(),
                new SetDataTypeOperation()};
    }

    public String getVersion() {
        return "2026.1.5";
    }

    public String getMinimumApiVersion() {
        return "4.202615";
    }

    @Override
    public int getMaximumApiVersion() {
        // Both this maximum and the minimum string sit at major version 4.
        return 4;
    }
}
