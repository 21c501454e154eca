/*
 * Registers one document operation, LinnaeusBlastOperation, with the host plugin framework and
 * supplies the plugin's display name, description, version and API compatibility range.
 */
package com.nordedex.plugins.linnaeusBlast;

import com.nordedex.geneious.plugins.NordedexGeneiousPlugin;
import com.nordedex.geneious.publicapi.plugin.DocumentOperation;

public class LinnaeusBlastPlugin extends NordedexGeneiousPlugin {
    @Override
    public DocumentOperation[] getDocumentOperations() {
        // Each call builds a fresh operation inside a one-element array, so the plugin exposes
        // exactly one action.
        return new DocumentOperation[] {new LinnaeusBlastOperation()};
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
        return "2027.0.0";
    }

    @Override
    public String getMinimumApiVersion() {
        return "4.202700";
    }

    @Override
    public int getMaximumApiVersion() {
        // The maximum is an int major number, unlike the string minimum, so the upper bound is
        // stated only at major-version granularity.
        return 4;
    }
}
