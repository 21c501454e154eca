/*
 * Declares a plugin that supplies a fixed name, description and help text, lists five document
 * operations the host can offer, and states its own version and the range of host API versions it
 * accepts.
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

    /**
     * Each call builds a new array holding new operation instances.
     */
    public DocumentOperation[] getDocumentOperations() {
        return new DocumentOperation[] {
                new GroupSequencesDocumentOperation(),
                new SplitSequenceListDocumentOperation(),
                new SetPairedReadsOperation(),
                new SeparateByBarCodeOperation(),
                new SetDataTypeOperation(),
        };
    }

    @Override
    public String getVersion() {
        return "2025.2.1";
    }

    @Override
    public String getMinimumApiVersion() {
        return "4.202521";
    }

    /**
     * The upper bound is an int, unlike the string lower bound above.
     */
    @Override
    public int getMaximumApiVersion() {
        return 4;
    }
}
