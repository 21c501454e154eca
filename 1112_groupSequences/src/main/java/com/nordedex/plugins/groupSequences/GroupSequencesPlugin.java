/*
 * Registers a plugin that contributes four document operations to the host application. It also
 * reports its name, description, help text, version and the range of API versions it supports.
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
        return new DocumentOperation[] {
                new GroupSequencesDocumentOperation(),
                new SplitSequenceListDocumentOperation(),
                new SetPairedReadsOperation(),
                new SeparateByBarCodeOperation()
        };
    }

    @Override
    public String getVersion() {
        return "5.4.6";
    }

    @Override
    public String getMinimumApiVersion() {
        return "4.46";
    }

    @Override
    public int getMaximumApiVersion() {
        return 4;
    }
}
