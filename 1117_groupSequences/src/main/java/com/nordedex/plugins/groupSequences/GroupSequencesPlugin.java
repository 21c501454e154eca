/*
 * Describes a plugin to its host: a display name, identical description and help text, a version,
 * an accepted API range, and five document operations, which make up all of its behaviour.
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
        return  "Groups sequences together into a single document";
    }

    @Override
    public DocumentOperation[] getDocumentOperations() {
        // Each call builds a new array and new operation instances, so no operation objects are
        // shared between calls.
        return new DocumentOperation[]{new GroupSequencesDocumentOperation(), new SplitSequenceListDocumentOperation(),
                new SetPairedReadsOperation(), new SeparateByBarCodeOperation(), new SetDataTypeOperation()};
    }

    public String getVersion() {
        return "2026.0.2";
    }

    @Override
    public String getMinimumApiVersion() {
        return "4.202602";
    }

    @Override
    public int getMaximumApiVersion() {
        // The maximum is only a bare major number, unlike the dotted minimum string.
        return 4;
    }
}
