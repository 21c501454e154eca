/*
 * Registers a plugin that offers five sequence document operations to the host, along with its
 * name, help text, version and API compatibility bounds, all returned by these getter methods.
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

        // A new array with fresh operation instances is built on every call.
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
        return "2026.1.4";
    }

    @Override
    public String getMinimumApiVersion() {
        return "4.202614";
    }

    /**
     * The maximum is given as a bare integer, unlike the string minimum.
     */
    @Override
    public int getMaximumApiVersion() {
        return 4;
    }
}
