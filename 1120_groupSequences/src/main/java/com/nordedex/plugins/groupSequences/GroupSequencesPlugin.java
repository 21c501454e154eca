/*
 * Declares a plugin for the host application, giving its display name, description and help text,
 * the five document operations it contributes, and the plugin and API version bounds it reports.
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

    /**
     * Help text is the same string as the description.
     */
    @Override
    public String getHelp() {
        return "Groups sequences together into a single document";
    }

    @Override
    public DocumentOperation[] getDocumentOperations() {
        // Each call builds a new array holding new instances of all five operations.
        return new DocumentOperation[] {new GroupSequencesDocumentOperation(),
                                        new SplitSequenceListDocumentOperation(),
                                        new SetPairedReadsOperation(),
                                        new SeparateByBarCodeOperation(),
                                        new SetDataTypeOperation()};
    }

    @Override
    public String getVersion() {
        return "11.1.2";
    }

    @Override
    public String getMinimumApiVersion() {
        return "4.1112";
    }

    @Override
    public int getMaximumApiVersion() {
        return 4;
    }
}
