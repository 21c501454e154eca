/*
 * Registers the plugin's two document operations, grouping sequences into a list and extracting
 * sequences from lists, and supplies the plugin's name, description, help text and API version
 * bounds to the host application.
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
        return "Groups sequences together into a single docuemnt";
    }

    @Override
    public String getHelp() {
        return "Groups sequences together into a single docuemnt";
    }

    @Override
    public DocumentOperation[] getDocumentOperations() {
        // A fresh instance of each operation is created on every call.
        return new DocumentOperation[]{new GroupSequencesDocumentOperation(), new SplitSequenceListDocumentOperation()};
    }

    @Override
    public String getVersion() {
        return "4.7.5";
    }

    @Override
    public String getMinimumApiVersion() {
        return "4.8";
    }

    public int getMaximumApiVersion() {
        return 4;
    }
}
