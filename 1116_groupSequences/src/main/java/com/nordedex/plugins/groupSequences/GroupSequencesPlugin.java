/*
 * Registers a plugin that offers five document operations for grouping, splitting and labelling
 * sequence documents, and declares its display name, description, version and supported API range.
 * The host reads these values through the getters, and getHelp reuses the description text.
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
        return getDescription();
    }

    public DocumentOperation[] getDocumentOperations() {
        // A new array of new operation instances is built on each call, so no operation object is
        // shared between callers.
        return new DocumentOperation[] { new GroupSequencesDocumentOperation(),
                                         new SplitSequenceListDocumentOperation(),
                                         new SetPairedReadsOperation(),
                                         new SeparateByBarCodeOperation(),
                                         new SetDataTypeOperation()
        };
    }

    public String getVersion() {
        return "2027.0.0";
    }

    public String getMinimumApiVersion() {
        return "4.202700";
    }

    public int getMaximumApiVersion() {
        return 4;
    }
}
