/*
 * Registers a plugin with its host, supplying its name, description and help text, its version and
 * API range, and the document operations it offers.
 */
package com.nordedex.plugins.groupSequences;

import com.nordedex.geneious.plugins.NordedexGeneiousPlugin;
import com.nordedex.geneious.publicapi.plugin.DocumentOperation;

@SuppressWarnings({"UnusedDeclaration"})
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

    // Builds a new array of five new operation instances in a fixed order on every call, so
    // callers never share instances between calls.
    public DocumentOperation[] getDocumentOperations() {
        return  new DocumentOperation[] {new GroupSequencesDocumentOperation(), new SplitSequenceListDocumentOperation(), new SetPairedReadsOperation(), new SeparateByBarCodeOperation(), new SetDataTypeOperation()};
    }

    public String getVersion() {
        return "2026.1.3";
    }

    public String getMinimumApiVersion() {
        return "4.202613";
    }

    // The maximum is a bare major number, while the minimum above is a dotted string.
    public int getMaximumApiVersion() {
        return 4;
    }
}
