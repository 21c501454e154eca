/*
 * Registers the plugin with the host and exposes one operation, LinnaeusBlastOperation, along with
 * its display name, description and API version limits.
 */
package com.nordedex.plugins.linnaeusBlast;

import com.nordedex.geneious.plugins.NordedexGeneiousPlugin;
import com.nordedex.geneious.publicapi.plugin.DocumentOperation;

public class LinnaeusBlastPlugin extends NordedexGeneiousPlugin {
    public DocumentOperation[] getDocumentOperations() {
        // A new operation instance is created on each call.
        return new DocumentOperation[] { new LinnaeusBlastOperation() };
    }

    public String getName() {
        return "Linnaeus Blast...";
    }

    public String getDescription() {
        return "Select a sequence to perform a standard NCBI Blast and show an evolutionary view of the results";
    }

    public String getVersion() {
        return "4.6.5";
    }

    @Override
    public String getMinimumApiVersion() {
        return "4.6";
    }

    @Override
    public int getMaximumApiVersion() {
        return 4;
    }
}
