/*
 * Describes a plugin to its host: a display name, identical description and help text, a version,
 * a supported API range, and five document operations that it builds and hands over as one array.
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
        // Each call builds a new array with new operation instances, so no operation object is
        // shared between calls.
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
        return "2021.0.1";
    }

    @Override
    public String getMinimumApiVersion() {
        // The minimum API version is a string with a finer part after the major number, while the
        // maximum is only the major number 4.
        return "4.202101";
    }

    @Override
    public int getMaximumApiVersion() {
        return 4;
    }
}
