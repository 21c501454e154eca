/*
 * Registers the plugin's name, description and help text, the four document operations it offers,
 * and the API version range it declares.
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
     * Each call builds new operation instances, including the grouping operation, for the host to
     * offer.
     */
    public DocumentOperation[] getDocumentOperations() {
        return new DocumentOperation[]{
                new GroupSequencesDocumentOperation(),
                new SplitSequenceListDocumentOperation(),
                new SetPairedReadsOperation(),
                new SeparateByBarCodeOperation()
        };
    }

    public String getVersion() {
        return "5.6.2";
    }

    /**
     * The minimum is given as a version string, while the maximum is a plain integer.
     */
    public String getMinimumApiVersion() {
        return "4.62";
    }

    public int getMaximumApiVersion() {
        return 4;
    }
}
