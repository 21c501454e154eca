/*
 * Declares a plugin that supplies its name, description, help text, plugin version, supported API
 * range and five document operations, each through an override of the base plugin class.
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
        // Help text is the same string as the description.
        return "Groups sequences together into a single document";
    }

    @Override
    public DocumentOperation[] getDocumentOperations() {
        // Each call builds a new array holding new instances of the five operations, so callers
        // never share operation objects between calls.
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
        return "11.1.5";
    }

    @Override
    public String getMinimumApiVersion() {
        return "4.1115";
    }

    @Override
    public int getMaximumApiVersion() {
        return 4;
    }
}
