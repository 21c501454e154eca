/*
 * Registers the sequence-grouping plugin with the host, giving its name, description, help text
 * and version, and supplying the five document operations it offers from one place.
 */
package com.nordedex.plugins.groupSequences;

import com.nordedex.geneious.plugins.NordedexGeneiousPlugin;
import com.nordedex.geneious.publicapi.plugin.DocumentOperation;

/**
 * Plugin to group a bunch of sequences together into a single document.
 */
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
        return "2020.0.4";
    }

    @Override
    public String getMinimumApiVersion() {
        return "4.202004";
    }

    /**
     * Together with the minimum above, this limits the plugin to major version 4 of the API.
     */
    @Override
    public int getMaximumApiVersion() {
        return 4;
    }
}
