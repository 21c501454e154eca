/*
 * Registers one document operation with the host plugin framework and supplies the plugin's
 * display name, description, version and supported API range.
 */
package com.nordedex.plugins.linnaeusBlast;

import com.nordedex.geneious.plugins.NordedexGeneiousPlugin;
import com.nordedex.geneious.publicapi.plugin.DocumentOperation;

public class LinnaeusBlastPlugin extends NordedexGeneiousPlugin {
    @Override
    public DocumentOperation[] getDocumentOperations() {
        // Each call builds a new array holding a new operation instance, so nothing is cached
        // between calls.
        return new DocumentOperation[]{new LinnaeusBlastOperation()};
    }

    @Override
    public String getName() {
        return "Linnaeus Search...";
    }

    @Override
    public String getDescription() {
        return "Select a sequence to perform a standard NCBI Blast and show an evolutionary view of the results";
    }

    @Override
    public String getVersion() {
        return "2026.1.4";
    }

    @Override
    public String getMinimumApiVersion() {
        // The minimum API version is given as a string, while the maximum below is a plain int.
        return "4.202614";
    }

    @Override
    public int getMaximumApiVersion() {
        // Returning 4 sets the upper bound of the supported API range to version 4.
        return 4;
    }
}
